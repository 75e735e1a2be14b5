/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import java.util.Objects;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * An identifier-based access token: its identifier and the token value.
 */
public final class IdentifierAccessToken {
	
	
	/**
	 * The identifier under which the authorisation is stored.
	 */
	private final Identifier identifier;
	
	
	/**
	 * The token value given to the client.
	 */
	private final String tokenValue;
	
	
	/**
	 * Creates a new identifier-based access token.
	 *
	 * @param identifier The identifier. Must not be {@code null}.
	 * @param tokenValue The token value. Must not be {@code null}.
	 */
	public IdentifierAccessToken(final Identifier identifier, final String tokenValue) {
		this.identifier = Objects.requireNonNull(identifier);
		this.tokenValue = Objects.requireNonNull(tokenValue);
	}
	
	
	/**
	 * Returns the identifier.
	 *
	 * @return The identifier.
	 */
	public Identifier getIdentifier() {
		return identifier;
	}
	
	
	/**
	 * Returns the token value.
	 *
	 * @return The token value.
	 */
	public String getTokenValue() {
		return tokenValue;
	}
}
