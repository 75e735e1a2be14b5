/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.util;


import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Collection utilities.
 */
public final class CollectionUtils {


	/**
	 * Returns {@code true} if the collection is {@code null} or empty.
	 *
	 * @param collection The collection, {@code null} if none.
	 *
	 * @return {@code true} if {@code null} or empty.
	 */
	public static boolean isEmpty(final @Nullable Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}


	/**
	 * Returns {@code true} if the collection has at least one element.
	 *
	 * @param collection The collection, {@code null} if none.
	 *
	 * @return {@code true} if not {@code null} and not empty.
	 */
	public static boolean isNotEmpty(final @Nullable Collection<?> collection) {
		return ! isEmpty(collection);
	}


	private CollectionUtils() {}
}
