/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import java.util.List;


/**
 * JSON Web Encryption (JWE) content encryption method name, with its content
 * encryption key length.
 */
public final class EncryptionMethod extends Algorithm {


	/** AES-128-CBC with HMAC-SHA-256, 256-bit key. */
	public static final EncryptionMethod A128CBC_HS256 = new EncryptionMethod("A128CBC-HS256", 256);

	/** AES-192-CBC with HMAC-SHA-384, 384-bit key. */
	public static final EncryptionMethod A192CBC_HS384 = new EncryptionMethod("A192CBC-HS384", 384);

	/** AES-256-CBC with HMAC-SHA-512, 512-bit key. */
	public static final EncryptionMethod A256CBC_HS512 = new EncryptionMethod("A256CBC-HS512", 512);

	/** AES-GCM with a 128-bit key. */
	public static final EncryptionMethod A128GCM = new EncryptionMethod("A128GCM", 128);

	/** AES-GCM with a 192-bit key. */
	public static final EncryptionMethod A192GCM = new EncryptionMethod("A192GCM", 192);

	/** AES-GCM with a 256-bit key. */
	public static final EncryptionMethod A256GCM = new EncryptionMethod("A256GCM", 256);


	/**
	 * The content encryption key length in bits, 0 if unknown.
	 */
	private final int cekBitLength;


	private EncryptionMethod(final String name, final int cekBitLength) {
		super(name);
		this.cekBitLength = cekBitLength;
	}


	/**
	 * Returns the length of the content encryption key.
	 *
	 * @return The key length in bits, 0 for an unknown method.
	 */
	public int cekBitLength() {
		return cekBitLength;
	}


	/**
	 * Parses an encryption method name.
	 *
	 * @param name The name. Must not be {@code null}.
	 *
	 * @return The known constant, else a new method of that name.
	 */
	public static EncryptionMethod parse(final String name) {
		for (EncryptionMethod enc: List.of(A128CBC_HS256, A192CBC_HS384, A256CBC_HS512, A128GCM, A192GCM, A256GCM)) {
			if (enc.getName().equals(name)) {
				return enc;
			}
		}
		return new EncryptionMethod(name, 0);
	}
}
