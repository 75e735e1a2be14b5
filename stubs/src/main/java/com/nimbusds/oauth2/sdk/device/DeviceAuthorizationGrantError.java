/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.device;


import com.nimbusds.oauth2.sdk.ErrorObject;


/**
 * The device authorisation grant errors, also used by CIBA.
 */
public final class DeviceAuthorizationGrantError {


	/**
	 * The authorisation request is still pending.
	 */
	public static final ErrorObject AUTHORIZATION_PENDING = new ErrorObject("authorization_pending");


	/**
	 * The code has expired.
	 */
	public static final ErrorObject EXPIRED_TOKEN = new ErrorObject("expired_token");


	private DeviceAuthorizationGrantError() {}
}
