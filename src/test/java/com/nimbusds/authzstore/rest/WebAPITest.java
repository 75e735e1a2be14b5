/*
 * Runs the Web API jobs over HTTP against the shared embedded web app: adding authorisations for
 * codes or tokens, exchanging and refreshing, inspecting, listing, importing and updating,
 * revoking, and the error answers. Each test instance takes random subject and client IDs, so
 * tests sharing the one store don't see each other's entries. The static helpers here are also
 * used by WebAPIQueryTest, and nested classes group the jobs.
 */
package com.nimbusds.authzstore.rest;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.eventually;
import static com.nimbusds.authzstore.rest.TestWebApp.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Web API jobs over HTTP, through the web app as web.xml starts it.
 */
public class WebAPITest {

	static final String JSON = "application/json", FORM = "application/x-www-form-urlencoded";

	/**
	 * Set as the rur of every code, so an exchange must send it back as redirect_uri.
	 */
	static final String CB = "https://example.com/cb";

	// PKCE S256 pair of RFC 7636, appendix B
	static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk", CHALLENGE = "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM";

	/**
	 * Nested test classes use the values of their enclosing instance.
	 */
	final String sub = UUID.randomUUID().toString(), cid = UUID.randomUUID().toString();


	/** The authorisation JSON of this test's subject and client, with extra members. */
	String authz(final String extra) {
		// A non-empty extra must begin with a comma, since it is spliced in after the scope
		// member. For example, authz(",\"lng\":true") adds a long-lived flag.
		return "{\"sub\":\"" + sub + "\",\"cid\":\"" + cid + "\",\"scp\":[\"openid\"]" + extra + "}";
	}

	static HttpResponse<String> get(final String path) throws Exception {
		// Uses the overload that adds the API bearer token, with no content type or body.
		return call("GET", path, null, null);
	}

	/** Posts form parameters given as name, value, name, value... */
	static HttpResponse<String> post(final String path, final String... nv) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException. The
		// LinkedHashMap keeps the given order, and a repeated name keeps its last value.
		for (int i = 0; i < nv.length; i += 2) {
			params.put(nv[i], nv[i + 1]);
		}
		return call("POST", path, FORM, form(params));
	}

	static JSONObject ok(final HttpResponse<String> response) {
		// The body is used as the failure message, so a wrong status shows the server's error.
		assertEquals(200, response.statusCode(), response.body());
		return (JSONObject) JSONValue.parse(response.body());
	}

	static void error(final int status, final String error, final HttpResponse<String> response) {
		assertEquals(status, response.statusCode(), response.body());
		// Error answers carry a JSON object whose "error" member names the error.
		assertEquals(error, ((JSONObject) JSONValue.parse(response.body())).get("error"));
	}

	/** Adds the authorisation and returns its tokens (W2). */
	JSONObject tokens(final String extra) throws Exception {
		// With return=tokens the add answers with token JSON and not with a code.
		return ok(call("POST", "/authorizations?return=tokens", JSON, authz(extra)));
	}

	/** Adds the authorisation and returns its code (W1). */
	String code(final String extra) throws Exception {
		HttpResponse<String> response = call("POST", "/authorizations", JSON, authz(",\"rur\":\"" + CB + "\"" + extra));
		// The body of a 200 answer is the code itself, as plain text.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	String longLived() {
		// The IDs are UUIDs, so they can go into the query without encoding.
		return "/authorizations?subject=" + sub + "&client_id=" + cid;
	}


	@Test
	public void blankPage() throws Exception {
		// The root path is outside the API, so it answers 200 with an empty body even without a
		// token.
		var response = call("GET", "/", null, null, null);
		assertEquals(200, response.statusCode());
		assertEquals("", response.body());
	}


	@Nested
	class Authorizations {

		@Test
		public void addGetCodeInspectAndListIt() throws Exception {
			String code = code("");
			JSONObject o = ok(post("/inspection", "code", code));
			assertEquals(sub, o.get("sub"));
			assertEquals(CB, o.get("rur"));
			assertTrue(get("/authorization-codes").body().contains("\"" + code + "\""));
		}

		@Test
		public void exchangeCodeOnceWithRedirectURIAndVerifier() throws Exception {
			// lng and irt make the exchange issue a refresh token. cch and ccm set a PKCE S256
			// challenge that VERIFIER matches.
			String code = code(",\"lng\":true,\"irt\":true,\"cch\":\"" + CHALLENGE + "\",\"ccm\":\"S256\"");
			String[] form = {"code", code, "client_id", cid, "redirect_uri", CB, "code_verifier", VERIFIER};
			JSONObject tokens = ok(post("/authorizations", form));
			assertEquals("Bearer", tokens.get("token_type"));
			assertNotNull(tokens.get("refresh_token"));
			// Exchanging the same code a second time fails, so a code can be used only once.
			error(404, "invalid_code", post("/authorizations", form));
		}

		@Test
		public void exchangeRejectsWrongVerifierOrRedirectURI() throws Exception {
			String pkce = ",\"cch\":\"" + CHALLENGE + "\",\"ccm\":\"S256\"";
			// Each case takes a fresh code, so a failure comes from the changed verifier or
			// redirect URI and not from a used code.
			error(404, "invalid_code", post("/authorizations", "code", code(pkce), "client_id", cid, "redirect_uri", CB,
				"code_verifier", VERIFIER.replace('d', 'e')));
			error(404, "invalid_code", post("/authorizations", "code", code(pkce), "client_id", cid, "redirect_uri", CB + "x",
				"code_verifier", VERIFIER));
			// A code alone, without client_id, redirect_uri or verifier, is a bad request and not
			// an unknown code.
			error(400, "invalid_parameter", post("/authorizations", "code", code(pkce)));
		}

		@Test
		public void addGetTokensAndInspectAccessToken() throws Exception {
			JSONObject tokens = tokens(",\"lng\":true,\"irt\":true,\"clm\":[\"email\"]");
			assertNotNull(tokens.get("refresh_token"));
			JSONObject o = ok(post("/inspection", "access_token", (String) tokens.get("access_token")));
			assertEquals(sub, o.get("sub"));
			assertEquals(cid, o.get("cid"));
			assertEquals(List.of("email"), o.get("clm"));
		}

		@Test
		public void inspectAndDeleteIdentifierAccessToken() throws Exception {
			// An IDENTIFIER access token is looked up in the store, so revoke=true on inspection
			// deletes it and the next inspection answers 404.
			String at = (String) tokens(",\"ate\":\"IDENTIFIER\"").get("access_token");
			assertEquals(sub, ok(post("/inspection?revoke=true", "access_token", at)).get("sub"));
			error(404, "invalid_access_token", post("/inspection", "access_token", at));
		}

		@Test
		public void refreshAndInspectAndListRefreshToken() throws Exception {
			JSONObject tokens = tokens(",\"lng\":true,\"irt\":true");
			String rt = (String) tokens.get("refresh_token");
			// A refresh issues a new access token and keeps the refresh token, which still
			// inspects to its own value in rft.
			JSONObject refreshed = ok(post("/authorizations", "refresh_token", rt));
			assertNotEquals(tokens.get("access_token"), refreshed.get("access_token"));
			assertEquals(rt, ok(post("/inspection", "refresh_token", rt)).get("rft"));
			assertTrue(get("/refresh-tokens").body().contains("\"" + rt + "\""));
		}

		@Test
		public void importReadAndUpdate() throws Exception {
			// The import keeps the given iat, which the long-lived lookup returns unchanged.
			assertEquals(204, call("POST", "/authorizations?import=true", JSON, authz(",\"lng\":true,\"iat\":1700000000")).statusCode());
			assertEquals(1700000000L, ((Number) ok(get(longLived())).get("iat")).longValue());
			// PUT replaces the stored authorisation with the given one, here adding the claim
			// email.
			assertEquals(204, call("PUT", "/authorizations", JSON, authz(",\"lng\":true,\"clm\":[\"email\"]")).statusCode());
			// The store writes the update asynchronously
			assertTrue(eventually(() -> List.of("email").equals(ok(get(longLived())).get("clm"))));
			// The update also sets an uat member.
			assertNotNull(ok(get(longLived())).get("uat"));
		}

		@Test
		public void importAndUpdateNeedLongLivedAndExisting() throws Exception {
			// Import and update both need lng true. An update of an authorisation never imported
			// answers 404, and nothing is stored either way.
			error(400, "long_lived_authz_expected", call("POST", "/authorizations?import=true", JSON, authz("")));
			error(400, "long_lived_authz_expected", call("PUT", "/authorizations", JSON, authz("")));
			error(404, "authz_not_found", call("PUT", "/authorizations", JSON, authz(",\"lng\":true")));
			error(404, "authz_not_found", get(longLived()));
		}

		@Test
		public void listAllAndSubjectsActorsClients() throws Exception {
			String actor = UUID.randomUUID().toString();
			// The act member records the actor, so it shows up in the actors listing.
			tokens(",\"lng\":true,\"act\":{\"sub\":\"" + actor + "\"}");
			assertTrue(get("/authorizations").body().contains("\"" + sub + "\""));
			assertTrue(get("/subjects").body().contains("\"" + sub + "\""));
			assertTrue(get("/actors").body().contains("\"" + actor + "\""));
			assertTrue(get("/clients?no_duplicates=true").body().contains("\"" + cid + "\""));
		}

		@Test
		public void inspectAndListCIBARequest() throws Exception {
			ClientID clientID = new ClientID(cid);
			// The ID comes from the store's own generator, expires in 60 seconds, and is stored
			// with a 60-second lifetime.
			AuthRequestID id = store().getGenericCodeGenerator().generateAuthRequestID(clientID, Instant.now().plusSeconds(60), tenant());
			store().put(id, new Authorization(new Subject(sub), clientID), 60, tenant());
			assertEquals(sub, ok(post("/inspection", "auth_req_id", id.getValue())).get("sub"));
			// The listing re-creates each ID from its key alone
			assertTrue(get("/auth-req-ids").body().contains("\"" + id.getValue().split("\\.")[0] + "."));
		}
	}


	@Nested
	class Revocation {

		@Test
		public void byAccessToken() throws Exception {
			String at = (String) tokens(",\"lng\":true").get("access_token");
			// Revoking by access token answers with the authorisation and removes the long-lived
			// record. A timestamp is refused together with a token.
			assertEquals(sub, ok(post("/revocation", "access_token", at)).get("sub"));
			error(404, "authz_not_found", get(longLived()));
			error(400, "timestamp_not_supported", post("/revocation", "access_token", at, "timestamp", "1700000000"));
		}

		@Test
		public void byRefreshTokenQuietly() throws Exception {
			String rt = (String) tokens(",\"lng\":true,\"irt\":true").get("refresh_token");
			// A quiet revocation answers 204, and the refresh token can no longer be used.
			assertEquals(204, post("/revocation?quiet=true", "refresh_token", rt).statusCode());
			error(404, "invalid_refresh_token", post("/authorizations", "refresh_token", rt));
		}

		@Test
		public void bySubjectAndClient() throws Exception {
			tokens(",\"lng\":true");
			// The first revocation answers with the revoked authorisation. Repeating it answers
			// 204 without quiet, since nothing is left to revoke.
			assertEquals(cid, ok(post("/revocation", "subject", sub, "client_id", cid)).get("cid"));
			assertEquals(204, post("/revocation", "subject", sub, "client_id", cid).statusCode());
			error(404, "authz_not_found", get(longLived()));
		}
	}


	@Nested
	class Errors {

		@Test
		public void bearerTokenMissingOrWrong() throws Exception {
			// With no Authorization header the answer is missing_token. Prefixing "x" to the token
			// gives invalid_token with a Bearer challenge header.
			error(401, "missing_token", call("GET", "/subjects", null, null, null));
			var response = call("POST", "/authorizations", "Bearer x" + API_TOKEN, JSON, authz(""));
			error(401, "invalid_token", response);
			assertTrue(response.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Bearer"));
		}

		@Test
		public void badAuthorizationBody() throws Exception {
			// Covers an empty body, broken JSON, an object without a client, and an otherwise
			// valid object with an iat of 1893456000, each rejected in its own way.
			error(400, "missing_body", call("POST", "/authorizations", JSON, ""));
			error(400, "invalid_json", call("PUT", "/authorizations", JSON, "{"));
			error(400, "invalid_authz_object", call("POST", "/authorizations", JSON, "{\"sub\":\"alice\"}"));
			error(400, "invalid_authz_object", call("POST", "/authorizations", JSON, authz(",\"iat\":1893456000")));
		}

		@Test
		public void unknownCodeOrTokens() throws Exception {
			// Unknown codes and tokens answer 404 with an error named after their kind, whichever
			// endpoint receives them.
			error(404, "invalid_code", post("/inspection", "code", "x.y"));
			error(404, "invalid_code", post("/authorizations", "code", "x.y", "client_id", "c"));
			error(404, "invalid_access_token", post("/inspection", "access_token", "x"));
			error(404, "invalid_access_token", post("/revocation", "access_token", "x"));
			error(404, "invalid_refresh_token", post("/inspection", "refresh_token", "x"));
			error(404, "invalid_refresh_token", post("/authorizations", "refresh_token", "x"));
			error(404, "invalid_refresh_token", post("/revocation", "refresh_token", "x"));
		}

		@Test
		public void noKnownFormParameter() throws Exception {
			// "token" is not a parameter these endpoints accept, so each one answers
			// invalid_parameter.
			error(400, "invalid_parameter", post("/inspection", "token", "x"));
			error(400, "invalid_parameter", post("/authorizations", "token", "x"));
			error(400, "invalid_parameter", post("/revocation", "token", "x"));
		}
	}
}
