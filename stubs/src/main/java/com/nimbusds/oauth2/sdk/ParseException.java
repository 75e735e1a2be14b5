/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


/**
 * Parse exception.
 */
public class ParseException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message.
	 */
	public ParseException(final String message) {
		super(message);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public ParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
