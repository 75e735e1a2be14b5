/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.store;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Unchecked store exception.
 */
public class StoreException extends RuntimeException {


	/**
	 * Creates a new store exception.
	 *
	 * @param message The message.
	 */
	public StoreException(final String message) {

		super(message);
	}


	/**
	 * Creates a new store exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public StoreException(final String message, final @Nullable Throwable cause) {

		super(message, cause);
	}
}
