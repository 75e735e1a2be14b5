/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Grant type.
 */
public final class GrantType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Authorisation code grant.
	 */
	public static final GrantType AUTHORIZATION_CODE = new GrantType("authorization_code");


	/**
	 * Client Initiated Backchannel Authentication (CIBA) grant.
	 */
	public static final GrantType CIBA = new GrantType("urn:openid:params:grant-type:ciba");


	/**
	 * Device authorisation grant.
	 */
	public static final GrantType DEVICE_CODE = new GrantType("urn:ietf:params:oauth:grant-type:device_code");


	/**
	 * Creates a new grant type.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	private GrantType(final String value) {
		super(value);
	}
}
