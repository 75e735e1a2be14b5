/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.proc;


/**
 * A JWS object that is rejected: missing or unknown key, bad signature.
 */
public class BadJWSException extends BadJOSEException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new bad JWS exception.
	 *
	 * @param message The message.
	 */
	public BadJWSException(final String message) {
		super(message);
	}
}
