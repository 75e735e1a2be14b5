/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Streams the accepted elements to a writer as a JSON array.
 *
 * @param <T> The element type, serialised by {@link JSON#toJSON}.
 */
public class JSONArrayWriter<T> extends JSONStreamWriter<T> {


	/**
	 * The JSON of the elements written so far, to skip duplicates,
	 * {@code null} if duplicates are allowed.
	 */
	private final @Nullable Set<String> written;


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

		super(writer, "[", "]");
		this.written = noDuplicates ? new HashSet<>() : null;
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

		writeElement(json);
	}
}
