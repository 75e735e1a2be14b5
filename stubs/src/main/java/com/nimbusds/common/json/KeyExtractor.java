/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


/**
 * Extracts a JSON object member name from an element.
 *
 * @param <T> The element type.
 */
public interface KeyExtractor<T> {


	/**
	 * Extracts the key of the specified element.
	 *
	 * @param element The element. Must not be {@code null}.
	 *
	 * @return The key.
	 */
	String extractKey(final T element);
}
