/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import java.security.SecureRandom;
import java.util.Properties;

import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;


/**
 * Context passed to an access token codec.
 */
public interface TokenCodecContext extends InvocationContext {
	
	
	/**
	 * Returns the codec properties ("authzStore.accessToken.codec.*").
	 *
	 * @return The codec properties, empty if none.
	 */
	Properties getCodecProperties();
	
	
	/**
	 * Returns a secure random generator.
	 *
	 * @return The secure random generator.
	 */
	SecureRandom getSecureRandom();
	
	
	/**
	 * Returns the HMAC computer of the OpenID provider.
	 *
	 * @return The HMAC computer.
	 */
	HMACComputer getHMACComputer();
	
	
	/**
	 * Returns the JWT signer of the OpenID provider.
	 *
	 * @return The JWT signer.
	 */
	JWTSigner getJWTSigner();
	
	
	/**
	 * Returns the JWS verifier of the OpenID provider.
	 *
	 * @return The JWS verifier.
	 */
	JWSVerifier getJWSVerifier();
	
	
	/**
	 * Returns the claim names compressor.
	 *
	 * @return The claim names compressor.
	 */
	ClaimNamesCompressor getClaimNamesCompressor();
}
