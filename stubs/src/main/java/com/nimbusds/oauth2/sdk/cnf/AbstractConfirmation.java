/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.cnf;


import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.jose.util.Base64URL;


/**
 * The base of a confirmation: one SHA-256 thumbprint member of the "cnf" claim.
 */
public abstract class AbstractConfirmation {


	/**
	 * The "cnf" claim name.
	 */
	protected static final String CNF = "cnf";


	/**
	 * The confirmation method member name.
	 */
	private final String method;


	/**
	 * The SHA-256 thumbprint.
	 */
	private final Base64URL value;


	/**
	 * Creates a new confirmation.
	 *
	 * @param method The confirmation method member name. Must not be {@code null}.
	 * @param value  The SHA-256 thumbprint. Must not be {@code null}.
	 */
	protected AbstractConfirmation(final String method, final Base64URL value) {
		this.method = method;
		this.value = Objects.requireNonNull(value);
	}


	/**
	 * Returns the SHA-256 thumbprint.
	 *
	 * @return The SHA-256 thumbprint.
	 */
	public Base64URL getValue() {
		return value;
	}


	/**
	 * Returns the "cnf" JSON object for this confirmation.
	 *
	 * @return The JSON object with the method member.
	 */
	private JSONObject toConfirmationJSONObject() {
		JSONObject cnf = new JSONObject();
		cnf.put(method, value.toString());
		return cnf;
	}


	/**
	 * Returns this confirmation as a JWT claim: the name "cnf" and the
	 * JSON object with the method member.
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
	 * Returns the thumbprint under the specified method in a "cnf" JSON
	 * object.
	 *
	 * @param cnf    The "cnf" JSON object, {@code null} if none.
	 * @param method The confirmation method member name.
	 *
	 * @return The thumbprint, {@code null} if none or invalid.
	 */
	protected static @Nullable Base64URL parseValue(final @Nullable Map<?, ?> cnf, final String method) {
		if (cnf == null || ! (cnf.get(method) instanceof String s) || s.isBlank()) {
			return null;
		}
		return new Base64URL(s);
	}


	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && value.toString().equals(((AbstractConfirmation) o).value.toString());
	}


	@Override
	public int hashCode() {
		return value.toString().hashCode();
	}
}
