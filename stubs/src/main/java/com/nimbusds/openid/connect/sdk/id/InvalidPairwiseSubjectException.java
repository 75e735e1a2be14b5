/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.id;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Invalid pairwise subject: it could not be decoded.
 */
public class InvalidPairwiseSubjectException extends Exception {


	/**
	 * Creates a new invalid pairwise subject exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public InvalidPairwiseSubjectException(final String message, final @Nullable Throwable cause) {

		super(message, cause);
	}
}
