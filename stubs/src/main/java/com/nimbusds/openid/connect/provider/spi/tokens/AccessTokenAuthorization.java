/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.SubjectType;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The authorisation that an access token carries or points to.
 */
public interface AccessTokenAuthorization {
	
	
	/**
	 * Returns the subject (the "sub" claim), pairwise if the subject type
	 * is pairwise.
	 *
	 * @return The subject, {@code null} if not specified.
	 */
	@Nullable Subject getSubject();
	
	
	/**
	 * Returns the actor in impersonation and delegation cases.
	 *
	 * @return The actor, {@code null} if none.
	 */
	@Nullable Actor getActor();
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID, {@code null} if not specified.
	 */
	@Nullable ClientID getClientID();
	
	
	/**
	 * Returns the scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	@Nullable Scope getScope();
	
	
	/**
	 * Returns the expiration time.
	 *
	 * @return The expiration time, {@code null} if not specified.
	 */
	@Nullable Instant getExpirationTime();
	
	
	/**
	 * Returns the issue time.
	 *
	 * @return The issue time, {@code null} if not specified.
	 */
	@Nullable Instant getIssueTime();
	
	
	/**
	 * Returns the issuer.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	@Nullable Issuer getIssuer();
	
	
	/**
	 * Returns the audience list.
	 *
	 * @return The audience list, {@code null} if not specified.
	 */
	@Nullable List<Audience> getAudienceList();
	
	
	/**
	 * Returns the subject type of the token.
	 *
	 * @return The subject type, {@code null} if not specified.
	 */
	@Nullable SubjectType getSubjectType();
	
	
	/**
	 * Returns the local (non-pairwise) subject.
	 *
	 * @return The local subject, {@code null} if not specified.
	 */
	@Nullable Subject getLocalSubject();
	
	
	/**
	 * Returns the JWT ID.
	 *
	 * @return The JWT ID, {@code null} if not specified.
	 */
	@Nullable JWTID getJWTID();
	
	
	/**
	 * Returns the names of the consented UserInfo claims.
	 *
	 * @return The claim names, {@code null} if not specified.
	 */
	@Nullable Set<String> getClaimNames();
	
	
	/**
	 * Returns the preferred locales of the claims.
	 *
	 * @return The claims locales, {@code null} if not specified.
	 */
	@Nullable List<LangTag> getClaimsLocales();
	
	
	/**
	 * Returns the preset UserInfo claims.
	 *
	 * @return The preset claims, {@code null} if none.
	 */
	@Nullable JSONObject getPresetClaims();
	
	
	/**
	 * Returns the additional data.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Nullable JSONObject getData();
	
	
	/**
	 * Returns the claims fulfillment data.
	 *
	 * @return The claims data, {@code null} if none.
	 */
	@Nullable JSONObject getClaimsData();
	
	
	/**
	 * Returns the client X.509 certificate confirmation (mTLS binding).
	 *
	 * @return The confirmation, {@code null} if none.
	 */
	@Nullable X509CertificateConfirmation getClientCertificateConfirmation();
	
	
	/**
	 * Returns the JWK thumbprint confirmation (DPoP binding).
	 *
	 * @return The confirmation, {@code null} if none.
	 */
	@Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation();
	
	
	/**
	 * Returns the key of the subject session.
	 *
	 * @return The subject session key, {@code null} if none.
	 */
	@Nullable String getSubjectSessionKey();
	
	
	/**
	 * Returns the other top-level parameters (JWT claims).
	 *
	 * @return The other top-level parameters, {@code null} if none.
	 */
	@Nullable Map<String, Object> getOtherTopLevelParameters();
}
