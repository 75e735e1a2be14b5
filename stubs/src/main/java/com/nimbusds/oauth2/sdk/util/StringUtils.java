/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.util;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * String utilities.
 */
public final class StringUtils {


	/**
	 * Returns {@code true} if the string is {@code null}, empty or
	 * whitespace only.
	 *
	 * @param s The string, {@code null} if none.
	 *
	 * @return {@code true} if blank.
	 */
	public static boolean isBlank(final @Nullable String s) {
		return s == null || s.isBlank();
	}


	/**
	 * Returns {@code true} if the string has at least one
	 * non-whitespace character.
	 *
	 * @param s The string, {@code null} if none.
	 *
	 * @return {@code true} if not blank.
	 */
	public static boolean isNotBlank(final @Nullable String s) {
		return ! isBlank(s);
	}


	private StringUtils() {}
}
