/*
 * Checks that an expended token key paired with an optional tenant ID round-trips through JSON,
 * comparing key and tenant separately, and that an array holding a number is refused.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ExpendedTokenKeyWithTIDTest {

	@Test
	public void jsonRoundTripWithAndWithoutTID() throws Exception {
		for (TID tid: new TID[]{null, new TID("t\"1")}) {
			// The quotes in both values check JSON escaping.
			var key = new ExpendedTokenKeyWithTID(new ExpendedTokenKey("h\"1"), tid);
			var parsed = ExpendedTokenKeyWithTID.parse(key.toJSONString());
			assertEquals(key.getKey(), parsed.getKey());
			assertEquals(tid, parsed.getTenantID());
		}
		assertThrows(ParseException.class, () -> ExpendedTokenKeyWithTID.parse("[1]"));
	}
}
