package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.token.Tokens;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers for setting and getting token metadata entries.
 */
public final class TokensMetadata {


	/**
	 * Sets the requested OpenID Connect ID token claims specification.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 * @param spec   The ID token claims specification, {@code null} if
	 *               none requested.
	 */
	public static void setIDTokenClaimsSpec(final Tokens tokens, final @Nullable IDTokenClaimsSpec spec) {

		// A null spec is stored as the value. The getter returns null both for a null value and
		// for a missing key.
		tokens.getMetadata().put("id_token_claims_spec", spec);
	}


	/**
	 * Gets the requested OpenID Connect ID token claims specification.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 *
	 * @return The ID token claims specification, {@code null} if none was
	 *         requested.
	 */
	public static IDTokenClaimsSpec getIDTokenClaimsSpec(final Tokens tokens) {

		Object o = tokens.getMetadata().get("id_token_claims_spec");
		// The type check returns null, rather than throwing a ClassCastException, when the key
		// holds a value of another type.
		if (o instanceof IDTokenClaimsSpec) {
			return (IDTokenClaimsSpec) o;
		}
		return null;
	}


	/**
	 * Sets the OpenID Connect ID token string.
	 *
	 * @param tokens        The tokens. Must not be {@code null}.
	 * @param idTokenString The ID token (JWT) string, {@code null} if
	 *                      none.
	 */
	public static void setIDTokenString(final Tokens tokens, final @Nullable String idTokenString) {

		// The getter reads the same key string, so both must change together.
		tokens.getMetadata().put("id_token_string", idTokenString);
	}


	/**
	 * Gets the OpenID Connect ID token string.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 *
	 * @return The ID token (JWT) string, {@code null} if none.
	 */
	public static String getIDTokenString(final Tokens tokens) {

		Object o = tokens.getMetadata().get("id_token_string");
		if (o instanceof String) {
			return (String)o;
		}
		return null;
	}


	/**
	 * Sets the key for encrypting and decrypting the OpenID Connect
	 * session ID (SubjectSID), for OpenID Connect session management
	 * purposes.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 * @param sidKey The key for encrypting and decrypting the OpenID
	 *               Connect session ID (SubjectSID), {@code null} if
	 *               none.
	 *
	 * @see ReadOnlyAuthorization#getSubjectSIDKey
	 */
	public static void setSubjectSIDKey(final Tokens tokens, final @Nullable Base64URL sidKey) {

		// This key must match the one used in getSubjectSIDKey. A value of another type under it
		// reads back as null.
		tokens.getMetadata().put("sub_sid_key", sidKey);
	}


	/**
	 * Gets the key for encrypting and decrypting the OpenID Connect
	 * session ID (SubjectSID), for OpenID Connect session management
	 * purposes.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 *
	 * @return The key for encrypting and decrypting the OpenID Connect
	 *         session ID (SubjectSID), {@code null} if none.
	 *
	 * @see ReadOnlyAuthorization#getSubjectSIDKey
	 */
	public static Base64URL getSubjectSIDKey(final Tokens tokens) {

		Object o = tokens.getMetadata().get("sub_sid_key");
		if (o instanceof Base64URL) {
			return (Base64URL)o;
		}
		return null;
	}


	/**
	 * Sets the parameters of the base authorisation.
	 *
	 * @param tokens    The tokens. Must not be {@code null}.
	 * @param baseAuthz The base authorisation parameters, {@code null} if
	 *                  none.
	 */
	public static void setBaseAuthorization(final Tokens tokens, final @Nullable ReadOnlyBaseAuthorization baseAuthz) {

		// The authorization is stored as the object passed, not a copy, so later changes to a
		// mutable instance show through the getter.
		tokens.getMetadata().put("base_authz", baseAuthz);
	}


	/**
	 * Gets the parameters of the base authorisation.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 *
	 * @return The base authorisation parameters, {@code null} if none.
	 */
	public static ReadOnlyBaseAuthorization getBaseAuthorization(final Tokens tokens) {

		Object o = tokens.getMetadata().get("base_authz");
		// A missing key, a null value or a value of another type all read back as null.
		if (o instanceof ReadOnlyBaseAuthorization) {
			return (ReadOnlyBaseAuthorization)o;
		}
		return null;
	}
}
