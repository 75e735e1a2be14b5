/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jwt.proc;


import com.nimbusds.jose.proc.BadJOSEException;


/**
 * A JWT that is rejected: unparsable, expired, missing claims.
 */
public class BadJWTException extends BadJOSEException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new bad JWT exception.
	 *
	 * @param message The message.
	 */
	public BadJWTException(final String message) {
		super(message);
	}


	/**
	 * Creates a new bad JWT exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public BadJWTException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
