/*
 * Stand-in for the Nimbus Language Tags library: only the members that the authorisation store calls.
 */
package com.nimbusds.langtag;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Language tag list conversions.
 */
public final class LangTagUtils {


	/**
	 * Converts language tags to strings.
	 *
	 * @param langTags The language tags, {@code null} if none.
	 *
	 * @return The strings, {@code null} for {@code null}.
	 */
	public static @Nullable List<String> toStringList(final @Nullable List<LangTag> langTags) {
		if (langTags == null) {
			return null;
		}
		List<String> out = new ArrayList<>(langTags.size());
		for (LangTag tag: langTags) {
			out.add(tag.toString());
		}
		return out;
	}


	/**
	 * Parses language tags.
	 *
	 * @param values The language tag strings, {@code null} if none.
	 *
	 * @return The language tags, {@code null} for {@code null}.
	 *
	 * @throws LangTagException If a tag is invalid.
	 */
	public static @Nullable List<LangTag> parseLangTagList(final @Nullable List<String> values)
		throws LangTagException {
		if (values == null) {
			return null;
		}
		List<LangTag> out = new ArrayList<>(values.size());
		for (String value: values) {
			out.add(LangTag.parse(value));
		}
		return out;
	}


	/**
	 * Parses language tags.
	 *
	 * @param values The language tag strings, {@code null} if none.
	 *
	 * @return The language tags, {@code null} for {@code null}.
	 *
	 * @throws LangTagException If a tag is invalid.
	 */
	public static @Nullable List<LangTag> parseLangTagList(final String @Nullable ... values)
		throws LangTagException {
		return values != null ? parseLangTagList(Arrays.asList(values)) : null;
	}


	private LangTagUtils() {
	}
}
