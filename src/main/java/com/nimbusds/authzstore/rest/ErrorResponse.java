/*
 * Builds JAX-RS error responses with a JSON media type whose body holds an error code and an
 * error_description. Fixed messages are serialized once in static initializers and the same string
 * is reused on every call. Messages with a caller-supplied detail build a new JSONObject per call.
 * Malformed input or parameters map to 400. An invalid code, authentication request ID, access or
 * refresh token, or a missing authorization maps to 404, and a generic failure to 500.
 */
package com.nimbusds.authzstore.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utility class for generating JSON error responses.
 */
final class ErrorResponse {


	/**
	 * Error response for missing request body.
	 */
	private static final String MISSING_REQUEST_BODY;


	static {
		// Each static block runs after its constant's declaration in textual order, so the final
		// field is assigned exactly once.
		JSONObject o = new JSONObject();
		o.put("error", "missing_body");
		o.put("error_description", "Bad request: Missing request body");
		MISSING_REQUEST_BODY = o.toJSONString();
	}


	public static Response missingRequestBody() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(MISSING_REQUEST_BODY)
			.build();
	}


	/**
	 * Error response for invalid JSON.
	 */
	private static final String INVALID_JSON;


	static {
		JSONObject o = new JSONObject();
		o.put("error", "invalid_json");
		o.put("error_description", "Bad request: Invalid JSON");
		INVALID_JSON = o.toJSONString();
	}


	public static Response invalidJSON() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(INVALID_JSON)
			.build();
	}


	/**
	 * A non-null message is appended after ": ". For example, "missing sub" gives
	 * "...authorization JSON object: missing sub", while null leaves the base text unchanged.
	 */
	public static Response invalidAuthorizationObject(@Nullable final String message) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_authz_object");
		o.put("error_description", "Bad request: Invalid OAuth 2.0 / OpenID Connect authorization JSON object" + (message != null ? ": " + message : ""));
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * Error response for a long-lived authorization expected.
	 */
	private static final String LONG_LIVED_AUTHZ_EXPECTED;


	static {
		JSONObject o = new JSONObject();
		o.put("error",  "long_lived_authz_expected");
		o.put("error_description", "Bad request: Long-lived authorization expected");
		LONG_LIVED_AUTHZ_EXPECTED = o.toJSONString();
	}


	public static Response longLivedAuthorizationExpected() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(LONG_LIVED_AUTHZ_EXPECTED)
			.build();
	}


	/**
	 * Error response for unsupported timestamp parameter when using
	 * token based revocation.
	 */
	private static final String TIMESTAMP_NOT_SUPPORTED_WITH_TOKEN_BASED_REVOCATION;


	static {
		JSONObject o = new JSONObject();
		o.put("error",  "timestamp_not_supported");
		o.put("error_description", "Bad request: Timestamp parameter not supported with token-based revocation");
		TIMESTAMP_NOT_SUPPORTED_WITH_TOKEN_BASED_REVOCATION = o.toJSONString();
	}


	public static Response timestampNotSupportedWithTokenBasedRevocation() {

		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(TIMESTAMP_NOT_SUPPORTED_WITH_TOKEN_BASED_REVOCATION)
			.build();
	}


	/**
	 * Delegates with a null message, so the description ends at "Invalid / missing parameter" with
	 * no suffix.
	 */
	public static Response invalidParameter() {

		return invalidParameter(null);
	}


	public static Response invalidParameter(@Nullable final String message) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_parameter");
		o.put("error_description", "Bad request: Invalid / missing parameter" + (message != null ? ": " + message : ""));
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * The message is concatenated as is, so a null message would appear as the text "null" in the
	 * description.
	 */
	public static Response badRequest(final String message) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		o.put("error_description", "Bad request: " + message);
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * OpenID Connect error response for invalid code, including
	 * invalid redirection URI or invalid code verifier if used by the
	 * authorisation code.
	 */
	private static final String INVALID_CODE;


	static {
		JSONObject o = new JSONObject();
		o.put("error",  "invalid_code");
		o.put("error_description", "Invalid authorization code, redirection URI and / or code verifier");
		INVALID_CODE = o.toJSONString();
	}


	/**
	 * An invalid code is reported as 404 rather than 400, in line with the token and
	 * authorization-not-found responses.
	 */
	public static Response invalidCode() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(INVALID_CODE)
			.build();
	}


	/**
	 * Error response for invalid authentication request ID.
	 */
	private static final String INVALID_AUTH_REQ_ID;


	static {
		JSONObject o = new JSONObject();
		o.put("error",  "invalid_auth_req_id");
		o.put("error_description", "Invalid authentication request ID");
		INVALID_AUTH_REQ_ID = o.toJSONString();
	}


	public static Response invalidAuthReqID() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(INVALID_AUTH_REQ_ID)
			.build();
	}


	/**
	 * OAuth 2.0 / OpenID Connect error response for invalid access
	 * token.
	 */
	private static final String INVALID_ACCESS_TOKEN;


	static {
		JSONObject o = new JSONObject();
		o.put("error",  "invalid_access_token");
		o.put("error_description", "Invalid / expired access token");
		INVALID_ACCESS_TOKEN = o.toJSONString();
	}

	/**
	 * Invalid and expired access tokens share one code and description, so the body does not say
	 * which case applied.
	 */
	public static Response invalidAccessToken() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(INVALID_ACCESS_TOKEN)
			.build();
	}

	/**
	 * OAuth 2.0 / OpenID Connect error response for invalid refresh
	 * token.
	 */
	private static final String INVALID_REFRESH_TOKEN;


	static {
		JSONObject o = new JSONObject();
		o.put("error",  "invalid_refresh_token");
		o.put("error_description", "Invalid / expired refresh token");
		INVALID_REFRESH_TOKEN = o.toJSONString();
	}

	public static Response invalidRefreshToken() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(INVALID_REFRESH_TOKEN)
			.build();
	}

	/**
	 * Error response for authorization not found.
	 */
	private static final String AUTHORIZATION_NOT_FOUND;


	static {
		JSONObject o = new JSONObject();
		o.put("error", "authz_not_found");
		o.put("error_description", "Not found: Authorization not found");
		AUTHORIZATION_NOT_FOUND = o.toJSONString();
	}


	public static Response authorizationNotFound() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(AUTHORIZATION_NOT_FOUND)
			.build();
	}


	/**
	 * Error response for generic server error.
	 */
	private static final String SERVER_ERROR;


	static {
		JSONObject o = new JSONObject();
		o.put("error", "server_error");
		o.put("error_description", "Internal server error: Check the logs for details");
		SERVER_ERROR = o.toJSONString();
	}


	/**
	 * The body gives no exception detail and only refers to the logs.
	 */
	public static Response serverError() {

		return Response
			.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type(MediaType.APPLICATION_JSON)
			.entity(SERVER_ERROR)
			.build();
	}


	/**
	 * Prevents public instantiation.
	 */
	private ErrorResponse() {}
}
