package com.nimbusds.authzstore.rest;

import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.io.Writer;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Writes actors as a JSON array of their subjects by delegating to a subject array writer. Callers
 * must call writeStart, then accept for each actor, then writeEnd.
 */
public class ActorJSONArrayWriter implements Consumer<Actor> {


	/**
	 * The subject sub-writer.
	 */
	private final JSONArrayWriter<Subject> subjectArrayWriter;


	/**
	 * Creates a new actor list JSON array writer.
	 *
	 * @param writer       Writer. Must not be {@code null}.
	 * @param noDuplicates {@code true} to ensure no duplicate entries
	 *                     will be written to the JSON array.
	 */
	public ActorJSONArrayWriter(final Writer writer, final boolean noDuplicates) {

		subjectArrayWriter = new JSONArrayWriter<>(writer, noDuplicates);
	}


	/**
	 * Writes the JSON array start.
	 */
	public void writeStart() {

		subjectArrayWriter.writeStart();
	}


	/**
	 * Writes the next actor list entry.
	 *
	 * @param element The actor entry, {@code null} to skip the entry.
	 */
	@Override
	public void accept(@Nullable final Actor element) {

		// Null actors are skipped and write nothing to the array.
		if (element == null) {
			return;
		}

		// Only the actor's subject is written, so with noDuplicates set, two actors with equal
		// subjects give one entry.
		subjectArrayWriter.accept(element.getSubject());
	}


	/**
	 * Writes the JSON array end.
	 */
	public void writeEnd() {

		subjectArrayWriter.writeEnd();
	}
}
