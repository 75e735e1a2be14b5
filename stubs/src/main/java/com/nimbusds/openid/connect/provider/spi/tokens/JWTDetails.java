/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The header type and claims of a JWT-encoded access token.
 */
public interface JWTDetails {
	
	
	/**
	 * Returns the "typ" header of the JWT.
	 *
	 * @return The type, {@code null} if none.
	 */
	@Nullable JOSEObjectType getType();
	
	
	/**
	 * Returns the claims of the JWT.
	 *
	 * @return The JWT claims set.
	 */
	JWTClaimsSet getJWTClaimsSet();
}
