/*
 * Checks that an authorization code key round-trips through JSON for each of the authorization
 * code, CIBA and device code grant types, with and without a tenant, and that malformed arrays or
 * objects are refused.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class AuthorizationCodeKeyTest {

	@Test
	public void jsonRoundTripPerGrantTypeWithAndWithoutTID() throws Exception {
		for (GrantType gt: new GrantType[]{GrantType.AUTHORIZATION_CODE, GrantType.CIBA, GrantType.DEVICE_CODE}) {
			for (TID tid: new TID[]{null, new TID("t\"1")}) {
				var key = new AuthorizationCodeKey(new Base64URL("a2V5"), gt, tid);
				// toJSONString must be exactly the serialized form of toJSONArray.
				assertEquals(key.toJSONArray().toJSONString(), key.toJSONString());
				assertEquals(key, AuthorizationCodeKey.parse(key.toJSONString()));
			}
		}
	}

	@Test
	public void malformedRefused() {
		for (String bad: new String[]{"[]", "[1]", "{}"}) {
			assertThrows(ParseException.class, () -> AuthorizationCodeKey.parse(bad), bad);
		}
	}
}
