/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Streams the accepted elements to a writer as the members of a JSON
 * object, each keyed by its extracted key.
 *
 * @param <T> The element type, serialised by {@link JSON#toJSON}.
 */
public class JSONObjectWriter<T> implements Consumer<T> {


	/**
	 * The writer.
	 */
	private final Writer writer;


	/**
	 * The key extractor.
	 */
	private final KeyExtractor<T> keyExtractor;


	/**
	 * {@code true} until the first member is written.
	 */
	private boolean first = true;


	/**
	 * Creates a new JSON object writer.
	 *
	 * @param writer       The writer. Must not be {@code null}.
	 * @param keyExtractor The key extractor. Must not be {@code null}.
	 */
	public JSONObjectWriter(final Writer writer, final KeyExtractor<T> keyExtractor) {

		this.writer = writer;
		this.keyExtractor = keyExtractor;
	}


	/**
	 * Writes the JSON object start.
	 */
	public void writeStart() {

		write("{");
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

		write(first ? member : "," + member);
		first = false;
	}


	/**
	 * Writes the JSON object end and flushes the writer.
	 */
	public void writeEnd() {

		write("}");
		try {
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes the specified string.
	 *
	 * @param s The string.
	 */
	private void write(final String s) {

		try {
			writer.write(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
