/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.dpop;


import java.util.Map;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.cnf.AbstractConfirmation;


/**
 * JWK thumbprint (DPoP) confirmation: the "jkt" member of the "cnf" claim.
 */
public final class JWKThumbprintConfirmation extends AbstractConfirmation {


	/**
	 * The confirmation method member name.
	 */
	private static final String METHOD = "jkt";


	/**
	 * Creates a new JWK thumbprint (DPoP) confirmation.
	 *
	 * @param value The SHA-256 thumbprint of the JWK. Must not be {@code null}.
	 */
	public JWKThumbprintConfirmation(final Base64URL value) {
		super(METHOD, value);
	}


	/**
	 * Parses a confirmation from the "cnf" member of the specified JSON
	 * object (JWT claims).
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The confirmation, {@code null} if none or invalid.
	 */
	public static @Nullable JWKThumbprintConfirmation parse(final JSONObject jsonObject) {
		return jsonObject.get(CNF) instanceof Map<?, ?> cnf ? parseFromConfirmationJSONObject(cnf) : null;
	}


	/**
	 * Parses a confirmation from the specified "cnf" JSON object.
	 *
	 * @param cnf The "cnf" JSON object, {@code null} if none.
	 *
	 * @return The confirmation, {@code null} if none or invalid.
	 */
	public static @Nullable JWKThumbprintConfirmation parseFromConfirmationJSONObject(final @Nullable Map<?, ?> cnf) {
		Base64URL value = parseValue(cnf, METHOD);
		return value != null ? new JWKThumbprintConfirmation(value) : null;
	}
}
