/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.auth;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;


/**
 * Secret value.
 */
public class Secret {


	/**
	 * The secure random generator for new secrets.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The secret value.
	 */
	private final String value;


	/**
	 * Creates a new secret with the specified value.
	 *
	 * @param value The value. Must not be {@code null}, may be empty.
	 */
	public Secret(final String value) {
		this.value = Objects.requireNonNull(value);
	}


	/**
	 * Creates a new random secret: the specified number of bytes from a
	 * secure random generator, Base64URL-encoded without padding.
	 *
	 * @param byteLength The number of random bytes. Must be positive.
	 */
	public Secret(final int byteLength) {
		if (byteLength < 1) {
			throw new IllegalArgumentException("The byte length must be positive");
		}
		byte[] bytes = new byte[byteLength];
		SECURE_RANDOM.nextBytes(bytes);
		value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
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
	 * Returns the UTF-8 bytes of the value.
	 *
	 * @return The value bytes.
	 */
	public byte[] getValueBytes() {
		return value.getBytes(StandardCharsets.UTF_8);
	}


	/**
	 * Compares the values in constant time.
	 */
	@Override
	public boolean equals(final Object o) {
		return o instanceof Secret that && MessageDigest.isEqual(getValueBytes(), that.getValueBytes());
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
