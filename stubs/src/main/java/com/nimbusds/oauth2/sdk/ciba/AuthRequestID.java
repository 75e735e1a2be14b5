/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * The CIBA authentication request ID (auth_req_id).
 */
public final class AuthRequestID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new CIBA authentication request ID (auth_req_id).
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public AuthRequestID(final String value) {
		super(value);
	}
}
