/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Streams the accepted elements to a writer as a JSON array.
 *
 * @param <T> The element type, serialised by {@link JSON#toJSON}.
 */
public class JSONArrayWriter<T> implements Consumer<T> {


	/**
	 * The writer.
	 */
	private final Writer writer;


	/**
	 * The JSON of the elements written so far, to skip duplicates,
	 * {@code null} if duplicates are allowed.
	 */
	private final @Nullable Set<String> written;


	/**
	 * {@code true} until the first element is written.
	 */
	private boolean first = true;


	/**
	 * Creates a new JSON array writer that allows duplicates.
	 *
	 * @param writer The writer. Must not be {@code null}.
	 */
	public JSONArrayWriter(final Writer writer) {

		this(writer, false);
	}


	/**
	 * Creates a new JSON array writer.
	 *
	 * @param writer       The writer. Must not be {@code null}.
	 * @param noDuplicates {@code true} to skip elements already written.
	 */
	public JSONArrayWriter(final Writer writer, final boolean noDuplicates) {

		this.writer = writer;
		this.written = noDuplicates ? new HashSet<>() : null;
	}


	/**
	 * Writes the JSON array start.
	 */
	public void writeStart() {

		write("[");
	}


	/**
	 * Writes the next element.
	 *
	 * @param element The element, {@code null} to skip it.
	 */
	@Override
	public void accept(final @Nullable T element) {

		if (element == null) {
			return;
		}

		String json = JSON.toJSON(element);

		if (written != null && ! written.add(json)) {
			return;
		}

		write(first ? json : "," + json);
		first = false;
	}


	/**
	 * Writes the JSON array end and flushes the writer.
	 */
	public void writeEnd() {

		write("]");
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
