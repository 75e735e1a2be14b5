/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.util;


import net.minidev.json.JSONValue;


/**
 * JSON string utilities.
 */
public final class JSONStringUtils {


	/**
	 * Formats a string as a quoted and escaped JSON string literal.
	 *
	 * @param string The string. Must not be {@code null}.
	 *
	 * @return The JSON string literal.
	 */
	public static String toJSONString(final String string) {
		return "\"" + JSONValue.escape(string) + "\"";
	}


	private JSONStringUtils() {
	}
}
