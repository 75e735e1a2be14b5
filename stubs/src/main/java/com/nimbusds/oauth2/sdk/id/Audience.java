/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.id;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Audience (aud) value.
 */
public final class Audience extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new audience value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Audience(final String value) {
		super(value);
	}


	/**
	 * Creates an audience list from the specified string values.
	 *
	 * @param values The string values, {@code null} if none.
	 *
	 * @return The audience list, {@code null} if the values are
	 *         {@code null} or empty.
	 */
	public static @Nullable List<Audience> create(final @Nullable List<String> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		List<Audience> list = new ArrayList<>(values.size());
		for (String v: values) {
			list.add(new Audience(v));
		}
		return list;
	}


	/**
	 * Creates an audience list from the specified string values.
	 *
	 * @param values The string values, {@code null} if none.
	 *
	 * @return The audience list, {@code null} if the values are
	 *         {@code null} or empty.
	 */
	public static @Nullable List<Audience> create(final @Nullable String ... values) {
		return values != null ? create(Arrays.asList(values)) : null;
	}


	/**
	 * Returns the string values of the specified audience list.
	 *
	 * @param audList The audience list, {@code null} if none.
	 *
	 * @return The string values, {@code null} if the list is
	 *         {@code null}.
	 */
	public static @Nullable List<String> toStringList(final @Nullable List<Audience> audList) {
		if (audList == null) {
			return null;
		}
		List<String> list = new ArrayList<>(audList.size());
		for (Audience aud: audList) {
			list.add(aud.getValue());
		}
		return list;
	}
}
