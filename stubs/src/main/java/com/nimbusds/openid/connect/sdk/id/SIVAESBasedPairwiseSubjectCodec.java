/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.id;


import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.SecretKey;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Subject;

import org.cryptomator.siv.SivMode;


/**
 * Reversible pairwise subject codec: the sector ID and the local subject
 * are encrypted together with AES-SIV (RFC 5297), deterministically, and
 * the cipher text, base64url-encoded, is the pairwise subject.
 *
 * <p>Plain text layout: sector ID length (2 bytes), sector ID (UTF-8),
 * local subject length (2 bytes), local subject (UTF-8), then zero bytes
 * to pad the local subject to the configured length, so that pairwise
 * subjects don't reveal the length of short local subjects.
 */
public class SIVAESBasedPairwiseSubjectCodec {


	/**
	 * The S2V (MAC) key, the first half of the AES-SIV key.
	 */
	private final byte[] macKey;


	/**
	 * The AES/CTR key, the second half of the AES-SIV key.
	 */
	private final byte[] ctrKey;


	/**
	 * The length in bytes to pad local subjects to, zero or negative for
	 * none.
	 */
	private final int padSubjectToLength;


	/**
	 * Creates a new AES-SIV based pairwise subject codec.
	 *
	 * @param aesSIVKey          The AES-SIV key, 256, 384 or 512 bits.
	 *                           Must not be {@code null}.
	 * @param padSubjectToLength The length to pad local subjects to, zero
	 *                           or negative for no padding.
	 *
	 * @throws IllegalArgumentException If the key length is not
	 *                                  supported.
	 */
	public SIVAESBasedPairwiseSubjectCodec(final SecretKey aesSIVKey, final int padSubjectToLength) {

		byte[] keyBytes = aesSIVKey.getEncoded();
		if (keyBytes == null || (keyBytes.length != 32 && keyBytes.length != 48 && keyBytes.length != 64)) {
			throw new IllegalArgumentException("The AES-SIV key must be 256, 384 or 512 bits");
		}
		int half = keyBytes.length / 2;
		macKey = Arrays.copyOfRange(keyBytes, 0, half);
		ctrKey = Arrays.copyOfRange(keyBytes, half, keyBytes.length);
		this.padSubjectToLength = padSubjectToLength;
	}


	/**
	 * Returns the length to pad local subjects to.
	 *
	 * @return The padding length, zero or negative for none.
	 */
	public int getPadSubjectToLength() {

		return padSubjectToLength;
	}


	/**
	 * Encodes a pairwise subject for the specified sector and local
	 * subject.
	 *
	 * @param sectorID     The sector ID. Must not be {@code null}.
	 * @param localSubject The local subject. Must not be {@code null}.
	 *
	 * @return The pairwise subject.
	 */
	public Subject encode(final SectorID sectorID, final Subject localSubject) {

		byte[] sector = sectorID.getValue().getBytes(StandardCharsets.UTF_8);
		byte[] local = localSubject.getValue().getBytes(StandardCharsets.UTF_8);

		if (sector.length > 0xFFFF || local.length > 0xFFFF) {
			throw new IllegalArgumentException("Sector ID or local subject too long");
		}

		int padding = Math.max(0, padSubjectToLength - local.length);

		ByteBuffer plainText = ByteBuffer.allocate(2 + sector.length + 2 + local.length + padding);
		plainText.putShort((short) sector.length).put(sector);
		plainText.putShort((short) local.length).put(local);
		// The remaining bytes stay zero: the padding

		byte[] cipherText = new SivMode().encrypt(ctrKey, macKey, plainText.array());

		return new Subject(Base64URL.encode(cipherText).toString());
	}


	/**
	 * Decodes the specified pairwise subject.
	 *
	 * @param pairwiseSubject The pairwise subject. Must not be
	 *                        {@code null}.
	 *
	 * @return The sector ID (key) and the local subject (value).
	 *
	 * @throws InvalidPairwiseSubjectException If the pairwise subject
	 *                                         couldn't be decoded.
	 */
	public Map.Entry<SectorID, Subject> decode(final Subject pairwiseSubject)
		throws InvalidPairwiseSubjectException {

		byte[] plainText;
		try {
			byte[] cipherText = new Base64URL(pairwiseSubject.getValue()).decode();
			plainText = new SivMode().decrypt(ctrKey, macKey, cipherText);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new InvalidPairwiseSubjectException("Invalid pairwise subject: " + e.getMessage(), e);
		}

		try {
			ByteBuffer buf = ByteBuffer.wrap(plainText);
			byte[] sector = new byte[Short.toUnsignedInt(buf.getShort())];
			buf.get(sector);
			byte[] local = new byte[Short.toUnsignedInt(buf.getShort())];
			buf.get(local);
			while (buf.hasRemaining()) {
				if (buf.get() != 0) {
					throw new InvalidPairwiseSubjectException("Invalid pairwise subject: Bad padding", null);
				}
			}
			return new AbstractMap.SimpleImmutableEntry<>(
				new SectorID(new String(sector, StandardCharsets.UTF_8)),
				new Subject(new String(local, StandardCharsets.UTF_8)));

		} catch (BufferUnderflowException e) {
			throw new InvalidPairwiseSubjectException("Invalid pairwise subject: Truncated plain text", e);
		}
	}
}
