package com.nimbusds.authzstore.codecs;

import java.time.Instant;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class DefaultGenericCodeGeneratorTest {

	private static final GenericCodeGenerator GEN = new DefaultGenericCodeGenerator(new Meter(), new Meter(), new Meter());

	private static final Instant EXP = Instant.ofEpochSecond(Instant.now().getEpochSecond() + 600);

	@Test
	public void authorizationCodeHasNoClientNorExpAndReappliesAlike() throws Exception {
		TenantContext t = TestWebApp.tenant();
		var code = new GenericCode(GEN.generateAuthorizationCode(t));
		var parts = GEN.checkHMAC(code, t);
		assertNull(parts.clientID());
		assertNull(parts.exp());
		assertEquals(code, GEN.applyHMAC(parts.key(), null, null, t));
	}

	@Test
	public void extendedExpSwappedKeyOrForeignHMACRefused() throws Exception {
		TenantContext t = TestWebApp.tenant();
		var p = GEN.checkHMAC(new GenericCode(GEN.generateDeviceCode(new ClientID("c"), EXP, t)), t);
		Base64URL client = Base64URL.encode("c"), exp = Base64URL.encode(GenericCode.toByteArray(EXP));
		for (GenericCode forged: new GenericCode[]{
			GenericCode.encode(p.key(), client, Base64URL.encode(GenericCode.toByteArray(EXP.plusSeconds(3600))), p.hmac()),
			GenericCode.encode(Base64URL.encode(new byte[16]), client, exp, p.hmac()),
			GEN.applyHMAC(p.key(), p.clientID(), p.exp(), TestWebApp.tenantWithKeys(32, "hmac"))}) {
			assertThrows(InvalidGenericCodeException.class, () -> GEN.checkHMAC(forged, t), forged.value());
		}
	}
}
