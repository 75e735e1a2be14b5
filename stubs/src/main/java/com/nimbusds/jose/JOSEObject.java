/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JOSE object in compact serialisation: a header and a payload.
 */
public abstract class JOSEObject {


	/**
	 * The payload, {@code null} while a parsed JWE is not decrypted.
	 */
	private @Nullable Payload payload;


	/**
	 * Creates a new JOSE object.
	 *
	 * @param payload The payload, {@code null} if not known yet.
	 */
	protected JOSEObject(final @Nullable Payload payload) {
		this.payload = payload;
	}


	/**
	 * Returns the payload.
	 *
	 * @return The payload, {@code null} for a JWE not decrypted yet.
	 */
	public @Nullable Payload getPayload() {
		return payload;
	}


	/**
	 * Sets the payload.
	 *
	 * @param payload The payload.
	 */
	protected void setPayload(final Payload payload) {
		this.payload = payload;
	}


	/**
	 * Splits a compact serialisation into its dot-separated parts.
	 *
	 * @param s     The compact serialisation. Must not be {@code null}.
	 * @param count The expected number of parts.
	 *
	 * @return The parts.
	 *
	 * @throws ParseException If the number of parts differs.
	 */
	protected static Base64URL[] split(final String s, final int count)
		throws ParseException {
		String[] parts = s.split("\\.", -1);
		if (parts.length != count) {
			throw new ParseException("Expected " + count + " dot-separated parts, found " + parts.length, 0);
		}
		Base64URL[] out = new Base64URL[count];
		for (int i = 0; i < count; i++) {
			out[i] = new Base64URL(parts[i]);
		}
		return out;
	}
}
