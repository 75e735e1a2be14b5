package com.nimbusds.authzstore.impl;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.Configuration;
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
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TenantContext;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Shared by the store tests: the web app's store and tenant, authorisations
 * with a unique subject and client, the tokens of a token response, and a
 * store setting changed for the duration of a call.
 */
final class StoreFixtures {


	static InspectableAuthorizationStore store() throws Exception {
		return TestWebApp.store();
	}


	static TenantContext tenant() throws Exception {
		return TestWebApp.tenant();
	}


	static TokenEncoderSPIContext ctx() {
		return new TokenEncoderSPIContext();
	}


	/**
	 * An authorisation of scope "openid" for a new subject and client.
	 */
	static Authorization authz(final boolean longLived, final boolean refreshToken) {
		Authorization a = new Authorization(new Subject(UUID.randomUUID().toString()), new ClientID(UUID.randomUUID().toString()));
		a.setScope(new Scope("openid"));
		a.setLongLived(longLived);
		a.setIssuesRefreshToken(refreshToken);
		return a;
	}


	static Tokens tokens(final ReadOnlyAuthorization authz) throws Exception {
		return store().putAndGetTokens(authz, TokenBinding.NONE, ctx(), tenant());
	}


	static @Nullable Tokens refresh(final ReadOnlyAuthorization authz, final RefreshToken refreshToken, final TokenBinding binding) throws Exception {
		return store().refresh(authz.getClientID(), refreshToken, binding, ctx(), tenant());
	}


	static @Nullable AccessTokenAuthorization inspect(final AccessToken token) throws Exception {
		return store().inspect(token, false, null, tenant());
	}


	static TypelessAccessToken at(final Tokens tokens) {
		return new TypelessAccessToken((String) tokens.toJSONObject().get("access_token"));
	}


	static RefreshToken rt(final Tokens tokens) {
		return new RefreshToken((String) tokens.toJSONObject().get("refresh_token"));
	}


	/**
	 * Whether the condition holds within 5 seconds: the store writes some
	 * updates of long-lived authorisations asynchronously.
	 */
	static boolean eventually(final Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 50 && ! condition.call(); i++) {
			Thread.sleep(100);
		}
		return condition.call();
	}


	/**
	 * Calls the body with the store setting {@code name} set to
	 * {@code value}, then restores the setting.
	 */
	static <T> T withSetting(final String name, final String value, final Callable<T> body) throws Exception {
		Properties p = tenant().getTenantProperties();
		String old = p.getProperty(name);
		p.setProperty(name, value);
		new Configuration(p).cacheInto(tenant());
		try {
			return body.call();
		} finally {
			if (old != null) {
				p.setProperty(name, old);
			} else {
				p.remove(name);
			}
			new Configuration(p).cacheInto(tenant());
		}
	}


	private StoreFixtures() {}
}
