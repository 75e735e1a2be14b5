/*
 * Checks that an access token key, with or without a tenant, survives a JSON round trip. Its
 * SHA-256 first-half form must keep the tenant and round-trip too, and malformed JSON must be
 * refused with a ParseException.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.tenants.manager.TID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class AccessTokenKeyTest {

	@Test
	public void jsonRoundTripWithAndWithoutTID() throws Exception {
		// The quotes in the tenant ID and the token value check JSON escaping.
		for (TID tid: new TID[]{null, new TID("t\"1")}) {
			var key = new AccessTokenKey(new Identifier("a\"b/c"), tid);
			assertEquals(key, AccessTokenKey.parse(key.toJSONString()));
			assertEquals(tid, key.sha256FirstHalf().getTenantID());
			assertEquals(key.sha256FirstHalf(), AccessTokenKey.parse(key.sha256FirstHalf().toJSONString()));
		}
	}

	@Test
	public void malformedRefused() {
		// Covers an empty array, a non-string member, an object and non-JSON text.
		for (String bad: new String[]{"[]", "[1]", "{}", "x"}) {
			assertThrows(ParseException.class, () -> AccessTokenKey.parse(bad), bad);
		}
	}
}
