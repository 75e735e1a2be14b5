/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.log;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Sanitises untrusted strings before they are logged.
 */
public final class LogSanitizer {


	/**
	 * Sanitises the specified string for logging: control characters
	 * (such as CR and LF, which could forge log lines) are replaced by
	 * {@code ?}, and a string longer than the maximum length is cut and
	 * marked with {@code ...}.
	 *
	 * @param s         The string, {@code null} if none.
	 * @param maxLength The maximum length of the kept string.
	 *
	 * @return The sanitised string, {@code null} if none.
	 */
	public static @Nullable String sanitize(final @Nullable String s, final int maxLength) {

		if (s == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		s.codePoints().limit(Math.max(0, maxLength)).forEach(cp ->
			sb.appendCodePoint(Character.isISOControl(cp) ? '?' : cp));

		if (s.codePointCount(0, s.length()) > maxLength) {
			sb.append("...");
		}

		return sb.toString();
	}


	/**
	 * Prevents instantiation.
	 */
	private LogSanitizer() { }
}
