/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.nativesso;


import com.nimbusds.oauth2.sdk.Scope;


/**
 * OpenID Connect Native SSO scope value.
 */
public final class DeviceSSOScopeValue {


	/**
	 * The {@code device_sso} scope value.
	 */
	public static final Scope.Value DEVICE_SSO = new Scope.Value("device_sso");


	/**
	 * Prevents instantiation.
	 */
	private DeviceSSOScopeValue() { }
}
