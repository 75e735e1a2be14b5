/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.json;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;


/**
 * The base of the JSON writers that stream the accepted elements between
 * an opening and a closing bracket, separated by commas.
 *
 * @param <T> The element type.
 */
abstract class JSONStreamWriter<T> implements Consumer<T> {


	/**
	 * The writer.
	 */
	private final Writer writer;


	/**
	 * The opening and closing brackets.
	 */
	private final String start, end;


	/**
	 * {@code true} until the first element is written.
	 */
	private boolean first = true;


	/**
	 * Creates a new JSON stream writer.
	 *
	 * @param writer The writer. Must not be {@code null}.
	 * @param start  The opening bracket.
	 * @param end    The closing bracket.
	 */
	JSONStreamWriter(final Writer writer, final String start, final String end) {

		this.writer = writer;
		this.start = start;
		this.end = end;
	}


	/**
	 * Writes the opening bracket.
	 */
	public void writeStart() {

		write(start);
	}


	/**
	 * Writes the next element's JSON, after a comma unless it is the
	 * first.
	 *
	 * @param json The element's JSON.
	 */
	void writeElement(final String json) {

		write(first ? json : "," + json);
		first = false;
	}


	/**
	 * Writes the closing bracket and flushes the writer.
	 */
	public void writeEnd() {

		write(end);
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
