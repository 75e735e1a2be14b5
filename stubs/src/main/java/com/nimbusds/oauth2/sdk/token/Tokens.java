/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.token;


import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Access and optional refresh token, with metadata that is kept internal
 * (not output in the token response).
 */
public class Tokens {


	/**
	 * The access token.
	 */
	private final AccessToken accessToken;


	/**
	 * The refresh token, {@code null} if none.
	 */
	private final @Nullable RefreshToken refreshToken;


	/**
	 * The internal metadata.
	 */
	private final Map<String, Object> metadata = new HashMap<>();


	/**
	 * Creates new tokens.
	 *
	 * @param accessToken  The access token. Must not be {@code null}.
	 * @param refreshToken The refresh token, {@code null} if none.
	 */
	public Tokens(final AccessToken accessToken, final @Nullable RefreshToken refreshToken) {
		this.accessToken = Objects.requireNonNull(accessToken);
		this.refreshToken = refreshToken;
	}


	/**
	 * Returns the internal metadata, which may be modified. It is not
	 * output in the token response.
	 *
	 * @return The metadata.
	 */
	public Map<String, Object> getMetadata() {
		return metadata;
	}


	/**
	 * Returns the token response JSON object: access_token, token_type,
	 * expires_in (if the lifetime is set), scope (if set), the access
	 * token custom parameters, then refresh_token and its custom
	 * parameters if there is a refresh token.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("access_token", accessToken.getValue());
		o.put("token_type", accessToken.getType().getValue());
		if (accessToken.getLifetime() > 0) {
			o.put("expires_in", accessToken.getLifetime());
		}
		if (accessToken.getScope() != null && ! accessToken.getScope().isEmpty()) {
			o.put("scope", accessToken.getScope().toString());
		}
		o.putAll(accessToken.getCustomParameters());
		if (refreshToken != null) {
			o.put("refresh_token", refreshToken.getValue());
			o.putAll(refreshToken.getCustomParameters());
		}
		return o;
	}


	/**
	 * Returns the token response JSON object string.
	 *
	 * @return The JSON object string.
	 */
	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}
}
