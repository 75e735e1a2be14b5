/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.id;


/**
 * The JSON Web Token identifier (jti).
 */
public final class JWTID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new JSON Web Token identifier (jti).
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public JWTID(final String value) {
		super(value);
	}


	/**
	 * Creates a new JWT ID with a random value.
	 *
	 * @param byteLength The number of random bytes. Must be positive.
	 */
	public JWTID(final int byteLength) {
		super(byteLength);
	}
}
