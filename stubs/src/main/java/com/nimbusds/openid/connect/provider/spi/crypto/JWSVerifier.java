/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.crypto;


import com.nimbusds.jose.JWSObject;


/**
 * Verifies JWS signatures with the keys of the OpenID provider.
 */
public interface JWSVerifier {
	
	
	/**
	 * Verifies the signature of a JWS object.
	 *
	 * @param jwsObject The signed JWS object. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid, else
	 *         {@code false}.
	 */
	boolean verifySignature(final JWSObject jwsObject);
}
