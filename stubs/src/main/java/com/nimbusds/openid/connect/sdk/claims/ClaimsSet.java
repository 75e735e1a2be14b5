/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.claims;


import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base class for a set of OpenID Connect claims, kept as a JSON object.
 */
public abstract class ClaimsSet {


	/**
	 * The claims.
	 */
	private final JSONObject claims;


	/**
	 * Creates a new claims set.
	 *
	 * @param claims The claims. Must not be {@code null}.
	 */
	protected ClaimsSet(final JSONObject claims) {

		this.claims = new JSONObject(claims);
	}


	/**
	 * Returns the claim with the specified name.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The claim value, {@code null} if not set.
	 */
	public @Nullable Object getClaim(final String name) {

		return claims.get(name);
	}


	/**
	 * Returns a JSON object representation of the claims set.
	 *
	 * @return The JSON object, a copy of the claims.
	 */
	public JSONObject toJSONObject() {

		return new JSONObject(claims);
	}
}
