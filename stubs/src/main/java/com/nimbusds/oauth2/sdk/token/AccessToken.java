/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.oauth2.sdk.Scope;


/**
 * Access token: value, type, lifetime and scope.
 */
public abstract class AccessToken extends Token {


	private static final long serialVersionUID = 1L;


	/**
	 * The token type.
	 */
	private final AccessTokenType type;


	/**
	 * The lifetime in seconds, zero if not specified.
	 */
	private final long lifetime;


	/**
	 * The scope, {@code null} if not specified.
	 */
	private final @Nullable Scope scope;


	/**
	 * Creates a new access token.
	 *
	 * @param type     The token type. Must not be {@code null}.
	 * @param value    The token value. Must not be {@code null} or blank.
	 * @param lifetime The lifetime in seconds, zero if not specified.
	 * @param scope    The scope, {@code null} if not specified.
	 */
	protected AccessToken(final AccessTokenType type,
			      final String value,
			      final long lifetime,
			      final @Nullable Scope scope) {
		super(value);
		this.type = Objects.requireNonNull(type);
		this.lifetime = lifetime;
		this.scope = scope;
	}


	/**
	 * Returns the token type.
	 *
	 * @return The token type.
	 */
	public AccessTokenType getType() {
		return type;
	}


	/**
	 * Returns the lifetime.
	 *
	 * @return The lifetime in seconds, zero if not specified.
	 */
	public long getLifetime() {
		return lifetime;
	}


	/**
	 * Returns the scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public @Nullable Scope getScope() {
		return scope;
	}


	/**
	 * Returns the value for an HTTP Authorization header.
	 *
	 * @return The Authorization header value.
	 */
	public abstract String toAuthorizationHeader();
}
