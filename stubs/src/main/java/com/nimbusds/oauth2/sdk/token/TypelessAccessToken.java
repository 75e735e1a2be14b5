/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


/**
 * Access token received without a type, e.g. for inspection.
 */
public final class TypelessAccessToken extends AccessToken {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new typeless access token.
	 *
	 * @param value The token value. Must not be {@code null} or blank.
	 */
	public TypelessAccessToken(final String value) {
		super(AccessTokenType.UNKNOWN, value, 0L, null);
	}


	/**
	 * Not supported: a typeless token has no Authorization header form.
	 *
	 * @throws UnsupportedOperationException Always.
	 */
	@Override
	public String toAuthorizationHeader() {
		throw new UnsupportedOperationException();
	}
}
