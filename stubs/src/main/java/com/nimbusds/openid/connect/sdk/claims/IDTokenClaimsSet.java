/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.claims;


import java.util.List;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONObject;


/**
 * ID token claims set.
 */
public class IDTokenClaimsSet extends ClaimsSet {


	/**
	 * Creates a new ID token claims set.
	 *
	 * @param claims The claims. Must not be {@code null}.
	 */
	private IDTokenClaimsSet(final JSONObject claims) {

		super(claims);
	}


	/**
	 * Parses an ID token claims set from the specified JSON object. The
	 * {@code iss}, {@code sub}, {@code aud}, {@code exp} and {@code iat}
	 * claims are required.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The ID token claims set.
	 *
	 * @throws ParseException If a required claim is missing or invalid.
	 */
	public static IDTokenClaimsSet parse(final JSONObject jsonObject)
		throws ParseException {

		for (String name: List.of("iss", "sub")) {
			if (! (jsonObject.get(name) instanceof String)) {
				throw new ParseException("Missing or invalid " + name + " claim");
			}
		}

		Object aud = jsonObject.get("aud");
		boolean audOk = aud instanceof String;
		if (aud instanceof List<?> list) {
			audOk = ! list.isEmpty() && list.stream().allMatch(item -> item instanceof String);
		}
		if (! audOk) {
			throw new ParseException("Missing or invalid aud claim");
		}

		for (String name: List.of("exp", "iat")) {
			if (! (jsonObject.get(name) instanceof Number)) {
				throw new ParseException("Missing or invalid " + name + " claim");
			}
		}

		return new IDTokenClaimsSet(jsonObject);
	}
}
