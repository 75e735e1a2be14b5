/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Elliptic curve JSON Web Key (kty "EC"): P-256, P-384, P-521 or
 * secp256k1.
 */
public final class ECKey extends JWK {


	private static final Set<String> PRIVATE_PARAMS = Set.of("d");


	private final Curve crv;

	private final Base64URL x;

	private final Base64URL y;

	private final @Nullable Base64URL d;


	/**
	 * Creates a new EC JWK from its JSON object; the public point must
	 * be on the curve.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If the JWK is invalid.
	 */
	ECKey(final Map<String, Object> json)
		throws ParseException {
		super(KeyType.EC, json);
		crv = Curve.parse(getString(json, "crv", true));
		if (! crv.isEC()) {
			throw new ParseException("Unsupported EC JWK curve: " + crv, 0);
		}
		x = getBase64URL(json, "x", true);
		y = getBase64URL(json, "y", true);
		d = getBase64URL(json, "d", false);
		if (! isOnCurve(new BigInteger(1, x.decode()), new BigInteger(1, y.decode()), crv.toECParameterSpec())) {
			throw new ParseException("The EC JWK public point is not on curve " + crv, 0);
		}
	}


	private static boolean isOnCurve(final BigInteger x, final BigInteger y, final ECParameterSpec spec) {
		EllipticCurve curve = spec.getCurve();
		BigInteger p = ((ECFieldFp) curve.getField()).getP();
		if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
			return false;
		}
		BigInteger left = y.modPow(BigInteger.TWO, p);
		BigInteger right = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
		return left.equals(right);
	}


	/**
	 * Returns the curve ("crv").
	 *
	 * @return The curve.
	 */
	public Curve getCurve() {
		return crv;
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
	 * Returns the JCA public key.
	 *
	 * @return The EC public key.
	 *
	 * @throws JOSEException If the key can't be made.
	 */
	public ECPublicKey toECPublicKey()
		throws JOSEException {
		ECPoint w = new ECPoint(new BigInteger(1, x.decode()), new BigInteger(1, y.decode()));
		try {
			return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
				new ECPublicKeySpec(w, crv.toECParameterSpec()));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid EC public key: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the JCA private key.
	 *
	 * @return The EC private key.
	 *
	 * @throws JOSEException If the JWK is not private or the key can't be
	 *                       made.
	 */
	public ECPrivateKey toECPrivateKey()
		throws JOSEException {
		if (d == null) {
			throw new JOSEException("The EC JWK is not private");
		}
		try {
			return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(
				new ECPrivateKeySpec(new BigInteger(1, d.decode()), crv.toECParameterSpec()));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid EC private key: " + e.getMessage(), e);
		}
	}


	@Override
	Set<String> privateParameterNames() {
		return PRIVATE_PARAMS;
	}


	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		o.put("crv", crv.getName());
		put(o, "x", x);
		put(o, "y", y);
		put(o, "d", d);
		return o;
	}
}
