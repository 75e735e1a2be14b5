/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.pkce;


import com.nimbusds.oauth2.sdk.auth.Secret;


/**
 * PKCE code verifier.
 */
public class CodeVerifier extends Secret {


	/**
	 * Creates a new code verifier.
	 *
	 * @param value The verifier value. Must not be {@code null} or
	 *              blank.
	 */
	public CodeVerifier(final String value) {
		super(value);
		if (value.isBlank()) {
			throw new IllegalArgumentException("The code verifier must not be blank");
		}
	}
}
