/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


/**
 * The standard OAuth 2.0 errors that the authorisation store hands back.
 */
public final class OAuth2Error {


	/**
	 * Invalid grant: the grant is invalid, expired or revoked.
	 */
	public static final ErrorObject INVALID_GRANT = new ErrorObject("invalid_grant");


	/**
	 * Access denied by the resource owner or the server.
	 */
	public static final ErrorObject ACCESS_DENIED = new ErrorObject("access_denied");


	/**
	 * Unexpected server error.
	 */
	public static final ErrorObject SERVER_ERROR = new ErrorObject("server_error");


	private OAuth2Error() {}
}
