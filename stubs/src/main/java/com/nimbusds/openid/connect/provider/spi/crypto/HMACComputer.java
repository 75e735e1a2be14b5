/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.crypto;


/**
 * Computes HMACs with a key of the OpenID provider.
 */
public interface HMACComputer {
	
	
	/**
	 * Computes the HMAC SHA-256 of the input.
	 *
	 * @param input The input. Must not be {@code null}.
	 *
	 * @return The HMAC.
	 */
	byte[] computeHMACSHA256(final byte[] input);
}
