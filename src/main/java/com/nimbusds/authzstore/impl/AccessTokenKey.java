package com.nimbusds.authzstore.impl;

import com.nimbusds.common.json.JSON;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token (lookup) key.
 */
@Immutable
public final class AccessTokenKey extends CompoundKeyWithTID {


	/**
	 * The access token identifier.
	 */
	private final Identifier value;


	/**
	 * Creates a new access token key.
	 *
	 * @param value    The access token identifier. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public AccessTokenKey(final Identifier value, final @Nullable TID tenantID) {
		// A null tenant ID means the key carries no tenant.
		super(tenantID);
		// Checked only when assertions are enabled.
		assert value != null;
		this.value = value;
	}


	/**
	 * Gets the access token identifier.
	 *
	 * @return The access token identifier.
	 */
	public Identifier getIdentifier() {
		return value;
	}


	/**
	 * Computes the first half of the SHA-256 hash of the specified
	 * identifier.
	 *
	 * @param id The identifier. Must not be {@code null}.
	 *
	 * @return The first half of its SHA-256 hash.
	 */
	public static Identifier sha256FirstHalf(final Identifier id) {

		final MessageDigest md;

		try {
			md = MessageDigest.getInstance("SHA-256");

		} catch (NoSuchAlgorithmException e) {
			// Wrapped as a StoreException so callers see the store's own failure type.
			throw new StoreException(e.getMessage(), e);
		}

		byte[] sha256 = md.digest(id.getValue().getBytes(StandardCharsets.UTF_8));

		// Keeps the first 16 of the 32 digest bytes, giving a 22-character unpadded Base64URL
		// identifier.
		return new Identifier(Base64URL.encode(ByteUtils.subArray(sha256, 0, 16)).toString());
	}


	/**
	 * Returns a copy of this access token key with only the first half
	 * of the SHA-256 hash of the access token identifier.
	 *
	 * @return The hashed access token key.
	 */
	public AccessTokenKey sha256FirstHalf() {
		// Only the identifier is hashed and the tenant ID is kept. Calling this on an already
		// hashed key hashes the hash again.
		return new AccessTokenKey(sha256FirstHalf(getIdentifier()), getTenantID());
	}


	/**
	 * Returns a JSON array representation of the access token key.
	 *
	 * @return The JSON array representation.
	 */
	public JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray();
		// The format is [identifier] or [identifier, tenantID]. parse relies on this order.
		jsonArray.add(getIdentifier().getValue());
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		return jsonArray;
	}


	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONArray());
	}


	@Override
	public String toString() {
		return toJSONString();
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Keys with the same identifier but different tenants are unequal. A null tenant equals
		// only a null tenant.
		if (! (o instanceof AccessTokenKey that)) {
			return false;
		}
		return getIdentifier().equals(that.getIdentifier()) &&
			Objects.equals(getTenantID(), that.getTenantID());
	}


	@Override
	public int hashCode() {
		// Uses the same two fields as equals, keeping hash codes consistent with equality.
		return Objects.hash(getIdentifier(), getTenantID());
	}


	/**
	 * Parses an access token key from the specified JSON array.
	 *
	 * @param jsonArray The JSON array. Must be in the expected format and
	 *                  not {@code null}.
	 *
	 * @return The access token key.
	 *
	 * @throws ParseException If the JSON array couldn't be parsed to an
	 *                        access token key.
	 */
	public static AccessTokenKey parse(final JSONArray jsonArray)
		throws ParseException {

		try {
			// An empty array or a non-string first element throws here and is reported as a
			// ParseException.
			Identifier id = new Identifier((String)jsonArray.getFirst());
			TID tenantID = null;
			if (jsonArray.size() > 1) {
				// Takes the last element, so any elements between the first and last are ignored.
				tenantID = new TID((String)jsonArray.getLast());
			}
			return new AccessTokenKey(id, tenantID);
		} catch (Exception e) {
			// Every failure, including unchecked ones, is reported as a ParseException.
			throw new ParseException("Couldn't parse access token key: " + e.getMessage(), e);
		}
	}


	/**
	 * Parses an access token key from the specified JSON array string.
	 *
	 * @param s The JSON array string. Must be in the expected format and
	 *          not {@code null}.
	 *
	 * @return The access token key.
	 *
	 * @throws ParseException If the JSON array couldn't be parsed to an
	 *                        access token key.
	 */
	public static AccessTokenKey parse(final String s)
		throws ParseException {

		return parse(JSONArrayUtils.parse(s));
	}
}
