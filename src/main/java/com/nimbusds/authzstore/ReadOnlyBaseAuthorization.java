package com.nimbusds.authzstore;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only base authorization.
 */
public interface ReadOnlyBaseAuthorization extends JSONAware {


	/**
	 * Subject.
	 */
	String SUB = "sub";


	/**
	 * Actor (delegates only).
	 */
	String ACT = "act";


	/**
	 * Client identifier.
	 */
	String CID = "cid";


	/**
	 * Granted OAuth 2.0 scope.
	 */
	String SCP = "scp";


	/**
	 * Saved OAuth 2.0 scope.
	 */
	String SCS = "scs";


	/**
	 * Long-lived authorisation flag.
	 */
	String LNG = "lng";


	/**
	 * {@code true} if a refresh token is issued.
	 */
	String IRT = "irt";


	/**
	 * Refresh token lifetime (seconds).
	 */
	String RTL = "rtl";


	/**
	 * Refresh token maximum idle time (seconds).
	 */
	String RTM = "rtm";


	/**
	 * {@code true} if refresh token is rotated.
	 */
	String RTR = "rtr";


	/**
	 * {@code true} if refresh of ID token is allowed.
	 */
	String IDR = "idr";


	/**
	 * Access token lifetime (seconds).
	 */
	String ATL = "atl";


	/**
	 * Access token encoding.
	 */
	String ATE = "ate";


	/**
	 * Access token JWS algorithm.
	 */
	String ATA = "ata";


	/**
	 * Access token encryption flag.
	 */
	String ATC = "atc";


	/**
	 * Access token subject type.
	 */
	String ATS = "ats";


	/**
	 * Issuer.
	 */
	String ISS = "iss";


	/**
	 * Issue date.
	 */
	String IAT = "iat";


	/**
	 * Audiences.
	 */
	String AUD = "aud";


	/**
	 * Claim names.
	 */
	String CLM = "clm";


	/**
	 * Saved claim names.
	 */
	String CLS = "cls";


	/**
	 * Claims locales.
	 */
	String CLL = "cll";


	/**
	 * Claims data.
	 */
	String CLD = "cld";


	/**
	 * Preset UserInfo claims.
	 */
	String UIP = "uip";


	/**
	 * Data.
	 */
	String DAT = "dat";


	/**
	 * Returns the subject of the authorisation.
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Gets the actor.
	 *
	 * @return The actor, {@code null} if not specified.
	 */
	@Nullable Actor getActor();


	/**
	 * Returns the client identifier.
	 *
	 * @return The client identifier.
	 */
	ClientID getClientID();


	/**
	 * Gets the granted OAuth 2.0 scope.
	 *
	 * @return The scope, {@code null} if none.
	 */
	@Nullable Scope getScope();


	/**
	 * Gets the saved (consented) OAuth 2.0 scope.
	 *
	 * @return The saved (consented) OAuth 2.0 scope, {@code null} if
	 *         none.
	 */
	@Nullable Scope getSavedScope();


	/**
	 * Returns {@code true} if this authorisation is long lived.
	 *
	 * @return {@code true} for a long lived authorisation,
	 *         {@code false} for a short lived authorisation.
	 */
	boolean isLongLived();


	/**
	 * Returns {@code true} if a refresh token should be / was issued.
	 *
	 * @return {@code true} if should issue a refresh token, {@code false}
	 *         if not.
	 */
	boolean issuesRefreshToken();


	/**
	 * Gets the refresh token lifetime.
	 *
	 * @return The refresh token lifetime, in seconds, empty if not
	 *         specified.
	 */
	Optional<Long> getRefreshTokenLifetime();


	/**
	 * Gets the refresh token maximum idle time.
	 *
	 * @return The refresh token maximum idle time, in seconds.
	 */
	long getRefreshTokenMaxIdleTime();


	/**
	 * Indicates whether refresh tokens are rotated.
	 *
	 * @return {@code true} if refresh tokens should be rotated,
	 *         {@code false} if they shouldn't be, empty if not
	 *         specified.
	 */
	Optional<Boolean> rotatesRefreshToken();


	/**
	 * Returns {@code true} if issuing new ID tokens upon a refresh
	 * request is allowed.
	 *
	 * @return {@code true} if the refresh of ID tokens is allowed,
	 *         {@code false} if not.
	 */
	boolean allowsIDTokenRefresh();


	/**
	 * Gets the access token lifetime.
	 *
	 * @return The access token lifetime, in seconds, empty if not
	 *         specified.
	 */
	Optional<Long> getAccessTokenLifetime();


	/**
	 * Gets the access token encoding.
	 *
	 * @return The access token encoding.
	 */
	TokenEncoding getAccessTokenEncoding();


	/**
	 * Gets the JWS algorithm to sign new JWT access tokens (JWS alg
	 * header value).
	 *
	 * @return The JWS algorithm to sign new JWT access tokens, {@code null}
	 *         if not specified.
	 */
	@Nullable JWSAlgorithm getAccessTokenJWSAlg();


	/**
	 * Returns {@code true} if issuing new encrypted access token is
	 * allowed.
	 *
	 * @return {@code true} if issuing encrypted access token, {@code false} if
	 *         not.
	 */
	boolean issuesEncryptedAccessToken();


	/**
	 * Gets the subject type of access tokens of this authorisation.
	 *
	 * @return The subject type for access tokens.
	 */
	SubjectType getAccessTokenSubjectType();


	/**
	 * Gets the token issuer.
	 *
	 * @return The issuer, {@code null} if none.
	 */
	@Nullable Issuer getIssuer();


	/**
	 * Gets the token issue date and time.
	 *
	 * @return The issue date and time, {@code null} if none.
	 */
	@Nullable Instant getIssueDate();


	/**
	 * Gets the access token audiences.
	 *
	 * @return The audiences, {@code null} if none.
	 */
	@Nullable List<Audience> getAudienceList();


	/**
	 * Gets the user information claim names.
	 *
	 * @return The user information claim names, {@code null} if none.
	 */
	@Nullable Set<String> getClaimNames();


	/**
	 * Gets the saved user information claim names.
	 *
	 * @return The saved user information claim names, {@code null} if
	 *         none.
	 */
	@Nullable Set<String> getSavedClaimNames();


	/**
	 * Gets the user information claim locales.
	 *
	 * @return The user information claim locales, {@code null} if none.
	 */
	@Nullable List<LangTag> getClaimsLocales();


	/**
	 * Gets the user information claim-associated data (if any).
	 *
	 * @return The user information claim-associated data, {@code null}
	 *         if none.
	 */
	@Nullable JSONObject getClaimsData();


	/**
	 * Gets the preset user information claims, with values provided by
	 * other means instead of the user info endpoint.
	 *
	 * @return The preset UserInfo claims, {@code null} if none.
	 */
	@Nullable JSONObject getPresetUserInfoClaims();


	/**
	 * Gets the associated data.
	 *
	 * @return The associated data, {@code null} if none.
	 */
	@Nullable
	JSONObject getData();


	/**
	 * Throws an illegal state exception if this authorisation is not in a
	 * conformant state. Intended for validation by an authorisation store.
	 *
	 * @throws IllegalStateException If this authorisation is not in a
	 *                               conformant state.
	 */
	void ensureLegal();


	/**
	 * Returns the JSON object representation of this authorisation.
	 *
	 * @return The JSON object.
	 */
	JSONObject toJSONObject();
}
