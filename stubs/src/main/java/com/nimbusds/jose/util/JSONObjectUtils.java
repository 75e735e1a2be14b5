/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.util;


import java.text.ParseException;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;


/**
 * JSON object parsing, with json-smart.
 */
public final class JSONObjectUtils {


	/**
	 * Parses a JSON object.
	 *
	 * @param json The JSON text. Must not be {@code null}.
	 *
	 * @return The JSON object, mutable.
	 *
	 * @throws ParseException If the text isn't a JSON object.
	 */
	public static Map<String, Object> parse(final String json)
		throws ParseException {

		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627).parse(json);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), 0);
		}
		if (o instanceof JSONObject jsonObject) {
			return jsonObject;
		}
		throw new ParseException("JSON entity is not an object", 0);
	}


	private JSONObjectUtils() {
	}
}
