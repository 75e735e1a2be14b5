/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * JOSE processing exception: bad key, algorithm or crypto failure.
 */
public class JOSEException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The message.
	 */
	public JOSEException(final String message) {
		super(message);
	}


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
