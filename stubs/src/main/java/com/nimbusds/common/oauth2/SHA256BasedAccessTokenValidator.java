/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.oauth2;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * Validates a bearer access token by its SHA-256 hash: the configured
 * hashes are compared with the hash of the presented token, in constant
 * time.
 */
public class SHA256BasedAccessTokenValidator extends AbstractAccessTokenValidator {


	/**
	 * The configured SHA-256 hashes.
	 */
	private final List<byte[]> hashes;


	/**
	 * Creates a new SHA-256 based access token validator.
	 *
	 * @param hashes The SHA-256 hashes of the accepted tokens, empty if
	 *               none (the Web API is then disabled). Must not be
	 *               {@code null}.
	 */
	private SHA256BasedAccessTokenValidator(final List<byte[]> hashes) {

		this.hashes = List.copyOf(hashes);
	}


	/**
	 * Creates a new SHA-256 based access token validator from the
	 * specified properties.
	 *
	 * @param pr                      The property retriever. Must not be
	 *                                {@code null}.
	 * @param propName                The name of the property with the
	 *                                hex-encoded SHA-256 hash of the
	 *                                main token. Must not be
	 *                                {@code null}.
	 * @param required                {@code true} if the main hash is
	 *                                required.
	 * @param additionalPropNamePrefix The name prefix of the properties
	 *                                with additional hashes, {@code null}
	 *                                if none.
	 *
	 * @return The validator, without hashes if none is configured.
	 *
	 * @throws PropertyParseException If a required hash is missing, or a
	 *                                hash is not 64 hex characters.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propName,
							   final boolean required,
							   final String additionalPropNamePrefix)
		throws PropertyParseException {

		List<byte[]> hashes = new ArrayList<>();

		String main = pr.getOptString(propName, null);
		if (main != null && ! main.isBlank()) {
			hashes.add(parseHash(propName, main));
		} else if (required) {
			throw new PropertyParseException("Missing property", propName);
		}

		if (additionalPropNamePrefix != null) {
			for (String value: pr.getOptStringListMulti(additionalPropNamePrefix, List.of())) {
				hashes.add(parseHash(additionalPropNamePrefix + "*", value));
			}
		}

		return new SHA256BasedAccessTokenValidator(hashes);
	}


	/**
	 * Parses a hex-encoded SHA-256 hash.
	 *
	 * @param propName The property name, for the error message.
	 * @param value    The hex-encoded hash.
	 *
	 * @return The hash bytes.
	 *
	 * @throws PropertyParseException If the value is not 64 hex
	 *                                characters.
	 */
	private static byte[] parseHash(final String propName, final String value)
		throws PropertyParseException {

		String hex = value.trim();
		if (hex.length() != 64) {
			throw new PropertyParseException("Invalid SHA-256 hash: must be 64 hex characters", propName, value);
		}
		try {
			return HexFormat.of().parseHex(hex);
		} catch (IllegalArgumentException e) {
			throw new PropertyParseException("Invalid SHA-256 hash: must be 64 hex characters", propName, value);
		}
	}


	@Override
	public int getNumberConfiguredTokens() {

		return hashes.size();
	}


	@Override
	protected boolean isValid(final String token) {

		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

		// Compare with every configured hash, without an early exit
		boolean match = false;
		for (byte[] h: hashes) {
			match |= MessageDigest.isEqual(hash, h);
		}
		return match;
	}
}
