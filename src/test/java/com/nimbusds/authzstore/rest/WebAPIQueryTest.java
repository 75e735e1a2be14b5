/*
 * Imports long-lived authorisations through the Web API, then checks the listings by subject,
 * client and actor and the bulk revocations by each of them. Every subject, client and actor
 * carries this instance's UUID, so entries left by other tests in the shared web app don't change
 * the counts. The HTTP helpers come from WebAPITest and TestWebApp.
 */
package com.nimbusds.authzstore.rest;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static com.nimbusds.authzstore.rest.TestWebApp.*;
import static com.nimbusds.authzstore.rest.WebAPITest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The listings of long-lived authorisations by subject, client and actor
 * (W7-W9) and the bulk revocations (W20), which the SQL store's query
 * executor serves.
 */
class WebAPIQueryTest {


	/**
	 * Taken once when the class loads. The timestamp test imports one authorisation 1000 seconds
	 * before it and cuts off at 500 seconds before.
	 */
	private static final long NOW = Instant.now().getEpochSecond();


	/**
	 * JUnit makes a new instance for each test, so each test gets its own suffix.
	 */
	private final String id = UUID.randomUUID().toString();


	/**
	 * Imports a long-lived authorisation (W3).
	 */
	private static void doImport(final String sub, final String cid, final String act, final long iat)
		throws Exception {

		// The JSON is built by concatenation, so the values must not contain quotes. The actor
		// member is left out when act is null, and lng true marks the authorisation as long-lived.
		String json = "{\"sub\":\"" + sub + "\",\"cid\":\"" + cid + "\"" + (act != null ? ",\"act\":{\"sub\":\"" + act + "\"}" : "") +
			",\"scp\":[\"openid\"],\"lng\":true,\"iat\":" + iat + "}";
		// A successful import answers 204 with no body.
		assertEquals(204, call("POST", "/authorizations?import=true", JSON, json).statusCode());
	}


	private static Object list(final String param, final String value)
		throws Exception {

		var response = get("/authorizations?" + form(Map.of(param, value)));
		assertEquals(200, response.statusCode());
		return JSONValue.parse(response.body());
	}


	@Test
	void listsBySubjectClientAndActor()
		throws Exception {

		doImport("alice-" + id, "c1-" + id, "admin-" + id, NOW);
		doImport("alice-" + id, "c2-" + id, null, NOW);
		doImport("bob-" + id, "c1-" + id, null, NOW);

		// A subject listing is a JSON object keyed by client ID and a client listing is one keyed
		// by subject, while an actor listing is an array of authorisation objects.
		assertEquals(Set.of("c1-" + id, "c2-" + id), ((JSONObject) list("subject", "alice-" + id)).keySet());
		assertEquals(Set.of("alice-" + id, "bob-" + id), ((JSONObject) list("client_id", "c1-" + id)).keySet());
		JSONArray byActor = (JSONArray) list("actor", "admin-" + id);
		assertEquals(1, byActor.size());
		assertEquals("c1-" + id, ((JSONObject) byActor.get(0)).get("cid"));
	}


	private static int size(final Object json) {

		// Counts entries in either shape, since the listing's shape depends on the parameter.
		return json instanceof JSONArray array ? array.size() : ((JSONObject) json).size();
	}


	@ParameterizedTest
	@ValueSource(strings = {"subject", "actor", "client_id"})
	void revokesAllBy(final String param)
		throws Exception {

		String shared = param + "-" + id;
		for (int i = 1; i <= 2; i++) {
			// Only the value under test is shared between the two imports. For "actor" this gives
			// subjects "s1…" and "s2…", clients "c1…" and "c2…", and one shared actor; for the
			// other two parameters the actor stays null.
			doImport("subject".equals(param) ? shared : "s" + i + id, "client_id".equals(param) ? shared : "c" + i + id, "actor".equals(param) ? shared : null, NOW);
		}

		var response = post("/revocation", param, shared);
		assertEquals(200, response.statusCode());
		// The answer lists the two revoked authorisations, and a listing for the same value is
		// then empty.
		assertEquals(2, size(JSONValue.parse(response.body())));
		assertEquals(0, size(list(param, shared)));
	}


	@Test
	void bulkRevocationWithTimestampSparesLaterAuthorizationsAndQuietAnswersNoContent()
		throws Exception {

		doImport("old-" + id, "c-" + id, null, NOW - 1000);
		doImport("new-" + id, "c-" + id, null, NOW);

		// The cutoff NOW - 500 falls between the two issue times, so only the older one (NOW -
		// 1000) is revoked. With quiet=true the answer is 204 and not 200 with a body.
		var response = post("/revocation?quiet=true", "client_id", "c-" + id, "timestamp", String.valueOf(NOW - 500));
		assertEquals(204, response.statusCode());
		assertEquals(Set.of("new-" + id), ((JSONObject) list("client_id", "c-" + id)).keySet());
	}
}
