/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

import java.security.KeyStore;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Key (JWK), RFC 7517: the parameters that all key types share.
 */
public abstract class JWK {


	private final KeyType kty;

	private final @Nullable KeyUse use;

	private final @Nullable Algorithm alg;

	private final @Nullable String kid;

	private final @Nullable List<Base64> x5c;


	/**
	 * Creates a new JWK from its JSON object, reading the shared
	 * parameters.
	 *
	 * @param kty  The expected key type. Must not be {@code null}.
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If a shared parameter is invalid.
	 */
	protected JWK(final KeyType kty, final Map<String, Object> json)
		throws ParseException {
		if (! kty.getValue().equals(json.get("kty"))) {
			throw new ParseException("The JWK key type must be " + kty, 0);
		}
		this.kty = kty;
		String useValue = getString(json, "use", false);
		this.use = useValue != null ? KeyUse.parse(useValue) : null;
		String algValue = getString(json, "alg", false);
		this.alg = algValue != null ? new Algorithm(algValue) : null;
		this.kid = getString(json, "kid", false);
		Object x5cValue = json.get("x5c");
		if (x5cValue == null) {
			this.x5c = null;
		} else if (x5cValue instanceof List<?> list) {
			List<Base64> certs = new ArrayList<>(list.size());
			for (Object cert: list) {
				if (! (cert instanceof String s)) {
					throw new ParseException("The JWK x5c must be an array of strings", 0);
				}
				certs.add(new Base64(s));
			}
			this.x5c = List.copyOf(certs);
		} else {
			throw new ParseException("The JWK x5c must be an array", 0);
		}
	}


	/**
	 * Returns the key type ("kty").
	 *
	 * @return The key type.
	 */
	public KeyType getKeyType() {
		return kty;
	}


	/**
	 * Returns the key use ("use").
	 *
	 * @return The key use, {@code null} if not set.
	 */
	public @Nullable KeyUse getKeyUse() {
		return use;
	}


	/**
	 * Returns the key ID ("kid").
	 *
	 * @return The key ID, {@code null} if not set.
	 */
	public @Nullable String getKeyID() {
		return kid;
	}


	/**
	 * Returns the X.509 certificate chain ("x5c").
	 *
	 * @return The chain, {@code null} if not set.
	 */
	public @Nullable List<Base64> getX509CertChain() {
		return x5c;
	}


	/**
	 * Returns the key store the key is held in. Keys parsed from JSON
	 * are held in none, so this stand-in always returns {@code null}.
	 *
	 * @return The key store, {@code null} if none.
	 */
	public @Nullable KeyStore getKeyStore() {
		return null;
	}


	/**
	 * Returns a copy of this JWK without its private parameters.
	 *
	 * @return The public JWK, {@code null} for a symmetric key.
	 */
	public @Nullable JWK toPublicJWK() {
		try {
			return parse(toPublicJSONObject());
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Returns the names of the private parameters of this key type.
	 *
	 * @return The names.
	 */
	abstract Set<String> privateParameterNames();


	/**
	 * Returns the JSON object of this JWK, with its private parameters.
	 *
	 * @return The JSON object.
	 */
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("kty", kty.getValue());
		if (use != null) {
			o.put("use", use.getValue());
		}
		if (alg != null) {
			o.put("alg", alg.getName());
		}
		if (kid != null) {
			o.put("kid", kid);
		}
		if (x5c != null) {
			List<String> certs = new ArrayList<>(x5c.size());
			for (Base64 cert: x5c) {
				certs.add(cert.toString());
			}
			o.put("x5c", certs);
		}
		return o;
	}


	/**
	 * Returns the JSON object of this JWK without the private
	 * parameters.
	 *
	 * @return The JSON object.
	 */
	Map<String, Object> toPublicJSONObject() {
		Map<String, Object> o = toJSONObject();
		o.keySet().removeAll(privateParameterNames());
		return o;
	}


	/**
	 * Parses a JWK from its JSON object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @return The RSA, EC, OKP or oct JWK.
	 *
	 * @throws ParseException If the JWK is invalid or of an unsupported
	 *                        type.
	 */
	public static JWK parse(final Map<String, Object> json)
		throws ParseException {
		String kty = getString(json, "kty", true);
		return switch (kty) {
			case "RSA" -> new RSAKey(json);
			case "EC" -> new ECKey(json);
			case "OKP" -> new OctetKeyPair(json);
			case "oct" -> new OctetSequenceKey(json);
			default -> throw new ParseException("Unsupported JWK key type: " + kty, 0);
		};
	}


	/**
	 * Returns a string parameter of a JWK JSON object.
	 *
	 * @param json     The JSON object. Must not be {@code null}.
	 * @param name     The parameter name. Must not be {@code null}.
	 * @param required {@code true} if the parameter must be present.
	 *
	 * @return The string, {@code null} if absent and not required.
	 *
	 * @throws ParseException If not a string, or missing and required.
	 */
	static @Nullable String getString(final Map<String, Object> json, final String name, final boolean required)
		throws ParseException {
		Object v = json.get(name);
		if (v == null) {
			if (required) {
				throw new ParseException("Missing JWK parameter \"" + name + "\"", 0);
			}
			return null;
		}
		if (v instanceof String s) {
			return s;
		}
		throw new ParseException("The JWK parameter \"" + name + "\" must be a string", 0);
	}


	/**
	 * Returns a Base64URL parameter of a JWK JSON object.
	 *
	 * @param json     The JSON object. Must not be {@code null}.
	 * @param name     The parameter name. Must not be {@code null}.
	 * @param required {@code true} if the parameter must be present.
	 *
	 * @return The value, {@code null} if absent and not required.
	 *
	 * @throws ParseException If not a string, or missing and required.
	 */
	static @Nullable Base64URL getBase64URL(final Map<String, Object> json, final String name, final boolean required)
		throws ParseException {
		String s = getString(json, name, required);
		return s != null ? new Base64URL(s) : null;
	}


	/**
	 * Puts a Base64URL parameter into a JWK JSON object, if set.
	 *
	 * @param o     The JSON object. Must not be {@code null}.
	 * @param name  The parameter name. Must not be {@code null}.
	 * @param value The value, {@code null} if not set.
	 */
	static void put(final Map<String, Object> o, final String name, final @Nullable Base64URL value) {
		if (value != null) {
			o.put(name, value.toString());
		}
	}
}
