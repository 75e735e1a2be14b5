/*
 * Revokes through the web app's store in each way it offers and checks what stays afterwards: one
 * pending code out of two, a single refresh token behind a property switch, tokens presented by
 * the right or the wrong client, everything of the tenant. A last test checks the revocation
 * journal: the check steps that report a revocation and the entries listed for a subject. Records
 * come from the StoreFixtures helpers, and stored() looks an authorisation up by subject and
 * client.
 */
package com.nimbusds.authzstore.impl;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Revoking a pending code, a single refresh token, a token checked against
 * its client, everything of the tenant; the revocation journal.
 */
public class InfinispanAuthorizationStoreRevocationTest {


	/**
	 * True when the subject and client lookup still finds a record.
	 */
	private static boolean stored(final Authorization authz) throws Exception {
		return store().get(authz.getSubject(), authz.getClientID(), tenant()) != null;
	}


	@Test
	public void revokeOnePendingCode() throws Exception {
		Authorization authz = authz(false, false);
		AuthorizationCode code = store().putAndGetAuthorizationCode(authz, tenant());
		AuthorizationCode other = store().putAndGetAuthorizationCode(authz, tenant());
		// Revoking a code returns the authorisation it held; a second revoke of the same code
		// returns null, and the other code stays valid.
		assertEquals(authz.getSubject(), store().revokeAuthorizationCode(code, tenant()).getSubject());
		assertNull(store().get(code, tenant()));
		assertNull(store().revokeAuthorizationCode(code, tenant()));
		assertNotNull(store().get(other, tenant()));
	}


	@Test
	public void revokeRefreshTokenOnly() throws Throwable {
		RefreshToken selfContained = rt(issue(authz(false, true)));
		Authorization longLived = authz(true, true);
		Tokens tokens = issue(longLived);
		// Without the property, revoking a single refresh token throws rather than returning null.
		assertThrows(UnsupportedOperationException.class, () -> store().revokeRefreshTokenOnly(selfContained, tenant()));

		TestWebApp.withProperty("authzStore.revocation.enableSingleRefreshTokens", "true", () -> {
			assertNotNull(store().revokeRefreshTokenOnly(selfContained, tenant()));
			assertNull(store().get(selfContained, tenant()));

			// For a long-lived authorisation only the refresh token goes: the returned record has
			// none, the record stays stored and its access token still inspects.
			assertNull(store().revokeRefreshTokenOnly(rt(tokens), tenant()).getRefreshToken());
			// Polled, as the removal of a long-lived token may land after the call returns.
			assertTrue(eventually(() -> store().get(rt(tokens), tenant()) == null));
			assertTrue(stored(longLived));
			assertNotNull(inspect(at(tokens)));
		});
	}


	@Test
	public void revokeByTokenCheckedAgainstClient() throws Exception {
		Authorization authz = authz(true, true);
		Tokens tokens = issue(authz);
		ClientID other = new ClientID("other-client");
		// A client other than the one the tokens were issued to gets null from both revokes, and
		// nothing is removed.
		assertNull(store().revoke(other, at(tokens), tenant()));
		assertNull(store().revoke(other, rt(tokens), tenant()));
		assertTrue(stored(authz));

		assertEquals(authz.getSubject(), store().revoke(authz.getClientID(), at(tokens), tenant()).get().getSubject());
		assertFalse(stored(authz));
		// Once the authorisation is gone, its refresh token finds nothing more to revoke.
		assertNull(store().revoke(authz.getClientID(), rt(tokens), tenant()));
	}


	@Test
	public void revokeEverythingOfTenant() throws Exception {
		Authorization consent = authz(true, false), withTokens = authz(true, true);
		store().put(consent, tenant());
		issue(withTokens);
		List<Subject> revoked = new ArrayList<>();
		// The callback receives each revoked record; containsAll, as the shared tenant can hold
		// records of other tests as well.
		store().revokeAll(rec -> revoked.add(rec.getSubject()), tenant());
		assertTrue(revoked.containsAll(List.of(consent.getSubject(), withTokens.getSubject())));
		assertFalse(stored(consent));
		assertFalse(stored(withTokens));
	}


	@Test
	public void revocationJournalCheckAndListing() throws Exception {
		Authorization authz = authz(true, false);
		store().put(authz, tenant());
		Subject sub = authz.getSubject();
		// Whole seconds, so the journal timestamp read back can equal ts exactly.
		Instant ts = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60);

		// A revocation dated before the authorisation leaves it in place
		assertTrue(store().revoke(sub, authz.getClientID(), ts, tenant()).isNone());
		assertTrue(stored(authz));
		// A token dated a second before the revocation fails at the step matching subject and
		// client; one dated at ts passes, as does one for another client.
		assertEquals(TokenRevocationCheck.Step.EXACT_AUTHZ, store().checkForRevocation(sub, null, authz.getClientID(), ts.minusSeconds(1), tenant()).getStep());
		assertTrue(store().checkForRevocation(sub, null, authz.getClientID(), ts, tenant()).passed());
		assertTrue(store().checkForRevocation(sub, null, new ClientID("other-client"), ts.minusSeconds(1), tenant()).passed());

		// Revoking all of the subject journals a subject-wide event with a null client, dated now.
		store().revokeAll(sub, rec -> {}, tenant());
		assertFalse(stored(authz));
		assertEquals(TokenRevocationCheck.Step.SUBJECT, store().checkForRevocation(sub, null, null, ts, tenant()).getStep());

		List<String> entries = new ArrayList<>();
		// The journal spans the tenant, so only this subject's entries are kept, each as its
		// client and whether its time is ts.
		store().getRevocations(e -> {
			if (sub.equals(e.getEvent().getSubject())) {
				entries.add(e.getEvent().getClientID() + "@" + (e.getTimestamp().equals(ts) ? "ts" : "now"));
			}
		}, tenant());
		// Sorted so order doesn't matter; a UUID string begins with a digit or a-f, so the client
		// entry sorts before "null@now".
		assertEquals(List.of(authz.getClientID() + "@ts", "null@now"), entries.stream().sorted().toList());
	}
}
