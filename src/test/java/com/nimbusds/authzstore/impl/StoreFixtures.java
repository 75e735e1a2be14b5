package com.nimbusds.authzstore.impl;

import java.util.UUID;
import java.util.concurrent.Callable;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TenantContext;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Shared by the store tests: the web app's store and tenant, authorisations
 * with a unique subject and client, and tokens issued, inspected and
 * refreshed through the store.
 */
public final class StoreFixtures {


	static InspectableAuthorizationStore store() throws Exception {
		return TestWebApp.store();
	}


	static TenantContext tenant() throws Exception {
		return TestWebApp.tenant();
	}


	/**
	 * A cache manager with the named cache local and in memory, for keys
	 * with a tenant ID: the web app's single-tenant SQL tables have no
	 * tenant column.
	 */
	static EmbeddedCacheManager inMemory(final String cacheName) {
		// Callers close the manager, e.g. with try-with-resources.
		EmbeddedCacheManager cacheManager = new DefaultCacheManager();
		cacheManager.defineConfiguration(cacheName, new ConfigurationBuilder().build());
		return cacheManager;
	}


	static TokenEncoderSPIContext ctx() {
		return new TokenEncoderSPIContext();
	}


	/**
	 * An authorisation of scope "openid email" for a new subject and
	 * client, with self-contained access tokens (the default).
	 */
	static Authorization authz(final boolean longLived, final boolean refreshToken) {
		return authz(TokenEncoding.SELF_CONTAINED, longLived, refreshToken);
	}


	public static Authorization authz(final TokenEncoding accessTokenEncoding, final boolean longLived, final boolean refreshToken) {
		// A random subject and client, so tests sharing the web app's store never see each other's
		// data.
		Authorization a = new Authorization(new Subject(UUID.randomUUID().toString()), new ClientID(UUID.randomUUID().toString()));
		a.setScope(new Scope("openid", "email"));
		a.setAccessTokenEncoding(accessTokenEncoding);
		a.setLongLived(longLived);
		a.setIssuesRefreshToken(refreshToken);
		return a;
	}


	public static Tokens issue(final ReadOnlyAuthorization authz) throws Exception {
		return issue(authz, ctx());
	}


	static Tokens issue(final ReadOnlyAuthorization authz, final TokenEncoderSPIContext spiCtx) throws Exception {
		return store().putAndGetTokens(authz, TokenBinding.NONE, spiCtx, tenant());
	}


	static @Nullable Tokens refresh(final ReadOnlyAuthorization authz, final RefreshToken refreshToken) throws Exception {
		return refresh(authz, refreshToken, TokenBinding.NONE);
	}


	static @Nullable Tokens refresh(final ReadOnlyAuthorization authz, final RefreshToken refreshToken, final TokenBinding binding) throws Exception {
		return store().refresh(authz.getClientID(), refreshToken, binding, ctx(), tenant());
	}


	static @Nullable AccessTokenAuthorization inspect(final AccessToken token) throws Exception {
		return store().inspect(token, false, null, tenant());
	}


	/**
	 * The access token of the tokens, as a client reads it.
	 */
	public static AccessToken at(final Tokens tokens) {
		return new TypelessAccessToken((String) tokens.toJSONObject().get("access_token"));
	}


	static RefreshToken rt(final Tokens tokens) {
		return new RefreshToken((String) tokens.toJSONObject().get("refresh_token"));
	}


	/**
	 * Whether the condition holds within 10 seconds: the store writes some
	 * updates of long-lived authorisations asynchronously.
	 */
	public static boolean eventually(final Callable<Boolean> condition) throws Exception {
		// Up to 100 polls 100 ms apart, about 10 s; the call after the loop gives the result.
		for (int i = 0; i < 100 && ! condition.call(); i++) {
			Thread.sleep(100);
		}
		return condition.call();
	}


	private StoreFixtures() {}
}
