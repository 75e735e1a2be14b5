package com.nimbusds.authzstore.impl;

import java.util.UUID;

import com.nimbusds.authzstore.Authorization;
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
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

/**
 * Issues, inspects and refreshes tokens through the web app's store.
 */
final class TokenIssuing {


	/**
	 * A new authorisation of a unique subject and client, scope "openid
	 * email".
	 */
	static Authorization authz(final TokenEncoding accessTokenEncoding, final boolean longLived, final boolean refreshToken) {

		Authorization a = new Authorization(new Subject(UUID.randomUUID().toString()), new ClientID(UUID.randomUUID().toString()));
		a.setScope(new Scope("openid", "email"));
		a.setAccessTokenEncoding(accessTokenEncoding);
		a.setLongLived(longLived);
		a.setIssuesRefreshToken(refreshToken);
		return a;
	}


	static Tokens issue(final ReadOnlyAuthorization a, final TokenEncoderSPIContext spiCtx)
		throws Exception {

		return TestWebApp.store().putAndGetTokens(a, TokenBinding.NONE, spiCtx, TestWebApp.tenant());
	}


	static Tokens issue(final ReadOnlyAuthorization a)
		throws Exception {

		return issue(a, new TokenEncoderSPIContext());
	}


	/**
	 * The access token of the tokens, as a client reads it.
	 */
	static AccessToken at(final Tokens tokens) {

		return new TypelessAccessToken((String) tokens.toJSONObject().get("access_token"));
	}


	/**
	 * The refresh token of the tokens, as a client reads it.
	 */
	static RefreshToken rt(final Tokens tokens) {

		return new RefreshToken((String) tokens.toJSONObject().get("refresh_token"));
	}


	static AccessTokenAuthorization inspect(final AccessToken accessToken)
		throws Exception {

		return TestWebApp.store().inspect(accessToken, false, null, TestWebApp.tenant());
	}


	static Tokens refresh(final ClientID clientID, final RefreshToken refreshToken)
		throws Exception {

		return TestWebApp.store().refresh(clientID, refreshToken, TokenBinding.NONE, new TokenEncoderSPIContext(), TestWebApp.tenant());
	}


	private TokenIssuing() {}
}
