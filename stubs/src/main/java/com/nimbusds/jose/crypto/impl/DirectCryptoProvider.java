/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.impl;


import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base of the direct ("dir") JWE encrypter and decrypter: the shared key is
 * the content encryption key, for AES-GCM (A128GCM, A192GCM, A256GCM) or
 * AES-CBC with HMAC-SHA2 (A128CBC-HS256, A192CBC-HS384, A256CBC-HS512, RFC
 * 7518, section 5.2).
 */
public abstract class DirectCryptoProvider {


	/**
	 * The supported encryption methods.
	 */
	public static final Set<EncryptionMethod> SUPPORTED_ENCRYPTION_METHODS = Set.of(
		EncryptionMethod.A128CBC_HS256,
		EncryptionMethod.A192CBC_HS384,
		EncryptionMethod.A256CBC_HS512,
		EncryptionMethod.A128GCM,
		EncryptionMethod.A192GCM,
		EncryptionMethod.A256GCM);


	private static final SecureRandom RANDOM = new SecureRandom();


	/**
	 * The content encryption key.
	 */
	private final SecretKey cek;


	/**
	 * The encryption methods that fit the key length.
	 */
	private final Set<EncryptionMethod> encs;


	/**
	 * Creates a new direct crypto provider.
	 *
	 * @param cek The content encryption key. Must not be {@code null}.
	 *
	 * @throws KeyLengthException If no supported method fits its length.
	 */
	protected DirectCryptoProvider(final SecretKey cek)
		throws KeyLengthException {
		this.cek = cek;
		int bits = ByteUtils.bitLength(cek.getEncoded().length);
		Set<EncryptionMethod> fitting = new LinkedHashSet<>();
		for (EncryptionMethod enc: SUPPORTED_ENCRYPTION_METHODS) {
			if (enc.cekBitLength() == bits) {
				fitting.add(enc);
			}
		}
		if (fitting.isEmpty()) {
			throw new KeyLengthException("The content encryption key length must be 128, 192, 256, 384 or 512 bits, found " + bits + " bits");
		}
		this.encs = Set.copyOf(fitting);
	}


	/**
	 * Returns the encryption methods that fit the key length.
	 *
	 * @return The encryption methods.
	 */
	public Set<EncryptionMethod> supportedEncryptionMethods() {
		return encs;
	}


	/**
	 * Checks the header: "dir" and an encryption method that fits the
	 * key.
	 *
	 * @param header The JWE header. Must not be {@code null}.
	 *
	 * @throws JOSEException If the algorithm or method is unsupported,
	 *                       {@link KeyLengthException} if the key length
	 *                       doesn't fit the method.
	 */
	private void check(final JWEHeader header)
		throws JOSEException {
		if (! JWEAlgorithm.DIR.equals(header.getAlgorithm())) {
			throw new JOSEException("Unsupported JWE algorithm " + header.getAlgorithm() + ", must be dir");
		}
		EncryptionMethod enc = header.getEncryptionMethod();
		if (! SUPPORTED_ENCRYPTION_METHODS.contains(enc)) {
			throw new JOSEException("Unsupported JWE encryption method " + enc);
		}
		if (! encs.contains(enc)) {
			throw new KeyLengthException("The content encryption key length for " + enc + " must be " + enc.cekBitLength() + " bits");
		}
	}


	/**
	 * Encrypts clear text with the key.
	 *
	 * @param header    The JWE header. Must not be {@code null}.
	 * @param clearText The clear text. Must not be {@code null}.
	 * @param aad       The additional authenticated data. Must not be
	 *                  {@code null}.
	 *
	 * @return The JWE parts, without an encrypted key.
	 *
	 * @throws JOSEException If encryption failed.
	 */
	protected JWECryptoParts encryptContent(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException {
		check(header);
		EncryptionMethod enc = header.getEncryptionMethod();
		byte[] keyBytes = cek.getEncoded();
		try {
			if (enc.getName().endsWith("GCM")) {
				byte[] iv = new byte[12];
				RANDOM.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
				cipher.updateAAD(aad);
				byte[] out = cipher.doFinal(clearText);
				int ctLength = out.length - 16;
				return new JWECryptoParts(null,
					Base64URL.encode(iv),
					Base64URL.encode(ByteUtils.subArray(out, 0, ctLength)),
					Base64URL.encode(ByteUtils.subArray(out, ctLength, 16)));
			}
			int half = keyBytes.length / 2;
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteUtils.subArray(keyBytes, half, half), "AES"), new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(clearText);
			byte[] tag = cbcHmacTag(enc, ByteUtils.subArray(keyBytes, 0, half), aad, iv, cipherText);
			return new JWECryptoParts(null, Base64URL.encode(iv), Base64URL.encode(cipherText), Base64URL.encode(tag));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("JWE encryption failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Decrypts cipher text with the key, after checking its
	 * authentication tag.
	 *
	 * @param header       The JWE header. Must not be {@code null}.
	 * @param encryptedKey The encrypted key, must be {@code null} or
	 *                     empty for "dir".
	 * @param iv           The initialisation vector. Must not be
	 *                     {@code null}.
	 * @param cipherText   The cipher text. Must not be {@code null}.
	 * @param authTag      The authentication tag. Must not be
	 *                     {@code null}.
	 * @param aad          The additional authenticated data. Must not be
	 *                     {@code null}.
	 *
	 * @return The clear text.
	 *
	 * @throws JOSEException If authentication or decryption failed.
	 */
	protected byte[] decryptContent(final JWEHeader header,
					final @Nullable Base64URL encryptedKey,
					final Base64URL iv,
					final Base64URL cipherText,
					final Base64URL authTag,
					final byte[] aad)
		throws JOSEException {
		check(header);
		if (encryptedKey != null && ! encryptedKey.toString().isEmpty()) {
			throw new JOSEException("Unexpected encrypted key for direct JWE encryption");
		}
		EncryptionMethod enc = header.getEncryptionMethod();
		byte[] keyBytes = cek.getEncoded();
		byte[] ivBytes = iv.decode();
		byte[] ct = cipherText.decode();
		byte[] tag = authTag.decode();
		try {
			if (enc.getName().endsWith("GCM")) {
				if (ivBytes.length != 12 || tag.length != 16) {
					throw new JOSEException("Invalid AES/GCM initialisation vector or authentication tag length");
				}
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, ivBytes));
				cipher.updateAAD(aad);
				return cipher.doFinal(ByteUtils.concat(ct, tag));
			}
			int half = keyBytes.length / 2;
			if (ivBytes.length != 16) {
				throw new JOSEException("Invalid AES/CBC initialisation vector length");
			}
			byte[] expectedTag = cbcHmacTag(enc, ByteUtils.subArray(keyBytes, 0, half), aad, ivBytes, ct);
			if (! MessageDigest.isEqual(expectedTag, tag)) {
				throw new JOSEException("MAC check failed");
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ByteUtils.subArray(keyBytes, half, half), "AES"), new IvParameterSpec(ivBytes));
			return cipher.doFinal(ct);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("JWE decryption failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Computes the AES-CBC-HMAC-SHA2 authentication tag: the left half
	 * of HMAC(AAD || IV || cipher text || AAD bit length).
	 */
	private static byte[] cbcHmacTag(final EncryptionMethod enc,
					 final byte[] macKey,
					 final byte[] aad,
					 final byte[] iv,
					 final byte[] cipherText)
		throws GeneralSecurityException {
		String macAlg = "HmacSHA" + enc.getName().substring(enc.getName().length() - 3);
		Mac mac = Mac.getInstance(macAlg);
		mac.init(new SecretKeySpec(macKey, macAlg));
		mac.update(aad);
		mac.update(iv);
		mac.update(cipherText);
		mac.update(ByteBuffer.allocate(8).putLong((long) aad.length * 8).array());
		return ByteUtils.subArray(mac.doFinal(), 0, macKey.length);
	}
}
