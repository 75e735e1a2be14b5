package com.nimbusds.authzstore.impl;

import com.nimbusds.common.json.JSON;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility methods.
 */
public class Utils {
	
	
	/**
	 * Converts the specified collection to a string array. Null items
	 * are skipped.
	 *
	 * @param collection The collection to convert, may be {@code null}.
	 *
	 * @return The resulting string array, empty if the specified
	 *         collection is {@code null} or empty.
	 */
	public static String[] collectionToStringArray(@Nullable final Collection<?> collection) {
		
		// Null input gives an empty array, never null.
		if (collection == null) {
			return new String[0];
		}
		
		List<String> stringList = new ArrayList<>();
		
		// Null items are dropped, so the array can be shorter than the collection.
		for (Object o: collection) {
			if (o != null) {
				stringList.add(o.toString());
			}
		}
		
		return stringList.toArray(new String[0]);
	}


	/**
	 * Encodes the specified list of language tags to a space-delimited
	 * string.
	 *
	 * @param langTags The language tags to encode, may be {@code null}.
	 *
	 * @return The encoded string, {@code null} if the list of language
	 *         tags is {@code null} or empty.
	 */
	public static @Nullable String encodeToString(@Nullable final List<LangTag> langTags) {

		// An empty list gives null rather than an empty string, the same as null input.
		if (CollectionUtils.isEmpty(langTags)) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		// Use a space as a convenient delimiter
		for (LangTag tag: langTags) {
			// A delimiter goes before every tag except the first. Example: [en, de-CH] gives "en
			// de-CH".
			if (! sb.isEmpty()) {
				sb.append(' ');
			}
			sb.append(tag.toString());
		}

		return sb.toString();
	}
	
	
	/**
	 * Encodes the specified object as a string.
	 *
	 * @param object The object to encode, may be {@code null}.
	 *
	 * @return The encoded string, {@code null} if the object is
	 *         {@code null}.
	 */
	public static @Nullable String encodeToString(@Nullable final Object object) {
		
		if (object == null) {
			return null;
		}
		
		return object.toString();
	}



	/**
	 * Encodes the specified JSON object to a string.
	 *
	 * @param jsonObject The object to encode, may be {@code null}.
	 *
	 * @return The encoded string, {@code null} if the object is
	 *         {@code null} or empty.
	 */
	public static @Nullable String encodeToString(@Nullable final JSONObject jsonObject) {

		// An empty JSON object is encoded as null, the same as null input.
		if (MapUtils.isEmpty(jsonObject)) {
			return null;
		}

		return JSON.toJSON(jsonObject);
	}


	/**
	 * Truncates the specified instant to second precision.
	 *
	 * @param instant The instant, may be {@code null}.
	 *
	 * @return The instant with second precision, {@code null} if the
	 *         specified instant is {@code null}.
	 */
	public static @Nullable Instant withSecondPrecision(@Nullable final Instant instant) {

		if (instant == null) {
			return null;
		}

		// Fractional seconds are dropped. Example: 10.9 seconds after the epoch becomes 10
		// seconds.
		return Instant.ofEpochSecond(instant.getEpochSecond());
	}


	/**
	 * Prevents public instantiation.
	 */
	private Utils() {
		// Nothing to do
	}
}
