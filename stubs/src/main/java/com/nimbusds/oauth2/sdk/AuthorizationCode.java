/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation code.
 */
public final class AuthorizationCode extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new authorisation code.
	 *
	 * @param value The code value. Must not be {@code null} or blank.
	 */
	public AuthorizationCode(final String value) {
		super(value);
	}
}
