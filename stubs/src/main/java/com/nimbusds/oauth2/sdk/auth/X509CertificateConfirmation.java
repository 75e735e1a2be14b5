/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.auth;


import java.util.Map;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.cnf.AbstractConfirmation;


/**
 * X.509 client certificate (mTLS) confirmation: the "x5t#S256" member of the "cnf" claim.
 */
public final class X509CertificateConfirmation extends AbstractConfirmation {


	/**
	 * The confirmation method member name.
	 */
	private static final String METHOD = "x5t#S256";


	/**
	 * Creates a new X.509 client certificate (mTLS) confirmation.
	 *
	 * @param value The SHA-256 thumbprint of the certificate. Must not be {@code null}.
	 */
	public X509CertificateConfirmation(final Base64URL value) {
		super(METHOD, value);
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
		return jsonObject.get(CNF) instanceof Map<?, ?> cnf ? parseFromConfirmationJSONObject(cnf) : null;
	}


	/**
	 * Parses a confirmation from the specified "cnf" JSON object.
	 *
	 * @param cnf The "cnf" JSON object, {@code null} if none.
	 *
	 * @return The confirmation, {@code null} if none or invalid.
	 */
	public static @Nullable X509CertificateConfirmation parseFromConfirmationJSONObject(final @Nullable Map<?, ?> cnf) {
		Base64URL value = parseValue(cnf, METHOD);
		return value != null ? new X509CertificateConfirmation(value) : null;
	}
}
