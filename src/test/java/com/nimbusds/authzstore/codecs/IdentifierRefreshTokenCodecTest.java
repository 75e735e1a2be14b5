/*
 * Tests IdentifierRefreshTokenCodec: tokens generated with and without a binding decrypt back to
 * their Parts, and malformed plain text is refused with CodecException.
 */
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
		// The true flag of the binding makes the token carry the certificate and key thumbprint
		// confirmations and the sid key.
		RefreshToken rt = IdentifierRefreshTokenCodec.generate(SUB, actor, CLIENT, new TokenBinding(x5t, jkt, true, sid), t);
		// The secret is not an input, so the expected Parts reads it back from the token with
		// decodeSecret.
		var expected = new IdentifierRefreshTokenCodec.Parts(SUB, actor, CLIENT, x5t, jkt, sid, IdentifierRefreshTokenCodec.decodeSecret(rt));
		assertEquals(expected, IdentifierRefreshTokenCodec.decrypt(rt, t));
		// The legacy-aware path must yield the same Parts for a token in the current format.
		assertEquals(expected, IdentifierRefreshTokenCodec.decryptWithLegacySupport(rt, t));
		// An unbound refresh token carries no confirmations
		var plain = IdentifierRefreshTokenCodec.decrypt(IdentifierRefreshTokenCodec.generate(SUB, null, CLIENT, new TokenBinding(x5t, jkt, false), t), t);
		// The actor is null here because none was passed to generate.
		assertNull(plain.getActor());
		assertNull(plain.getX509CertificateConfirmation());
		assertNull(plain.getJWKThumbprintConfirmation());
		assertNull(plain.getSIDKey());
	}

	@Test
	public void plainTextWithoutSubjectClientOrSecretRefused() {
		// The first three cases alter the dot-separated plain text with an empty or missing field;
		// the last keeps it but passes an empty second argument.
		for (String[] bad: new String[][]{{"c3Vi", "x"}, {".Yw..", "x"}, {"c3Vi..", "x"}, {"c3Vi.Yw", ""}}) {
			assertThrows(CodecException.class, () -> IdentifierRefreshTokenCodec.decodePlainText(bad[0], bad[1]), bad[0]);
		}
	}
}
