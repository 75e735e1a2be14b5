package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.time.Instant;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * Access token authorisation support.
 */
public class AccessTokenAuthorizationSupport {
	
	
	
	/**
	 * Converts an access token authorisation to an authorisation record.
	 * The {@link AuthorizationRecord#getClaimsLocales() claims locales}
	 * and {@link AuthorizationRecord#getIssuer() issuer} are copied over.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 *
	 * @return The authorisation record.
	 */
	public static AuthorizationRecord toAuthorizationRecord(final AccessTokenAuthorization tokenAuthz) {
		// Expiration time, JWT ID, claims data, certificate confirmation, subject session key and
		// other top-level parameters have no record counterpart and are dropped. toJSONObject adds
		// them back separately.
		ModifiableAuthorizationRecord authzRecord = new ModifiableAuthorizationRecord(tokenAuthz.getSubject(), tokenAuthz.getClientID());
		authzRecord.setActor(tokenAuthz.getActor());
		authzRecord.setScope(tokenAuthz.getScope());
		authzRecord.setIssueDate(tokenAuthz.getIssueTime());
		authzRecord.setIssuer(tokenAuthz.getIssuer());
		authzRecord.setAudienceList(tokenAuthz.getAudienceList());
		// Only overwrites when a subject type is present, leaving the record untouched on null.
		if (tokenAuthz.getSubjectType() != null)
			authzRecord.setAccessTokenSubjectType(tokenAuthz.getSubjectType());
		authzRecord.setClaimNames(tokenAuthz.getClaimNames());
		authzRecord.setClaimsLocales(tokenAuthz.getClaimsLocales());
		authzRecord.setPresetUserInfoClaims(tokenAuthz.getPresetClaims());
		authzRecord.setData(tokenAuthz.getData());
		return authzRecord;
	}
	
	
	/**
	 * Converts an authorisation record to an access token authorisation.
	 * The {@link AuthorizationRecord#getIssuer() issuer} claim is
	 * copied over.
	 *
	 * @param authzRecord The authorisation record. Must not be
	 *                    {@code null}.
	 *
	 * @return The access token authorisation.
	 */
	public static AccessTokenAuthorization from(final AuthorizationRecord authzRecord) {
		// Not a full inverse of toAuthorizationRecord: the token-only fields stay unset here, and
		// parse restores them from the JSON.
		return new MutableAccessTokenAuthorization()
			.withSubject(authzRecord.getSubject())
			.withActor(authzRecord.getActor())
			.withClientID(authzRecord.getClientID())
			.withScope(authzRecord.getScope())
			.withIssueTime(authzRecord.getIssueDate())
			.withIssuer(authzRecord.getIssuer())
			.withAudienceList(authzRecord.getAudienceList())
			.withSubjectType(authzRecord.getAccessTokenSubjectType())
			.withClaimNames(authzRecord.getClaimNames())
			.withClaimsLocales(authzRecord.getClaimsLocales())
			.withPresetClaims(authzRecord.getPresetUserInfoClaims())
			.withData(authzRecord.getData());
	}
	
	
	/**
	 * Returns JSON object representation of an access token authorisation.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 *
	 * @return The corresponding JSON object.
	 */
	public static JSONObject toJSONObject(final AccessTokenAuthorization tokenAuthz) {
		JSONObject o = AccessTokenAuthorizationSupport.toAuthorizationRecord(tokenAuthz).toJSONObject();
		// Strips record-only members so the object holds just the token authorisation fields. The
		// token-only members below then share the same flat object.
		o.remove("ate");
		o.remove("atc");
		o.remove("lng");
		o.remove("irt");
		o.remove("rtl");
		if (tokenAuthz.getExpirationTime() != null)
			o.put("exp", tokenAuthz.getExpirationTime().getEpochSecond());
		if (tokenAuthz.getJWTID() != null)
			o.put("jti", tokenAuthz.getJWTID().getValue());
		if (tokenAuthz.getClaimsData() != null)
			o.put("cld", tokenAuthz.getClaimsData());
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			// The confirmation is written under the claim name it supplies itself. parse reads it
			// back from the whole object.
			final Map.Entry<String, JSONObject> cnf = tokenAuthz.getClientCertificateConfirmation().toJWTClaim();
			o.put(cnf.getKey(), cnf.getValue());
		}
		if (tokenAuthz.getSubjectSessionKey() != null)
			o.put("sik", tokenAuthz.getSubjectSessionKey());
		// An empty map is omitted, so after parsing the other top-level parameters stay unset
		// rather than empty.
		if (MapUtils.isNotEmpty(tokenAuthz.getOtherTopLevelParameters())) {
			JSONObject oth = new JSONObject(tokenAuthz.getOtherTopLevelParameters());
			o.put("oth", oth);
		}
		return o;
	}
	
	
	/**
	 * Recreates an access token authorisation from a JSON object.
	 *
	 * @param jsonObject The access token authorisation JSON object. Must
	 *                   not be {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AccessTokenAuthorization parse(final JSONObject jsonObject)
		throws ParseException {
		
		// The record is parsed from the same object first and the token-only members are read on
		// top. A new token field must not reuse a record member name.
		AuthorizationRecord authzRecord = ModifiableAuthorizationRecord.parse(jsonObject);
		MutableAccessTokenAuthorization tokenAuthz = new MutableAccessTokenAuthorization(AccessTokenAuthorizationSupport.from(authzRecord));
		
		if (jsonObject.get("exp") != null)
			tokenAuthz.withExpirationTime(Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "exp")));
		if (jsonObject.get("jti") != null)
			tokenAuthz.withJWTID(new JWTID(JSONObjectUtils.getString(jsonObject, "jti")));
		if (jsonObject.get("cld") != null)
			tokenAuthz.withClaimsData(JSONObjectUtils.getJSONObject(jsonObject, "cld"));
		// Unlike the other fields, this is called without a presence check.
		tokenAuthz.withClientCertificateConfirmation(X509CertificateConfirmation.parse(jsonObject));
		if (jsonObject.get("sik") != null)
			tokenAuthz.withSubjectSessionkey(JSONObjectUtils.getString(jsonObject, "sik"));
		if (jsonObject.get("oth") != null)
			tokenAuthz.withOtherTopLevelParameters(JSONObjectUtils.getJSONObject(jsonObject, "oth"));
		return tokenAuthz;
	}
	
	
	/**
	 * Recreates an access token authorisation from a JSON object serialised
	 * string.
	 *
	 * @param json The JSON object serialised string. Must not be
	 *             {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AccessTokenAuthorization parse(final String json)
		throws ParseException {
		// Malformed JSON raises ParseException from the parse step.
		return parse(JSONObjectUtils.parse(json));
	}
}
