/*
 * Converts an access token authorization into a JWT claims set by copying each present field into
 * one builder. A null or empty field adds no claim at all. The registered claims sub, exp, iat,
 * iss, aud and jti go through the builder's typed setters. The other fields go under short custom
 * names (act, cid, scp, ats, clm, cll, uip, sik, dat), plus whatever name the certificate
 * confirmation supplies.
 */
package com.nimbusds.authzstore.rest;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import net.minidev.json.JSONObject;

public class AccessTokenAuthorizationFormatter {


	/**
	 * Returns a JWT claims set with the claims of the specified token
	 * authorization.
	 *
	 * <p>Example:
	 *
	 * <pre>
	 * {"sub":"alice",
	 *  "act":{"sub":"admin-0123"},
	 *  "cid":"080302",
	 *  "scp":["openid","phone"],
	 *  "exp":1.8283704E9,
	 *  "iat":1.534164216E9,
	 *  "ats":"PAIRWISE",
	 *  "jti":"4684db6c-9cb7-4b90-8cf0-4b89250d14c3",
	 *  "clm":["name","email","phone"],
	 *  "cll":["en-GB","sv-SE"],
	 *  "uip":{"ip":"192.168.42.6"},
	 *  "sik":"abc+Xzi69olsO2Rh+LofeWuxrW5qLdo4A/yhrpfe9n0=",
	 *  "dat":{"acr":1},
	 *  "cnf":{
	 *    "x5t#S256":"bwcK0esc3ACC3DB2Y5_lESsXE8o9ltc05O89jdN-dg2"
	 *  }
	 * }
	 * </pre>
	 *
	 * @param tokenAuthz Token authorization. Must not be {@code null}.
	 *
	 * @return The JWT claims set.
	 */
	public static JWTClaimsSet toJWTClaimsSet(final AccessTokenAuthorization tokenAuthz) {

		JWTClaimsSet.Builder b = new JWTClaimsSet.Builder();

		if (tokenAuthz.getSubject() != null) {
			b.subject(tokenAuthz.getSubject().getValue());
		}
		if (tokenAuthz.getActor() != null) {
			b.claim("act", tokenAuthz.getActor().toJSONObject());
		}
		if (tokenAuthz.getClientID() != null) {
			b.claim("cid", tokenAuthz.getClientID().getValue());
		}
		// An empty scope is treated the same as a null one, so no scp claim is written and a
		// reader cannot tell the two cases apart.
		if (CollectionUtils.isNotEmpty(tokenAuthz.getScope())) {
			b.claim("scp", tokenAuthz.getScope().toStringList());
		}
		if (tokenAuthz.getExpirationTime() != null) {
			// The Instant is converted to a Date for the builder; the JWT carries it in seconds,
			// as the example's exp of 1.8283704E9 shows.
			b.expirationTime(Date.from(tokenAuthz.getExpirationTime()));
		}
		if (tokenAuthz.getIssueTime() != null) {
			b.issueTime(Date.from(tokenAuthz.getIssueTime()));
		}
		if (tokenAuthz.getIssuer() != null) {
			b.issuer(tokenAuthz.getIssuer().getValue());
		}
		if (CollectionUtils.isNotEmpty(tokenAuthz.getAudienceList())) {
			b.audience(Audience.toStringList(tokenAuthz.getAudienceList()));
		}
		if (tokenAuthz.getSubjectType() != null) {
			// The subject type's string form is upper-cased, so a pairwise type appears as
			// "PAIRWISE", as in the example.
			b.claim("ats", tokenAuthz.getSubjectType().toString().toUpperCase());
		}
		if (tokenAuthz.getJWTID() != null) {
			b.jwtID(tokenAuthz.getJWTID().getValue());
		}
		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimNames())) {
			// The claim names are copied into a new list in their iteration order, so the claim
			// holds a list rather than the authorization's own collection.
			b.claim("clm", new LinkedList<>(tokenAuthz.getClaimNames()));
		}
		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimsLocales())) {
			b.claim("cll", LangTagUtils.toStringList(tokenAuthz.getClaimsLocales()));
		}
		// Preset claims and data are added as whole maps, so each nests as one JSON object under
		// uip and dat.
		if (MapUtils.isNotEmpty(tokenAuthz.getPresetClaims())) {
			b.claim("uip", tokenAuthz.getPresetClaims());
		}
		if (tokenAuthz.getSubjectSessionKey() != null) {
			b.claim("sik", tokenAuthz.getSubjectSessionKey());
		}
		if (MapUtils.isNotEmpty(tokenAuthz.getData())) {
			b.claim("dat", tokenAuthz.getData());
		}
		if (tokenAuthz.getClientCertificateConfirmation() != null) {

			// The confirmation supplies both the claim name and its JSON object, for example cnf
			// holding an x5t#S256 certificate thumbprint.
			Map.Entry<String,JSONObject> cnf = tokenAuthz.getClientCertificateConfirmation().toJWTClaim();

			b.claim(cnf.getKey(), cnf.getValue());
		}
		return b.build();
	}
}
