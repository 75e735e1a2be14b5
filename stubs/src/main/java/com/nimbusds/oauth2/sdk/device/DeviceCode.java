/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.device;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * The device code.
 */
public final class DeviceCode extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new device code.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public DeviceCode(final String value) {
		super(value);
	}
}
