/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.claims;


import net.minidev.json.JSONObject;


/**
 * UserInfo claims set, with a required subject ({@code sub}) claim.
 */
public class UserInfo extends ClaimsSet {


	/**
	 * Creates a new UserInfo claims set.
	 *
	 * @param claims The claims, with a string {@code sub}. Must not be
	 *               {@code null}.
	 *
	 * @throws IllegalArgumentException If the {@code sub} claim is
	 *                                  missing or not a string.
	 */
	public UserInfo(final JSONObject claims) {

		super(claims);

		if (! (claims.get("sub") instanceof String)) {
			throw new IllegalArgumentException("Missing or invalid sub claim");
		}
	}
}
