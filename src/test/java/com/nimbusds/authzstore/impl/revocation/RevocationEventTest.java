/*
 * Checks that every kind of revocation event (by subject, actor, client, or combined with and
 * without an actor) survives a JSON round trip and a tenant ID swap, for both a null and a set
 * tenant, and that a JSON array fails to parse.
 */
package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class RevocationEventTest {

	@Test
	public void jsonRoundTripPerKindWithAndWithoutTID() throws Exception {
		// The subject contains a double quote, so toJSONString must escape it for parse to recover
		// the same value.
		Subject sub = new Subject("s\"1");
		Actor actor = new Actor(new Subject("a"));
		ClientID client = new ClientID("c");
		for (TID tid: new TID[]{null, new TID("t")}) {
			for (RevocationEvent event: new RevocationEvent[]{
				new RevocationEvent(sub, tid), new RevocationEvent(actor, tid), new RevocationEvent(client, tid),
				new RevocationEvent(sub, actor, client, tid), new RevocationEvent(sub, null, client, tid)}) {
				assertEquals(event, RevocationEvent.parse(event.toJSONString()));
				// Setting another tenant and then the original one, including null, must give an
				// event equal to the first.
				assertEquals(event, event.withTenantID(new TID("x")).withTenantID(tid));
			}
		}
		assertThrows(ParseException.class, () -> RevocationEvent.parse("[\"*\"]"));
	}
}
