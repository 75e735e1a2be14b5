/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Key (JWK) set: a "keys" array, in order.
 */
public final class JWKSet {


	private final List<JWK> keys;


	/**
	 * Creates a new empty JWK set.
	 */
	public JWKSet() {
		this(List.of());
	}


	private JWKSet(final List<JWK> keys) {
		this.keys = List.copyOf(keys);
	}


	/**
	 * Returns the keys.
	 *
	 * @return The keys, in order, unmodifiable.
	 */
	public List<JWK> getKeys() {
		return keys;
	}


	/**
	 * Returns the first key with the specified ID.
	 *
	 * @param kid The key ID, {@code null} if none.
	 *
	 * @return The key, {@code null} if none has that ID.
	 */
	public @Nullable JWK getKeyByKeyId(final @Nullable String kid) {
		if (kid == null) {
			return null;
		}
		for (JWK key: keys) {
			if (kid.equals(key.getKeyID())) {
				return key;
			}
		}
		return null;
	}


	/**
	 * Returns the JSON text of this JWK set.
	 *
	 * @param publicKeysOnly {@code true} for the public parts only
	 *                       (symmetric keys are then left out),
	 *                       {@code false} for the keys as they are.
	 *
	 * @return The JSON text.
	 */
	public String toString(final boolean publicKeysOnly) {
		List<Object> array = new ArrayList<>(keys.size());
		for (JWK key: keys) {
			if (publicKeysOnly) {
				JWK publicKey = key.toPublicJWK();
				if (publicKey != null) {
					array.add(publicKey.toJSONObject());
				}
			} else {
				array.add(key.toJSONObject());
			}
		}
		JSONObject o = new JSONObject();
		o.put("keys", array);
		return o.toJSONString();
	}


	/**
	 * Parses a JWK set.
	 *
	 * @param s The JSON text. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws ParseException If the JWK set or one of its keys is
	 *                        invalid.
	 */
	public static JWKSet parse(final String s)
		throws ParseException {
		Map<String, Object> o = JSONObjectUtils.parse(s);
		if (! (o.get("keys") instanceof List<?> array)) {
			throw new ParseException("The JWK set must have a \"keys\" array", 0);
		}
		List<JWK> keys = new ArrayList<>(array.size());
		for (Object item: array) {
			if (! (item instanceof Map<?, ?> map)) {
				throw new ParseException("The JWK set \"keys\" must be JSON objects", 0);
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> json = (Map<String, Object>) map;
			keys.add(JWK.parse(json));
		}
		return new JWKSet(keys);
	}
}
