/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.util;


/**
 * Base64-encoded value (RFC 4648, section 4), as in the "x5c" JOSE parameter.
 */
public final class Base64 {


	/**
	 * The encoded value.
	 */
	private final String value;


	/**
	 * Creates a new Base64-encoded value.
	 *
	 * @param base64 The encoded value. Must not be {@code null}.
	 */
	public Base64(final String base64) {
		if (base64 == null) {
			throw new IllegalArgumentException("The Base64 value must not be null");
		}
		this.value = base64;
	}


	@Override
	public String toString() {
		return value;
	}
}
