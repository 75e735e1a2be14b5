/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Access token type.
 */
public final class AccessTokenType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Bearer access token.
	 */
	public static final AccessTokenType BEARER = new AccessTokenType("Bearer");


	/**
	 * DPoP access token.
	 */
	public static final AccessTokenType DPOP = new AccessTokenType("DPoP");


	/**
	 * Unknown type, for access tokens received without a type.
	 */
	public static final AccessTokenType UNKNOWN = new AccessTokenType("N_A");


	/**
	 * Creates a new access token type.
	 *
	 * @param value The type value. Must not be {@code null} or blank.
	 */
	private AccessTokenType(final String value) {
		super(value);
	}
}
