/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Encryption (JWE) object, compact serialisation.
 */
public class JWEObject extends JOSEObject {


	private final JWEHeader header;

	private @Nullable Base64URL encryptedKey;

	private @Nullable Base64URL iv;

	private @Nullable Base64URL cipherText;

	private @Nullable Base64URL authTag;

	/**
	 * {@code true} once decrypted.
	 */
	private boolean decrypted;


	/**
	 * Creates a new JWE object to encrypt.
	 *
	 * @param header  The JWE header. Must not be {@code null}.
	 * @param payload The payload. Must not be {@code null}.
	 */
	public JWEObject(final JWEHeader header, final Payload payload) {
		super(payload);
		this.header = header;
	}


	private JWEObject(final Base64URL[] parts)
		throws ParseException {
		super(null);
		this.header = JWEHeader.parse(parts[0]);
		this.encryptedKey = parts[1].toString().isEmpty() ? null : parts[1];
		this.iv = parts[2];
		this.cipherText = parts[3];
		this.authTag = parts[4];
	}


	/**
	 * Parses a JWE object in compact serialisation.
	 *
	 * @param s The serialised JWE. Must not be {@code null}.
	 *
	 * @return The encrypted JWE object.
	 *
	 * @throws ParseException If not a JWE object.
	 */
	public static JWEObject parse(final String s)
		throws ParseException {
		return new JWEObject(split(s, 5));
	}


	/**
	 * Returns the header.
	 *
	 * @return The header.
	 */
	public JWEHeader getHeader() {
		return header;
	}


	/**
	 * Encrypts this JWE object, compressing the payload first if the
	 * header says "zip":"DEF".
	 *
	 * @param encrypter The encrypter. Must not be {@code null}.
	 *
	 * @throws JOSEException If encryption failed.
	 */
	public synchronized void encrypt(final JWEEncrypter encrypter)
		throws JOSEException {
		if (cipherText != null) {
			throw new IllegalStateException("The JWE object is already encrypted");
		}
		byte[] clearText = getPayload().toBytes();
		if (CompressionAlgorithm.DEF.equals(header.getCompressionAlgorithm())) {
			clearText = deflate(clearText);
		} else if (header.getCompressionAlgorithm() != null) {
			throw new JOSEException("Unsupported compression algorithm: " + header.getCompressionAlgorithm());
		}
		JWECryptoParts parts = encrypter.encrypt(header, clearText, aad());
		encryptedKey = parts.encryptedKey();
		iv = parts.initializationVector();
		cipherText = parts.cipherText();
		authTag = parts.authenticationTag();
	}


	/**
	 * Decrypts this JWE object, inflating the clear text if the header
	 * says "zip":"DEF".
	 *
	 * @param decrypter The decrypter. Must not be {@code null}.
	 *
	 * @throws JOSEException If decryption or authentication failed.
	 */
	public synchronized void decrypt(final JWEDecrypter decrypter)
		throws JOSEException {
		if (cipherText == null || iv == null || authTag == null) {
			throw new IllegalStateException("The JWE object is not encrypted");
		}
		if (decrypted) {
			throw new IllegalStateException("The JWE object is already decrypted");
		}
		byte[] clearText = decrypter.decrypt(header, encryptedKey, iv, cipherText, authTag, aad());
		if (CompressionAlgorithm.DEF.equals(header.getCompressionAlgorithm())) {
			clearText = inflate(clearText);
		} else if (header.getCompressionAlgorithm() != null) {
			throw new JOSEException("Unsupported compression algorithm: " + header.getCompressionAlgorithm());
		}
		setPayload(new Payload(clearText));
		decrypted = true;
	}


	/**
	 * Serialises this object to its compact form.
	 *
	 * @return The compact serialisation.
	 *
	 * @throws IllegalStateException If not encrypted yet.
	 */
	public String serialize() {
		if (cipherText == null) {
			throw new IllegalStateException("The JWE object must be encrypted first");
		}
		return header.toBase64URL() + "." +
			(encryptedKey != null ? encryptedKey.toString() : "") + "." +
			iv + "." +
			cipherText + "." +
			authTag;
	}


	/**
	 * Returns the additional authenticated data: the ASCII bytes of the
	 * Base64URL-encoded header.
	 */
	private byte[] aad() {
		return header.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII);
	}


	private static byte[] deflate(final byte[] bytes) {
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		try {
			deflater.setInput(bytes);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (! deflater.finished()) {
				out.write(buf, 0, deflater.deflate(buf));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}


	private static byte[] inflate(final byte[] bytes)
		throws JOSEException {
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(bytes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (! inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new JOSEException("Couldn't inflate the JWE payload: truncated DEFLATE data");
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new JOSEException("Couldn't inflate the JWE payload: " + e.getMessage(), e);
		} finally {
			inflater.end();
		}
	}
}
