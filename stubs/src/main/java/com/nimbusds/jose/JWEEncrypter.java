/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * JSON Web Encryption (JWE) encrypter.
 */
public interface JWEEncrypter {


	/**
	 * Encrypts the specified clear text.
	 *
	 * @param header    The JWE header, naming the algorithm and the
	 *                  encryption method. Must not be {@code null}.
	 * @param clearText The clear text (compressed already if the header
	 *                  says so). Must not be {@code null}.
	 * @param aad       The additional authenticated data: the ASCII
	 *                  bytes of the Base64URL-encoded header. Must not
	 *                  be {@code null}.
	 *
	 * @return The JWE parts.
	 *
	 * @throws JOSEException If encryption failed.
	 */
	JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException;
}
