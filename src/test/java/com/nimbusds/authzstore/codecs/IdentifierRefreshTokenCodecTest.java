package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class IdentifierRefreshTokenCodecTest {

	private static final Subject SUB = new Subject("alice@example.com");

	private static final ClientID CLIENT = new ClientID("c.1");

	@Test
	public void roundTripCarriesActorBindingAndSecret() throws Exception {
		TenantContext t = TestWebApp.tenant();
		var x5t = new X509CertificateConfirmation(new Base64URL("eDV0"));
		var jkt = new JWKThumbprintConfirmation(new Base64URL("amt0"));
		var sid = new Base64URL("c2lk");
		var actor = new Actor(new Subject("bob"));
		RefreshToken rt = IdentifierRefreshTokenCodec.generate(SUB, actor, CLIENT, new TokenBinding(x5t, jkt, true, sid), t);
		var expected = new IdentifierRefreshTokenCodec.Parts(SUB, actor, CLIENT, x5t, jkt, sid, IdentifierRefreshTokenCodec.decodeSecret(rt));
		assertEquals(expected, IdentifierRefreshTokenCodec.decrypt(rt, t));
		assertEquals(expected, IdentifierRefreshTokenCodec.decryptWithLegacySupport(rt, t));
		// An unbound refresh token carries no confirmations
		var plain = IdentifierRefreshTokenCodec.decrypt(IdentifierRefreshTokenCodec.generate(SUB, null, CLIENT, new TokenBinding(x5t, jkt, false), t), t);
		assertNull(plain.getActor());
		assertNull(plain.getX509CertificateConfirmation());
		assertNull(plain.getJWKThumbprintConfirmation());
		assertNull(plain.getSIDKey());
	}

	@Test
	public void tamperedMalformedOrForeignTokenRefused() throws Exception {
		TenantContext t = TestWebApp.tenant();
		String[] rt = IdentifierRefreshTokenCodec.generate(SUB, null, CLIENT, TokenBinding.NONE, t).getValue().split("\\.");
		String flipped = (rt[0].charAt(0) == 'A' ? "B" : "A") + rt[0].substring(1);
		for (String bad: new String[]{flipped + "." + rt[1], rt[0], rt[0] + ".", "a.b.c"}) {
			assertThrows(CodecException.class, () -> IdentifierRefreshTokenCodec.decrypt(new RefreshToken(bad), t), bad);
		}
		TenantContext foreign = TestWebApp.tenantWithKeys(32, "refresh-token-encrypt");
		assertThrows(CodecException.class, () -> IdentifierRefreshTokenCodec.decrypt(new RefreshToken(rt[0] + "." + rt[1]), foreign));
	}

	@Test
	public void legacyTokenAndSecretDecoded() throws Exception {
		RefreshToken legacy = LegacyRefreshTokenCodec.generate(SUB, new Actor(new Subject("bob")), CLIENT);
		var parts = IdentifierRefreshTokenCodec.decryptWithLegacySupport(legacy, TestWebApp.tenant());
		assertEquals(SUB, parts.getSubject());
		assertEquals(new Actor(new Subject("bob")), parts.getActor());
		assertEquals(CLIENT, parts.getClientID());
		assertEquals(parts.getSecret(), IdentifierRefreshTokenCodec.decodeSecret(legacy));
		assertThrows(CodecException.class, () -> IdentifierRefreshTokenCodec.decodeSecret(new RefreshToken("a.b.c.d.e")));
	}

	@Test
	public void plainTextWithoutSubjectClientOrSecretRefused() {
		for (String[] bad: new String[][]{{"c3Vi", "x"}, {".Yw..", "x"}, {"c3Vi..", "x"}, {"c3Vi.Yw", ""}}) {
			assertThrows(CodecException.class, () -> IdentifierRefreshTokenCodec.decodePlainText(bad[0], bad[1]), bad[0]);
		}
	}
}
