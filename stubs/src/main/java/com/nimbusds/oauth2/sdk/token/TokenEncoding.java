/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


/**
 * Token encoding.
 */
public enum TokenEncoding {


	/**
	 * Identifier (key-based, looked up in the store).
	 */
	IDENTIFIER,


	/**
	 * Self-contained (the token carries its own authorisation).
	 */
	SELF_CONTAINED
}
