/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


/**
 * An access token couldn't be decoded or is invalid.
 */
public class TokenDecodeException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new token decode exception.
	 *
	 * @param message The message.
	 */
	public TokenDecodeException(final String message) {
		super(message);
	}
	
	
	/**
	 * Creates a new token decode exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public TokenDecodeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
