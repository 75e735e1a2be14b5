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
 * Mutable access token authorisation. The setters return this object, so
 * that they can be chained.
 */
public class MutableAccessTokenAuthorization implements AccessTokenAuthorization {
	
	
	/**
	 * The subject.
	 */
	private @Nullable Subject subject;
	
	
	/**
	 * The actor.
	 */
	private @Nullable Actor actor;
	
	
	/**
	 * The client ID.
	 */
	private @Nullable ClientID clientID;
	
	
	/**
	 * The scope.
	 */
	private @Nullable Scope scope;
	
	
	/**
	 * The expiration time.
	 */
	private @Nullable Instant expirationTime;
	
	
	/**
	 * The issue time.
	 */
	private @Nullable Instant issueTime;
	
	
	/**
	 * The issuer.
	 */
	private @Nullable Issuer issuer;
	
	
	/**
	 * The audience list.
	 */
	private @Nullable List<Audience> audienceList;
	
	
	/**
	 * The subject type.
	 */
	private @Nullable SubjectType subjectType;
	
	
	/**
	 * The local subject.
	 */
	private @Nullable Subject localSubject;
	
	
	/**
	 * The JWT ID.
	 */
	private @Nullable JWTID jwtID;
	
	
	/**
	 * The claim names.
	 */
	private @Nullable Set<String> claimNames;
	
	
	/**
	 * The claims locales.
	 */
	private @Nullable List<LangTag> claimsLocales;
	
	
	/**
	 * The preset claims.
	 */
	private @Nullable JSONObject presetClaims;
	
	
	/**
	 * The data.
	 */
	private @Nullable JSONObject data;
	
	
	/**
	 * The claims data.
	 */
	private @Nullable JSONObject claimsData;
	
	
	/**
	 * The client X.509 certificate confirmation.
	 */
	private @Nullable X509CertificateConfirmation clientCertificateConfirmation;
	
	
	/**
	 * The JWK thumbprint confirmation.
	 */
	private @Nullable JWKThumbprintConfirmation jwkThumbprintConfirmation;
	
	
	/**
	 * The subject session key.
	 */
	private @Nullable String subjectSessionKey;
	
	
	/**
	 * The other top-level parameters.
	 */
	private @Nullable Map<String, Object> otherTopLevelParameters;
	
	
	/**
	 * Creates a new empty access token authorisation.
	 */
	public MutableAccessTokenAuthorization() {
	}
	
	
	/**
	 * Creates a new access token authorisation from (a shallow copy of)
	 * the specified one.
	 *
	 * @param source The access token authorisation to copy. Must not be
	 *               {@code null}.
	 */
	public MutableAccessTokenAuthorization(final AccessTokenAuthorization source) {
		subject = source.getSubject();
		actor = source.getActor();
		clientID = source.getClientID();
		scope = source.getScope();
		expirationTime = source.getExpirationTime();
		issueTime = source.getIssueTime();
		issuer = source.getIssuer();
		audienceList = source.getAudienceList();
		subjectType = source.getSubjectType();
		// Copy the set value only, not the public subject fallback
		localSubject = source instanceof MutableAccessTokenAuthorization mutable ? mutable.localSubject : source.getLocalSubject();
		jwtID = source.getJWTID();
		claimNames = source.getClaimNames();
		claimsLocales = source.getClaimsLocales();
		presetClaims = source.getPresetClaims();
		data = source.getData();
		claimsData = source.getClaimsData();
		clientCertificateConfirmation = source.getClientCertificateConfirmation();
		jwkThumbprintConfirmation = source.getJWKThumbprintConfirmation();
		subjectSessionKey = source.getSubjectSessionKey();
		otherTopLevelParameters = source.getOtherTopLevelParameters();
	}
	
	
	@Override
	public @Nullable Subject getSubject() {
		return subject;
	}
	
	
	/**
	 * Sets the subject.
	 *
	 * @param subject The subject, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withSubject(final @Nullable Subject subject) {
		this.subject = subject;
		return this;
	}
	
	
	@Override
	public @Nullable Actor getActor() {
		return actor;
	}
	
	
	/**
	 * Sets the actor.
	 *
	 * @param actor The actor, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withActor(final @Nullable Actor actor) {
		this.actor = actor;
		return this;
	}
	
	
	@Override
	public @Nullable ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Sets the client ID.
	 *
	 * @param clientID The client ID, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withClientID(final @Nullable ClientID clientID) {
		this.clientID = clientID;
		return this;
	}
	
	
	@Override
	public @Nullable Scope getScope() {
		return scope;
	}
	
	
	/**
	 * Sets the scope.
	 *
	 * @param scope The scope, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withScope(final @Nullable Scope scope) {
		this.scope = scope;
		return this;
	}
	
	
	@Override
	public @Nullable Instant getExpirationTime() {
		return expirationTime;
	}
	
	
	/**
	 * Sets the expiration time.
	 *
	 * @param expirationTime The expiration time, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withExpirationTime(final @Nullable Instant expirationTime) {
		this.expirationTime = expirationTime;
		return this;
	}
	
	
	@Override
	public @Nullable Instant getIssueTime() {
		return issueTime;
	}
	
	
	/**
	 * Sets the issue time.
	 *
	 * @param issueTime The issue time, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withIssueTime(final @Nullable Instant issueTime) {
		this.issueTime = issueTime;
		return this;
	}
	
	
	@Override
	public @Nullable Issuer getIssuer() {
		return issuer;
	}
	
	
	/**
	 * Sets the issuer.
	 *
	 * @param issuer The issuer, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withIssuer(final @Nullable Issuer issuer) {
		this.issuer = issuer;
		return this;
	}
	
	
	@Override
	public @Nullable List<Audience> getAudienceList() {
		return audienceList;
	}
	
	
	/**
	 * Sets the audience list.
	 *
	 * @param audienceList The audience list, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withAudienceList(final @Nullable List<Audience> audienceList) {
		this.audienceList = audienceList;
		return this;
	}
	
	
	@Override
	public @Nullable SubjectType getSubjectType() {
		return subjectType;
	}
	
	
	/**
	 * Sets the subject type.
	 *
	 * @param subjectType The subject type, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withSubjectType(final @Nullable SubjectType subjectType) {
		this.subjectType = subjectType;
		return this;
	}
	
	
	/**
	 * Returns the local subject. If none was set and the subject type
	 * isn't pairwise, the subject is the local subject.
	 *
	 * @return The local subject, {@code null} if not specified.
	 */
	@Override
	public @Nullable Subject getLocalSubject() {
		if (localSubject != null || SubjectType.PAIRWISE.equals(subjectType)) {
			return localSubject;
		}
		return subject;
	}
	
	
	/**
	 * Sets the local subject.
	 *
	 * @param localSubject The local subject, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withLocalSubject(final @Nullable Subject localSubject) {
		this.localSubject = localSubject;
		return this;
	}
	
	
	@Override
	public @Nullable JWTID getJWTID() {
		return jwtID;
	}
	
	
	/**
	 * Sets the JWT ID.
	 *
	 * @param jwtID The JWT ID, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withJWTID(final @Nullable JWTID jwtID) {
		this.jwtID = jwtID;
		return this;
	}
	
	
	@Override
	public @Nullable Set<String> getClaimNames() {
		return claimNames;
	}
	
	
	/**
	 * Sets the claim names.
	 *
	 * @param claimNames The claim names, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withClaimNames(final @Nullable Set<String> claimNames) {
		this.claimNames = claimNames;
		return this;
	}
	
	
	@Override
	public @Nullable List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}
	
	
	/**
	 * Sets the claims locales.
	 *
	 * @param claimsLocales The claims locales, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withClaimsLocales(final @Nullable List<LangTag> claimsLocales) {
		this.claimsLocales = claimsLocales;
		return this;
	}
	
	
	@Override
	public @Nullable JSONObject getPresetClaims() {
		return presetClaims;
	}
	
	
	/**
	 * Sets the preset claims.
	 *
	 * @param presetClaims The preset claims, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withPresetClaims(final @Nullable JSONObject presetClaims) {
		this.presetClaims = presetClaims;
		return this;
	}
	
	
	@Override
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	/**
	 * Sets the data.
	 *
	 * @param data The data, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withData(final @Nullable JSONObject data) {
		this.data = data;
		return this;
	}
	
	
	@Override
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}
	
	
	/**
	 * Sets the claims data.
	 *
	 * @param claimsData The claims data, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withClaimsData(final @Nullable JSONObject claimsData) {
		this.claimsData = claimsData;
		return this;
	}
	
	
	@Override
	public @Nullable X509CertificateConfirmation getClientCertificateConfirmation() {
		return clientCertificateConfirmation;
	}
	
	
	/**
	 * Sets the client X.509 certificate confirmation.
	 *
	 * @param clientCertificateConfirmation The client X.509 certificate confirmation, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withClientCertificateConfirmation(final @Nullable X509CertificateConfirmation clientCertificateConfirmation) {
		this.clientCertificateConfirmation = clientCertificateConfirmation;
		return this;
	}
	
	
	@Override
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation() {
		return jwkThumbprintConfirmation;
	}
	
	
	/**
	 * Sets the JWK thumbprint confirmation.
	 *
	 * @param jwkThumbprintConfirmation The JWK thumbprint confirmation, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withJWKThumbprintConfirmation(final @Nullable JWKThumbprintConfirmation jwkThumbprintConfirmation) {
		this.jwkThumbprintConfirmation = jwkThumbprintConfirmation;
		return this;
	}
	
	
	@Override
	public @Nullable String getSubjectSessionKey() {
		return subjectSessionKey;
	}
	
	
	/**
	 * Sets the subject session key.
	 *
	 * @param subjectSessionKey The subject session key, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withSubjectSessionkey(final @Nullable String subjectSessionKey) {
		this.subjectSessionKey = subjectSessionKey;
		return this;
	}
	
	
	@Override
	public @Nullable Map<String, Object> getOtherTopLevelParameters() {
		return otherTopLevelParameters;
	}
	
	
	/**
	 * Sets the other top-level parameters.
	 *
	 * @param otherTopLevelParameters The other top-level parameters, {@code null} if not specified.
	 *
	 * @return This object.
	 */
	public MutableAccessTokenAuthorization withOtherTopLevelParameters(final @Nullable Map<String, Object> otherTopLevelParameters) {
		this.otherTopLevelParameters = otherTopLevelParameters;
		return this;
	}
	
	
	@Override
	public String toString() {
		return "MutableAccessTokenAuthorization{sub=" + subject +
			", act=" + actor +
			", client_id=" + clientID +
			", scope=" + scope +
			", exp=" + expirationTime +
			", iat=" + issueTime +
			", iss=" + issuer +
			", aud=" + audienceList +
			", ats=" + subjectType +
			", jti=" + jwtID +
			", clm=" + claimNames +
			", cll=" + claimsLocales +
			", sik=" + (subjectSessionKey != null ? "***" : null) +
			", oth=" + otherTopLevelParameters +
			"}";
	}
}
