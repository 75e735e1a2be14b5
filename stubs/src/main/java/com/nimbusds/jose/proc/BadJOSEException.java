/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.proc;


/**
 * A JOSE object that is rejected: bad signature, unknown key, bad claims.
 */
public class BadJOSEException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new bad JOSE exception.
	 *
	 * @param message The message.
	 */
	public BadJOSEException(final String message) {
		super(message);
	}


	/**
	 * Creates a new bad JOSE exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public BadJOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
