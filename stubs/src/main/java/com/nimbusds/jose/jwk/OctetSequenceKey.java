/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Octet sequence (symmetric) JSON Web Key (kty "oct").
 */
public final class OctetSequenceKey extends JWK {


	private static final Set<String> PRIVATE_PARAMS = Set.of("k");


	private final Base64URL k;


	/**
	 * Creates a new oct JWK from its JSON object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If the JWK is invalid.
	 */
	OctetSequenceKey(final Map<String, Object> json)
		throws ParseException {
		super(KeyType.OCT, json);
		k = getBase64URL(json, "k", true);
	}


	/**
	 * Returns the key bytes.
	 *
	 * @return The key bytes.
	 */
	public byte[] toByteArray() {
		return k.decode();
	}


	/**
	 * Returns the size of the key.
	 *
	 * @return The size in bits.
	 */
	public int size() {
		return ByteUtils.bitLength(k.decode().length);
	}


	/**
	 * Symmetric keys have no public form.
	 *
	 * @return {@code null}.
	 */
	@Override
	public @Nullable JWK toPublicJWK() {
		return null;
	}


	@Override
	Set<String> privateParameterNames() {
		return PRIVATE_PARAMS;
	}


	@Override
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		put(o, "k", k);
		return o;
	}
}
