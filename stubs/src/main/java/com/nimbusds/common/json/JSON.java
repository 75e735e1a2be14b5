/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON serialisation.
 */
public final class JSON {


	/**
	 * Compact style, with all keys and string values quoted, and forward
	 * slashes not escaped.
	 */
	private static final JSONStyle STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);


	/**
	 * Serialises the specified object (JSON object, array, JSON-aware
	 * object, string, number, boolean, collection or map) to JSON.
	 *
	 * @param o The object, {@code null} for JSON null.
	 *
	 * @return The JSON string.
	 */
	public static String toJSON(final @Nullable Object o) {

		return JSONValue.toJSONString(o, STYLE);
	}


	/**
	 * Prevents instantiation.
	 */
	private JSON() { }
}
