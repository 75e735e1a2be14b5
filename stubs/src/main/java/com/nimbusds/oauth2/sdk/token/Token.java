/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


import java.util.LinkedHashMap;
import java.util.Map;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Token with a string value and custom parameters for the token response.
 */
public abstract class Token extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * The custom parameters for the token response.
	 */
	private final LinkedHashMap<String, Object> customParams = new LinkedHashMap<>();


	/**
	 * Creates a new token.
	 *
	 * @param value The token value. Must not be {@code null} or blank.
	 */
	protected Token(final String value) {
		super(value);
	}


	/**
	 * Returns the custom parameters for the token response, which may be
	 * modified.
	 *
	 * @return The custom parameters.
	 */
	public Map<String, Object> getCustomParameters() {
		return customParams;
	}
}
