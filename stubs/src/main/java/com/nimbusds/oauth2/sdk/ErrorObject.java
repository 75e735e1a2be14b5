/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import java.util.Objects;


/**
 * OAuth 2.0 error, identified by its code.
 */
public class ErrorObject {


	/**
	 * The error code.
	 */
	private final String code;


	/**
	 * Creates a new error object.
	 *
	 * @param code The error code. Must not be {@code null}.
	 */
	public ErrorObject(final String code) {
		this.code = Objects.requireNonNull(code);
	}


	/**
	 * Returns the error code.
	 *
	 * @return The error code.
	 */
	public String getCode() {
		return code;
	}
}
