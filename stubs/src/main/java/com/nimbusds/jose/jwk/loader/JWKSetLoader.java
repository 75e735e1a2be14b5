/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk.loader;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Loads JWK sets.
 */
public final class JWKSetLoader {


	/**
	 * Loads a JWK set from a stream of its UTF-8 JSON text; the stream is
	 * closed.
	 *
	 * @param inputStream The stream, {@code null} if the resource is
	 *                    missing.
	 *
	 * @return The JWK set, {@code null} for a {@code null} stream.
	 *
	 * @throws JOSEException If the stream can't be read or the JWK set
	 *                       is invalid.
	 */
	public static @Nullable JWKSet loadFromInputStream(final @Nullable InputStream inputStream)
		throws JOSEException {
		if (inputStream == null) {
			return null;
		}
		try (InputStream in = inputStream) {
			return JWKSet.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new JOSEException("Couldn't read the JWK set: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new JOSEException("Invalid JWK set: " + e.getMessage(), e);
		}
	}


	private JWKSetLoader() {
	}
}
