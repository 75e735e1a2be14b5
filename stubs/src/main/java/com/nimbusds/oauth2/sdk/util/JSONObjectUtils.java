/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.util;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * JSON object utilities: parsing and typed member getters that throw a
 * {@link ParseException} on a missing, null or mistyped member.
 */
public final class JSONObjectUtils {


	/**
	 * Parses a JSON object.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the string isn't a valid JSON object.
	 */
	public static JSONObject parse(final String s)
		throws ParseException {

		if (parseJSON(s) instanceof JSONObject jsonObject) {
			return jsonObject;
		}
		throw new ParseException("The JSON entity is not an object");
	}


	/**
	 * Parses a JSON entity.
	 *
	 * @param s The JSON string. Must not be {@code null}.
	 *
	 * @return The JSON entity.
	 *
	 * @throws ParseException If the string isn't valid JSON.
	 */
	static Object parseJSON(final String s)
		throws ParseException {

		try {
			return new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the member with the specified key and type.
	 *
	 * @param o     The JSON object. Must not be {@code null}.
	 * @param key   The member key.
	 * @param clazz The expected type.
	 *
	 * @return The member value.
	 *
	 * @throws ParseException If the member is missing, null or of another
	 *                        type.
	 */
	private static <T> T getGeneric(final Map<String, ?> o, final String key, final Class<T> clazz)
		throws ParseException {

		if (! o.containsKey(key)) {
			throw new ParseException("Missing JSON object member with key " + key);
		}
		Object value = o.get(key);
		if (value == null) {
			throw new ParseException("JSON object member with key " + key + " has null value");
		}
		if (! clazz.isInstance(value)) {
			throw new ParseException("Unexpected type of JSON object member with key " + key);
		}
		return clazz.cast(value);
	}


	/**
	 * Returns a boolean member.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The boolean.
	 *
	 * @throws ParseException If the member is missing, null or not a
	 *                        boolean.
	 */
	public static boolean getBoolean(final Map<String, ?> o, final String key)
		throws ParseException {

		return getGeneric(o, key, Boolean.class);
	}


	/**
	 * Returns a number member as a long.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The long.
	 *
	 * @throws ParseException If the member is missing, null or not a
	 *                        number.
	 */
	public static long getLong(final Map<String, ?> o, final String key)
		throws ParseException {

		return getGeneric(o, key, Number.class).longValue();
	}


	/**
	 * Returns a number member as a long, or a default value if the
	 * member is missing or null.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 * @param def The default value.
	 *
	 * @return The long.
	 *
	 * @throws ParseException If the member is not a number.
	 */
	public static long getLong(final Map<String, ?> o, final String key, final long def)
		throws ParseException {

		return o.get(key) != null ? getLong(o, key) : def;
	}


	/**
	 * Returns a string member.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The string.
	 *
	 * @throws ParseException If the member is missing, null or not a
	 *                        string.
	 */
	public static String getString(final Map<String, ?> o, final String key)
		throws ParseException {

		return getGeneric(o, key, String.class);
	}


	/**
	 * Returns a string member, or a default value if the member is
	 * missing or null.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 * @param def The default value, {@code null} if none.
	 *
	 * @return The string.
	 *
	 * @throws ParseException If the member is not a string.
	 */
	public static @Nullable String getString(final Map<String, ?> o, final String key, final @Nullable String def)
		throws ParseException {

		return o.get(key) != null ? getString(o, key) : def;
	}


	/**
	 * Returns a string member as a URI.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The URI.
	 *
	 * @throws ParseException If the member is missing, null, not a
	 *                        string or not a valid URI.
	 */
	public static URI getURI(final Map<String, ?> o, final String key)
		throws ParseException {

		try {
			return new URI(getString(o, key));
		} catch (URISyntaxException e) {
			throw new ParseException("Invalid URI in JSON object member with key " + key + ": " + e.getMessage(), e);
		}
	}


	/**
	 * Returns a string member as an enum constant, matched by name
	 * ignoring case.
	 *
	 * @param o         The JSON object. Must not be {@code null}.
	 * @param key       The member key.
	 * @param enumClass The enum class.
	 *
	 * @return The enum constant.
	 *
	 * @throws ParseException If the member is missing, null, not a
	 *                        string or doesn't match a constant.
	 */
	public static <T extends Enum<T>> T getEnum(final Map<String, ?> o, final String key, final Class<T> enumClass)
		throws ParseException {

		String value = getString(o, key);
		for (T constant: enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value) || constant.toString().equalsIgnoreCase(value)) {
				return constant;
			}
		}
		throw new ParseException("Unexpected value of JSON object member with key " + key);
	}


	/**
	 * Returns a string member as an enum constant, or a default value if
	 * the member is missing or null.
	 *
	 * @param o         The JSON object. Must not be {@code null}.
	 * @param key       The member key.
	 * @param enumClass The enum class.
	 * @param def       The default value, {@code null} if none.
	 *
	 * @return The enum constant.
	 *
	 * @throws ParseException If the member is not a string or doesn't
	 *                        match a constant.
	 */
	public static <T extends Enum<T>> @Nullable T getEnum(final Map<String, ?> o, final String key, final Class<T> enumClass, final @Nullable T def)
		throws ParseException {

		return o.get(key) != null ? getEnum(o, key, enumClass) : def;
	}


	/**
	 * Returns a JSON object member.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the member is missing, null or not a
	 *                        JSON object.
	 */
	public static JSONObject getJSONObject(final Map<String, ?> o, final String key)
		throws ParseException {

		Map<?, ?> map = getGeneric(o, key, Map.class);
		if (map instanceof JSONObject jsonObject) {
			return jsonObject;
		}
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<?, ?> en: map.entrySet()) {
			jsonObject.put(String.valueOf(en.getKey()), en.getValue());
		}
		return jsonObject;
	}


	/**
	 * Returns a JSON object member, or a default value if the member is
	 * missing or null.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 * @param def The default value, {@code null} if none.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the member is not a JSON object.
	 */
	public static @Nullable JSONObject getJSONObject(final Map<String, ?> o, final String key, final @Nullable JSONObject def)
		throws ParseException {

		return o.get(key) != null ? getJSONObject(o, key) : def;
	}


	/**
	 * Returns a JSON array member of strings as a list.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The string list.
	 *
	 * @throws ParseException If the member is missing, null, not an
	 *                        array or has a non-string element.
	 */
	public static List<String> getStringList(final Map<String, ?> o, final String key)
		throws ParseException {

		List<?> list = getGeneric(o, key, List.class);
		List<String> strings = new ArrayList<>(list.size());
		for (Object item: list) {
			if (! (item instanceof String s)) {
				throw new ParseException("JSON object member with key " + key + " has a non-string array element");
			}
			strings.add(s);
		}
		return strings;
	}


	/**
	 * Returns a JSON array member of strings as an array.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 *
	 * @return The string array.
	 *
	 * @throws ParseException If the member is missing, null, not an
	 *                        array or has a non-string element.
	 */
	public static String[] getStringArray(final Map<String, ?> o, final String key)
		throws ParseException {

		return getStringList(o, key).toArray(new String[0]);
	}


	/**
	 * Returns a JSON array member of strings as an ordered set, or a
	 * default value if the member is missing or null.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member key.
	 * @param def The default value, {@code null} if none.
	 *
	 * @return The string set.
	 *
	 * @throws ParseException If the member is not an array or has a
	 *                        non-string element.
	 */
	public static @Nullable Set<String> getStringSet(final Map<String, ?> o, final String key, final @Nullable Set<String> def)
		throws ParseException {

		return o.get(key) != null ? new LinkedHashSet<>(getStringList(o, key)) : def;
	}


	private JSONObjectUtils() {}
}
