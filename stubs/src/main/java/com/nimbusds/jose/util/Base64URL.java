/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.util;


import java.nio.charset.StandardCharsets;


/**
 * Base64URL-encoded value (RFC 4648, section 5), without padding.
 */
public final class Base64URL {


	/**
	 * The encoded value.
	 */
	private final String value;


	/**
	 * Creates a new Base64URL-encoded value.
	 *
	 * @param base64URL The encoded value. Must not be {@code null}.
	 */
	public Base64URL(final String base64URL) {
		if (base64URL == null) {
			throw new IllegalArgumentException("The Base64URL value must not be null");
		}
		this.value = base64URL;
	}


	/**
	 * Decodes this value. Characters outside the Base64URL alphabet are
	 * skipped, and so are trailing bits that make no whole byte, so that
	 * a malformed token fails its check instead of throwing here.
	 *
	 * @return The bytes.
	 */
	public byte[] decode() {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c: value.toCharArray()) {
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				sb.append(c);
			}
		}
		if (sb.length() % 4 == 1) {
			sb.setLength(sb.length() - 1);
		}
		return java.util.Base64.getUrlDecoder().decode(sb.toString());
	}


	/**
	 * Decodes this value as UTF-8 text.
	 *
	 * @return The text.
	 */
	public String decodeToString() {
		return new String(decode(), StandardCharsets.UTF_8);
	}


	/**
	 * Encodes the specified bytes.
	 *
	 * @param bytes The bytes. Must not be {@code null}.
	 *
	 * @return The Base64URL-encoded value, unpadded.
	 */
	public static Base64URL encode(final byte[] bytes) {
		return new Base64URL(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}


	/**
	 * Encodes the specified text as UTF-8.
	 *
	 * @param text The text. Must not be {@code null}.
	 *
	 * @return The Base64URL-encoded value, unpadded.
	 */
	public static Base64URL encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof Base64URL other && value.equals(other.value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
