package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expended confidential token key with optional tenant ID.
 */
@Immutable
public final class ExpendedTokenKeyWithTID extends CompoundKeyWithTID {


	/**
	 * The expended token key.
	 */
	private final ExpendedTokenKey key;
	
	
	/**
	 * Creates a new expended token key with tenant ID.
	 *
	 * @param key      The expended token key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none associated.
	 */
	public ExpendedTokenKeyWithTID(final ExpendedTokenKey key, final @Nullable TID tenantID) {

		super(tenantID);

		assert key != null;
		this.key = key;
	}


	/**
	 * Gets the expended token key.
	 *
	 * @return The expended token key, not {@code null}.
	 */
	public ExpendedTokenKey getKey() {

		return key;
	}
	
	
	/**
	 * Returns a JSON array representation of this key.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {

		JSONArray jsonArray = new JSONArray();

		// The token key is written first in its string form, followed by the tenant ID only when
		// set, giving one or two elements.
		jsonArray.add(key.toString());

		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}

		return jsonArray;
	}


	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		if (!(o instanceof ExpendedTokenKeyWithTID)) {
			return false;
		}

		final ExpendedTokenKeyWithTID that = (ExpendedTokenKeyWithTID) o;
		// Token key and tenant ID must both match, so the same token key under another tenant is a
		// different key.
		return key.equals(that.key) &&
			Objects.equals(getTenantID(), that.getTenantID());
	}


	/**
	 * Parses an expended token key from the specified JSON array
	 * representation.
	 *
	 *
	 * @param jsonArray The JSON array representation. Must not be
	 *                  {@code null}.
	 *
	 * @return The expended token key.
	 *
	 * @throws ParseException If the expended token key couldn't be parsed.
	 */
	public static ExpendedTokenKeyWithTID parse(final JSONArray jsonArray)
			throws ParseException {

		try {
			ExpendedTokenKey key = new ExpendedTokenKey((String)jsonArray.get(0));

			TID tenantID = null;

			// A second element, if present, is the tenant ID. Further elements are ignored.
			if (jsonArray.size() > 1) {
				tenantID = new TID((String)jsonArray.get(1));
			}

			return new ExpendedTokenKeyWithTID(key, tenantID);

		} catch (Exception e) {

			// Any failure, such as an empty array or a non-string element, is wrapped as a
			// ParseException.
			throw new ParseException("Couldn't parse expended token key: " + e.getMessage(), e);
		}
	}


	/**
	 * Parses an expended token key from the specified JSON array string
	 * representation.
	 *
	 * @param jsonArrayString The JSON array representation. Must not be
	 *                        {@code null}.
	 *
	 * @return The expended token key.
	 *
	 * @throws ParseException If the expended token key couldn't be parsed.
	 */
	public static ExpendedTokenKeyWithTID parse(final String jsonArrayString)
			throws ParseException {

		return parse(JSONArrayUtils.parse(jsonArrayString));
	}
}
