/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * A key whose length doesn't fit the algorithm.
 */
public class KeyLengthException extends JOSEException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new key length exception.
	 *
	 * @param message The message.
	 */
	public KeyLengthException(final String message) {
		super(message);
	}
}
