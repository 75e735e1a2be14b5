/*
 * Issues tokens for new authorisations through the StoreFixtures helpers and checks which refresh
 * token encoding the store picks, identifier for long-lived and self-contained for short-lived
 * authorisations, or legacy when a property asks for it. Each token is then decoded with its codec
 * and resolved through the store, and refreshing without rotation hands the same token back. A
 * last test joins two issued tokens and expects both lookup and refresh to refuse the result.
 */
package com.nimbusds.authzstore.impl;

import java.util.concurrent.atomic.AtomicReference;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.RefreshTokenEncodingDetector;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.tenants.manager.TenantContext;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Refresh tokens minted and read by the web app's store: identifier (for
 * long-lived authorisations), legacy and self-contained (for short-lived).
 */
public class InfinispanAuthorizationStoreRefreshTokenTest {


	/**
	 * Identifier access tokens with refresh tokens on; the flag alone picks long-lived or
	 * short-lived.
	 */
	private static Authorization authz(final boolean longLived) {
		return StoreFixtures.authz(TokenEncoding.IDENTIFIER, longLived, true);
	}


	@Test
	public void identifierRefreshTokenForLongLivedAuthorization() throws Exception {
		TenantContext tenant = tenant();
		Authorization a = authz(true);
		RefreshToken rt = rt(issue(a));
		assertEquals(TokenEncoding.IDENTIFIER, RefreshTokenEncodingDetector.detectEncoding(rt));
		// Decrypting with the tenant's context must yield the authorisation's subject, so the
		// identifier token is bound to this tenant.
		assertEquals(a.getSubject(), IdentifierRefreshTokenCodec.decrypt(rt, tenant).getSubject());
		assertEquals(rt, store().get(a.getSubject(), a.getClientID(), tenant).getRefreshToken());
		assertEquals(rt, rt(issue(a)), "the same authorisation again: the token recreated from the stored secret");
		// Rotation is left unset here, and refreshing is expected to return the very token
		// presented.
		assertEquals(rt, rt(refresh(a, rt)));
	}


	@Test
	public void legacyRefreshTokenWhenConfiguredStillReadAfter() throws Throwable {
		Authorization a = authz(true);
		// A lambda can capture only effectively final locals, so the AtomicReference carries the
		// token out of the property block to the checks after it.
		AtomicReference<RefreshToken> rt = new AtomicReference<>();
		TestWebApp.withProperty("authzStore.options.issueLegacyRefreshTokens", "true", () -> {
			rt.set(rt(issue(a)));
			// The legacy codec reads the client ID straight from the token value, with no tenant
			// or store involved.
			assertEquals(a.getClientID(), LegacyRefreshTokenCodec.decodeRefreshToken(rt.get()).getClientID());
		});
		// Outside the property block the store must still resolve the legacy token it issued.
		assertEquals(a.getSubject(), store().get(rt.get(), tenant()).getSubject());
		assertEquals(rt.get(), rt(refresh(a, rt.get())));
	}


	@Test
	public void selfContainedRefreshTokenForShortLivedAuthorization() throws Exception {
		Authorization a = authz(false);
		RefreshToken rt = rt(issue(a));
		assertEquals(TokenEncoding.SELF_CONTAINED, RefreshTokenEncodingDetector.detectEncoding(rt));
		// Nothing is stored under subject and client for a short-lived authorisation, yet the
		// store rebuilds the record from the token on the next line.
		assertNull(store().get(a.getSubject(), a.getClientID(), tenant()));
		AuthorizationRecord rec = store().get(rt, tenant());
		assertEquals(a.getSubject(), rec.getSubject());
		assertFalse(rec.isLongLived());
		assertEquals(rt, rt(refresh(a, rt)));
	}


	@Test
	public void splicedRefreshTokensRefused() throws Exception {
		// Runs once with an identifier token and once with a self-contained one.
		for (boolean longLived: new boolean[]{true, false}) {
			Authorization a = authz(longLived);
			String rt1 = rt(issue(a)).getValue(), rt2 = rt(issue(authz(longLived))).getValue();
			// Keeps the first token up to its last dot and appends the second from its last dot,
			// e.g. "a.b.c" and "x.y.z" give "a.b.z"; both values need a dot, or substring(0, -1)
			// throws.
			RefreshToken spliced = new RefreshToken(rt1.substring(0, rt1.lastIndexOf('.')) + rt2.substring(rt2.lastIndexOf('.')));
			assertNull(store().get(spliced, tenant()));
			// A joined token must neither resolve nor refresh, whichever authorisation's client
			// presents it.
			assertNull(refresh(a, spliced));
		}
	}
}
