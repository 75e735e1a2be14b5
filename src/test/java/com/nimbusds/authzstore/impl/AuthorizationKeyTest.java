/*
 * Checks JSON round trips of an authorization key with and without an actor and a tenant, and that
 * malformed input throws ParseException.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class AuthorizationKeyTest {

	@Test
	public void jsonRoundTripWithAndWithoutActorAndTID() throws Exception {
		var withAll = new AuthorizationKey(new Subject("s\"1"), new Actor(new Subject("a")), new ClientID("c"), new TID("t"));
		var bare = new AuthorizationKey(new Subject("s"), new ClientID("c"));
		// withTenantID(null) gives the case that has an actor but no tenant.
		for (AuthorizationKey key: new AuthorizationKey[]{withAll, bare, withAll.withTenantID(null)}) {
			assertEquals(key, AuthorizationKey.parse(key.toJSONString()));
		}
		// Without an actor, the parsed key has a null actor.
		assertNull(AuthorizationKey.parse(bare.toJSONString()).getActor());
	}

	@Test
	public void malformedRefused() {
		// Each bad string also serves as the assertion message, so a failure names the input that
		// got through.
		for (String bad: new String[]{"[\"s\",\"\"]", "[\"s\",\"\",1]", "{}"}) {
			assertThrows(ParseException.class, () -> AuthorizationKey.parse(bad), bad);
		}
	}
}
