/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JOSE header, with the parameters that JWS and JWE headers share.
 */
public abstract class Header {


	private final Algorithm alg;

	private final @Nullable JOSEObjectType typ;

	private final @Nullable String cty;

	private final @Nullable String kid;

	/**
	 * The Base64URL form the header was parsed from, {@code null} if
	 * created.
	 */
	private final @Nullable Base64URL parsedBase64URL;


	/**
	 * Creates a new header.
	 *
	 * @param alg             The algorithm. Must not be {@code null}.
	 * @param typ             The type, {@code null} if none.
	 * @param cty             The content type, {@code null} if none.
	 * @param kid             The key ID, {@code null} if none.
	 * @param parsedBase64URL The Base64URL form parsed from,
	 *                        {@code null} if none.
	 */
	protected Header(final Algorithm alg,
			 final @Nullable JOSEObjectType typ,
			 final @Nullable String cty,
			 final @Nullable String kid,
			 final @Nullable Base64URL parsedBase64URL) {
		if (alg == null) {
			throw new IllegalArgumentException("The algorithm must not be null");
		}
		this.alg = alg;
		this.typ = typ;
		this.cty = cty;
		this.kid = kid;
		this.parsedBase64URL = parsedBase64URL;
	}


	/**
	 * Returns the algorithm ("alg").
	 *
	 * @return The algorithm.
	 */
	public Algorithm getAlgorithm() {
		return alg;
	}


	/**
	 * Returns the type ("typ").
	 *
	 * @return The type, {@code null} if none.
	 */
	public @Nullable JOSEObjectType getType() {
		return typ;
	}


	/**
	 * Returns the content type ("cty").
	 *
	 * @return The content type, {@code null} if none.
	 */
	public @Nullable String getContentType() {
		return cty;
	}


	/**
	 * Returns the key ID ("kid").
	 *
	 * @return The key ID, {@code null} if none.
	 */
	public @Nullable String getKeyID() {
		return kid;
	}


	/**
	 * Returns the JSON object of this header.
	 *
	 * @return The JSON object.
	 */
	protected Map<String, Object> toJSONObject() {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("alg", alg.getName());
		if (typ != null) {
			o.put("typ", typ.getType());
		}
		if (cty != null) {
			o.put("cty", cty);
		}
		if (kid != null) {
			o.put("kid", kid);
		}
		return o;
	}


	/**
	 * Returns the Base64URL form of this header: the parsed one if the
	 * header was parsed, else the encoded JSON object.
	 *
	 * @return The Base64URL-encoded header.
	 */
	public Base64URL toBase64URL() {
		if (parsedBase64URL != null) {
			return parsedBase64URL;
		}
		return Base64URL.encode(JSONObject.toJSONString(toJSONObject()));
	}


	/**
	 * Decodes the JSON object of a Base64URL-encoded header.
	 *
	 * @param base64URL The encoded header. Must not be {@code null}.
	 *
	 * @return The JSON object, with a string "alg".
	 *
	 * @throws ParseException If not a JSON object with "alg".
	 */
	static Map<String, Object> decodeJSONObject(final Base64URL base64URL)
		throws ParseException {
		Map<String, Object> o = JSONObjectUtils.parse(base64URL.decodeToString());
		if (! (o.get("alg") instanceof String)) {
			throw new ParseException("Missing or invalid \"alg\" in JOSE header", 0);
		}
		return o;
	}


	/**
	 * Returns an optional string member of a header JSON object.
	 *
	 * @param o    The JSON object. Must not be {@code null}.
	 * @param name The member name. Must not be {@code null}.
	 *
	 * @return The string, {@code null} if absent.
	 *
	 * @throws ParseException If the member isn't a string.
	 */
	static @Nullable String getString(final Map<String, Object> o, final String name)
		throws ParseException {
		Object v = o.get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		throw new ParseException("JOSE header parameter \"" + name + "\" not a string", 0);
	}


	/**
	 * Returns the optional type of a header JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The type, {@code null} if absent.
	 *
	 * @throws ParseException If "typ" isn't a string.
	 */
	static @Nullable JOSEObjectType getType(final Map<String, Object> o)
		throws ParseException {
		String typ = getString(o, "typ");
		return typ != null ? new JOSEObjectType(typ) : null;
	}
}
