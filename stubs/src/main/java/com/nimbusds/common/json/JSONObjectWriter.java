/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


import java.io.Writer;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Streams the accepted elements to a writer as the members of a JSON
 * object, each keyed by its extracted key.
 *
 * @param <T> The element type, serialised by {@link JSON#toJSON}.
 */
public class JSONObjectWriter<T> extends JSONStreamWriter<T> {


	/**
	 * The key extractor.
	 */
	private final KeyExtractor<T> keyExtractor;


	/**
	 * Creates a new JSON object writer.
	 *
	 * @param writer       The writer. Must not be {@code null}.
	 * @param keyExtractor The key extractor. Must not be {@code null}.
	 */
	public JSONObjectWriter(final Writer writer, final KeyExtractor<T> keyExtractor) {

		super(writer, "{", "}");
		this.keyExtractor = keyExtractor;
	}


	/**
	 * Writes the next element as a member.
	 *
	 * @param element The element, {@code null} to skip it.
	 */
	@Override
	public void accept(final @Nullable T element) {

		if (element == null) {
			return;
		}

		String member = JSON.toJSON(keyExtractor.extractKey(element)) + ":" + JSON.toJSON(element);

		writeElement(member);
	}
}
