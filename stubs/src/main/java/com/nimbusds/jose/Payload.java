/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The payload of a JOSE object: a JSON object, a signed JWT (nested in a
 * JWE) or plain bytes.
 */
public final class Payload {


	/**
	 * The payload bytes.
	 */
	private final byte[] bytes;


	/**
	 * The signed JWT the payload was made from, {@code null} if none.
	 */
	private final @Nullable SignedJWT signedJWT;


	/**
	 * Creates a new payload from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 */
	public Payload(final Map<String, Object> jsonObject) {
		this.bytes = JSONObject.toJSONString(jsonObject).getBytes(StandardCharsets.UTF_8);
		this.signedJWT = null;
	}


	/**
	 * Creates a new payload from a signed JWT, to nest in a JWE.
	 *
	 * @param signedJWT The signed JWT. Must be signed and not
	 *                  {@code null}.
	 */
	public Payload(final SignedJWT signedJWT) {
		this.bytes = signedJWT.serialize().getBytes(StandardCharsets.UTF_8);
		this.signedJWT = signedJWT;
	}


	/**
	 * Creates a new payload from bytes.
	 *
	 * @param bytes The bytes. Must not be {@code null}.
	 */
	Payload(final byte[] bytes) {
		this.bytes = bytes;
		this.signedJWT = null;
	}


	/**
	 * Returns the payload bytes.
	 *
	 * @return The bytes.
	 */
	public byte[] toBytes() {
		return bytes.clone();
	}


	/**
	 * Returns the Base64URL form of the payload.
	 *
	 * @return The Base64URL-encoded bytes.
	 */
	public Base64URL toBase64URL() {
		return Base64URL.encode(bytes);
	}


	/**
	 * Returns the payload as a signed JWT.
	 *
	 * @return The signed JWT, {@code null} if the payload isn't one.
	 */
	public @Nullable SignedJWT toSignedJWT() {
		if (signedJWT != null) {
			return signedJWT;
		}
		try {
			return SignedJWT.parse(toString());
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Returns the payload as UTF-8 text.
	 *
	 * @return The text.
	 */
	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
