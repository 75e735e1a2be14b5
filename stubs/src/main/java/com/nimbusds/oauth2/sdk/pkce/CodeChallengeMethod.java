/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.pkce;


import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * PKCE code challenge method.
 */
public final class CodeChallengeMethod extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Plain: the challenge is the verifier.
	 */
	public static final CodeChallengeMethod PLAIN = new CodeChallengeMethod("plain");


	/**
	 * S256: the challenge is BASE64URL(SHA-256(ASCII(verifier))).
	 */
	public static final CodeChallengeMethod S256 = new CodeChallengeMethod("S256");


	/**
	 * Creates a new code challenge method.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	private CodeChallengeMethod(final String value) {
		super(value);
	}


	/**
	 * Returns the default method, {@link #PLAIN}.
	 *
	 * @return The default method.
	 */
	public static CodeChallengeMethod getDefault() {
		return PLAIN;
	}


	/**
	 * Parses a code challenge method.
	 *
	 * @param value The value, "plain" or "S256".
	 *
	 * @return The code challenge method.
	 *
	 * @throws ParseException If the method is not supported.
	 */
	public static CodeChallengeMethod parse(final String value)
		throws ParseException {

		if (PLAIN.getValue().equals(value)) {
			return PLAIN;
		} else if (S256.getValue().equals(value)) {
			return S256;
		}
		throw new ParseException("Unsupported code challenge method: " + value);
	}
}
