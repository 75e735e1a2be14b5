/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.ciba;


import java.util.Objects;



/**
 * Client Initiated Backchannel Authentication (CIBA) grant.
 */
public class CIBAGrant {


	/**
	 * The authentication request ID.
	 */
	private final AuthRequestID authRequestID;


	/**
	 * Creates a new CIBA grant.
	 *
	 * @param authRequestID The authentication request ID (auth_req_id).
	 *                      Must not be {@code null}.
	 */
	public CIBAGrant(final AuthRequestID authRequestID) {
		this.authRequestID = Objects.requireNonNull(authRequestID);
	}


	/**
	 * Returns the authentication request ID.
	 *
	 * @return The authentication request ID.
	 */
	public AuthRequestID getAuthRequestID() {
		return authRequestID;
	}
}
