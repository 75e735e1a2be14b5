package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.AccessTokenFedClaim.Target;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper class for building authorisation entry suitable for encoding an OAuth
 * 2.0 / OpenID Connect access token.
 */
@ThreadSafe
public class AccessTokenAuthorizationFactory {
	
	
	/**
	 * Source the claims (if any) to feed into an access token.
	 *
	 * @param issuer             The issuer, {@code null} if not specified.
	 * @param subject            The subject (resource owner) identifier,
	 *                           may have been pairwise encoded. Not
	 *                           {@code null}.
	 * @param atClaimSpecs       The access token claim source specs. Not
	 *                           {@code null}.
	 * @param claimsSource       The claims source, if the target is
	 *                           {@link Target#UIP} or {@link Target#DAT}.
	 *                           May be {@code null} if not applicable.
	 * @param clientID           The OAuth 2.0 / OpenID Connect client ID. Not
	 *                           {@code null}.
	 * @param subjectSession     Provides access to the subject (resource
	 *                           owner) session data, if available. Not
	 *                           {@code null}.
	 * @param claimsData         The requested claims data, as specified by an
	 *                           OIDC authorisation request / OAuth 2.0
	 *                           authorisation request extension, if
	 *                           available.
	 *
	 * @return The sourced claims, with the target as key and associated
	 *         claims as value. Any omitted claims concerning an access token
	 *         target means there were no such sourced claims for that
	 *         target.
	 */
	static Map<Target, Map<String, Object>> sourceClaims(final @Nullable Issuer issuer,
			                                     final Subject subject,
	                                                     final Set<AccessTokenFedClaim> atClaimSpecs,
	                                                     final @Nullable AdvancedClaimsSource claimsSource,
	                                                     final ClientID clientID,
	                                                     final Supplier<SubjectSession> subjectSession,
	                                                     final @Nullable JSONObject claimsData) {
		
		// Nothing is sourced when no prefixed specs were requested or the source is absent or
		// disabled. The empty map makes every get(Target) in create return null, so mergeClaims
		// falls back to the preset claims and data alone.
		if (atClaimSpecs.isEmpty() || claimsSource == null || ! claimsSource.isEnabled()) {
			return Collections.emptyMap();
		}
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0542] Sourcing claims to feed into access token: {}", atClaimSpecs);
		
		// Names lose their target prefix here. The same name under two targets, e.g. uip:email and
		// dat:email, is requested from the source once and copied into both maps below.
		Set<String> claimNames = AccessTokenFedClaim.getClaimNames(atClaimSpecs);
		
		// Source claims
		UserInfo userInfo;
		try {
			// The context exposes only issuer, client ID, claims data and the session. The session
			// supplier is invoked only if the source asks for it.
			userInfo = claimsSource.getClaims(subject, claimNames, null, new ClaimsSourceRequestContext() {
				@Override
				public Issuer getIssuer() {
					return issuer;
				}
				
				@Override
				public @Nullable ClaimsTransport getClaimsTransport() {
					// No transport involved
					return null;
				}
				
				
				@Override
				public ClientID getClientID() {
					return clientID;
				}
				
				
				@Override
				public @Nullable OIDCClientInformation getOIDCClientInformation() {
					// No need to specify it in this case
					return null;
				}
				
				
				@Override
				public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
					return null;
				}
				
				
				@Override
				public @Nullable String getClientIPAddress() {
					return null;
				}
				
				
				@Override
				public @Nullable AccessToken getUserInfoAccessToken() {
					return null;
				}
				
				
				@Override
				public @Nullable SubjectSession getSubjectSession() {
					return subjectSession.get();
				}
				
				
				@Override
				public @Nullable JSONObject getClaimsData() {
					return claimsData;
				}
			});
		} catch (Exception e) {
			// Any exception from the source, checked or not, aborts the authorisation as a
			// StoreException instead of issuing a token without the requested claims.
			Loggers.AUTHZ_STORE_LOG.error("[AS0541] Error sourcing claims to feed into access token: {}", e.getMessage(), e);
			throw new StoreException(e.getMessage(), e);
		}
		
		// A null UserInfo is treated like a disabled source: no claims for any target.
		if (userInfo == null) {
			return Collections.emptyMap();
		}
		
		// Whitelist claims per target
		Map<String, Object> topLevelClaims = new HashMap<>();
		Map<String, Object> uipClaims = new HashMap<>();
		Map<String, Object> datClaims = new HashMap<>();
		
		for (AccessTokenFedClaim c: atClaimSpecs) {
			
			Object value = userInfo.getClaim(c.getName());
			
			// Claims the source didn't return are left out, so a target map may end up empty.
			if (value == null) {
				continue;
			}
			if (Target.TOP_LEVEL.equals(c.getTarget())) {
				topLevelClaims.put(c.getName(), value);
			} else if (Target.UIP.equals(c.getTarget())) {
				uipClaims.put(c.getName(), value);
			} else if (Target.DAT.equals(c.getTarget())) {
				datClaims.put(c.getName(), value);
			}
		}
		
		// All three targets are always present here, possibly with empty maps. mergeClaims turns
		// empty uip and dat results into null, while the top-level map is passed on as it is.
		Map<Target, Map<String, Object>> sourcedClaims = new HashMap<>();
		sourcedClaims.put(Target.TOP_LEVEL, topLevelClaims);
		sourcedClaims.put(Target.UIP, uipClaims);
		sourcedClaims.put(Target.DAT, datClaims);
		
		return sourcedClaims;
	}
	
	
	/**
	 * Merges sourced claims into a copy of the provided claims.
	 *
	 * @param base    The base claims (preset user info claims; or data /
	 *                optional claims). May be empty or {@code null}.
	 * @param claims  The additional claims. May be {@code null}.
	 *
	 * @return The merged claims, {@code null} if both input parameters are
	 *         not specified.
	 */
	static @Nullable JSONObject mergeClaims(final @Nullable JSONObject base,
					        final @Nullable Map<String, Object> claims) {
		
		// Both missing or empty yields null, so the token omits the claim instead of carrying an
		// empty object.
		if (MapUtils.isEmpty(base) && MapUtils.isEmpty(claims)) {
			return null;
		}
		
		JSONObject merged = new JSONObject();
		
		if (base != null) {
			merged.putAll(base);
		}
		
		if (claims != null) {
			// Sourced claims are written last, so they override preset ones of the same name: base
			// {"a":1} with claims {"a":2,"b":3} gives {"a":2,"b":3}. Neither input map is
			// modified.
			merged.putAll(claims);
		}
		
		return ! merged.isEmpty() ? merged : null;
	}
	
	
	/**
	 * Creates a new access token authorisation.
	 *
	 * @param authz                   The read-only authorisation entry. Not
	 *                                {@code null}.
	 * @param jti                     The 'jti' JWT ID of the access token.
	 *                                May be {@code null}.
	 * @param tokenBinding            The token binding. Not {@code null}.
	 * @param claimsSource            The claims source, if the access token
	 *                                targets include
	 *                                {@link Target#UIP} or
	 *                                {@link Target#DAT}. May be {@code null}
	 *                                if not applicable.
	 * @param subjectSessionSupplier  Provides access to the subject (resource
	 *                                owner) session data, if available. Not
	 *                                {@code null}.
	 * @param subjectCodec            The pairwise subject codec. Not
	 *                                {@code null}.
	 *
	 * @return The mutable access token authorisation.
	 */
	public static AccessTokenAuthorization create(final ReadOnlyBaseAuthorization authz,
						      final @Nullable JWTID jti,
	                                              final TokenBinding tokenBinding,
	                                              final @Nullable AdvancedClaimsSource claimsSource,
	                                              final Supplier<SubjectSession> subjectSessionSupplier,
	                                              final PairwiseAccessTokenSubjectCodec subjectCodec) {
		
		// One instant serves as both issue and expiration base, so exp minus iat equals the
		// configured lifetime exactly.
		Instant now = Instant.now();
		
		// Only names with an access_token: prefix become sourcing specs. Plain claim names pass
		// through unchanged via withClaimNames below.
		Map<Target, Map<String, Object>> sourcedAtClaims = sourceClaims(
			authz.getIssuer(),
			authz.getSubject(),
			AccessTokenFedClaim.filter(authz.getClaimNames()),
			claimsSource,
			authz.getClientID(),
			subjectSessionSupplier,
			authz.getClaimsData());
		
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0543] Sourced claims to feed into access token: {}", sourcedAtClaims);
		
		// Merge the sourced claims per target
		JSONObject uip = mergeClaims(
			authz.getPresetUserInfoClaims(),
			sourcedAtClaims.get(Target.UIP));
		
		JSONObject dat = mergeClaims(
			authz.getData(),
			sourcedAtClaims.get(Target.DAT));
		
		// Null when sourcing was skipped.
		Map<String, Object> otherTopLevel = sourcedAtClaims.get(Target.TOP_LEVEL);
		
		Subject subject = authz.getSubject();
		SubjectType subjectType = authz.getAccessTokenSubjectType();
		// The unencoded subject is kept as the local subject. For the pairwise type the token
		// subject is replaced by its sector-encoded form, and both are stored.
		Subject localSubject = subject;
		
		if (SubjectType.PAIRWISE.equals(subjectType)) {
			subject = subjectCodec.encodeSubject(
				PairwiseAccessTokenSubjectCodec.getPairwiseSectorID(authz),
				localSubject);
		}
		
		// The lifetime, in seconds, must be set by the caller; with assertions disabled an absent
		// value fails at get() below. A lifetime of 600 gives exp = iat + 10 minutes.
		assert authz.getAccessTokenLifetime().isPresent();
		
		// Claim names are filtered to the unprefixed ones, so sourcing specs never reach the
		// token's claim names. The session key is set only when the binding carries one.
		return new MutableAccessTokenAuthorization()
			.withSubject(subject)
			.withIssuer(authz.getIssuer())
			.withIssueTime(now)
			.withExpirationTime(now.plus(authz.getAccessTokenLifetime().get(),ChronoUnit.SECONDS))
			.withAudienceList(authz.getAudienceList())
			.withJWTID(jti)
			.withSubjectType(subjectType)
			.withLocalSubject(localSubject)
			.withClientID(authz.getClientID())
			.withScope(authz.getScope())
			.withClaimNames(AccessTokenFedClaim.filterRegularClaims(authz.getClaimNames()))
			.withClaimsLocales(authz.getClaimsLocales())
			.withClaimsData(authz.getClaimsData())
			.withPresetClaims(uip)
			.withSubjectSessionkey(tokenBinding.getSIDKey() != null ? tokenBinding.getSIDKey().toString() : null)
			.withData(dat)
			.withActor(authz.getActor())
			.withClientCertificateConfirmation(tokenBinding.getClientX509CertificateConfirmationForAccessToken())
			.withJWKThumbprintConfirmation(tokenBinding.getJWKThumbprintConfirmationForAccessToken())
			.withOtherTopLevelParameters(otherTopLevel);
	}
}
