/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.config;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Unchecked exception for an invalid configuration.
 */
public class ConfigurationException extends RuntimeException {


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The message.
	 */
	public ConfigurationException(final String message) {

		super(message);
	}


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public ConfigurationException(final String message, final @Nullable Throwable cause) {

		super(message, cause);
	}
}
