/*
 * Checks that clearing a tenant's data removes its authorizations, codes, tokens and revocations,
 * and that the code map clears every grant type of one tenant. It also checks that shutting down a
 * second store over the web app's caches shuts down that store's codec plugin, while the web app's
 * own store keeps working.
 */
package com.nimbusds.authzstore.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.codahale.metrics.Metric;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.DefaultIdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.DefaultSelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.codecs.MarkingIdentifierAccessTokenCodec;
import com.nimbusds.authzstore.impl.revocation.RevocationEntry;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import jakarta.servlet.ServletContext;
import org.infinispan.manager.EmbeddedCacheManager;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Clearing the store's data, of all tenants or of one, and shutting a store
 * down.
 */
public class InfinispanAuthorizationStoreLifecycleTest {


	@Test
	public void clearDataRemovesAuthorizationsCodesTokensAndRevocations() throws Exception {
		InspectableAuthorizationStore store = store();
		TenantContext tenant = tenant();
		Authorization a = authz(TokenEncoding.IDENTIFIER, true, true);
		AccessToken at = at(issue(a));
		AuthorizationCode code = store.putAndGetAuthorizationCode(authz(TokenEncoding.IDENTIFIER, false, false), tenant);
		// The revocation gives clearData a revocation entry to remove.
		store.revoke(authz(TokenEncoding.IDENTIFIER, true, false).getSubject(), a.getClientID(), tenant);
		store.clearData(tenant.getTenantID());
		assertNull(store.get(a.getSubject(), a.getClientID(), tenant));
		assertNull(inspect(at));
		assertNull(store.get(code, tenant));
		List<RevocationEntry> revocations = new ArrayList<>();
		// Revocations are handed to the consumer; none may remain.
		store.getRevocations(revocations::add, tenant);
		assertEquals(List.of(), revocations);
	}


	@Test
	public void clearingOneTenantRemovesItsCodesOfEveryGrantType() throws Exception {
		// A standalone in-memory cache manager holding only the code map, closed by
		// try-with-resources.
		try (EmbeddedCacheManager cacheManager = inMemory(GenericCodeMap.MAP_NAME)) {
			GenericCodeMap codeMap = new GenericCodeMap(cacheManager);
			TID tid = new TID("t1");
			Base64URL key = Base64URL.encode("code");
			// The same key under two grant types gives two separate entries.
			codeMap.put(key, GrantType.AUTHORIZATION_CODE, authz(false, false), 600, tid);
			codeMap.put(key, GrantType.CIBA, authz(false, false), 600, tid);
			codeMap.clear(tid);
			// Polled with eventually rather than checked once.
			assertTrue(eventually(() -> codeMap.get(key, GrantType.AUTHORIZATION_CODE, tid) == null && codeMap.get(key, GrantType.CIBA, tid) == null));
		}
	}


	@Test
	public void shutdownShutsDownTheStoresCodecPlugin() throws Exception {
		ServletContext sc = TestWebApp.start().getServletContext();
		SPIInitContext spiCtx = new SPIInitContext(sc);
		// Copy of the web app's metrics, registered again in finally after the second store has
		// started.
		Map<String, Metric> metrics = new HashMap<>(MonitorRegistries.getMetricRegistry().getMetrics());
		// Baseline of the codec plugin's shutdown count, which is kept in a static counter.
		int shutdowns = MarkingIdentifierAccessTokenCodec.SHUTDOWNS.get();
		try {
			// A second store over the web app's caches, as the launcher creates it
			InfinispanAuthorizationStore store = new InfinispanAuthorizationStore(
				new DefaultSelfContainedAccessTokenFacility(spiCtx),
				new DefaultIdentifierAccessTokenFacility(spiCtx),
				(EmbeddedCacheManager) sc.getAttribute("org.infinispan.manager.EmbeddedCacheManager"));
			Authorization a = authz(TokenEncoding.IDENTIFIER, false, false);
			AccessToken at = at(store.putAndGetTokens(a, TokenBinding.NONE, ctx(), tenant()));
			store.shutdown();
			assertEquals(shutdowns + 1, MarkingIdentifierAccessTokenCodec.SHUTDOWNS.get());
			// The web app's store still inspects the token after the second store has shut down.
			assertEquals(a.getSubject(), inspect(at).getSubject());
		} finally {
			metrics.forEach(MonitorRegistries::register);
		}
	}
}
