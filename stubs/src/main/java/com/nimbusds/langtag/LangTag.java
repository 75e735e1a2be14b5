/*
 * Stand-in for the Nimbus Language Tags library: only the members that the authorisation store calls.
 */
package com.nimbusds.langtag;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * BCP 47 (RFC 5646) language tag, e.g. "en", "en-GB", "zh-Hant-TW"; held in
 * the case the RFC recommends (language lower, script title, region upper
 * case). Grandfathered tags are not supported.
 */
public final class LangTag {


	/**
	 * The subtags, case-normalised.
	 */
	private final List<String> subtags;


	private LangTag(final List<String> subtags) {
		this.subtags = List.copyOf(subtags);
	}


	/**
	 * Parses a language tag.
	 *
	 * @param s The language tag. Must not be {@code null}.
	 *
	 * @return The language tag.
	 *
	 * @throws LangTagException If the tag is invalid.
	 */
	public static LangTag parse(final String s)
		throws LangTagException {

		// A null or empty string throws in this stub, unlike the library, whose parse returns null
		// for a null or blank tag.
		if (s == null || s.isEmpty()) {
			throw new LangTagException("Empty language tag");
		}

		String[] parts = s.split("-", -1);
		List<String> out = new ArrayList<>(parts.length);
		int i = 0;

		// language: 2*3ALPHA *3(extlang) / 4ALPHA / 5*8ALPHA, or private use only
		if (! parts[0].equalsIgnoreCase("x")) {
			if (! isAlpha(parts[0], 2, 8)) {
				throw new LangTagException("Invalid language subtag: " + parts[0]);
			}
			out.add(parts[i++].toLowerCase(Locale.ROOT));
			int extlangs = 0;
			while (parts[0].length() <= 3 && i < parts.length && extlangs < 3 && isAlpha(parts[i], 3, 3)) {
				out.add(parts[i++].toLowerCase(Locale.ROOT));
				extlangs++;
			}
			// script
			if (i < parts.length && isAlpha(parts[i], 4, 4)) {
				String script = parts[i++].toLowerCase(Locale.ROOT);
				out.add(Character.toUpperCase(script.charAt(0)) + script.substring(1));
			}
			// region
			if (i < parts.length && (isAlpha(parts[i], 2, 2) || isDigits(parts[i], 3))) {
				out.add(parts[i++].toUpperCase(Locale.ROOT));
			}
			// variants
			while (i < parts.length && isVariant(parts[i])) {
				out.add(parts[i++].toLowerCase(Locale.ROOT));
			}
			// extensions
			while (i < parts.length && parts[i].length() == 1 && isAlphaNum(parts[i], 1, 1) && ! parts[i].equalsIgnoreCase("x")) {
				out.add(parts[i++].toLowerCase(Locale.ROOT));
				int n = 0;
				while (i < parts.length && isAlphaNum(parts[i], 2, 8)) {
					out.add(parts[i++].toLowerCase(Locale.ROOT));
					n++;
				}
				if (n == 0) {
					throw new LangTagException("Empty extension in language tag: " + s);
				}
			}
		}

		// private use
		if (i < parts.length && parts[i].equalsIgnoreCase("x")) {
			out.add(parts[i++].toLowerCase(Locale.ROOT));
			int n = 0;
			while (i < parts.length && isAlphaNum(parts[i], 1, 8)) {
				out.add(parts[i++].toLowerCase(Locale.ROOT));
				n++;
			}
			if (n == 0) {
				throw new LangTagException("Empty private use in language tag: " + s);
			}
		}

		if (i < parts.length) {
			throw new LangTagException("Invalid language tag: " + s);
		}

		return new LangTag(out);
	}


	private static boolean isAlpha(final String s, final int min, final int max) {
		if (s.length() < min || s.length() > max) {
			return false;
		}
		for (char c: s.toCharArray()) {
			if (! ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
				return false;
			}
		}
		return true;
	}


	private static boolean isDigits(final String s, final int length) {
		if (s.length() != length) {
			return false;
		}
		for (char c: s.toCharArray()) {
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}


	private static boolean isAlphaNum(final String s, final int min, final int max) {
		if (s.length() < min || s.length() > max) {
			return false;
		}
		for (char c: s.toCharArray()) {
			if (! ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
				return false;
			}
		}
		return true;
	}


	private static boolean isVariant(final String s) {
		return isAlphaNum(s, 5, 8) || (s.length() == 4 && Character.isDigit(s.charAt(0)) && isAlphaNum(s, 4, 4));
	}


	/**
	 * Returns the language tag.
	 *
	 * @return The tag, e.g. "zh-Hant-TW".
	 */
	@Override
	public String toString() {
		return String.join("-", subtags);
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof LangTag other && subtags.equals(other.subtags);
	}


	@Override
	public int hashCode() {
		return subtags.hashCode();
	}
}
