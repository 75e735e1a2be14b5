/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.pkce;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * PKCE code challenge.
 */
public final class CodeChallenge extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new code challenge.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	private CodeChallenge(final String value) {
		super(value);
	}


	/**
	 * Computes the code challenge for the specified method and verifier.
	 *
	 * @param method       The code challenge method, {@code plain} or
	 *                     {@code S256}. Must not be {@code null}.
	 * @param codeVerifier The code verifier. Must not be {@code null}.
	 *
	 * @return The code challenge.
	 */
	public static CodeChallenge compute(final CodeChallengeMethod method, final CodeVerifier codeVerifier) {

		if (CodeChallengeMethod.PLAIN.equals(method)) {
			return new CodeChallenge(codeVerifier.getValue());
		}

		if (CodeChallengeMethod.S256.equals(method)) {
			byte[] hash;
			try {
				hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getValue().getBytes(StandardCharsets.US_ASCII));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			return new CodeChallenge(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
		}

		throw new IllegalArgumentException("Unsupported code challenge method: " + method);
	}


	/**
	 * Parses a code challenge.
	 *
	 * @param value The code challenge value.
	 *
	 * @return The code challenge.
	 *
	 * @throws ParseException If the value is {@code null} or blank.
	 */
	public static CodeChallenge parse(final String value)
		throws ParseException {

		if (value == null || value.isBlank()) {
			throw new ParseException("Blank code challenge");
		}
		return new CodeChallenge(value);
	}
}
