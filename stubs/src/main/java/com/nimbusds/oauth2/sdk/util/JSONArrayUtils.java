/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.util;


import net.minidev.json.JSONArray;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * JSON array utilities.
 */
public final class JSONArrayUtils {


	/**
	 * Parses a JSON array.
	 *
	 * @param s The JSON array string. Must not be {@code null}.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If the string isn't a valid JSON array.
	 */
	public static JSONArray parse(final String s)
		throws ParseException {

		if (JSONObjectUtils.parseJSON(s) instanceof JSONArray jsonArray) {
			return jsonArray;
		}
		throw new ParseException("The JSON entity is not an array");
	}


	private JSONArrayUtils() {}
}
