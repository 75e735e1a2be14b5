/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


/**
 * Refresh token.
 */
public final class RefreshToken extends Token {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new refresh token.
	 *
	 * @param value The token value. Must not be {@code null} or blank.
	 */
	public RefreshToken(final String value) {
		super(value);
	}
}
