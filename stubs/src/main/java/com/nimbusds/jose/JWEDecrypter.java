/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Encryption (JWE) decrypter.
 */
public interface JWEDecrypter {


	/**
	 * Decrypts the specified parts.
	 *
	 * @param header       The JWE header. Must not be {@code null}.
	 * @param encryptedKey The encrypted key, {@code null} if none.
	 * @param iv           The initialisation vector. Must not be
	 *                     {@code null}.
	 * @param cipherText   The cipher text. Must not be {@code null}.
	 * @param authTag      The authentication tag. Must not be
	 *                     {@code null}.
	 * @param aad          The additional authenticated data. Must not be
	 *                     {@code null}.
	 *
	 * @return The clear text (still compressed if the header says so).
	 *
	 * @throws JOSEException If decryption or authentication failed.
	 */
	byte[] decrypt(final JWEHeader header,
		       final @Nullable Base64URL encryptedKey,
		       final Base64URL iv,
		       final Base64URL cipherText,
		       final Base64URL authTag,
		       final byte[] aad)
		throws JOSEException;
}
