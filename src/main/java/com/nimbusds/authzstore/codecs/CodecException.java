package com.nimbusds.authzstore.codecs;


/**
 * Codec exception, thrown when a token or a claims dictionary couldn't be
 * encoded, decoded or decrypted.
 */
public class CodecException extends Exception {


	/**
	 * Creates a new codec exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public CodecException(final String message) {
		super(message);
	}


	/**
	 * Creates a new codec exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public CodecException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
