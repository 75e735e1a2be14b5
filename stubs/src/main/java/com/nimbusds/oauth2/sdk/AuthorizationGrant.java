/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import java.util.Objects;


/**
 * Authorisation grant.
 */
public abstract class AuthorizationGrant {


	/**
	 * The grant type.
	 */
	private final GrantType type;


	/**
	 * Creates a new authorisation grant.
	 *
	 * @param type The grant type. Must not be {@code null}.
	 */
	protected AuthorizationGrant(final GrantType type) {
		this.type = Objects.requireNonNull(type);
	}


	/**
	 * Returns the grant type.
	 *
	 * @return The grant type.
	 */
	public GrantType getType() {
		return type;
	}
}
