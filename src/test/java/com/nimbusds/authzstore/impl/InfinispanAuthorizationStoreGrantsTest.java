/*
 * Drives the store through grants that only its Java API reaches, using the StoreFixtures store
 * and tenant. CIBA requests are put under an auth request ID minted by the generic code generator
 * and then exchanged; the ciba helper reduces each exchange to the subject or the OAuth error
 * code. Code exchange and refresh are checked against DPoP and client certificate bindings and
 * against a refresh predicate. Access tokens minted before being put, consent stored without
 * tokens and introspection limited to an audience are covered too.
 */
package com.nimbusds.authzstore.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.GenericCode;
import com.nimbusds.authzstore.codecs.GenericCodeGenerator;
import com.nimbusds.authzstore.codecs.InvalidGenericCodeException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.device.DeviceCode;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.Tokens;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The store's grants that only the Java API reaches: CIBA, device codes and
 * the code HMAC, token binding, the refresh predicate, pre-minted access
 * tokens, consent without tokens, introspection for an audience.
 */
public class InfinispanAuthorizationStoreGrantsTest {


	/**
	 * Returns the token's subject on success; otherwise returns the error code that the store set
	 * in the holder.
	 */
	private static String ciba(final ClientID clientID, final AuthRequestID id) throws Exception {
		AtomicReference<ErrorObject> error = new AtomicReference<>();
		Tokens tokens = store().exchange(clientID, new CIBAGrant(id), error, TokenBinding.NONE, ctx(), tenant());
		return tokens != null ? inspect(at(tokens)).getSubject().getValue() : error.get().getCode();
	}


	/**
	 * Mints an ID for the client that expires the given number of seconds from now; a negative
	 * count gives an ID that has already expired.
	 */
	private static AuthRequestID authRequestID(final ClientID clientID, final long expiresIn) throws Exception {
		return store().getGenericCodeGenerator().generateAuthRequestID(clientID, Instant.now().plusSeconds(expiresIn), tenant());
	}


	/**
	 * Stores a code for the record and exchanges it at once with the given binding; returns null
	 * when the store refuses.
	 */
	private static Tokens exchange(final Authorization authz, final TokenBinding binding) throws Exception {
		AuthorizationCode code = store().putAndGetAuthorizationCode(authz, tenant());
		return store().exchange(authz.getClientID(), new AuthorizationCodeGrant(code, null, null), binding, ctx(), tenant());
	}


	/**
	 * Random value, different on each call, used for thumbprints that no other token shares.
	 */
	private static Base64URL random() {
		return Base64URL.encode(UUID.randomUUID().toString());
	}


	@Test
	public void cibaPutAndExchange() throws Exception {
		Authorization authz = authz(false, false);
		AuthRequestID id = authRequestID(authz.getClientID(), 60);
		store().put(id, authz, 60, tenant());
		assertEquals(authz.getSubject(), store().get(id, tenant()).getSubject());
		assertEquals(authz.getSubject().getValue(), ciba(authz.getClientID(), id));
		// A second poll after the successful exchange finds no grant and answers
		// authorization_pending.
		assertEquals("authorization_pending", ciba(authz.getClientID(), id));
	}


	@Test
	public void cibaErrors() throws Exception {
		Authorization authz = authz(false, false);
		ClientID clientID = authz.getClientID();
		AuthRequestID id = authRequestID(clientID, 60);
		// Before any put the ID is well formed but has no grant, which reads as
		// authorization_pending.
		assertEquals("authorization_pending", ciba(clientID, id));

		store().put(id, authz, 60, tenant());
		// The fourth dot-separated part is replaced with the same part of another ID, so this ID
		// no longer checks and the exchange fails with invalid_grant.
		String[] forged = id.getValue().split("\\.");
		forged[3] = authRequestID(clientID, 60).getValue().split("\\.")[3];
		assertEquals("invalid_grant", ciba(clientID, new AuthRequestID(String.join(".", forged))));

		// An expiry one second in the past gives expired_token even though a grant is stored.
		AuthRequestID expired = authRequestID(clientID, -1);
		store().put(expired, authz, 60, tenant());
		assertEquals("expired_token", ciba(clientID, expired));

		AuthRequestID denied = authRequestID(clientID, 60);
		// A denied authorization stored under the ID gives access_denied.
		store().put(denied, Authorization.createDeniedAuthorization(authz.getSubject(), clientID, null), 60, tenant());
		assertEquals("access_denied", ciba(clientID, denied));
	}


	@Test
	public void deviceCodeAndCodeHMACCheck() throws Exception {
		GenericCodeGenerator generator = store().getGenericCodeGenerator();
		ClientID clientID = new ClientID("device-client");
		Instant exp = Instant.now().plusSeconds(600);
		DeviceCode deviceCode = generator.generateDeviceCode(clientID, exp, tenant());
		// checkHMAC yields the parts signed into the code, and applying the HMAC to those parts
		// rebuilds the same code.
		GenericCode.Parts parts = generator.checkHMAC(new GenericCode(deviceCode), tenant());
		assertEquals(clientID, parts.clientID());
		assertEquals(exp.getEpochSecond(), parts.exp().getEpochSecond());
		assertEquals(deviceCode, generator.applyHMAC(parts.key(), clientID, exp, tenant()).toDeviceCode());

		// The HMAC covers the client ID and the expiry
		Base64URL[] forgeries = {Base64URL.encode("other-client"), Base64URL.encode(GenericCode.toByteArray(exp.plusSeconds(3600)))};
		// Part 1 becomes another client ID and part 2 an expiry an hour later; each forgery must
		// fail the check.
		for (int i = 1; i <= 2; i++) {
			String[] split = deviceCode.getValue().split("\\.");
			split[i] = forgeries[i - 1].toString();
			assertThrows(InvalidGenericCodeException.class, () -> generator.checkHMAC(new GenericCode(String.join(".", split)), tenant()));
		}

		// A code with another code's HMAC is neither found nor exchanged, and doesn't use up the code
		Authorization authz = authz(false, false);
		AuthorizationCode code = store().putAndGetAuthorizationCode(authz, tenant());
		// The second part of a fresh code is its HMAC, paired here with the first part of the
		// stored code.
		String otherHMAC = generator.generateAuthorizationCode(tenant()).getValue().split("\\.")[1];
		AuthorizationCode forged = new AuthorizationCode(code.getValue().split("\\.")[0] + "." + otherHMAC);
		assertNull(store().get(forged, tenant()));
		assertNull(store().exchange(authz.getClientID(), new AuthorizationCodeGrant(forged, null, null), TokenBinding.NONE, ctx(), tenant()));
		// The genuine code still exchanges after the forged attempts.
		assertNotNull(store().exchange(authz.getClientID(), new AuthorizationCodeGrant(code, null, null), TokenBinding.NONE, ctx(), tenant()));
	}


	@Test
	public void codeExchangeAndRefreshBoundToDPoPKey() throws Exception {
		JWKThumbprintConfirmation jkt = new JWKThumbprintConfirmation(random());
		TokenBinding bound = new TokenBinding(null, jkt, true);
		Authorization authz = authz(true, true);
		authz.setDPoPJWKThumbprintConfirmation(jkt);

		// The record is bound to jkt, so exchanges with no binding or with another key are
		// refused.
		assertNull(exchange(authz, TokenBinding.NONE));
		assertNull(exchange(authz, new TokenBinding(null, new JWKThumbprintConfirmation(random()), true)));
		Tokens tokens = exchange(authz, bound);
		assertEquals(jkt, inspect(at(tokens)).getJWKThumbprintConfirmation());

		// The refresh token carries the binding: refreshing without it fails, and refreshing with
		// it succeeds.
		assertNull(refresh(authz, rt(tokens)));
		assertNotNull(refresh(authz, rt(tokens), bound));
	}


	@Test
	public void codeExchangeAndRefreshBoundToClientCertificate() throws Exception {
		X509CertificateConfirmation x5t = new X509CertificateConfirmation(random());
		TokenBinding bound = new TokenBinding(x5t, null, true);
		Authorization authz = authz(false, true);

		Tokens tokens = exchange(authz, bound);
		assertEquals(x5t, inspect(at(tokens)).getClientCertificateConfirmation());

		assertNull(refresh(authz, rt(tokens)));
		// Refreshing with no binding or with another certificate fails; only the certificate used
		// at the exchange works.
		assertNull(refresh(authz, rt(tokens), new TokenBinding(new X509CertificateConfirmation(random()), null, true)));
		assertNotNull(refresh(authz, rt(tokens), bound));
	}


	@Test
	public void refreshPredicateRefuses() throws Exception {
		Authorization authz = authz(true, true);
		Tokens tokens = issue(authz);
		List<AuthorizationRecord> tested = new ArrayList<>();
		// The predicate records the record it is given and returns false, which refuses the
		// refresh; a predicate returning true lets the same token through.
		assertNull(store().refresh(authz.getClientID(), rt(tokens), TokenBinding.NONE, (rec, sid) -> ! tested.add(rec), ctx(), tenant()));
		assertEquals(authz.getSubject(), tested.get(0).getSubject());
		assertNotNull(store().refresh(authz.getClientID(), rt(tokens), TokenBinding.NONE, (rec, sid) -> true, ctx(), tenant()));
	}


	@Test
	public void putPreMintedAccessToken() throws Exception {
		Authorization authz = authz(TokenEncoding.IDENTIFIER, true, true);
		// createAccessToken mints the token without storing it, so inspect finds nothing until
		// put.
		AccessTokenWithMetadata accessToken = store().createAccessToken(authz, TokenBinding.NONE, ctx(), tenant());
		assertNull(inspect(accessToken));

		Tokens tokens = store().put(accessToken, authz, TokenBinding.NONE, ctx(), tenant());
		assertEquals(accessToken.getValue(), at(tokens).getValue());
		assertEquals(authz.getSubject(), inspect(accessToken).getSubject());
		// The put also stored a refresh token that resolves to the record.
		assertEquals(authz.getSubject(), store().get(rt(tokens), tenant()).getSubject());
	}


	@Test
	public void putConsentWithoutTokens() throws Exception {
		Authorization authz = authz(true, false);
		// Stored without issuing tokens, the record keeps its scope and has no refresh token.
		store().put(authz, tenant());
		AuthorizationRecord stored = store().get(authz.getSubject(), authz.getClientID(), tenant());
		assertEquals(authz.getScope(), stored.getScope());
		assertNull(stored.getRefreshToken());

		Authorization shortLived = authz(false, false);
		store().put(shortLived, tenant());
		// This record is not kept, so nothing is found for it.
		assertNull(store().get(shortLived.getSubject(), shortLived.getClientID(), tenant()));

		// A record built with both fixture flags set is refused by this put.
		assertThrows(IllegalArgumentException.class, () -> store().put(authz(true, true), tenant()));
	}


	@Test
	public void introspectionWithAudience() throws Exception {
		Authorization authz = authz(TokenEncoding.IDENTIFIER, false, false);
		authz.setAudienceList(List.of(new Audience("rs-1")));
		AccessToken token = at(issue(authz));

		// With a null audience the token passes; with a given audience, that audience must be in
		// the token's audience list, whichever the boolean is.
		assertNotNull(store().inspect(token, false, null, tenant()));
		assertNotNull(store().inspect(token, false, new Audience("rs-1"), tenant()));
		assertNull(store().inspect(token, false, new Audience("rs-2"), tenant()));
		assertNull(store().inspect(token, true, new Audience("rs-2"), tenant()));
		assertNotNull(store().inspect(token, true, new Audience("rs-1"), tenant()));
		// The fixture's inspect finds nothing for this audience-bound token.
		assertNull(inspect(token));

		// A token without an audience passes any
		assertNotNull(store().inspect(at(issue(authz(false, false))), false, new Audience("rs-2"), tenant()));
	}
}
