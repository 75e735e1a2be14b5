/*
 * Issues, redeems and revokes OAuth 2.0 / OpenID Connect grants and tokens, keeping state in
 * Infinispan-backed maps built from one cache manager: one-time authorization codes and CIBA auth
 * request IDs, identifier access tokens, long-lived authorization records, a revocation journal
 * and expended refresh-token hashes. Codes are put under a decoded key and removed on exchange, so
 * each redeems at most once; a successful exchange calls putAndGetTokens, which mints an access
 * token with createAccessToken and stores it and any refresh token with put. Refresh resolves the
 * presented token through get(RefreshToken, ...) and then either echoes or rotates it. Revocation
 * writes a journal event before deleting records, and inspect and self-contained refresh tokens
 * are checked against that journal. Map calls are keyed or filtered by tenant ID, and eventMeters
 * counts each kind of operation.
 */
package com.nimbusds.authzstore.impl;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.RefreshPredicate;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.DefaultGenericCodeGenerator;
import com.nimbusds.authzstore.codecs.DefaultPairwiseAccessTokenSubjectCodec;
import com.nimbusds.authzstore.codecs.GenericCode;
import com.nimbusds.authzstore.codecs.GenericCodeGenerator;
import com.nimbusds.authzstore.codecs.IdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.InvalidGenericCodeException;
import com.nimbusds.authzstore.codecs.PairwiseAccessTokenSubjectCodec;
import com.nimbusds.authzstore.codecs.RefreshTokenEncodingDetector;
import com.nimbusds.authzstore.codecs.SelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.codecs.SelfContainedRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.expended.RotatedSelfContainedRefreshTokenAdditionalExpendedCheck;
import com.nimbusds.authzstore.impl.revocation.RevocationEntry;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.authzstore.impl.revocation.RevocationJournal;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.authzstore.rest.AccessTokenAuthorizationFormatter;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.device.DeviceAuthorizationGrantError;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan-backed authorisation store for OAuth 2.0 / OpenID Connect.
 */
@ThreadSafe
public class InfinispanAuthorizationStore 
	extends AbstractAuthorizationStore
	implements InspectableAuthorizationStore {
	
	
	/**
	 * The generic code generator.
	 */
	private final GenericCodeGenerator codeGenerator;

	
	/**
	 * The generic code map.
	 */
	private final GenericCodeMap codeMap;
	
	
	/**
	 * The access token map.
	 */
	private final AccessTokenMap accessTokenMap;

	
	/**
	 * The long-lived authorisation map.
	 */
	private final LongLivedAuthorizationMap longLivedAuthzMap;
	
	
	/**
	 * The revocation journal.
	 */
	private final RevocationJournal revocationJournal;


	/**
	 * The expended token map.
	 */
	private final ExpendedTokenMap expendedTokenMap;
	

	/**
	 * Optional callback invoked for each issued access token.
	 */
	private @Nullable AccessTokenIssueEventListener accessTokenIssueEventListener;


	/**
	 * The authorisation event meters.
	 */
	private final AuthorizationEventMetrics eventMeters = new AuthorizationEventMetrics();
	
	
	/**
	 * Creates a new Infinispan-backed authorisation store.
	 *
	 * @param jwtCodec  The self-contained JWT access token codec.
	 *                  Must not be {@code null}.
	 * @param idCodec   The identifier access token codec. Must not
	 *                  be {@code null}.
	 * @param cacheMgr  The Infinispan cache manager. Must not be
	 *                  {@code null}.
	 */
	public InfinispanAuthorizationStore(final SelfContainedAccessTokenFacility jwtCodec,
					    final IdentifierAccessTokenFacility idCodec,
					    final EmbeddedCacheManager cacheMgr) {
		
		// The two access token facilities go to the base class; encoding and decoding later reach
		// them through its getIdentifierAccessTokenFacility and
		// getSelfContainedAccessTokenFacility getters.
		super(jwtCodec, idCodec);

		// The generator is given the code and auth-request-ID issue meters from eventMeters, so
		// issuing a code through it updates the same counters the store reports; the third meter
		// is a fresh one that no field here keeps.
		this.codeGenerator = new DefaultGenericCodeGenerator(eventMeters.codeIssues, eventMeters.authRequestIDIssues, new Meter());
		// All five maps are built on the same cache manager, so they share its cluster and
		// lifecycle.
		this.codeMap = new GenericCodeMap(cacheMgr);
		this.accessTokenMap = new AccessTokenMap(cacheMgr);
		this.longLivedAuthzMap = new LongLivedAuthorizationMap(cacheMgr);
		this.revocationJournal = new RevocationJournal(cacheMgr);
		this.expendedTokenMap = new ExpendedTokenMap(cacheMgr);

		// Must run after every map field is assigned, because each gauge binds a method reference
		// to one of those maps and binding to a still-null field would throw.
		registerGauges();

		// Logged once, only after every map is created and the gauges are registered.
		Loggers.MAIN_LOG.info("[AS0200] Completed initialization of the Infinispan authorization store");
	}
	
	
	/**
	 * Publishes entry-count gauges for each map; numGenericCodes and numAuthzCodes both read
	 * codeMap's total, which holds authorization code and CIBA entries alike.
	 */
	private void registerGauges() {

		MonitorRegistries.registerEntryCountGauge("authzStore.numLongLivedAuthorizations", longLivedAuthzMap::getTotalCount);
		MonitorRegistries.registerEntryCountGauge("authzStore.numIdAccessTokens", accessTokenMap::getTotalCount);

		MonitorRegistries.registerEntryCountGauge("authzStore.numGenericCodes", codeMap::getTotalCount);
		MonitorRegistries.registerEntryCountGauge("authzStore.numAuthzCodes", codeMap::getTotalCount);

		MonitorRegistries.registerEntryCountGauge("authzStore.numRevocationJournalEntries", revocationJournal::getTotalCount);

		MonitorRegistries.registerEntryCountGauge("authzStore.numExpendedTokenEntries", expendedTokenMap::getTotalCount);
	}


	@Override
	public Configuration getConfiguration(final TenantContext tenantCtx) {
		// Builds the tenant configuration on every call; nothing is cached in this class, so a
		// changed tenant setting shows up on the next call.
		return Configuration.from(tenantCtx);
	}


	@Override
	public GenericCodeGenerator getGenericCodeGenerator() {
		// Shared by code issue, HMAC checks and code listing, so all of them use the same
		// generator and the same meters.
		return codeGenerator;
	}


	@Override
	public ExpendedTokenRegistry getExpendedTokenRegistry() {
		// The expended token map itself is exposed as the registry, so entries written by other
		// callers are the same ones that refresh and get consult.
		return expendedTokenMap;
	}


	/**
	 * Registers an optional {@link AccessTokenIssueEventListener} to receive
	 * issuance events for each issued access token.
	 *
	 * @param eventListener The event listener, or {@code null} to clear the registration.
	 */
	@Override
	public void setAccessTokenIssueEventListener(final @Nullable AccessTokenIssueEventListener eventListener) {

		// Plain assignment; createAccessToken reads this field on every issue, and null turns the
		// issue event off.
		this.accessTokenIssueEventListener = eventListener;
	}

	
	/**
	 * Turns the IllegalStateException from the authorization's own legality check into an
	 * IllegalArgumentException, so an illegal authorization reaches callers as a bad argument,
	 * with the original exception kept as the cause.
	 */
	private static void ensureLegal(final ReadOnlyBaseAuthorization authorization) {

		try {
			authorization.ensureLegal();
		} catch (IllegalStateException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}


	/**
	 * Works on a copy so the caller's authorization is never changed by applyDefaults; defaults go
	 * in before the legality check, so fields that only the configuration fills in still count
	 * toward a legal authorization.
	 */
	private static Authorization applyDefaultsAndEnsureLegal(final ReadOnlyAuthorization authorization, final TenantContext tenantCtx) {

		final Authorization copy = new Authorization(authorization);

		final Configuration config = Configuration.from(tenantCtx);
		copy.applyDefaults(config);

		ensureLegal(copy);

		return copy;
	}


	@Override
	public AuthorizationCode putAndGetAuthorizationCode(final ReadOnlyAuthorization authorization,
							    final TenantContext tenantCtx) {

		// The code comes from this store's generator, so its key can be decoded by the put below
		// and its HMAC checked later by get and exchange.
		AuthorizationCode code = getGenericCodeGenerator().generateAuthorizationCode(tenantCtx);
		
		// Storing happens through the public put overload, so the same defaults, checks and
		// lifetime apply as for a code supplied by the caller.
		put(code, authorization, tenantCtx);
		
		return code;
	}
	
	
	@Override
	public void put(final AuthorizationCode code, 
			final ReadOnlyAuthorization authorization,
			final TenantContext tenantCtx) {
		
		// Copy the authorization first to avoid side effects
		final Authorization copy = applyDefaultsAndEnsureLegal(authorization, tenantCtx);

		// Only the decoded key part of the code is stored as the map key; decode() extracts it
		// without the HMAC check that get and exchange later apply.
		Base64URL codeKey;

		try {
			codeKey = new GenericCode(code).decode().key();

		} catch (InvalidGenericCodeException e) {

			// A malformed code surfaces as an unchecked StoreException instead of
			// InvalidGenericCodeException, so nothing is stored for it.
			throw new StoreException("Invalid code", e);
		}

		// The entry expires after the tenant's configured code lifetime, while the CIBA overload
		// below takes its lifetime from the caller.
		codeMap.put(codeKey, GrantType.AUTHORIZATION_CODE, copy, Configuration.from(tenantCtx).code.lifetime, tenantCtx.getTenantID());
		
		// Logs fields of the caller's authorization rather than the defaulted copy, so a value
		// filled in only by applyDefaults does not appear here.
		Loggers.AUTHZ_STORE_LOG.debug("[AS0230]{} Put code grant: client_id={} code_key={} sid_key={} redirect_uri={}",
			LogUtils.log(tenantCtx),
			authorization.getClientID(),
			codeKey,
			authorization.getSubjectSIDKey(),
			authorization.getRedirectionURI());
	}


	@Override
	public void put(final AuthRequestID authRequestID, final ReadOnlyAuthorization authorization, final long lifetime, final TenantContext tenantCtx) {

		// Copy the authorization first to avoid side effects
		final Authorization copy = applyDefaultsAndEnsureLegal(authorization, tenantCtx);

		final Base64URL codeKey;

		try {
			// Auth request IDs use the same generic code format as authorization codes, so the
			// same key extraction and the same map serve both, told apart by grant type.
			codeKey = new GenericCode(authRequestID).decode().key();

		} catch (final InvalidGenericCodeException e) {

			throw new StoreException("Invalid auth request ID", e);
		}

		// Stored under GrantType.CIBA, so an authorization code with the same key cannot read or
		// remove this entry, and the reverse.
		codeMap.put(codeKey, GrantType.CIBA, copy, lifetime, tenantCtx.getTenantID());

		Loggers.AUTHZ_STORE_LOG.debug("[AS0233]{} Put CIBA grant: client_id={} code_key={}",
				LogUtils.log(tenantCtx),
				authorization.getClientID(),
				codeKey);
	}


	@Override
	public @Nullable ReadOnlyAuthorization get(final AuthorizationCode code,
						   final TenantContext tenantCtx) {
		
		try {
			// checkHMAC verifies the code and returns its parts; the entry is only read, not
			// removed, so it stays redeemable by exchange.
			return codeMap.get(
				getGenericCodeGenerator().checkHMAC(new GenericCode(code), tenantCtx).key(),
				GrantType.AUTHORIZATION_CODE,
				tenantCtx.getTenantID());

		} catch (InvalidGenericCodeException e) {

			// A failed HMAC check is logged and answered with null, the same result as an unknown
			// or expired code.
			Loggers.AUTHZ_STORE_LOG.info("[AS0201]{} Couldn't retrieve authorization by code: Invalid HMAC: code={}",
				LogUtils.log(tenantCtx),
				code.getValue());

			return null;
		}
	}

	
	@Override
	public @Nullable ReadOnlyAuthorization get(final AuthRequestID authRequestID,
											   final TenantContext tenantCtx) {
		
		// Load the authorisation by its code
		try {
			// Same lookup as for authorization codes, but scoped to CIBA entries; the entry is
			// left in place for the later exchange.
			return codeMap.get(
				getGenericCodeGenerator().checkHMAC(new GenericCode(authRequestID), tenantCtx).key(),
				GrantType.CIBA,
				tenantCtx.getTenantID());

		} catch (InvalidGenericCodeException e) {

			Loggers.AUTHZ_STORE_LOG.info("[AS0244]{} Couldn't retrieve authorization by auth_req_id: Invalid HMAC: auth_req_id={}",
				LogUtils.log(tenantCtx),
				authRequestID.getValue());

			// An auth request ID that fails its HMAC check yields null, the same answer as one
			// that isn't stored.
			return null;
		}
	}


	@Override
	public void getAuthorizationCodes(final Consumer<AuthorizationCode> consumer, final TenantContext tenantCtx) {

		// Stored keys are turned back into full codes by reapplying the HMAC with both optional
		// arguments null, so each code handed to the consumer is rebuilt from its key rather than
		// read from storage.
		codeMap.getAuthorizationCodeKeys(
			authorizationCodeKey -> consumer.accept(
				getGenericCodeGenerator().applyHMAC(authorizationCodeKey.getCodeKey(), null, null, tenantCtx).toAuthorizationCode()),
			GrantType.AUTHORIZATION_CODE,
			tenantCtx.getTenantID());
	}


	@Override
	public void getAuthRequestIDs(final Consumer<AuthRequestID> consumer, final TenantContext tenantCtx) {

		// Same rebuilding as for authorization codes, limited to CIBA entries and returned as auth
		// request IDs.
		codeMap.getAuthorizationCodeKeys(
			authorizationCodeKey -> consumer.accept(
				getGenericCodeGenerator().applyHMAC(authorizationCodeKey.getCodeKey(), null, null, tenantCtx).toAuthRequestID()),
			GrantType.CIBA,
			tenantCtx.getTenantID());
	}
	
	
	@Override
	public @Nullable Tokens exchange(final ClientID clientID,
					 final AuthorizationCodeGrant codeGrant,
					 final TokenBinding tokenBinding,
					 final @Nullable Function<ReadOnlyAuthorization, Base64URL> sidKeyOverride,
					 final TokenEncoderSPIContext tokenSPICtx,
					 final TenantContext tenantCtx) {
		
		// Decode HMAC and code
		Base64URL codeKey;

		// The HMAC is checked before touching the map, so a code that fails it never consumes or
		// reveals a stored entry.
		try {
			codeKey = getGenericCodeGenerator().checkHMAC(new GenericCode(codeGrant.getAuthorizationCode()), tenantCtx).key();

		} catch (InvalidGenericCodeException e) {

			// The presented code is sanitized and cut to 50 characters before logging, because it
			// comes unverified from the client.
			Loggers.AUTHZ_STORE_LOG.info("[AS0202]{} Invalid code grant: HMAC check failed: client_id[claimed]={} code={}",
				LogUtils.log(tenantCtx),
				clientID,
				LogSanitizer.sanitize(codeGrant.getAuthorizationCode().getValue(), 50));

			// Null tells the caller the grant is invalid; which check failed is only in the log.
			return null;
		}

		// Logged only after the HMAC check, so code_key is the verified key and not raw client
		// input.
		Loggers.AUTHZ_STORE_LOG.debug("[AS0222]{} Code grant: client_id[claimed]={} code_key={} sid_key={} redirect_uri={}",
			LogUtils.log(tenantCtx),
			clientID,
			codeKey,
			tokenBinding.getSIDKey(),
			codeGrant.getRedirectionURI());

		// Load the authorisation by its code
		ReadOnlyAuthorization authorization = codeMap.remove(codeKey, GrantType.AUTHORIZATION_CODE, tenantCtx.getTenantID());
		
		// The entry was removed before any binding check, so a code is used up even when a later
		// check below fails, and a second attempt with the same code arrives here with null.
		if (authorization == null) {
			// Invalid or expired / already redeemed
			Loggers.AUTHZ_STORE_LOG.info("[AS0203]{} Invalid code grant: Expired or previously redeemed code: client_id[claimed]={} code={}",
				LogUtils.log(tenantCtx),
				clientID,
				codeGrant.getAuthorizationCode());
			return null;
		}

		// Compute the code age in whole seconds, zero if the code is exchanged
		// within the same second it was issued
		final Instant codeIAT = authorization.getIssueDate();
		if (codeIAT != null) {
			// Whole-second difference clamped at zero: issued at epoch second 1000 and exchanged
			// at 1003 records 3; an exchange at 999, as with clock skew between nodes, gives -1
			// and records 0.
			long codeAgeSeconds = Math.max(0, Instant.now().getEpochSecond() - codeIAT.getEpochSecond());
			eventMeters.codeAgeAtExchange.update(codeAgeSeconds);
		}
		
		// Verify issuer / client binding
		if (! verifyIssuerAndClientID(codeKey, clientID, authorization, tenantCtx)) {
			// Issuer or client mismatch, already logged inside verifyIssuerAndClientID; the code
			// stays consumed.
			return null;
		}
		
		// Verify redirect_uri
		if (authorization.getRedirectionURI() != null &&
			! authorization.getRedirectionURI().equals(codeGrant.getRedirectionURI())) {

			// Reached only when a redirect URI was stored with the code and the grant's differs,
			// including a grant that has none; a code stored without a redirect URI accepts any.
			Loggers.AUTHZ_STORE_LOG.info("[AS0205]{} Invalid code grant: Invalid redirect_uri: client_id={} code_key={} expected_redirect_uri={}",
				LogUtils.log(tenantCtx),
				clientID,
				codeKey,
				authorization.getRedirectionURI());
			return null;
		}

		// Code verifier present but not expected?
		if (authorization.getCodeChallenge() == null && codeGrant.getCodeVerifier() != null) {
			// A verifier sent for a code issued without a PKCE challenge is rejected instead of
			// being ignored.
			Loggers.AUTHZ_STORE_LOG.info("[AS0209]{} Invalid code grant: Unexpected PKCE code_verifier: client_id={} code_key={}",
				LogUtils.log(tenantCtx),
				clientID,
				codeKey);
			return null;
		}

		// Check the PKCE verifier matches the challenge
		if (authorization.getCodeChallenge() != null) {
			// With a stored challenge, the verifier is mandatory; a missing one fails before any
			// challenge is computed.
			if (codeGrant.getCodeVerifier() == null) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0206]{} Invalid code grant: Missing expected PKCE code verifier: client_id={} code_key={}",
					LogUtils.log(tenantCtx),
					clientID,
					codeKey);
				return null;
			}

			// A challenge stored without its method is checked with the SDK's default method.
			CodeChallengeMethod codeChallengeMethod = authorization.getCodeChallengeMethod() != null ?
				authorization.getCodeChallengeMethod() :
				CodeChallengeMethod.getDefault();

			assert codeChallengeMethod != null;

			// The challenge is recomputed from the presented verifier and compared with the stored
			// one, so the verifier itself never has to be stored.
			final CodeChallenge expectedCodeChallenge = CodeChallenge.compute(codeChallengeMethod, codeGrant.getCodeVerifier());

			if (! authorization.getCodeChallenge().equals(expectedCodeChallenge)) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0207]{} Invalid code grant: PKCE {} verification failed: client_id={} code_key={}",
					LogUtils.log(tenantCtx),
					codeChallengeMethod,
					clientID,
					codeKey);
				return null;
			}
		}

		// Check the DPoP binding (dpop_jkt)
		if (authorization.getDPoPJWKThumbprintConfirmation() != null) {
			// Checked only when the code was bound to a DPoP key; the thumbprint from the token
			// request's proof must then be present and equal to the stored one.
			JWKThumbprintConfirmation receivedJKT = tokenBinding.getJWKThumbprintConfirmationForAccessToken();
			if (receivedJKT == null) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0340]{} Invalid code grant: Missing expected DPoP proof: client_id={} code_key={}",
					LogUtils.log(tenantCtx),
					clientID,
					codeKey);
				return null;
			} else if (! authorization.getDPoPJWKThumbprintConfirmation().equals(receivedJKT)) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0341]{} Invalid code grant: DPoP proof doesn't match dpop_jkt: client_id={} code_key={}",
					LogUtils.log(tenantCtx),
					clientID,
					codeKey);
				return null;
			}
		}
		
		// All checks ok, generate and return tokens
		final ReadOnlyAuthorization finalAuthorization;
		// Both the authorization and the binding are replaced together, so the stored record and
		// the minted tokens carry the same SID key.
		final TokenBinding finalTokenBinding;
		
		if (sidKeyOverride != null) {
			// The override receives the redeemed authorization and supplies the SID key to use; it
			// is applied to a copy, so the authorization from the map is left as it was.
			final Base64URL providedSIDKey = sidKeyOverride.apply(authorization);
			final Authorization copy = new Authorization(authorization);
			copy.setSubjectSIDKey(providedSIDKey);
			finalAuthorization = copy;
			finalTokenBinding = tokenBinding.withSIDKey(providedSIDKey);
		} else {
			finalAuthorization = authorization;
			finalTokenBinding = tokenBinding;
		}
		
		// putAndGetTokens sets the binding's SID key from the authorization again, which here
		// equals the override's key or the stored one.
		Tokens tokens = putAndGetTokens(finalAuthorization, finalTokenBinding, tokenSPICtx, tenantCtx);

		// Counted only after tokens were issued; none of the failed checks above mark this meter.
		eventMeters.codeExchanges.mark();
		
		// Arguments are suppliers, so the strings are built only when debug logging is on.
		Loggers.AUTHZ_STORE_LOG.debug("[AS0208]{} Successful code exchange: " +
				"client_id={} code={} " +
				"redirect_uri={}" +
				"{}",
			() -> LogUtils.log(tenantCtx),
			clientID::getValue,
			codeGrant::getAuthorizationCode,
			codeGrant::getRedirectionURI,
			() -> authorization.getCodeChallenge() != null ? " pkce=" + authorization.getCodeChallengeMethod() : "");

		return tokens;
	}


	@Override
	public @Nullable Tokens exchange(final ClientID clientID,
                                         final CIBAGrant cibaGrant,
                                         final AtomicReference<ErrorObject> errorCapture,
                                         final TokenBinding tokenBinding,
                                         final TokenEncoderSPIContext tokenSPICtx,
                                         final TenantContext tenantCtx) {

		// Decode HMAC and code
		GenericCode.Parts idParts;
		try {
			// Unlike code exchange, the parts are kept whole, because the expiration embedded in
			// the auth request ID is checked next.
			idParts = getGenericCodeGenerator().checkHMAC(new GenericCode(cibaGrant.getAuthRequestID()), tenantCtx);
		} catch (InvalidGenericCodeException e) {
			// Every HMAC failure reports plain invalid_grant to the client so the reason is not
			// disclosed; the log keeps the detail.
			errorCapture.set(OAuth2Error.INVALID_GRANT); // hide details
			Loggers.AUTHZ_STORE_LOG.info("[AS0245]{} Invalid CIBA grant: HMAC check failed: client_id[claimed]={} auth_req_id={}",
					LogUtils.log(tenantCtx),
					clientID,
					cibaGrant.getAuthRequestID());
			return null;
		}

		// Expired auth request?
		assert idParts.exp() != null : "Expiration time required";
		// Expiry is read from the auth request ID itself and checked before the map is touched, so
		// an expired ID reports expired_token without consuming any stored entry.
		if (Instant.now().isAfter(idParts.exp())) {
			errorCapture.set(DeviceAuthorizationGrantError.EXPIRED_TOKEN);
			Loggers.AUTHZ_STORE_LOG.info("[AS0246]{} Expired CIBA grant: client_id[claimed]={} auth_req_id={}",
					LogUtils.log(tenantCtx),
					clientID,
					cibaGrant.getAuthRequestID());
			return null;
		}

		// Logged after both the HMAC and expiry checks have passed, so code_key is a verified key.
		Loggers.AUTHZ_STORE_LOG.debug("[AS0241]{} CIBA grant: client_id[claimed]={} code_key={}",
				LogUtils.log(tenantCtx),
				clientID,
				idParts.key());

		// Load the authorisation by its key
		final ReadOnlyAuthorization authorization = codeMap.remove(idParts.key(), GrantType.CIBA, tenantCtx.getTenantID());

		// A missing entry is reported as authorization_pending, so a poll before the grant is
		// stored and a poll after it was taken look the same to the client.
		if (authorization == null) {
			errorCapture.set(DeviceAuthorizationGrantError.AUTHORIZATION_PENDING);
			// Invalid or expired / already redeemed
			Loggers.AUTHZ_STORE_LOG.info("[AS0242]{} Pending or redeemed CIBA grant: client_id[claimed]={} auth_req_id={}",
					LogUtils.log(tenantCtx),
					clientID,
					cibaGrant.getAuthRequestID());
			return null;
		}

		// Verify issuer / client binding
		if (!verifyIssuerAndClientID(idParts.key(), clientID, authorization, tenantCtx)) {
			// Issuer or client mismatch is reported as invalid_grant; the entry has already been
			// removed.
			errorCapture.set(OAuth2Error.INVALID_GRANT);
			return null;
		}

		// Generate tokens
		if (Authorization.isDeniedAuthorization(authorization)) {
			// A denied authorization was removed above, so access_denied is reported to this poll
			// and the entry is gone afterwards.
			errorCapture.set(OAuth2Error.ACCESS_DENIED);
			return null;
		}

		// Tokens are minted with the caller's binding as given; unlike code exchange there is no
		// SID key override or DPoP check at this step.
		Tokens tokens = putAndGetTokens(authorization, tokenBinding, tokenSPICtx, tenantCtx);

		// Counted only for CIBA grants that issued tokens.
		eventMeters.cibaExchanges.mark();

		Loggers.AUTHZ_STORE_LOG.debug("[AS0243]{} Successful CIBA exchange: client_id={} auth_req_id={}",
				() -> LogUtils.log(tenantCtx),
				clientID::getValue,
				cibaGrant::getAuthRequestID
				);

		// Null results above always come with errorCapture set, which lets the caller pick the
		// error response; a token result leaves it untouched.
		return tokens;
	}
	

	/**
	 * Shared by code and CIBA exchange; logs the mismatch itself, so callers only return. The
	 * issuer is compared only when the stored authorization has one, while the client ID must
	 * always match.
	 */
	private boolean verifyIssuerAndClientID(final Base64URL codeKey, final ClientID clientID, final ReadOnlyAuthorization authorization, final TenantContext tenantCtx) {

		if (authorization.getIssuer() != null &&
				! tenantCtx.getIssuer().equals(authorization.getIssuer())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0281]{} Invalid grant: Tenant issuer={} does not match code issuer={}: client_id={} code_key={}",
					LogUtils.log(tenantCtx),
					tenantCtx.getIssuer(),
					authorization.getIssuer(),
					clientID,
					codeKey
			);
			// The stored issuer differs from the current tenant's, so the grant is refused even
			// though the client ID may match.
			return false;
		}

		// The client ID must match the one in the grant
		if (!authorization.getClientID().equals(clientID)) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0204]{} Invalid grant: Invalid client_id={} for code_key={}, expected client_id={}",
				LogUtils.log(tenantCtx),
					clientID,
					codeKey,
					authorization.getClientID());
			// The client redeeming the grant differs from the one it was issued to.
			return false;
		}

		return true;
	}


	@Override
	public Tokens putAndGetTokens(final ReadOnlyAuthorization authorization, final TokenBinding tokenBinding, final TokenEncoderSPIContext context, final TenantContext tenantCtx) {

		// The binding's SID key is replaced by the authorization's, so the access token, refresh
		// token and stored record all carry the same SID key.
		final TokenBinding finalTokenBinding = tokenBinding.withSIDKey(authorization.getSubjectSIDKey());

		// The access token is created first and then handed to put, which stores it if needed and
		// adds any refresh token.
		return put(createAccessToken(authorization, finalTokenBinding, context, tenantCtx), authorization, finalTokenBinding, context, tenantCtx);
	}


	@Override
	public AccessTokenWithMetadata createAccessToken(final ReadOnlyBaseAuthorization authorization,
	 												 final TokenBinding tokenBinding,
													 final TokenEncoderSPIContext tokenSPICtx,
													 final TenantContext tenantCtx) {

		// Copy the authorization to one that supports setting
		BaseAuthorization copy = new BaseAuthorization(authorization);

		// Sanitise the access token scope
		AccessTokenScopeSanitizer.apply(copy);

		// Apply defaults
		Configuration config = Configuration.from(tenantCtx);
		// Steps run in this order: copy, sanitize scope, apply defaults, trim lifetime, check
		// legality; the trim comes after defaults so that default lifetimes are the ones it
		// adjusts.
		copy.applyDefaults(config);

		// If applicable, adapt the access token lifetime to reflect the lifetime of the refresh token
		RefreshTokenExpirationUtils.trimAccessTokenLifetime(copy);

		// Check stored authorisation
		ensureLegal(copy);

		// Encode access token
		AccessTokenWithMetadata accessToken;
		
		// The encoding is read from the copy after defaults, so an authorization without one gets
		// the tenant default; neither encoding leads to StoreException.
		if (TokenEncoding.IDENTIFIER.equals(copy.getAccessTokenEncoding())) {
			accessToken = getIdentifierAccessTokenFacility().encode(copy, tokenBinding, tokenSPICtx, tenantCtx);

		} else if (TokenEncoding.SELF_CONTAINED.equals(copy.getAccessTokenEncoding())) {
			accessToken = getSelfContainedAccessTokenFacility().encode(copy, tokenBinding, tokenSPICtx, tenantCtx);

		} else {
			// Should not happen
			throw new StoreException("Unknown access token encoding: " + copy.getAccessTokenEncoding());
		}

		// Checking isEnabled first avoids building the claims set when the listener is present but
		// switched off.
		if (accessTokenIssueEventListener != null && accessTokenIssueEventListener.isEnabled()) {
			// The event carries claims built from the encoded token's authorization, not from the
			// caller's object.
			final JWTClaimsSet jwtClaimsSet = AccessTokenAuthorizationFormatter.toJWTClaimsSet(accessToken.getAuthorization());
			if (tokenBinding.getClientX509CertificateConfirmationForAccessToken() != null) {
				// The client certificate confirmation is added to the event claims when the access
				// token is bound to one.
				tokenBinding.getClientX509CertificateConfirmationForAccessToken().applyTo(jwtClaimsSet);
			}
			// Listener failures are caught and logged, so a faulty listener never stops the token
			// from being issued.
			try {
				accessTokenIssueEventListener.accessTokenIssued(
						new AccessTokenIssueEvent(this, jwtClaimsSet),
						new EventContext() {
							@Override
							public Issuer getIssuer() {
								return tenantCtx.getIssuer();
							}

							@Override
							public OIDCClientInformation getOIDCClientInformation() {
								return tokenSPICtx.getOIDCClientInformation();
							}

							@Override
							public JWTSigner getJWTSigner() {
								// A new signer bound to the tenant is created each time the
								// listener asks for one.
								return new ConfiguredJWTSigner(tenantCtx);
							}
						});
			} catch (final Exception e) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0231]{} Failed to invoke access token issue event consumer: {}",
						LogUtils.log(tenantCtx), e.getMessage(), e);
			}
		}

		// Logs the caller's authorization, not the sanitized copy, so the scope shown is the
		// requested one.
		Loggers.AUTHZ_STORE_LOG.info("[AS0280]{} Issued access token: sub={} act={} client_id={} scope={}",
				LogUtils.log(tenantCtx),
				authorization.getSubject(),
				authorization.getActor(),
				authorization.getClientID(),
				authorization.getScope() != null ? authorization.getScope().toStringList() : "[]");

		// Counted for every access token created here, including those from refresh.
		eventMeters.accessTokenIssues.mark();

		return accessToken;
	}


	@Override
	public Tokens put(final AccessTokenWithMetadata accessToken,
				  final ReadOnlyAuthorization authorization,
				  final TokenBinding tokenBinding,
				  final TokenEncoderSPIContext tokenSPICtx,
				  final TenantContext tenantCtx) {

		// Copy the authorization first to avoid side effects
		final Configuration config = Configuration.from(tenantCtx);

		// Works on a defaulted copy, so the caller's authorization isn't changed and isLongLived
		// below reflects configured defaults.
		final Authorization copy = new Authorization(authorization);

		copy.applyDefaults(config);

		ensureLegal(copy);

		RefreshToken refreshToken;
		
		// Only identifier tokens need a map entry, keyed by their identifier, because inspect
		// looks them up there; self-contained tokens carry their own fields.
		if (TokenEncoding.IDENTIFIER.equals(accessToken.getEncoding())) {
			// Store the unencoded authorisation fields in the map
			accessTokenMap.put(accessToken.getIdentifier(), accessToken.getAuthorization(), tenantCtx.getTenantID());
		}

		// Short-lived authorizations get no stored record; any refresh token is minted from the
		// copy alone.
		if (! copy.isLongLived()) {

			// Short-lived authorisation may or may not have an associated refresh token
			eventMeters.shortLivedAuthzAdditions.mark();

			// May return null when no refresh token is due; packageTokensWithMetadata accepts
			// that.
			refreshToken = RefreshTokenMinterForShortLivedAuthorizations.mintInitial(copy, tokenBinding, tenantCtx);

			return packageTokensWithMetadata(copy, accessToken, refreshToken);
		}

		// Long-lived authorisation
		ModifiableAuthorizationRecord newAuthzRecord = new ModifiableAuthorizationRecord(copy);
		// The refresh token is minted into the new record before attributes are discarded, so the
		// record to store already holds it.
		RefreshTokenMinterForLongLivedAuthorizations.mintInitial(newAuthzRecord, tokenBinding, tenantCtx);
		newAuthzRecord.discardAttributes(config.options.discardedAttributes);

		// Put authz only if it doesn't already exist (for that subject / client)
		AuthorizationRecord previousAuthzRecord = longLivedAuthzMap.putIfAbsent(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());

		if (previousAuthzRecord == null) {

			// Authorisation added
			refreshToken = newAuthzRecord.getRefreshToken();

			eventMeters.longLivedAuthzAdditions.mark();
		} else {

			// When a record already exists, minting is repeated against it, so the refresh token
			// returned fits the stored record rather than the unsaved new one.
			RefreshTokenMinterForLongLivedAuthorizations.mintInitial(newAuthzRecord, previousAuthzRecord, tokenBinding, tenantCtx);

			// Authorisation already exists, use refresh token
			refreshToken = newAuthzRecord.getRefreshToken();

			// Writes back only when AuthorizationRecordComparator finds a management field
			// changed; otherwise the existing record is left untouched.
			if (AuthorizationRecordComparator.updateRequired(previousAuthzRecord, newAuthzRecord)) {

				// Management parameter updated, maintaining original timestamps
				newAuthzRecord.updateTimestamps(previousAuthzRecord);
				// Repeated after updateTimestamps, so any attribute it sets that is configured as
				// discarded is removed before the write.
				newAuthzRecord.discardAttributes(config.options.discardedAttributes);
				// Asynchronous write; the tokens are returned without waiting for the record to be
				// stored.
				longLivedAuthzMap.putAsync(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());
				eventMeters.longLivedAuthzUpdates.mark();
			}
		}

		return packageTokensWithMetadata(copy, accessToken, refreshToken);
	}


	/**
	 * Attaches ID token spec, ID token string, SID key and the base authorization as metadata on
	 * the Tokens, so a caller minting an ID token finds them on the response object.
	 */
	private Tokens packageTokensWithMetadata(final ReadOnlyAuthorization authorization, final AccessTokenWithMetadata accessToken, final @Nullable RefreshToken refreshToken) {

		if (refreshToken != null) {
			// The refresh-token meter moves only when a token is actually returned, so short-lived
			// authorizations without one aren't counted.
			eventMeters.refreshTokenIssues.mark();
		}

		Tokens tokens = new Tokens(accessToken, refreshToken);

		TokensMetadata.setIDTokenClaimsSpec(tokens, authorization.getIDTokenClaimsSpec());

		TokensMetadata.setIDTokenString(tokens, authorization.getIDTokenString());

		TokensMetadata.setSubjectSIDKey(tokens, authorization.getSubjectSIDKey());

		TokensMetadata.setBaseAuthorization(tokens, authorization);

		return tokens;
	}


	/** @see AuthorizationRecordComparator#updateRequired(AuthorizationRecord, AuthorizationRecord) */
	@Override
	public void put(final ReadOnlyAuthorization authorization, final TenantContext tenantCtx) {

		// Stores a long-lived authorization without issuing any token; a short-lived one has
		// nothing to keep and is silently ignored.
		if (! authorization.isLongLived()) {
			// Not managed on long-term basis, ignore it
			return;
		}

		// An authorization that issues refresh tokens is refused here; this path mints none,
		// unlike put(AccessTokenWithMetadata, ...).
		if (authorization.issuesRefreshToken()) {
			throw new IllegalArgumentException("The authorization must not allow refresh token issue");
		}

		// Store the authorisation info
		Configuration config = Configuration.from(tenantCtx);
		ModifiableAuthorizationRecord newAuthzRecord = new ModifiableAuthorizationRecord(authorization);
		newAuthzRecord.applyDefaults(config);
		ensureLegal(newAuthzRecord);
		newAuthzRecord.discardAttributes(config.options.discardedAttributes);

		// Same add-or-keep rule as token issue: an existing record for the same key is kept and
		// only updated below if needed.
		AuthorizationRecord previousAuthzRecord = longLivedAuthzMap.putIfAbsent(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());

		if (previousAuthzRecord == null) {

			// Authorisation added
			eventMeters.longLivedAuthzAdditions.mark();
			return;
		}

		// Authorisation already exists

		if (! AuthorizationRecordComparator.updateRequired(previousAuthzRecord, newAuthzRecord)) {
			// Nothing differs in the fields the comparator checks, so the stored record and its
			// timestamps stay as they are.
			return; // no change in parameters
		}

		// Management parameter updated, maintaining original timestamps 
		newAuthzRecord.updateTimestamps(previousAuthzRecord);
		// The stored issue timestamps were merged in first, so an update keeps the record's
		// original timestamps.
		longLivedAuthzMap.putAsync(newAuthzRecord, config.options.highlyAvailableMode, tenantCtx.getTenantID());
		eventMeters.longLivedAuthzUpdates.mark();
	}


	@Override
	public void getRefreshTokens(final Consumer<RefreshToken> consumer, final TenantContext tenantCtx) {

		// Walks all long-lived records of the tenant; records without a refresh token are skipped,
		// and short-lived authorizations have no record, so their tokens are never listed.
		getAll(authzRec -> {
			RefreshToken token = authzRec.getRefreshToken();
			if (token != null) {
				consumer.accept(token);
			}
		}, tenantCtx);
	}

	
	@Override
	public @Nullable AccessTokenAuthorization inspect(final AccessToken accessToken,
							  final boolean revokeToken,
							  final @Nullable Audience aud,
							  final TenantContext tenantCtx) {

		// Stays null until a lookup or decode succeeds; it labels log lines and decides whether a
		// revoked token is deleted.
		TokenEncoding tokenEncoding = null;

		Identifier tokenID = null;

		// Attempt to parse token as an identifier with lookup capability
		TokenDecodeException savedIDCodecException = null;

		try {
			// Tried first because an identifier can be looked up locally; a decode failure is
			// saved rather than thrown so the JWT path can still run.
			tokenID = getIdentifierAccessTokenFacility().decode(accessToken, tenantCtx);
		} catch (TokenDecodeException e) {
			savedIDCodecException = e;
		}

		// Token audience must match aud, if specified
		TokenAudienceCheck audCheck = new TokenAudienceCheck(aud);

		// Check if token is in the local store
		AccessTokenAuthorization tokenAuthz = null;

		if (tokenID != null) {
			// Token identifier decoded
			PairwiseAccessTokenSubjectCodec subjectCodec = new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx);
			// With revokeToken set, the entry is removed in the same step, and the audience check
			// goes to remove as well so a mismatched token can be handled there.
			if (revokeToken) {
				// Delete access token
				tokenAuthz = accessTokenMap.remove(tokenID, audCheck, subjectCodec, tenantCtx.getTenantID());

			} else {
				// Look up token
				tokenAuthz = accessTokenMap.get(tokenID, subjectCodec, tenantCtx.getTenantID());
			}
			// Only a token found in the map counts as an identifier token; an identifier that
			// decodes but isn't stored falls through to the JWT decode.
			if (tokenAuthz != null) {
				tokenEncoding = TokenEncoding.IDENTIFIER;
			}
		}

		// A token found in the map skips the JWT decode; the JWT decode runs when the identifier
		// decode failed or found nothing.
		if (savedIDCodecException != null || tokenAuthz == null) {

			// Token identifier either didn't decode or didn't exist, check if it's a JWT
			try {
				tokenAuthz = getSelfContainedAccessTokenFacility().decode(accessToken, tenantCtx);
				tokenEncoding = TokenEncoding.SELF_CONTAINED;

			} catch (TokenDecodeException jwtCodecException) {

				// Both decode exceptions are logged, so the cause of each failed attempt is
				// visible.
				Loggers.AUTHZ_STORE_LOG.info("[AS0212]{} Inspected access token is invalid or expired: {} / {} : {}",
					LogUtils.log(tenantCtx),
					savedIDCodecException,
					jwtCodecException,
					abbreviate(accessToken));

				return null;
			}
		}

		// Null from the audience check means mismatch; the supplier logs the detail only when
		// debug is on.
		tokenAuthz = audCheck.apply(tokenAuthz,  () -> 
			Loggers.AUTHZ_STORE_LOG.debug("[AS0238]{} Inspected access token didn't match audience: aud={} {}", LogUtils.log(tenantCtx), aud, abbreviate(accessToken)));

		if (tokenAuthz == null) {
			// Audience mismatch
			Loggers.AUTHZ_STORE_LOG.info("[AS0232]{} Inspected {} access token is invalid, expired or didn't match audience: {}",
				LogUtils.log(tenantCtx),
				tokenEncoding,
				abbreviate(accessToken));
			return null;
		}

		// Passes and identifier tokens alike are checked against the journal using the tenant's
		// configured bias, so a token issued before a matching revocation event fails here.
		TokenRevocationCheck revocationCheck = revocationJournal.checkForRevocation(tokenAuthz, tenantCtx.getTenantID(), Configuration.from(tenantCtx).revocation.checkBias);
		if (revocationCheck.failed()) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0211]{} Inspected {} access token is invalid, matches revocation: sub={} act={} client_id={} iat={} revocation_match={} revocation_timestamp={}",
					LogUtils.log(tenantCtx),
					tokenEncoding,
					tokenAuthz.getSubject(),
					tokenAuthz.getActor(),
					tokenAuthz.getClientID(),
					(tokenAuthz.getIssueTime() == null ? null : tokenAuthz.getIssueTime().getEpochSecond()),
					revocationCheck.getStep(),
					revocationCheck.getRevocationTimestamp()
			);

			// Only identifier tokens are deleted from the map; a self-contained token can't be
			// deleted and is refused again on each inspection by this same journal check.
			if (TokenEncoding.IDENTIFIER.equals(tokenEncoding)) {
				accessTokenMap.deleteAsync(tokenID, tenantCtx.getTenantID());
			}

			return null;
		}

		// Identifier or JWT with valid fields and no revocation match
		Loggers.AUTHZ_STORE_LOG.info("[AS0213]{} Inspected valid {} {} access token: sub={} act={} client_id={} iat={}: {}",
			LogUtils.log(tenantCtx),
			tokenEncoding,
			accessToken.getType(),
			tokenAuthz.getSubject(),
			tokenAuthz.getActor(),
			tokenAuthz.getClientID(),
			(tokenAuthz.getIssueTime() == null ? null : tokenAuthz.getIssueTime().getEpochSecond()),
			abbreviate(accessToken));

		// Valid, audience-matched and not revoked; for an identifier token with revokeToken set,
		// the map entry has already been removed.
		return tokenAuthz;
	}
	
	
	@Override
	public @Nullable AuthorizationRecord get(final RefreshToken refreshToken, final AtomicReference<TokenBinding> bindingHolder, final boolean forRefresh, final TenantContext tenantCtx)
		 {
		
		// Look up internal authorisation with this refresh token
		AuthorizationRecord authorization;
		
		// The detected encoding picks one of two paths; both end in the shared expiry check and
		// the copy that echoes the presented token.
		if (TokenEncoding.IDENTIFIER == RefreshTokenEncodingDetector.detectEncoding(refreshToken)) {

			// Decrypt identifier refresh token
			IdentifierRefreshTokenCodec.Parts parts;

			try {
				// Decryption yields subject, actor, client ID, SID key, secret and binding
				// confirmations; any decode failure rejects the token.
				parts = IdentifierRefreshTokenCodec.decryptWithLegacySupport(refreshToken, tenantCtx);

			} catch (CodecException e) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0260]{} Invalid identifier refresh token{}",
					LogUtils.log(tenantCtx),
					Loggers.AUTHZ_STORE_LOG.isDebugEnabled() ? ": " + e.getMessage() + ": " + abbreviate(refreshToken) : "");
				return null;
			}

			// Check if current
			authorization = get(parts.getSubject(), parts.getActor(), parts.getClientID(), tenantCtx);

			// A missing record means the authorization was revoked; a record without a refresh
			// token means that token alone was deleted, which
			// deleteRefreshTokenForLongLivedAuthorization does by setting it to null.
			if (authorization == null || authorization.getRefreshToken() == null) {

				Loggers.AUTHZ_STORE_LOG.info("[AS0263]{} Revoked identifier refresh token: sub={} act={} client_id={} sid_key={}",
					LogUtils.log(tenantCtx),
					parts.getSubject(),
					parts.getActor(),
					parts.getClientID(),
					parts.getSIDKey());

				return null;
			}

			// Check if the secret matches the stored refresh token
			try {
				// The presented token is valid only if its secret equals the one in the token
				// stored on the record; after rotation the older token's secret no longer matches.
				if (! parts.getSecret().equals(IdentifierRefreshTokenCodec.decodeSecret(authorization.getRefreshToken()))) {

					Loggers.AUTHZ_STORE_LOG.info("[AS0264]{} Invalid refresh token secret: sub={} act={} client_id={} sid_key={}",
						LogUtils.log(tenantCtx),
						parts.getSubject(),
						parts.getActor(),
						parts.getClientID(),
						parts.getSIDKey());

					// Replay of a rotated refresh token? Revoke the authorisation
					if (forRefresh && authorization.rotatesRefreshToken().orElse(false)) {

						// A stale secret on a rotating authorization is treated as replay during
						// refresh, and the whole authorization is revoked; inspection-only calls
						// with forRefresh false never revoke.
						revoke(authorization.getSubject(), authorization.getActor(), authorization.getClientID(), tenantCtx);

						eventMeters.rotatedRefreshTokenReplayRevocations.mark();

						Loggers.AUTHZ_STORE_LOG.info("[AS0269]{} Revoked authorizations due to replay of rotated identifier refresh token: sub={} act={} client_id={} sid_key={}",
							LogUtils.log(tenantCtx),
							parts.getSubject(),
							parts.getActor(),
							parts.getClientID(),
							parts.getSIDKey());
					}

					// A secret mismatch is rejected whether or not revocation happened.
					return null;
				}
			} catch (CodecException e) {
				// Shouldn't happen
				Loggers.AUTHZ_STORE_LOG.error("[AS0265]{} Invalid identifier refresh token encoding: {}: {}",
					LogUtils.log(tenantCtx),
					e.getMessage(),
					abbreviate(authorization.getRefreshToken()));
				return null;
			}

			// Pass on the refresh token binding decoded from the token parts
			X509CertificateConfirmation x5t = parts.getX509CertificateConfirmation();
			JWKThumbprintConfirmation jkt = parts.getJWKThumbprintConfirmation();
			// A bound refresh token is issued again when either confirmation was encoded: a token
			// with only a JWK thumbprint gives x5t null, jkt set and true.
			boolean issueBoundRefreshToken = (x5t != null || jkt != null);

			// The binding is rebuilt from the token's own parts, so refresh compares the presented
			// binding against what the token encoded.
			bindingHolder.set(new TokenBinding(x5t, jkt, issueBoundRefreshToken, parts.getSIDKey()));

		} else {

			// Decrypt self-contained refresh token
			try {
				// Decryption also fills bindingHolder, which every later step on this path reads
				// for the SID key.
				authorization = SelfContainedRefreshTokenCodec.decrypt(refreshToken, bindingHolder, tenantCtx);

			} catch (CodecException e) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0260]{} Invalid self-contained refresh token{}",
					LogUtils.log(tenantCtx),
					Loggers.AUTHZ_STORE_LOG.isDebugEnabled() ? ": " + e.getMessage() + ": " + abbreviate(refreshToken) : "");
				return null;
			}

			// Check the revocation journal
			TokenRevocationCheck revocationCheck = revocationJournal.checkForRevocation(authorization.getSubject(), authorization.getActor(), authorization.getClientID(), authorization.getIssueDate(), Configuration.from(tenantCtx).revocation.checkBias, tenantCtx.getTenantID());
			// Self-contained tokens can't be deleted, so a revocation journal event matching
			// subject, actor, client and issue date is what blocks them.
			if (revocationCheck.failed()) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0263]{} Self-contained refresh token is revoked: sub={} act={} client_id={} sid_key{}",
					LogUtils.log(tenantCtx),
					authorization.getSubject(),
					authorization.getActor(),
					authorization.getClientID(),
					bindingHolder.get().getSIDKey());
				return null;
			}

			// Check if the (sub, act, cid, sid_key) hash has been revoked, if this feature is enabled
			if (Configuration.from(tenantCtx).revocation.enableSingleRefreshTokens) {
				// With single refresh-token revocation on, a hash of subject, actor, client and
				// SID key put by revokeRefreshTokenOnly rejects the token; the null extra check
				// means any entry counts.
				ExpendedTokenKey expendedTokenKey = ExpendedTokenKey.ofRefreshToken(authorization, bindingHolder.get().getSIDKey());
				if (expendedTokenMap.isExpended(expendedTokenKey, ExpendedTokenType.REFRESH_TOKEN, null, tenantCtx.getTenantID())) {
					Loggers.AUTHZ_STORE_LOG.info("[AS0263]{} Self-contained refresh token is revoked: sub={} act={} client_id={} sid_key{}",
							LogUtils.log(tenantCtx),
							authorization.getSubject(),
							authorization.getActor(),
							authorization.getClientID(),
							bindingHolder.get().getSIDKey());
					return null;
				}
			}

			// Check if the decoded (sub, act, cid, sid) hash is expended, allowing for a grace period for
			// legal refresh token reuse when the refresh token is rotated
			if (authorization.rotatesRefreshToken().orElse(false)) {
				// For rotating authorizations an expended hash means this token was superseded,
				// subject to the extra check built below.
				ExpendedTokenKey expendedTokenKey = ExpendedTokenKey.ofRefreshToken(authorization, bindingHolder.get().getSIDKey());
				// The rotation check needs the refresh token issue date; the assert states the
				// expectation only when assertions are enabled.
				assert (authorization.getRefreshTokenIssueDate() != null);
				// Only refresh calls have side effects for a rotated token
				if (expendedTokenMap.isExpended(expendedTokenKey, ExpendedTokenType.REFRESH_TOKEN,
						new RotatedSelfContainedRefreshTokenAdditionalExpendedCheck(authorization.getRefreshTokenIssueDate(), Configuration.from(tenantCtx).refreshToken.rotatedReuseGracePeriod,
								forRefresh ? eventMeters.rotatedRefreshTokenAllowedReuses : null), tenantCtx.getTenantID())) {

					// Replay of a rotated refresh token, revoke the authorisation
					if (forRefresh) {

						// Replay during refresh revokes the authorization; the journal event
						// written by revoke then blocks every self-contained token for it.
						revoke(authorization.getSubject(), authorization.getActor(), authorization.getClientID(), tenantCtx);

						eventMeters.rotatedRefreshTokenReplayRevocations.mark();

						Loggers.AUTHZ_STORE_LOG.info("[AS0278]{} Revoked authorizations due to replay of rotated self-contained refresh token: sub={} act={} client_id={} sid_key={}",
							LogUtils.log(tenantCtx),
							authorization.getSubject(),
							authorization.getActor(),
							authorization.getClientID(),
							bindingHolder.get().getSIDKey());
					}

					// Reject the refresh token use
					return null;
				}
			}
		}
		
		// Check the refresh token expiration
		if (RefreshTokenExpirationUtils.isExpired(authorization)) {
			// Expiry is checked last and applies to both encodings, after revocation and replay
			// checks.
			Loggers.AUTHZ_STORE_LOG.info("[AS0266]{} Expired refresh token: sub={} act={} client_id={} sid_key={}",
				LogUtils.log(tenantCtx),
				authorization.getSubject(),
				authorization.getActor(),
				authorization.getClientID(),
				bindingHolder.get().getSIDKey());
			return null;
		}

		// Echo refresh token in the final authorisation
		final ModifiableAuthorizationRecord authorizationWithEchoedRefreshToken = new ModifiableAuthorizationRecord(authorization);
		// The result is a copy carrying the presented refresh token, so callers see the exact
		// token they passed in.
		authorizationWithEchoedRefreshToken.setRefreshToken(refreshToken);
		
		return authorizationWithEchoedRefreshToken;
	}


	@Override
	public @Nullable AuthorizationRecord get(final Subject subject, final @Nullable Actor actor, final ClientID clientID, final TenantContext tenantCtx)
		 {

		// The key combines subject, optional actor, client ID and tenant ID; the same key form is
		// used by revokeImpl.
		return getAuthorization(new AuthorizationKey(subject, actor, clientID, tenantCtx.getTenantID()), tenantCtx);
	}


	private @Nullable AuthorizationRecord getAuthorization(final AuthorizationKey key,
														   final TenantContext tenantCtx)
		 {
		// Whether the highly available mode is used comes from the tenant's configuration on each
		// lookup.
		return longLivedAuthzMap.get(key, Configuration.from(tenantCtx).options.highlyAvailableMode);
	}

	
	@Override
	public void getAll(final Subject subject, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx)
		 {
		// Subject, actor and client filtering all happen inside the long-lived map; this store
		// only adds the tenant ID.
		longLivedAuthzMap.getAll(subject, consumer, tenantCtx.getTenantID());
	}


	@Override
	public void getAll(final Actor actor, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx)
		 {
		longLivedAuthzMap.getAll(actor, consumer, tenantCtx.getTenantID());
	}


	@Override
	public void getAll(final ClientID clientID, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx)
		 {
		longLivedAuthzMap.getAll(clientID, consumer, tenantCtx.getTenantID());
	}
	
	
	@Override
	public void getAll(final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx)
		 {
		// A filter that accepts every entry selects all records of the tenant.
		longLivedAuthzMap
				.filter(en -> true, tenantCtx.getTenantID())
				.forEach(en -> consumer.accept(en.getValue()));
	}


	@Override
	public void getSubjects(final Consumer<Subject> consumer, final TenantContext tenantCtx) {
		// Like the other listings, a value repeats once for each record that holds it.
		longLivedAuthzMap.filter(en -> true, tenantCtx.getTenantID())
			.forEach(en -> consumer.accept(en.getValue().getSubject()));
	}


	@Override
	public void getActors(final Consumer<Actor> consumer, final TenantContext tenantCtx) {
		longLivedAuthzMap.filter(en -> true, tenantCtx.getTenantID())
				.forEach(en -> consumer.accept(en.getValue().getActor()));
	}


	@Override
	public void getClients(final Consumer<ClientID> consumer, final TenantContext tenantCtx) {
		longLivedAuthzMap.filter(en -> true, tenantCtx.getTenantID())
				.forEach(en -> consumer.accept(en.getValue().getClientID()));
	}

	
	@Override
	public @Nullable Tokens refresh(@Nullable final ClientID clientID,
									final RefreshToken refreshToken,
									final TokenBinding tokenBinding,
									@Nullable final RefreshPredicate authorizationCheck,
									final TokenEncoderSPIContext tokenSPICtx,
									final TenantContext tenantCtx) {
		
		// Verify the refresh token
		final AtomicReference<TokenBinding> rtBindingHolder = new AtomicReference<>();
		
		// forRefresh is true, so replay of a rotated token revokes the authorization inside get.
		AuthorizationRecord authzRecord = get(refreshToken, rtBindingHolder, true, tenantCtx);

		if (authzRecord == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0270]{} Invalid or expired refresh token: client_id={}", LogUtils.log(tenantCtx), clientID);
			return null;
		}

		// Did we receive a client ID (public) or is confidential client?
		if (clientID != null && ! clientID.equals(authzRecord.getClientID())) {
			Loggers.AUTHZ_STORE_LOG.warn("[AS0274]{} The claimed / authenticated client_id doesn't match the encoded in the refresh token: sub={} client_id={} client_id[refresh_token]={}",
				LogUtils.log(tenantCtx),
				authzRecord.getSubject(),
				clientID,
				authzRecord.getClientID());
			return null;
		}

		// The stored record may no longer permit refresh tokens even though the token still
		// decodes.
		if (! authzRecord.issuesRefreshToken()) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0275]{} Authorization doesn't permit refresh tokens: sub={} client_id={}",
				LogUtils.log(tenantCtx),
				authzRecord.getSubject(),
				clientID);
			return null;
		}

		// Client TLS certificate binding?
		if (rtBindingHolder.get().getClientX509CertificateConfirmationForRefreshToken() != null
			&& ! Objects.equals(
				rtBindingHolder.get().getClientX509CertificateConfirmationForRefreshToken(),
				tokenBinding.getClientX509CertificateConfirmationForRefreshToken())) {

			Loggers.AUTHZ_STORE_LOG.info("[AS0279]{} Invalid refresh token mTLS binding: sub={} client_id={}",
				LogUtils.log(tenantCtx),
				authzRecord.getSubject(),
				clientID);
			return null;
		}

		// JWK thumbprint binding?
		if (rtBindingHolder.get().getJWKThumbprintConfirmationForRefreshToken() != null &&
			! Objects.equals(
				rtBindingHolder.get().getJWKThumbprintConfirmationForRefreshToken(),
				tokenBinding.getJWKThumbprintConfirmationForRefreshToken())) {

			Loggers.AUTHZ_STORE_LOG.info("[AS0276]{} Invalid refresh token DPoP binding: sub={} client_id={}",
				LogUtils.log(tenantCtx),
				authzRecord.getSubject(),
				clientID);
			return null;
		}

		// Perform any additional, user-defined checks
		if (authorizationCheck != null && ! authorizationCheck.test(authzRecord, rtBindingHolder.get().getSIDKey())) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0282]{} Predicate rejected token refresh: sub={} client_id={}",
				LogUtils.log(tenantCtx), authzRecord.getSubject(), clientID);
			return null;
		}
		
		// Create new access token
		BaseAuthorization authz = new BaseAuthorization(authzRecord);

		// The issuer is replaced only when the record has one, so a record without an issuer still
		// mints tokens without one.
		if (authzRecord.getIssuer() != null) {
			// Use the current tenant issuer
			authz.setIssuer(tenantCtx.getIssuer());
		}
		
		// The SID key from the refresh token goes both into the access token binding and the SPI
		// context, so encoders see the same session as the original grant.
		TokenBinding tokenBindingToEncode = tokenBinding.withSIDKey(rtBindingHolder.get().getSIDKey());

		tokenSPICtx.setSubjectSIDKey(rtBindingHolder.get().getSIDKey());

		AccessTokenWithMetadata accessToken = createAccessToken(authz, tokenBindingToEncode, tokenSPICtx, tenantCtx);

		// Stored the same way as in put, because this path calls createAccessToken directly
		// instead of putAndGetTokens.
		if (TokenEncoding.IDENTIFIER.equals(accessToken.getEncoding())) {
			accessTokenMap.put(accessToken.getIdentifier(), accessToken.getAuthorization(), tenantCtx.getTenantID());
		}

		// Create new refresh token if enabled and entitled
		RefreshToken refreshTokenToReturn;

		// Read once for the rotation defaults and hash retention below.
		Configuration config = Configuration.from(tenantCtx);

		// Records without a rotation setting get the configured default
		boolean legacyAuthzRecordRequiresRotation = authzRecord.rotatesRefreshToken().isEmpty() && config.refreshToken.defaultRotate;

		// Explicit true rotates; explicit false never rotates, whatever the default; an empty
		// setting follows config.refreshToken.defaultRotate, so with default true such a record
		// takes the rotation branch.
		if (! authzRecord.rotatesRefreshToken().orElse(false) && ! legacyAuthzRecordRequiresRotation) {
			// No rotation, return the original refresh token and take note of the total lifetime, if set

			refreshTokenToReturn = refreshToken;

			// A record with a positive total lifetime gets the remaining lifetime, computed from
			// its refresh token issue date, that lifetime and the current time, attached to the
			// returned token.
			if (authzRecord.getRefreshTokenLifetime().orElse(0L) > 0) {
				RefreshTokenMinter.addExpiresIn(
					refreshTokenToReturn,
					Optional.of(
						RefreshTokenMinter.computeRemainingLifetime(
							authzRecord.getRefreshTokenIssueDate(),
							authzRecord.getRefreshTokenLifetime().get(),
							DateUtils.nowWithSecondsPrecision().toInstant())));
			}

		} else {

			// Re-issue the refresh token (rotation)

			ModifiableAuthorizationRecord newAuthzRec = new ModifiableAuthorizationRecord(authzRecord);

			// A record with no rotation setting that rotates by default gets the setting made
			// explicit on the new record before minting.
			if (legacyAuthzRecordRequiresRotation) {

				// Set the rotation parameter if it isn't explicitly set AND
				// the configuration is set to rotate tokens

				newAuthzRec.setRotatesRefreshToken(Optional.of(true));
			}

			if (authzRecord.isLongLived()) {

				// Minting compares against the current record so the new token replaces it on the
				// same key.
				RefreshTokenMinterForLongLivedAuthorizations.mintOnRotation(
					newAuthzRec,
					authzRecord,
					tokenBindingToEncode,
					tenantCtx);

				// Asynchronous write of the rotated record; once it lands, the old identifier
				// token's secret no longer matches and get rejects it.
				longLivedAuthzMap.putAsync(newAuthzRec, Configuration.from(tenantCtx).options.highlyAvailableMode, tenantCtx.getTenantID());

				refreshTokenToReturn = newAuthzRec.getRefreshToken();

			} else {
				// Short-lived

				refreshTokenToReturn = RefreshTokenMinterForShortLivedAuthorizations.mintOnRotation(
					newAuthzRec,
					authzRecord,
					tokenBindingToEncode,
					tenantCtx);

				// Hash the old (superseded) refresh token

				Instant exp = RefreshTokenExpirationUtils.computeLifetimeExpiration(
					newAuthzRec,
					config.expendedTokens.maxHashRetention,
					DateUtils.nowWithSecondsPrecision().toInstant());

				// The superseded token's issue date is stored with the hash, giving the
				// grace-period check in get a reference time.
				Instant tsp = authzRecord.getRefreshTokenIssueDate();

				// The key is built from the new record and the SID key; once written, presenting
				// the older token meets the rotation check in get and counts as replay outside the
				// grace period.
				expendedTokenMap.put(
					ExpendedTokenKey.ofRefreshToken(newAuthzRec, tokenBindingToEncode.getSIDKey()),
					ExpendedTokenType.REFRESH_TOKEN,
					exp,
					tsp,
					tenantCtx.getTenantID());
			}
		}
		
		// Package tokens
		eventMeters.tokenRefreshes.mark();

		// This log line, unlike the others, carries no tenant prefix.
		Loggers.AUTHZ_STORE_LOG.info("[AS0286] Refreshed token: sub={} act={} client_id={} sid_key={}",
			authzRecord.getSubject(),
			authzRecord.getActor() != null ? authzRecord.getActor().getSubject() : "",
			authzRecord.getClientID(),
			rtBindingHolder.get().getSIDKey());
		
		// Tokens are built directly here, without packageTokensWithMetadata, so the refresh-token
		// meter isn't moved by refresh.
		Tokens tokens = new Tokens(accessToken, refreshTokenToReturn);

		// Instruct the OpenID Connect provider to add default claims for the SID.
		TokensMetadata.setSubjectSIDKey(tokens, rtBindingHolder.get().getSIDKey());

		// Add a virtual authorization object to be able to mint an ID token, if requested
		TokensMetadata.setBaseAuthorization(tokens, authzRecord);

		return tokens;
	}


	@Override
	public boolean replace(final AuthorizationRecord authorizationRecord,
			       final TenantContext tenantCtx) {

		// Only long-lived authorizations have a stored record to replace.
		if (! authorizationRecord.isLongLived()) {
			throw new IllegalArgumentException("The authorization must be long-lived");
		}

		Configuration config = Configuration.from(tenantCtx);
		ModifiableAuthorizationRecord authzToStore = new ModifiableAuthorizationRecord(authorizationRecord);
		authzToStore.applyDefaults(config);
		ensureLegal(authzToStore);

		// When issue times are discarded there are no timestamps to keep, so the record is
		// overwritten directly; replace returns null when nothing was stored, which yields false.
		if (config.options.discardedAttributes.contains("iat")) {

			// Overwrite, timestamps not needed
			authzToStore.discardAttributes(config.options.discardedAttributes);

			boolean found = longLivedAuthzMap.replace(authzToStore, config.options.highlyAvailableMode, tenantCtx.getTenantID()) != null;

			if (found) {
				eventMeters.longLivedAuthzUpdates.mark();
			}

			return found;
		}

		// Can only replace a record we have
		AuthorizationRecord previousAuthzRecord = longLivedAuthzMap.get(
			new AuthorizationKey(authzToStore, tenantCtx.getTenantID()),
			config.options.highlyAvailableMode);

		// Without a stored record there is nothing to replace, and nothing is written.
		if (previousAuthzRecord == null) {
			return false;
		}

		// Timestamps are taken from the stored record before discarding and refresh-token minting,
		// so the replacement keeps its original dates.
		authzToStore.updateTimestamps(previousAuthzRecord);
		authzToStore.discardAttributes(config.options.discardedAttributes);

		RefreshTokenMinterForLongLivedAuthorizations.mintForAuthorizationRecordReplace(authzToStore, previousAuthzRecord, tenantCtx);

		// Asynchronous write; true is returned without waiting for it to complete.
		longLivedAuthzMap.putAsync(authzToStore, config.options.highlyAvailableMode, tenantCtx.getTenantID());

		eventMeters.longLivedAuthzUpdates.mark();

		return true;
	}


	@Override
	public void doImport(final AuthorizationRecord authorizationRecord,
			     final TenantContext tenantCtx) {
		// Imports only long-lived records, the only kind with a stored form.
		if (! authorizationRecord.isLongLived())
			throw new IllegalArgumentException("The authorization must be long-lived");

		Configuration config = Configuration.from(tenantCtx);
		ModifiableAuthorizationRecord authzToStore = new ModifiableAuthorizationRecord(authorizationRecord);
		authzToStore.applyDefaults(config);
		ensureLegal(authzToStore);
		authzToStore.discardAttributes(config.options.discardedAttributes);

		// Written without the highly available mode, and counted as an addition even if a record
		// already existed under the same key.
		longLivedAuthzMap.putWithoutHASupport(authzToStore, tenantCtx.getTenantID());

		eventMeters.longLivedAuthzAdditions.mark();
	}
	
	
	@Override
	public @Nullable ReadOnlyAuthorization revokeAuthorizationCode(final AuthorizationCode code,
																   final TenantContext tenantCtx)
		 {
		
		Base64URL codeKey;
		try {
			// The HMAC is checked first, so a forged code cannot remove a stored entry.
			codeKey = getGenericCodeGenerator().checkHMAC(new GenericCode(code), tenantCtx).key();

		} catch (InvalidGenericCodeException e) {

			Loggers.AUTHZ_STORE_LOG.info("[AS0261]{} Couldn't revoke authorization code: HMAC check of code failed: code={}",
				LogUtils.log(tenantCtx),
				code);

			return null;
		}

		// Removal consumes the code, so a later exchange of it fails as already redeemed.
		ReadOnlyAuthorization authorization = codeMap.remove(codeKey, GrantType.AUTHORIZATION_CODE, tenantCtx.getTenantID());
		
		if (authorization == null) {
			// Invalid or expired / already redeemed
			Loggers.AUTHZ_STORE_LOG.info("[AS0262]{} Couldn't revoke authorization code: Expired or previously redeemed code: code={}",
				LogUtils.log(tenantCtx),
				code);
		}
		
		// Returns the removed authorization, or null when the code was unknown, expired or already
		// used.
		return authorization;
	}
	
	
	@Override
	public @Nullable AuthorizationRecord deleteRefreshTokenForLongLivedAuthorization(final RefreshToken refreshToken, final TenantContext tenantCtx)
		 {
		
		// Resolves and validates the refresh token first, so an invalid or expired token deletes
		// nothing.
		AuthorizationRecord authzRec = get(refreshToken, tenantCtx);

		if (authzRec == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0215]{} Couldn't revoke single refresh token, invalid token: {}", LogUtils.log(tenantCtx), abbreviate(refreshToken));
			return null;
		}

		// Short-lived authorizations have no record to edit, so null is returned without logging.
		if (! authzRec.isLongLived())
			return null;

		ModifiableAuthorizationRecord updatedAuthzRec = new ModifiableAuthorizationRecord(authzRec);
		// Clearing the token makes the identifier path in get reject it as revoked, while the
		// authorization itself remains.
		updatedAuthzRec.setRefreshToken(null);

		// The update date is set only when "uat" is not among the discarded attributes.
		if (! Configuration.from(tenantCtx).options.discardedAttributes.contains("uat")) {
			updatedAuthzRec.setUpdateDate(Instant.now());
		}

		// Asynchronous write of the edited record.
		longLivedAuthzMap.putAsync(updatedAuthzRec, Configuration.from(tenantCtx).options.highlyAvailableMode, tenantCtx.getTenantID());

		Loggers.AUTHZ_STORE_LOG.info("[AS0216]{} Revoked single refresh token: sub={} act={} client_id={}",
			LogUtils.log(tenantCtx),
			authzRec.getSubject(),
			authzRec.getActor(),
			authzRec.getClientID());

		return updatedAuthzRec;
	}


	@Override
	public @Nullable AuthorizationRecord revokeRefreshTokenOnly(final RefreshToken refreshToken, final TenantContext tenantCtx) {

		// The expended-hash check in get runs only with this setting on, so without it a
		// revocation here would have no effect; the call fails instead.
		if (! Configuration.from(tenantCtx).revocation.enableSingleRefreshTokens) {
			throw new UnsupportedOperationException("Single refresh token revocation is not enabled");
		}

		Loggers.AUTHZ_STORE_LOG.trace("[AS0247]{} Revoking single refresh token: refresh_token={}", LogUtils.log(tenantCtx), abbreviate(refreshToken));

		final AuthorizationRecord authzRec;

		// Identifier refresh tokens have their own revocation method
		if (TokenEncoding.IDENTIFIER == RefreshTokenEncodingDetector.detectEncoding(refreshToken)) {

			// Identifier tokens are revoked by clearing the token from their long-lived record.
			authzRec = deleteRefreshTokenForLongLivedAuthorization(refreshToken, tenantCtx);

		} else {

			AtomicReference<TokenBinding> bindingHolder = new AtomicReference<>();

			// forRefresh is false, so validating the token here can never trigger replay
			// revocation of the whole authorization.
			authzRec = get(refreshToken, bindingHolder, false, tenantCtx);

			if (authzRec == null) {
				Loggers.AUTHZ_STORE_LOG.info("[AS0215]{} Couldn't revoke single refresh token, invalid token: {}", LogUtils.log(tenantCtx), abbreviate(refreshToken));
				return null;
			}

			// Same key form as the check in get: subject, actor, client and SID key.
			ExpendedTokenKey expendedTokenKey = ExpendedTokenKey.ofRefreshToken(authzRec, bindingHolder.get().getSIDKey());

			// The hash is kept until the token's lifetime ends, capped by the configured maximum
			// hash retention.
			Instant exp = RefreshTokenExpirationUtils.computeLifetimeExpiration(
				authzRec,
				Configuration.from(tenantCtx).expendedTokens.maxHashRetention,
				DateUtils.nowWithSecondsPrecision().toInstant());

			// No issue timestamp is stored, unlike rotation, and get checks this hash with no
			// extra check, so any later use of the token is refused.
			expendedTokenMap.put(expendedTokenKey, ExpendedTokenType.REFRESH_TOKEN, exp, null, tenantCtx.getTenantID());

			Loggers.AUTHZ_STORE_LOG.info("[AS0216]{} Revoked single refresh token: sub={} act={} client_id={} sid_key={}",
				LogUtils.log(tenantCtx),
				authzRec.getSubject(),
				authzRec.getActor(),
				authzRec.getClientID(),
				bindingHolder.get().getSIDKey());
		}

		// Null means the identifier token was invalid or its authorization short-lived; otherwise
		// the affected record is returned.
		return authzRec;
	}


	@Override
	public @Nullable OptionalAuthorizationRecord revoke(@Nullable final ClientID clientID, final AccessToken accessToken, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.trace("[AS0218]{} Revoking authz by access token: client_id={} access_token={}", () -> LogUtils.log(tenantCtx), () -> clientID, () -> abbreviate(accessToken));
				
		// Inspected without deleting, so an identifier token stays in place until revocation
		// itself runs.
		final AccessTokenAuthorization tokenAuthz = inspect(accessToken, false, null, tenantCtx);
		
		if (tokenAuthz == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0217]{} Couldn't revoke authz by access token, invalid token: client_id={} access_token={}",
				LogUtils.log(tenantCtx),
				clientID,
				abbreviate(accessToken));
			return null;
		}


		Subject localSubject = tokenAuthz.getLocalSubject();

		// Revocation needs the local subject and client ID to form the key; a token without them
		// can't be mapped to a record.
		if (localSubject != null && tokenAuthz.getClientID() != null) {

			// The client must not revoke a token issued to another client
			if (clientID != null && ! clientID.equals(tokenAuthz.getClientID())) {
				Loggers.AUTHZ_STORE_LOG.warn("[AS0210]{} Security warning: Client tried to revoke token issued to another: client_id={} access_token_client_id={} access_token={}",
						LogUtils.log(tenantCtx),
						clientID,
						tokenAuthz.getClientID(),
						abbreviate(accessToken));
				return null;
			}

			// Revokes the whole authorization, not just this token, through the subject, actor and
			// client overload.
			return revoke(localSubject, tokenAuthz.getActor(), tokenAuthz.getClientID(), tenantCtx);
		}

		// Revocation with public encoding doesn't make sense!
		Loggers.AUTHZ_STORE_LOG.warn("[AS0277]{} Revoke by access token not completed, local (public) subject or client_id not encoded in token: sub={} client_id={} access_token={}",
				LogUtils.log(tenantCtx),
				localSubject,
				clientID,
				abbreviate(accessToken));

		// NONE, unlike null, tells the caller the token was valid but no authorization could be
		// revoked.
		return OptionalAuthorizationRecord.NONE;
	}


	@Override
	public @Nullable OptionalAuthorizationRecord revoke(@Nullable final ClientID clientID, final RefreshToken refreshToken, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.trace("[AS0219]{} Revoking authz by refresh token: client_id={} refresh_token={}", LogUtils.log(tenantCtx), clientID, abbreviate(refreshToken));

		// Resolves the refresh token and its record first, so an invalid token revokes nothing.
		AuthorizationRecord authorization = get(refreshToken, tenantCtx);

		if (authorization == null) {
			Loggers.AUTHZ_STORE_LOG.info("[AS0225]{} Couldn't revoke authz by refresh token, invalid token: {}", LogUtils.log(tenantCtx), abbreviate(refreshToken));
			return null;
		}

		// A null caller client ID skips this check, as in the access token overload.
		if (clientID != null && ! clientID.equals(authorization.getClientID())) {
			// Clients must not be able to revoke tokens issued to other clients
			Loggers.AUTHZ_STORE_LOG.warn("[AS0239]{} Security warning: Client tried to revoke token issued to another: client_id={} refresh_token_client_id={} refresh_token={}...",
					LogUtils.log(tenantCtx),
					clientID,
					authorization.getClientID(),
					abbreviate(refreshToken));
			return null;
		}

		// Revokes the whole authorization the refresh token belongs to.
		return revoke(authorization.getSubject(), authorization.getActor(), authorization.getClientID(), tenantCtx);
	}


	@Override
	public OptionalAuthorizationRecord revoke(final Subject subject, final @Nullable Actor actor, final ClientID clientID, @Nullable final Instant timestamp, final TenantContext tenantCtx) {

		// The journal event is written before the record is deleted, so tokens that can't be
		// deleted, such as JWTs, are rejected from this point; a null timestamp is passed on to
		// the journal as is.
		revocationJournal.putRevocationEvent(new RevocationEvent(subject, actor, clientID, tenantCtx.getTenantID()), timestamp);

		Loggers.AUTHZ_STORE_LOG.info("[AS0214]{} Revoked authz: sub={} act={} client_id={}", () -> LogUtils.log(tenantCtx), () -> subject, () -> actor, () -> clientID);

		// The result may be empty when no record was removed, while the journal event is still
		// kept.
		return new OptionalAuthorizationRecord(revokeImpl(subject, actor, clientID, timestamp, tenantCtx));
	}


	private @Nullable AuthorizationRecord revokeImpl(final Subject subject,
										   final @Nullable Actor actor,
										   final ClientID clientID,
										   @Nullable final Instant timestamp,
										   final TenantContext tenantCtx) {

		// Same key form as get, so exactly one record can match.
		AuthorizationKey key = new AuthorizationKey(subject, actor, clientID, tenantCtx.getTenantID());

		AuthorizationRecord authorization;

		if (timestamp != null) {
			// Remove only if issued before the timestamp
			authorization = longLivedAuthzMap.get(key, true);
			if (authorization == null) {
				return null; // Not found, done
			}
			// Removed only when issued strictly before the timestamp: issued at 10:00 with
			// timestamp 10:05 is deleted; issued exactly at 10:05, or with no issue date, is kept.
			if (authorization.getIssueDate() == null || ! authorization.getIssueDate().isBefore(timestamp)) {
				return null; // Timestamp out of range, done
			}

			// Issued before the timestamp, delete
			longLivedAuthzMap.remove(key);

		} else {

			// Without a timestamp the record is removed unconditionally and the removed value
			// decides the result.
			authorization = longLivedAuthzMap.remove(key);
			if (authorization == null)
				return null;
		}

		// Counted only when a record was actually removed.
		eventMeters.longLivedAuthzRevocations.mark();

		return authorization;
	}

	
	@Override
	public void revokeAll(final Subject subject, @Nullable final Instant timestamp, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.info("[AS0226]{} Revoking multiple authzs: sub={}", () -> LogUtils.log(tenantCtx), () -> subject);

		// One journal event covers every authorization of the subject, including self-contained
		// tokens with no stored record.
		revocationJournal.putRevocationEvent(new RevocationEvent(subject, tenantCtx.getTenantID()), timestamp);

		getAll(subject, record -> {
			// The consumer receives only records that revokeImpl actually removed, so records
			// outside the timestamp range are not reported.
			if (revokeImpl(record.getSubject(), record.getActor(), record.getClientID(), timestamp, tenantCtx) != null) {
				consumer.accept(record);
			}
		}, tenantCtx);
	}


	@Override
	public void revokeAll(final Actor actor, @Nullable final Instant timestamp, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.info("[AS0227]{} Revoking multiple authzs: act={}", () -> LogUtils.log(tenantCtx), actor::getSubject);

		// A single actor-wide journal event, followed by per-record deletion with the same
		// timestamp rule.
		revocationJournal.putRevocationEvent(new RevocationEvent(actor, tenantCtx.getTenantID()), timestamp);

		getAll(actor, record -> {
			if (revokeImpl(record.getSubject(), record.getActor(), record.getClientID(), timestamp, tenantCtx) != null) {
				consumer.accept(record);
			}
		}, tenantCtx);
	}
	
	
	@Override
	public void revokeAll(final ClientID clientID, @Nullable final Instant timestamp, final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {
		
		Loggers.AUTHZ_STORE_LOG.info("[AS0228]{} Revoking multiple authzs: client_id={}", () -> LogUtils.log(tenantCtx), () -> clientID);

		// A single client-wide journal event, then each matching record is deleted under the same
		// timestamp rule.
		revocationJournal.putRevocationEvent(new RevocationEvent(clientID, tenantCtx.getTenantID()), timestamp);

		getAll(clientID, record -> {

			if (revokeImpl(record.getSubject(), record.getActor(), record.getClientID(), timestamp, tenantCtx) != null) {
				consumer.accept(record);
			}

		}, tenantCtx);
	}
	
	
	@Override
	public void revokeAll(final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx) {

		Loggers.AUTHZ_STORE_LOG.warn("[AS0229]{} Revoking all authzs", LogUtils.log(tenantCtx));

		// Unlike the scoped overloads, each record gets its own journal event through revoke,
		// there is no timestamp limit, and the consumer receives every record visited.
		getAll(record -> {
			revoke(record.getSubject(), record.getActor(), record.getClientID(), tenantCtx);
			consumer.accept(record);
		}, tenantCtx);
	}


	@Override
	public TokenRevocationCheck checkForRevocation(@Nullable final Subject subject, @Nullable final Actor actor, @Nullable final ClientID clientID, @Nullable final Instant iat, final TenantContext tenantCtx) {
		// Uses a bias of zero, unlike inspect and refresh, which use the tenant's configured check
		// bias.
		return revocationJournal.checkForRevocation(subject, actor, clientID, iat, 0, tenantCtx.getTenantID());
	}


	@Override
	public void getRevocations(final Consumer<RevocationEntry> consumer, final TenantContext tenantCtx) {

		// Lists the journal entries of the tenant only.
		revocationJournal.getAll(consumer, tenantCtx.getTenantID());
	}
	
	
	
	@Override
	public void clearData(@Nullable final TID tenantID) {

		// The nullable tenant ID goes unchanged to every map, so all five are cleared with the
		// same scope.
		codeMap.clear(tenantID);

		accessTokenMap.clear(tenantID);

		longLivedAuthzMap.clear(tenantID);

		revocationJournal.clear(tenantID);

		expendedTokenMap.clear(tenantID);
	}
	
	
	/**
	 * Only the identifier access token facility is shut down here; the maps and their cache
	 * manager are left open.
	 */
	public void shutdown() {

		// Shut down the identifier access token facility
		getIdentifierAccessTokenFacility().shutdown();
	}
	
	
	/**
	 * Cuts token values for logging using the commons-lang abbreviation, with an ellipsis inside
	 * the width: a 40-character access token logs as its first 21 characters plus "...", and other
	 * tokens are limited to 16 characters.
	 */
	private static @Nullable String abbreviate(@Nullable final Token token) {
		
		if (token instanceof AccessToken) {
			return StringUtils.abbreviate(token.getValue(), 24);
		} else {
			return StringUtils.abbreviate(token.getValue(), 16);
		}
	}
}
