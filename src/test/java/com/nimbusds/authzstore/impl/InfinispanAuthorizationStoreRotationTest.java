/*
 * Refreshes rotating authorisations through the web app's store and checks when an older refresh
 * token still works. A superseded token is accepted within the reuse grace period and refused
 * outside it, and its replay also ends the authorisation, so the newer token fails too. Absolute
 * lifetime and idle time are tested on records whose refresh token issue date is moved 20 seconds
 * back and imported again, and on records built directly. A last test checks that the expended
 * token map keeps tenants apart.
 */
package com.nimbusds.authzstore.impl;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.tenants.manager.TID;
import org.infinispan.manager.EmbeddedCacheManager;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Refresh-token rotation, reuse within the grace period, replay of a
 * superseded token, idle and absolute expiry, expended tokens by tenant.
 */
public class InfinispanAuthorizationStoreRotationTest {


	/**
	 * Property for the reuse grace period of rotated refresh tokens, set per block through
	 * TestWebApp.withProperty.
	 */
	private static final String GRACE_PERIOD = "authzStore.refreshToken.rotatedReuseGracePeriod";


	/**
	 * Refresh tokens on and rotation explicitly requested, so each refresh mints a new token.
	 */
	private static Authorization rotating(final boolean longLived) {
		Authorization authz = authz(longLived, true);
		authz.setRotatesRefreshToken(Optional.of(true));
		return authz;
	}


	/**
	 * Issues a long-lived, rotating authorisation whose refresh token
	 * was issued 20 seconds ago, then refreshes it.
	 */
	private static Tokens refreshIssued20sAgo(final long lifetime, final long maxIdle) throws Exception {
		Authorization authz = rotating(true);
		authz.setRefreshTokenLifetime(lifetime);
		authz.setRefreshTokenMaxIdle(maxIdle);
		Tokens tokens = issue(authz);
		// Copies the stored record so its refresh token issue date can be moved back 20 seconds
		// and written back through doImport.
		ModifiableAuthorizationRecord rec = new ModifiableAuthorizationRecord(store().get(authz.getSubject(), authz.getClientID(), tenant()));
		rec.setRefreshTokenIssueDate(Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(20));
		store().doImport(rec, tenant());
		// Null when the aged token counts as expired, the new tokens otherwise.
		return refresh(authz, rt(tokens));
	}


	@Test
	public void rotationWithReuseGracePeriodAndReplay() throws Throwable {
		Authorization authz = rotating(false);
		RefreshToken first = rt(issue(authz));
		// More than a second passes, so the rotation falls in a later second than the first issue.
		Thread.sleep(1100);
		RefreshToken second = rt(refresh(authz, first));
		assertNotEquals(first, second);
		// A grace period that a pause of the machine can't outlast
		TestWebApp.withProperty(GRACE_PERIOD, "600", () -> assertNotNull(refresh(authz, first)));

		// With no grace period the superseded token is refused, and the replay also leaves the
		// newer token unusable.
		TestWebApp.withProperty(GRACE_PERIOD, "0", () -> assertNull(refresh(authz, first)));
		assertNull(refresh(authz, second));
	}


	@Test
	public void replayOfSupersededIdentifierRefreshTokenRevokes() throws Exception {
		Authorization authz = rotating(true);
		RefreshToken first = rt(issue(authz));
		RefreshToken second = rt(refresh(authz, first));
		// Waits until the rotated token is stored, so the replay of the first one is checked
		// against it.
		assertTrue(eventually(() -> second.equals(store().get(authz.getSubject(), authz.getClientID(), tenant()).getRefreshToken())));
		assertNull(refresh(authz, first));
		assertNull(store().get(authz.getSubject(), authz.getClientID(), tenant()));
		assertNull(refresh(authz, second));
	}


	@Test
	public void idleAndAbsoluteExpiry() throws Exception {
		// Lifetime 10 against a 20-second-old token, then idle limit 10 against 20 seconds unused;
		// both must fail.
		assertNull(refreshIssued20sAgo(10, 0));
		assertNull(refreshIssued20sAgo(0, 10));
		// With 600 and 600 at most 600 - 20 = 580 seconds should remain, and more than zero.
		Tokens rotated = refreshIssued20sAgo(600, 600);
		long remaining = (Long) rotated.toJSONObject().get("refresh_token_expires_in");
		assertTrue(remaining > 0 && remaining <= 580, "remaining lifetime " + remaining);

		// A record without a stored refresh token lifetime still expires when idle
		ModifiableAuthorizationRecord rec = new ModifiableAuthorizationRecord(rotating(true));
		rec.setRefreshToken(new RefreshToken("rt"));
		rec.setRefreshTokenIssueDate(Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(20));
		rec.setRefreshTokenMaxIdle(10);
		// 20 seconds since issue exceeds the idle limit of 10.
		assertTrue(RefreshTokenExpirationUtils.isExpired(rec));

		// A longer new lifetime doesn't extend what remains of the previous token's
		rec.setRefreshTokenLifetime(600);
		ModifiableAuthorizationRecord next = new ModifiableAuthorizationRecord(rec);
		next.setRefreshTokenLifetime(3600);
		// Rotation caps the new lifetime at the previous token's remainder: 600 - 20 = 580, not
		// 3600.
		RefreshTokenMinterForLongLivedAuthorizations.mintOnRotation(next, rec, TokenBinding.NONE, tenant());
		assertTrue(next.getRefreshTokenLifetime().get() <= 580, "remaining lifetime " + next.getRefreshTokenLifetime());
	}


	@Test
	public void expendedTokenOfOneTenantIsNotExpendedForAnother() throws Exception {
		// A local in-memory cache under the map's name; try-with-resources stops the manager.
		try (EmbeddedCacheManager cacheManager = inMemory(ExpendedTokenMap.MAP_NAME)) {
			ExpendedTokenMap map = new ExpendedTokenMap(cacheManager);
			ExpendedTokenKey key = new ExpendedTokenKey("hash");
			map.put(key, ExpendedTokenType.REFRESH_TOKEN, Instant.now().plusSeconds(600), null, new TID("t1"));
			assertTrue(map.isExpended(key, ExpendedTokenType.REFRESH_TOKEN, null, new TID("t1")));
			// The same key marked under tenant t1 must not count as expended for t2.
			assertFalse(map.isExpended(key, ExpendedTokenType.REFRESH_TOKEN, null, new TID("t2")));
		}
	}
}
