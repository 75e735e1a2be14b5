/*
 * Checks what the store reports while issuing tokens: the access-token issue listener set on the
 * store, and the counters and gauge registered in MonitorRegistries under the authzStore. prefix.
 * Each listener test clears the listener in finally so it does not outlive the test. The metrics
 * test compares increases against a baseline it reads first.
 */
package com.nimbusds.authzstore.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.tenants.manager.TenantContext;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * What the web app's store reports: the access-token issue listener and
 * the metrics in MonitorRegistries.
 */
public class InfinispanAuthorizationStoreEventsTest {


	/**
	 * Reads the count of the metric named authzStore. plus the given name; that metric must exist
	 * and be Counting.
	 */
	private static long count(final String metric) {
		return ((Counting) MonitorRegistries.getMetricRegistry().getMetrics().get("authzStore." + metric)).getCount();
	}


	@Test
	public void issueListenerGetsTokenClaimsAndContext() throws Exception {
		InspectableAuthorizationStore store = store();
		TenantContext tenant = tenant();
		List<AccessTokenIssueEvent> events = new ArrayList<>();
		List<EventContext> contexts = new ArrayList<>();
		store.setAccessTokenIssueEventListener((event, ctx) -> {
			events.add(event);
			contexts.add(ctx);
		});
		try {
			Authorization a = authz(TokenEncoding.SELF_CONTAINED, false, false);
			// A binding with only a client certificate thumbprint, which must show up in the
			// token's cnf claim as x5t#S256.
			TokenBinding mtls = new TokenBinding(new X509CertificateConfirmation(new Base64URL("eDV0")), null, false);
			store.putAndGetTokens(a, mtls, ctx(), tenant);
			JWTClaimsSet claims = events.getFirst().getJWTClaimsSet();
			assertSame(store, events.getFirst().getSource());
			assertEquals(a.getSubject().getValue(), claims.getStringClaim("sub"));
			assertEquals(a.getClientID().getValue(), claims.getStringClaim("cid"));
			assertEquals(Map.of("x5t#S256", "eDV0"), claims.getJSONObjectClaim("cnf"));
			assertEquals(tenant.getIssuer(), contexts.getFirst().getIssuer());
			// The context gives the listener the tenant's issuer and a JWT signer.
			assertNotNull(contexts.getFirst().getJWTSigner());
		} finally {
			store.setAccessTokenIssueEventListener(null);
		}
	}


	@Test
	public void disabledOrFailingListenerDoesNotStopIssue() throws Exception {
		InspectableAuthorizationStore store = store();
		AtomicInteger calls = new AtomicInteger();
		try {
			store.setAccessTokenIssueEventListener(new AccessTokenIssueEventListener() {
				@Override
				public void accessTokenIssued(final AccessTokenIssueEvent event, final EventContext ctx) {
					calls.incrementAndGet();
				}

				@Override
				public boolean isEnabled() {
					return false;
				}
			});
			// A listener whose isEnabled returns false is never called.
			assertNotNull(issue(authz(TokenEncoding.IDENTIFIER, false, false)));
			assertEquals(0, calls.get());
			store.setAccessTokenIssueEventListener((event, ctx) -> {
				calls.incrementAndGet();
				throw new IllegalStateException("listener failed");
			});
			// A listener that throws is called once, and the token is still issued.
			assertNotNull(issue(authz(TokenEncoding.IDENTIFIER, false, false)));
			assertEquals(1, calls.get());
		} finally {
			store.setAccessTokenIssueEventListener(null);
		}
	}


	@Test
	public void eventsCountedInMonitorRegistries() throws Exception {
		InspectableAuthorizationStore store = store();
		TenantContext tenant = tenant();
		String[] names = {"codeIssues", "codeExchanges", "codeAgeAtExchange", "accessTokenIssues", "refreshTokenIssues",
			"longLivedAuthz.newAdditions", "tokenRefreshes", "longLivedAuthz.revocations", "shortLivedAuthz.newAdditions"};
		// The registry's counters are shared across tests, so only the increase is checked.
		long[] before = new long[names.length];
		for (int i = 0; i < names.length; i++) {
			before[i] = count(names[i]);
		}
		Authorization a = authz(TokenEncoding.IDENTIFIER, true, true);
		AuthorizationCode code = store.putAndGetAuthorizationCode(a, tenant);
		var tokens = store.exchange(a.getClientID(), new AuthorizationCodeGrant(code, null, null), TokenBinding.NONE, ctx(), tenant);
		// Read while the long-lived authorization from the code exchange is stored.
		assertTrue((Integer) ((Gauge<?>) MonitorRegistries.getMetricRegistry().getMetrics().get("authzStore.numLongLivedAuthorizations")).getValue() > 0);
		refresh(a, rt(tokens));
		store.revoke(a.getSubject(), a.getClientID(), tenant);
		issue(authz(TokenEncoding.IDENTIFIER, false, false));
		// accessTokenIssues rises by 3 because the code exchange, the refresh and the final issue
		// each issue one token; every other counter rises once, from the single code, exchange,
		// refresh, revocation and short-lived issue.
		long[] expected = {1, 1, 1, 3, 1, 1, 1, 1, 1};
		for (int i = 0; i < names.length; i++) {
			assertEquals(before[i] + expected[i], count(names[i]), names[i]);
		}
	}
}
