/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.auth;


import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;


/**
 * X.509 client certificate (mTLS) confirmation: the "x5t#S256" member of the "cnf" claim.
 */
public final class X509CertificateConfirmation {


	/**
	 * The "cnf" claim name.
	 */
	private static final String CNF = "cnf";


	/**
	 * The confirmation method member name.
	 */
	private static final String METHOD = "x5t#S256";


	/**
	 * The SHA-256 thumbprint of the certificate.
	 */
	private final Base64URL value;


	/**
	 * Creates a new X.509 client certificate (mTLS) confirmation.
	 *
	 * @param value The SHA-256 thumbprint of the certificate. Must not be {@code null}.
	 */
	public X509CertificateConfirmation(final Base64URL value) {
		this.value = Objects.requireNonNull(value);
	}


	/**
	 * Returns the SHA-256 thumbprint of the certificate.
	 *
	 * @return The SHA-256 thumbprint of the certificate.
	 */
	public Base64URL getValue() {
		return value;
	}


	/**
	 * Returns the "cnf" JSON object for this confirmation.
	 *
	 * @return The JSON object with the "x5t#S256" member.
	 */
	private JSONObject toConfirmationJSONObject() {
		JSONObject cnf = new JSONObject();
		cnf.put(METHOD, value.toString());
		return cnf;
	}


	/**
	 * Returns this confirmation as a JWT claim: the name "cnf" and the
	 * JSON object with the "x5t#S256" member.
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
	 * Applies this confirmation to the specified JWT claims set: returns
	 * a copy with the "x5t#S256" member merged into the "cnf" claim
	 * (keeping any other confirmation methods in it).
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @return The new JWT claims set; the specified one is unchanged.
	 */
	public JWTClaimsSet applyTo(final JWTClaimsSet jwtClaimsSet) {
		JSONObject o = new JSONObject();
		o.put(CNF, jwtClaimsSet.getClaim(CNF));
		mergeInto(o);
		return new JWTClaimsSet.Builder(jwtClaimsSet).claim(CNF, o.get(CNF)).build();
	}


	/**
	 * Parses a confirmation from the "cnf" member of the specified JSON
	 * object (JWT claims).
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The confirmation, {@code null} if none or invalid.
	 */
	public static @Nullable X509CertificateConfirmation parse(final JSONObject jsonObject) {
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
	public static @Nullable X509CertificateConfirmation parseFromConfirmationJSONObject(final @Nullable Map<?, ?> cnf) {
		if (cnf == null || ! (cnf.get(METHOD) instanceof String s) || s.isBlank()) {
			return null;
		}
		return new X509CertificateConfirmation(new Base64URL(s));
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof X509CertificateConfirmation that && value.toString().equals(that.value.toString());
	}


	@Override
	public int hashCode() {
		return value.toString().hashCode();
	}
}
