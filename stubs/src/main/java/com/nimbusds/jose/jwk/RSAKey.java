/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * RSA JSON Web Key (kty "RSA").
 */
public final class RSAKey extends JWK {


	private static final Set<String> PRIVATE_PARAMS = Set.of("d", "p", "q", "dp", "dq", "qi", "oth");


	private final Base64URL n;

	private final Base64URL e;

	private final @Nullable Base64URL d;

	private final @Nullable Base64URL p;

	private final @Nullable Base64URL q;

	private final @Nullable Base64URL dp;

	private final @Nullable Base64URL dq;

	private final @Nullable Base64URL qi;


	/**
	 * Creates a new RSA JWK from its JSON object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If the JWK is invalid.
	 */
	RSAKey(final Map<String, Object> json)
		throws ParseException {
		super(KeyType.RSA, json);
		n = getBase64URL(json, "n", true);
		e = getBase64URL(json, "e", true);
		d = getBase64URL(json, "d", false);
		p = getBase64URL(json, "p", false);
		q = getBase64URL(json, "q", false);
		dp = getBase64URL(json, "dp", false);
		dq = getBase64URL(json, "dq", false);
		qi = getBase64URL(json, "qi", false);
	}


	/**
	 * Tells whether this JWK has private key material.
	 *
	 * @return {@code true} if private.
	 */
	public boolean isPrivate() {
		return d != null;
	}


	/**
	 * Returns the size of the key.
	 *
	 * @return The size in bits.
	 */
	public int size() {
		return new BigInteger(1, n.decode()).bitLength();
	}


	/**
	 * Returns the JCA public key.
	 *
	 * @return The RSA public key.
	 *
	 * @throws JOSEException If the key parameters are invalid.
	 */
	public RSAPublicKey toRSAPublicKey()
		throws JOSEException {
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, n.decode()), new BigInteger(1, e.decode())));
		} catch (GeneralSecurityException ex) {
			throw new JOSEException("Invalid RSA public key: " + ex.getMessage(), ex);
		}
	}


	/**
	 * Returns the JCA private key, in CRT form when the JWK has the CRT
	 * parameters.
	 *
	 * @return The RSA private key.
	 *
	 * @throws JOSEException If the JWK is not private or invalid.
	 */
	public RSAPrivateKey toRSAPrivateKey()
		throws JOSEException {
		if (d == null) {
			throw new JOSEException("The RSA JWK is not private");
		}
		BigInteger modulus = new BigInteger(1, n.decode());
		BigInteger privateExponent = new BigInteger(1, d.decode());
		KeySpec spec;
		if (p != null && q != null && dp != null && dq != null && qi != null) {
			spec = new RSAPrivateCrtKeySpec(
				modulus,
				new BigInteger(1, e.decode()),
				privateExponent,
				new BigInteger(1, p.decode()),
				new BigInteger(1, q.decode()),
				new BigInteger(1, dp.decode()),
				new BigInteger(1, dq.decode()),
				new BigInteger(1, qi.decode()));
		} else {
			spec = new RSAPrivateKeySpec(modulus, privateExponent);
		}
		try {
			return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (GeneralSecurityException ex) {
			throw new JOSEException("Invalid RSA private key: " + ex.getMessage(), ex);
		}
	}


	@Override
	Set<String> privateParameterNames() {
		return PRIVATE_PARAMS;
	}


	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		put(o, "n", n);
		put(o, "e", e);
		put(o, "d", d);
		put(o, "p", p);
		put(o, "q", q);
		put(o, "dp", dp);
		put(o, "dq", dq);
		put(o, "qi", qi);
		return o;
	}
}
