/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.dpop;


import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.jose.util.Base64URL;


/**
 * JWK thumbprint (DPoP) confirmation: the "jkt" member of the "cnf" claim.
 */
public final class JWKThumbprintConfirmation {


	/**
	 * The "cnf" claim name.
	 */
	private static final String CNF = "cnf";


	/**
	 * The confirmation method member name.
	 */
	private static final String METHOD = "jkt";


	/**
	 * The SHA-256 thumbprint of the JWK.
	 */
	private final Base64URL value;


	/**
	 * Creates a new JWK thumbprint (DPoP) confirmation.
	 *
	 * @param value The SHA-256 thumbprint of the JWK. Must not be {@code null}.
	 */
	public JWKThumbprintConfirmation(final Base64URL value) {
		this.value = Objects.requireNonNull(value);
	}


	/**
	 * Returns the SHA-256 thumbprint of the JWK.
	 *
	 * @return The SHA-256 thumbprint of the JWK.
	 */
	public Base64URL getValue() {
		return value;
	}


	/**
	 * Returns the "cnf" JSON object for this confirmation.
	 *
	 * @return The JSON object with the "jkt" member.
	 */
	private JSONObject toConfirmationJSONObject() {
		JSONObject cnf = new JSONObject();
		cnf.put(METHOD, value.toString());
		return cnf;
	}


	/**
	 * Returns this confirmation as a JWT claim: the name "cnf" and the
	 * JSON object with the "jkt" member.
	 *
	 * @return The claim name and value.
	 */
	public Map.Entry<String, JSONObject> toJWTClaim() {
		return new AbstractMap.SimpleImmutableEntry<>(CNF, toConfirmationJSONObject());
	}


	/**
	 * Merges this confirmation into the "cnf" member of the specified
	 * JSON object, creating the member if absent and keeping any other
	 * confirmation methods in it.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 */
	public void mergeInto(final JSONObject jsonObject) {
		JSONObject cnf = new JSONObject();
		if (jsonObject.get(CNF) instanceof Map<?, ?> existing) {
			for (Map.Entry<?, ?> en: existing.entrySet()) {
				cnf.put(String.valueOf(en.getKey()), en.getValue());
			}
		}
		cnf.putAll(toConfirmationJSONObject());
		jsonObject.put(CNF, cnf);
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
		if (! (jsonObject.get(CNF) instanceof Map<?, ?> cnf)) {
			return null;
		}
		return parseFromConfirmationJSONObject(cnf);
	}


	/**
	 * Parses a confirmation from the specified "cnf" JSON object.
	 *
	 * @param cnf The "cnf" JSON object, {@code null} if none.
	 *
	 * @return The confirmation, {@code null} if none or invalid.
	 */
	public static @Nullable JWKThumbprintConfirmation parseFromConfirmationJSONObject(final @Nullable Map<?, ?> cnf) {
		if (cnf == null || ! (cnf.get(METHOD) instanceof String s) || s.isBlank()) {
			return null;
		}
		return new JWKThumbprintConfirmation(new Base64URL(s));
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof JWKThumbprintConfirmation that && value.toString().equals(that.value.toString());
	}


	@Override
	public int hashCode() {
		return value.toString().hashCode();
	}
}
