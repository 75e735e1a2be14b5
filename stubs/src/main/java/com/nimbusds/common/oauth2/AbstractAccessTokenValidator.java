/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.oauth2;


import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base validator of the bearer access token (RFC 6750) that guards a Web
 * API.
 */
public abstract class AbstractAccessTokenValidator {


	/**
	 * Returns the number of configured access tokens.
	 *
	 * @return The number of configured tokens, zero if none (the Web API
	 *         is then disabled).
	 */
	public abstract int getNumberConfiguredTokens();


	/**
	 * Checks the specified access token against the configured ones.
	 *
	 * @param token The access token value. Must not be {@code null}.
	 *
	 * @return {@code true} if the token matches a configured one.
	 */
	protected abstract boolean isValid(final String token);


	/**
	 * Validates the bearer access token in the specified
	 * {@code Authorization} header value.
	 *
	 * @param authzHeader The {@code Authorization} header value,
	 *                    {@code null} if none.
	 *
	 * @throws WebApplicationException 403 if no access token is
	 *                                 configured (the Web API is
	 *                                 disabled), 401 if the token is
	 *                                 missing or invalid.
	 */
	public void validateBearerAccessToken(final @Nullable String authzHeader)
		throws WebApplicationException {

		if (getNumberConfiguredTokens() == 0) {
			throw error(Response.Status.FORBIDDEN, null, "web_api_disabled", "Forbidden: Web API disabled");
		}

		String token = null;
		if (authzHeader != null) {
			String[] parts = authzHeader.trim().split("\\s+", 2);
			if (parts.length == 2 && "Bearer".equalsIgnoreCase(parts[0])) {
				token = parts[1].trim();
			}
		}

		if (token == null || token.isEmpty()) {
			throw error(Response.Status.UNAUTHORIZED, "Bearer", "missing_token", "Unauthorized: Missing Bearer access token");
		}

		if (! isValid(token)) {
			throw error(Response.Status.UNAUTHORIZED,
				"Bearer error=\"invalid_token\", error_description=\"Invalid access token\"",
				"invalid_token",
				"Unauthorized: Invalid Bearer access token");
		}
	}


	/**
	 * Creates a Web application exception with a JSON error body.
	 *
	 * @param status          The HTTP status.
	 * @param wwwAuthenticate The {@code WWW-Authenticate} header value,
	 *                        {@code null} if none.
	 * @param code            The error code.
	 * @param description     The error description.
	 *
	 * @return The exception.
	 */
	private static WebApplicationException error(final Response.Status status,
						     final @Nullable String wwwAuthenticate,
						     final String code,
						     final String description) {

		JSONObject body = new JSONObject();
		body.put("error", code);
		body.put("error_description", description);

		Response.ResponseBuilder rb = Response.status(status)
			.type(MediaType.APPLICATION_JSON)
			.entity(body.toJSONString());

		if (wwwAuthenticate != null) {
			rb.header(HttpHeaders.WWW_AUTHENTICATE, wwwAuthenticate);
		}

		return new WebApplicationException(rb.build());
	}
}
