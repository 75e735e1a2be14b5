/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;


/**
 * Authorisation code grant, with the optional redirection URI and PKCE code
 * verifier.
 */
public class AuthorizationCodeGrant {


	/**
	 * The authorisation code.
	 */
	private final AuthorizationCode code;


	/**
	 * The redirection URI, {@code null} if none.
	 */
	private final @Nullable URI redirectURI;


	/**
	 * The PKCE code verifier, {@code null} if none.
	 */
	private final @Nullable CodeVerifier codeVerifier;


	/**
	 * Creates a new authorisation code grant.
	 *
	 * @param code         The authorisation code. Must not be
	 *                     {@code null}.
	 * @param redirectURI  The redirection URI, {@code null} if none.
	 * @param codeVerifier The PKCE code verifier, {@code null} if none.
	 */
	public AuthorizationCodeGrant(final AuthorizationCode code,
				      final @Nullable URI redirectURI,
				      final @Nullable CodeVerifier codeVerifier) {
		this.code = Objects.requireNonNull(code);
		this.redirectURI = redirectURI;
		this.codeVerifier = codeVerifier;
	}


	/**
	 * Returns the authorisation code.
	 *
	 * @return The authorisation code.
	 */
	public AuthorizationCode getAuthorizationCode() {
		return code;
	}


	/**
	 * Returns the redirection URI.
	 *
	 * @return The redirection URI, {@code null} if none.
	 */
	public @Nullable URI getRedirectionURI() {
		return redirectURI;
	}


	/**
	 * Returns the PKCE code verifier.
	 *
	 * @return The code verifier, {@code null} if none.
	 */
	public @Nullable CodeVerifier getCodeVerifier() {
		return codeVerifier;
	}
}
