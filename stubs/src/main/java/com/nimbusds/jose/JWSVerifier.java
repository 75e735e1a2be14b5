/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Signature (JWS) verifier.
 */
public interface JWSVerifier {


	/**
	 * Verifies the signature of the specified JWS signing input.
	 *
	 * @param header       The JWS header, naming the algorithm. Must not
	 *                     be {@code null}.
	 * @param signingInput The signing input. Must not be {@code null}.
	 * @param signature    The signature. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, {@code false} if
	 *         not (also for an algorithm the verifier doesn't support).
	 *
	 * @throws JOSEException If the verification couldn't be done.
	 */
	boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException;


	/**
	 * Returns the JCA context, to set the provider to use.
	 *
	 * @return The JCA context.
	 */
	JCAContext getJCAContext();
}
