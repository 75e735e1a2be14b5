/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.id;


import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * Identifier with a string value. Identifiers of the same class are equal
 * when their values are equal.
 */
public class Identifier implements JSONAware, Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The secure random generator for new values.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new identifier with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Identifier(final String value) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("The value must not be null or blank");
		}
		this.value = value;
	}


	/**
	 * Creates a new identifier with a random value: the specified number
	 * of bytes from a secure random generator, Base64URL-encoded without
	 * padding.
	 *
	 * @param byteLength The number of random bytes. Must be positive.
	 */
	public Identifier(final int byteLength) {
		this(randomValue(byteLength));
	}


	/**
	 * Returns a random Base64URL value (no padding) of the specified byte
	 * length.
	 *
	 * @param byteLength The byte length. Must be positive.
	 *
	 * @return The random value.
	 */
	static String randomValue(final int byteLength) {
		if (byteLength < 1) {
			throw new IllegalArgumentException("The byte length must be positive");
		}
		byte[] bytes = new byte[byteLength];
		SECURE_RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}


	/**
	 * Returns the value.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Returns the value as a JSON string.
	 *
	 * @return The quoted and escaped value.
	 */
	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}


	/**
	 * Returns the value.
	 *
	 * @return The value.
	 */
	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && value.equals(((Identifier) o).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
