/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.util;


import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Map utilities.
 */
public final class MapUtils {


	/**
	 * Returns {@code true} if the map is {@code null} or empty.
	 *
	 * @param map The map, {@code null} if none.
	 *
	 * @return {@code true} if {@code null} or empty.
	 */
	public static boolean isEmpty(final @Nullable Map<?, ?> map) {
		return map == null || map.isEmpty();
	}


	/**
	 * Returns {@code true} if the map has at least one entry.
	 *
	 * @param map The map, {@code null} if none.
	 *
	 * @return {@code true} if not {@code null} and not empty.
	 */
	public static boolean isNotEmpty(final @Nullable Map<?, ?> map) {
		return ! isEmpty(map);
	}


	private MapUtils() {}
}
