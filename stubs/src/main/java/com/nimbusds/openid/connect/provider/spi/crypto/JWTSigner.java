/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.crypto;


import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Signs JWTs with a key of the OpenID provider.
 */
public interface JWTSigner {
	
	
	/**
	 * Signs a JWT.
	 *
	 * @param jwsAlg    The JWS algorithm, {@code null} for the default.
	 * @param type      The "typ" header, {@code null} if none.
	 * @param claimsSet The JWT claims. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 */
	SignedJWT sign(final @Nullable JWSAlgorithm jwsAlg,
		       final @Nullable JOSEObjectType type,
		       final JWTClaimsSet claimsSet);
}
