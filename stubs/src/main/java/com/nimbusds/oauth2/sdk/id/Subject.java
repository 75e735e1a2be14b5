/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.id;


/**
 * The subject (end-user) identifier.
 */
public final class Subject extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new subject (end-user) identifier.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Subject(final String value) {
		super(value);
	}
}
