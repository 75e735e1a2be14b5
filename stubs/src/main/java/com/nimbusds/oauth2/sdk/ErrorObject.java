/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * OAuth 2.0 error: code, description and HTTP status code.
 */
public class ErrorObject {


	/**
	 * The error code.
	 */
	private final String code;


	/**
	 * The error description, {@code null} if none.
	 */
	private final @Nullable String description;


	/**
	 * The HTTP status code, zero if not specified.
	 */
	private final int httpStatusCode;


	/**
	 * Creates a new error object.
	 *
	 * @param code           The error code. Must not be {@code null}.
	 * @param description    The error description, {@code null} if
	 *                       none.
	 * @param httpStatusCode The HTTP status code, zero if not
	 *                       specified.
	 */
	public ErrorObject(final String code, final @Nullable String description, final int httpStatusCode) {
		this.code = Objects.requireNonNull(code);
		this.description = description;
		this.httpStatusCode = httpStatusCode;
	}


	/**
	 * Returns the error code.
	 *
	 * @return The error code.
	 */
	public String getCode() {
		return code;
	}


	/**
	 * Returns the error description.
	 *
	 * @return The description, {@code null} if none.
	 */
	public @Nullable String getDescription() {
		return description;
	}


	/**
	 * Returns the HTTP status code.
	 *
	 * @return The HTTP status code, zero if not specified.
	 */
	public int getHTTPStatusCode() {
		return httpStatusCode;
	}
}
