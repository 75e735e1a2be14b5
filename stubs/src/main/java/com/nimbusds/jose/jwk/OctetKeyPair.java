/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Octet key pair JSON Web Key (kty "OKP"), RFC 8037, e.g. Ed25519.
 */
public final class OctetKeyPair extends JWK {


	private static final Set<String> PRIVATE_PARAMS = Set.of("d");


	private final Curve crv;

	private final Base64URL x;

	private final @Nullable Base64URL d;


	/**
	 * Creates a new OKP JWK from its JSON object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If the JWK is invalid.
	 */
	OctetKeyPair(final Map<String, Object> json)
		throws ParseException {
		super(KeyType.OKP, json);
		crv = Curve.parse(getString(json, "crv", true));
		x = getBase64URL(json, "x", true);
		d = getBase64URL(json, "d", false);
		if (Curve.Ed25519.equals(crv) && (x.decode().length != 32 || (d != null && d.decode().length != 32))) {
			throw new ParseException("An Ed25519 JWK must have 32-byte x and d", 0);
		}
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
	 * Returns the public key bytes ("x").
	 *
	 * @return The public key bytes.
	 */
	public byte[] getDecodedX() {
		return x.decode();
	}


	/**
	 * Returns the private key bytes ("d").
	 *
	 * @return The private key bytes, {@code null} if not private.
	 */
	public byte @Nullable [] getDecodedD() {
		return d != null ? d.decode() : null;
	}


	/**
	 * Tells whether this JWK has private key material.
	 *
	 * @return {@code true} if private.
	 */
	public boolean isPrivate() {
		return d != null;
	}


	@Override
	public OctetKeyPair toPublicJWK() {
		return (OctetKeyPair) super.toPublicJWK();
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
		put(o, "d", d);
		return o;
	}
}
