package com.nimbusds.authzstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONStringUtils;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation code key.
 */
@Immutable
public final class AuthorizationCodeKey extends CompoundKeyWithTID {
	
	
	/**
	 * The authorisation code key (part A of the entire key).
	 */
	private final Base64URL codeKey;
	
	
	/**
	 * The grant type (part B of the entire key).
	 */
	private final GrantType grantType;
	
	
	/**
	 * Creates a new authorisation code key.
	 *
	 * @param codeKey    The authorisation code key. Must not be
	 *                   {@code null}.
	 * @param grantType  The grant type. Must be for one of
	 *                   {@link com.nimbusds.oauth2.sdk.AuthorizationGrant#getType authorization grants}.
	 *                   Must not be {@code null}.
	 * @param tenantID   The tenant ID, {@code null} if none associated.
	 */
	public AuthorizationCodeKey(final Base64URL codeKey, final GrantType grantType, final @Nullable TID tenantID) {

		super(tenantID);

		assert codeKey != null;
		this.codeKey = codeKey;

		// Only these three grant types can be encoded. Any other would fail in getGrantTypePrefix.
		assert GrantType.AUTHORIZATION_CODE.equals(grantType) ||
			GrantType.CIBA.equals(grantType) ||
			GrantType.DEVICE_CODE.equals(grantType);
		this.grantType = grantType;
	}


	/**
	 * Gets the authorisation code key.
	 *
	 * @return The authorisation code key, not {@code null}.
	 */
	public Base64URL getCodeKey() {

		return codeKey;
	}


	/**
	 * Gets the grant type (part B of the entire key).
	 *
	 * @return The grant type.
	 */
	public GrantType getGrantType() {
		
		return grantType;
	}
	
	
	/**
	 * Authorisation codes get no prefix, CIBA gets "c:" and device codes get "d:".
	 * decodeCodeKeyAndGrantType reverses this.
	 */
	private static String getGrantTypePrefix(final GrantType grantType) {
		
		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
			return "";
		} else if (GrantType.CIBA.equals(grantType)) {
			return "c:";
		} else if (GrantType.DEVICE_CODE.equals(grantType)) {
			return "d:";
		} else {
			// Shouldn't happen
			throw new IllegalArgumentException();
		}
	}
	
	
	public String getEncodedCodeKeyAndGrantType() {
	
		// Example: code key "abc" encodes as "c:abc" for CIBA and as plain "abc" for the code
		// flow.
		return getGrantTypePrefix(grantType) + codeKey;
	}
	

	/**
	 * Returns a JSON array representation of this key.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(getEncodedCodeKeyAndGrantType());

		// The tenant ID is appended only when set, so the array has one or two elements.
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}

		return jsonArray;
	}


	@Override
	public String toJSONString() {

		// Built by hand in the same layout as toJSONArray, so parse reads both alike.
		if (getTenantID() != null) {
			return "[" + JSONStringUtils.toJSONString(getEncodedCodeKeyAndGrantType()) + "," + getTenantID().toJSONString() + "]";
		} else {
			return "[" + JSONStringUtils.toJSONString(getEncodedCodeKeyAndGrantType()) + "]";
		}
	}


	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		if (!(o instanceof AuthorizationCodeKey)) {
			return false;
		}

		final AuthorizationCodeKey that = (AuthorizationCodeKey) o;
		// The grant type is part of identity: the same code key under two grant types gives two
		// distinct keys.
		return Objects.equals(getCodeKey(), that.getCodeKey()) &&
			Objects.equals(getGrantType(), that.getGrantType()) &&
			Objects.equals(getTenantID(), that.getTenantID());
	}


	@Override
	public int hashCode() {

		return Objects.hash(getCodeKey(), getGrantType(), getTenantID());
	}


	/**
	 * Decodes the specified encoded code key and grant type.
	 *
	 * @param encodedCodeKeyAndGrantType The encoded code key and grant
	 *                                   type. Must not be {@code null}.
	 *
	 * @return The code key and grant type.
	 */
	public static Pair<Base64URL,GrantType> decodeCodeKeyAndGrantType(final String encodedCodeKeyAndGrantType) {

		String encodedCodeKey;
		GrantType codeKeyGrantType;

		// A Base64URL code key never holds ":", so an unprefixed key cannot be mistaken for a CIBA
		// or device one.
		if (encodedCodeKeyAndGrantType.startsWith("c:")) {
			// CIBA
			encodedCodeKey = encodedCodeKeyAndGrantType.substring(2);
			codeKeyGrantType = GrantType.CIBA;

		} else if (encodedCodeKeyAndGrantType.startsWith("d:")) {
			// Device flow
			encodedCodeKey = encodedCodeKeyAndGrantType.substring(2);
			codeKeyGrantType = GrantType.DEVICE_CODE;

		} else {
			// Code flow
			encodedCodeKey = encodedCodeKeyAndGrantType;
			// Any other string, including one with an unknown prefix, is read as an authorisation
			// code.
			codeKeyGrantType = GrantType.AUTHORIZATION_CODE;
		}

		return Pair.of(new Base64URL(encodedCodeKey), codeKeyGrantType);
	}


	/**
	 * Parses an authorisation code key from the specified JSON array
	 * representation.
	 *
	 * @param jsonArrayString The JSON array representation string. Must
	 *                        not be {@code null}.
	 *
	 * @return The authorisation code key.
	 *
	 * @throws ParseException If the code key couldn't be parsed.
	 */
	public static AuthorizationCodeKey parse(final String jsonArrayString)
		throws ParseException {

		try {
			JSONArray jsonArray = JSONArrayUtils.parse(jsonArrayString);

			String encodedCodeKeyAndGrantType = (String) jsonArray.get(0);
			Pair<Base64URL,GrantType> pair  = decodeCodeKeyAndGrantType(encodedCodeKeyAndGrantType);

			TID tenantID = null;

			// A second element, if present, is the tenant ID. Further elements are ignored.
			if (jsonArray.size() >= 2) {
				tenantID = new TID((String)jsonArray.get(1));
			}

			return new AuthorizationCodeKey(
				pair.getLeft(),
				pair.getRight(),
				tenantID);


		} catch (Exception e) {

			// Any failure, such as an empty array, a non-string element or malformed JSON, becomes
			// a ParseException.
			throw new ParseException("Illegal code key: " + e.getMessage(), e);
		}
	}
}
