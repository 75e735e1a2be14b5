/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Signature (JWS) signer.
 */
public interface JWSSigner {


	/**
	 * Signs the specified JWS signing input.
	 *
	 * @param header       The JWS header, naming the algorithm. Must not
	 *                     be {@code null}.
	 * @param signingInput The signing input. Must not be {@code null}.
	 *
	 * @return The signature, in the JOSE form.
	 *
	 * @throws JOSEException If signing failed.
	 */
	Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException;
}
