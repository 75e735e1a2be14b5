/*
 * Checks that a refresh token generated from an authorization record and a token binding for a
 * tenant decrypts back to the same record fields and binding. The test builds the record through
 * authz() each time it needs one and generates two tokens to show generation is not deterministic.
 * It then decrypts one of them and reads the binding out of a holder that decrypt fills.
 */
package com.nimbusds.authzstore.codecs;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SelfContainedRefreshTokenCodecTest {

	/**
	 * Builds a record that issues refresh tokens; each call makes a new one, so the test compares
	 * field values rather than instances.
	 */
	private static ModifiableAuthorizationRecord authz() {
		var authz = new ModifiableAuthorizationRecord(new Subject("alice"), new ClientID("c"));
		// Truncated to whole seconds so the issue dates compare equal after a trip through the
		// token.
		Instant now = Instant.ofEpochSecond(Instant.now().getEpochSecond());
		authz.setIssueDate(now);
		authz.setIssuesRefreshToken(true);
		authz.setRefreshTokenIssueDate(now);
		authz.setAccessTokenLifetime(600);
		return authz;
	}

	@Test
	public void roundTripCarriesRecordAndBinding() throws Exception {
		TenantContext t = TestWebApp.tenant();
		var x5t = new X509CertificateConfirmation(new Base64URL("eDV0"));
		var jkt = new JWKThumbprintConfirmation(new Base64URL("amt0"));
		var binding = new TokenBinding(x5t, jkt, true, new Base64URL("c2lk"));
		RefreshToken rt = SelfContainedRefreshTokenCodec.generate(authz(), binding, t);
		// Two tokens for equal inputs must differ, so generate mixes something fresh into each
		// call.
		assertNotEquals(rt, SelfContainedRefreshTokenCodec.generate(authz(), binding, t));
		// Decrypt returns the record and hands the decoded binding back through this holder.
		var holder = new AtomicReference<TokenBinding>();
		var decoded = SelfContainedRefreshTokenCodec.decrypt(rt, holder, t);
		assertEquals(new Subject("alice"), decoded.getSubject());
		assertEquals(new ClientID("c"), decoded.getClientID());
		// authz() never marks the record long-lived, so the decoded record must not be long-lived
		// either.
		assertFalse(decoded.isLongLived());
		assertEquals(rt, decoded.getRefreshToken());
		assertEquals(authz().getRefreshTokenIssueDate(), decoded.getRefreshTokenIssueDate());
		assertEquals(x5t, holder.get().getClientX509CertificateConfirmationForRefreshToken());
		assertEquals(jkt, holder.get().getJWKThumbprintConfirmationForRefreshToken());
		assertEquals(new Base64URL("c2lk"), holder.get().getSIDKey());
	}
}
