package com.nimbusds.authzstore;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Mutable authorization record.
 *
 * <p>Adds the refresh token, its issue date and the update date to the
 * base authorization.
 */
public class ModifiableAuthorizationRecord
	extends BaseAuthorization
	implements AuthorizationRecord {


	/**
	 * The refresh token, {@code null} if none.
	 */
	private @Nullable RefreshToken refreshToken;


	/**
	 * The refresh token issue date, {@code null} if none.
	 */
	private @Nullable Instant refreshTokenIssueDate;


	/**
	 * The date and time when the authorisation was last accessed and
	 * updated, {@code null} if none.
	 */
	private @Nullable Instant updateDate;


	/**
	 * Creates a new modifiable authorization.
	 *
	 * @param resourceOwnerSubject The resource owner subject. Must not
	 *                             be {@code null}.
	 * @param clientID             The client identifier. May not be
	 *                             {@code null}.
	 */
	public ModifiableAuthorizationRecord(final Subject resourceOwnerSubject,
					     final ClientID clientID) {
	
		super(resourceOwnerSubject, clientID);
	}


	/**
	 * Creates a copy of the specified base authorization as a modifiable
	 * authorization record.
	 *
	 * @param baseAuthz The base authorization to copy. Must not be
	 *                  {@code null}.
	 */
	public ModifiableAuthorizationRecord(final ReadOnlyBaseAuthorization baseAuthz) {

		// Subject and client ID go through the two-argument constructor. Every other field is then
		// copied through its setter.
		this(baseAuthz.getSubject(), baseAuthz.getClientID());

		setActor(baseAuthz.getActor());
		// The scope is added into a new Scope, so later changes to this record's scope do not
		// reach the source's scope object. The copy is shallow: the scope values themselves are
		// shared.
		if (baseAuthz.getScope() != null) {
			Scope scope = new Scope();
			scope.addAll(baseAuthz.getScope());
			setScope(scope);
		}
		if (baseAuthz.getSavedScope() != null) {
			Scope scope = new Scope();
			scope.addAll(baseAuthz.getSavedScope());
			setSavedScope(scope);
		}
		setLongLived(baseAuthz.isLongLived());
		setIssuesRefreshToken(baseAuthz.issuesRefreshToken());
		setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		setAccessTokenJWSAlg(baseAuthz.getAccessTokenJWSAlg());
		setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		setIssuer(baseAuthz.getIssuer());
		setIssueDate(baseAuthz.getIssueDate());

		// When the source list is null the setter is skipped. A non-null list is copied into a new
		// ArrayList.
		if (baseAuthz.getAudienceList() != null) {
			List<Audience> audienceList = new ArrayList<>(baseAuthz.getAudienceList());
			setAudienceList(audienceList);
		}

		setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());
		if (baseAuthz.getClaimNames() != null) {
			Set<String> userInfoClaimNames = new HashSet<>(baseAuthz.getClaimNames());
			setClaimNames(userInfoClaimNames);
		}
		if (baseAuthz.getSavedClaimNames() != null) {
			Set<String> userInfoClaimNames = new HashSet<>(baseAuthz.getSavedClaimNames());
			setSavedClaimNames(userInfoClaimNames);
		}
		if (baseAuthz.getClaimsLocales() != null) {
			List<LangTag> userInfoClaimsLocales = new ArrayList<>(baseAuthz.getClaimsLocales());
			setClaimsLocales(userInfoClaimsLocales);
		}
		// Claims data is passed to the setter without first being put into a new object, unlike
		// the preset claims and data below.
		setClaimsData(baseAuthz.getClaimsData());
		if (baseAuthz.getPresetUserInfoClaims() != null) {
			JSONObject presetUserInfoClaims = new JSONObject();
			// putAll gives only a top-level copy: nested JSON objects and arrays stay shared with
			// the source.
			presetUserInfoClaims.putAll(baseAuthz.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}

		if (baseAuthz.getData() != null) {
			JSONObject data = new JSONObject();
			data.putAll(baseAuthz.getData());
			setData(data);
		}
	}


	/**
	 * Creates a copy of the specified authorization record as a modifiable
	 * authorization record.
	 *
	 * @param authorizationRecord The authorization record to copy. Must not
	 *                            be {@code null}.
	 */
	public ModifiableAuthorizationRecord(final AuthorizationRecord authorizationRecord) {

		// Unlike the base-authorization copy, this overload also carries over the refresh token,
		// its issue date and the update date.
		this(authorizationRecord.getSubject(), authorizationRecord.getClientID());

		setActor(authorizationRecord.getActor());
		if (authorizationRecord.getScope() != null) {
			Scope scope = new Scope();
			scope.addAll(authorizationRecord.getScope());
			setScope(scope);
		}
		if (authorizationRecord.getSavedScope() != null) {
			Scope scope = new Scope();
			scope.addAll(authorizationRecord.getSavedScope());
			setSavedScope(scope);
		}
		setLongLived(authorizationRecord.isLongLived());
		setIssuesRefreshToken(authorizationRecord.issuesRefreshToken());
		setRefreshTokenLifetime(authorizationRecord.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(authorizationRecord.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(authorizationRecord.rotatesRefreshToken());
		setRefreshToken(authorizationRecord.getRefreshToken());
		setRefreshTokenIssueDate(authorizationRecord.getRefreshTokenIssueDate());
		setAccessTokenLifetime(authorizationRecord.getAccessTokenLifetime());
		setAccessTokenEncoding(authorizationRecord.getAccessTokenEncoding());
		setAccessTokenJWSAlg(authorizationRecord.getAccessTokenJWSAlg());
		setIssuesEncryptedAccessToken(authorizationRecord.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(authorizationRecord.getAccessTokenSubjectType());
		setIssuer(authorizationRecord.getIssuer());
		setIssueDate(authorizationRecord.getIssueDate());
		setUpdateDate(authorizationRecord.getUpdateDate());

		if (authorizationRecord.getAudienceList() != null) {
			List<Audience> audienceList = new ArrayList<>(authorizationRecord.getAudienceList());
			setAudienceList(audienceList);
		}

		setAllowsIDTokenRefresh(authorizationRecord.allowsIDTokenRefresh());
		if (authorizationRecord.getClaimNames() != null) {
			Set<String> userInfoClaimNames = new HashSet<>(authorizationRecord.getClaimNames());
			setClaimNames(userInfoClaimNames);
		}
		if (authorizationRecord.getSavedClaimNames() != null) {
			Set<String> userInfoClaimNames = new HashSet<>(authorizationRecord.getSavedClaimNames());
			setSavedClaimNames(userInfoClaimNames);
		}
		if (authorizationRecord.getClaimsLocales() != null) {
			List<LangTag> userInfoClaimsLocales = new ArrayList<>(authorizationRecord.getClaimsLocales());
			setClaimsLocales(userInfoClaimsLocales);
		}
		setClaimsData(authorizationRecord.getClaimsData());
		if (authorizationRecord.getPresetUserInfoClaims() != null) {
			JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(authorizationRecord.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}

		if (authorizationRecord.getData() != null) {
			JSONObject data = new JSONObject();
			data.putAll(authorizationRecord.getData());
			setData(data);
		}
	}


	@Override
	public @Nullable RefreshToken getRefreshToken() {

		return refreshToken;
	}


	/**
	 * Sets the refresh token.
	 *
	 * @param refreshToken The refresh token, {@code null} if none.
	 */
	public void setRefreshToken(@Nullable final RefreshToken refreshToken) {

		this.refreshToken = refreshToken;
	}


	@Override
	public @Nullable Instant getRefreshTokenIssueDate() {

		return refreshTokenIssueDate;
	}


	/**
	 * Sets the refresh token issue date.
	 *
	 * @param refreshTokenIssueDate The refresh token issue date,
	 *                              {@code null} if none.
	 */
	public void setRefreshTokenIssueDate(@Nullable final Instant refreshTokenIssueDate) {

		this.refreshTokenIssueDate = refreshTokenIssueDate;
	}


	@Override
	public @Nullable Instant getUpdateDate() {

		return updateDate;
	}


	/**
	 * Sets the date and time when the authorisation was last accessed
	 * and updated.
	 *
	 * @param updateDate The date and time when the authorisation was last
	 *                   accessed and updated, {@code null} if none.
	 */
	public void setUpdateDate(@Nullable final Instant updateDate) {

		this.updateDate = updateDate;
	}


	/**
	 * Updates the authorization record timestamps.
	 *
	 * @param previousVersion  The previous version of the authorization
	 *                         record, {@code null} if none.
	 */
	public void updateTimestamps(@Nullable final AuthorizationRecord previousVersion) {

		if (previousVersion != null) {

			// These checks run only when the JVM has assertions enabled (-ea). Otherwise a
			// previous version with a different subject or client is not detected here.
			assert previousVersion.getSubject().equals(getSubject());
			assert previousVersion.getClientID().equals(getClientID());

			// The issue date is taken from the previous version, so re-saving keeps the original
			// issue time. With no previous version, the current issue date is left as it is.
			setIssueDate(previousVersion.getIssueDate());
		}

		// The update date is always reset to the current time, whether or not there is a previous
		// version.
		updateDate = Instant.now();
	}


	/**
	 * Discards the specified attribute(s).
	 *
	 * @param discardSpec The specification of the attribute(s) to discard,
	 *                    {@code null} if none.
	 */
	public void discardAttributes(@Nullable final Set<String> discardSpec) {
	
		// A null or empty spec changes nothing.
		if (CollectionUtils.isEmpty(discardSpec)) {
			return;
		}
	
		// Only these six attribute names have an effect. Any other names in the spec are ignored.
		if (discardSpec.contains(BaseAuthorization.ISS)) {
			setIssuer(null);
		}
		if (discardSpec.contains(BaseAuthorization.IAT)) {
			setIssueDate(null);
		}
		if (discardSpec.contains(UAT)) {
			setUpdateDate(null);
		}
		if (discardSpec.contains(SCS)) {
			setSavedScope(null);
		}
		if (discardSpec.contains(CLS)) {
			setSavedClaimNames(null);
		}
		if (discardSpec.contains(UIP)) {
			setPresetUserInfoClaims(null);
		}
	}


	@Override
	public JSONObject toJSONObject() {

		// Each of the three fields is written only when non-null, so an absent value has no key
		// rather than a JSON null.
		JSONObject o = super.toJSONObject();

		if (refreshToken != null) {
			o.put("rft", refreshToken.getValue());
		}

		if (refreshTokenIssueDate != null) {
			// Only whole epoch seconds are stored: an instant 12.75 s after the epoch is written
			// as 12. A record parsed back from this JSON can therefore differ from the original in
			// equals.
			o.put("rti", refreshTokenIssueDate.getEpochSecond());
		}

		if (updateDate != null) {
			o.put("uat", updateDate.getEpochSecond());
		}

		return o;
	}


	@Override
	public boolean equals(@Nullable Object o) {

		if (this == o) return true;
		if (!(o instanceof ModifiableAuthorizationRecord)) return false;
		// The base fields are compared first; the three fields of this class are compared after
		// that.
		if (!super.equals(o)) return false;

		final ModifiableAuthorizationRecord record = (ModifiableAuthorizationRecord) o;

		if (! Objects.equals(refreshToken, record.refreshToken)) return false;
		if (! Objects.equals(refreshTokenIssueDate, record.refreshTokenIssueDate))
			return false;
		return Objects.equals(updateDate, record.updateDate);
	}


	@Override
	public int hashCode() {

		int result = super.hashCode();
		result = 31 * result + (refreshToken != null ? refreshToken.hashCode() : 0);
		result = 31 * result + (refreshTokenIssueDate != null ? refreshTokenIssueDate.hashCode() : 0);
		result = 31 * result + (updateDate != null ? updateDate.hashCode() : 0);
		return result;
	}


	/**
	 * Parses a modifiable authorization record from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The modifiable authorization record.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ModifiableAuthorizationRecord parse(final JSONObject jsonObject)
		throws ParseException {

		// A ParseException from the base fields propagates before any field of this class is read.
		BaseAuthorization baseAuthz = BaseAuthorization.parse(jsonObject);
		ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(baseAuthz.getSubject(), baseAuthz.getClientID());
		authzRec.setActor(baseAuthz.getActor());
		// Values from the parsed base are set without copying, because baseAuthz is a local object
		// that never leaves this method.
		authzRec.setScope(baseAuthz.getScope());
		authzRec.setSavedScope(baseAuthz.getSavedScope());
		authzRec.setLongLived(baseAuthz.isLongLived());
		authzRec.setIssuesRefreshToken(baseAuthz.issuesRefreshToken());
		authzRec.setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		authzRec.setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		authzRec.setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		if (jsonObject.containsKey("rft")) {
			authzRec.setRefreshToken(new RefreshToken(JSONObjectUtils.getString(jsonObject, "rft")));
		}
		if (jsonObject.containsKey("rti")) {
			long t = JSONObjectUtils.getLong(jsonObject, "rti");
			// A zero or negative value counts as absent, so an issue date at or before the epoch
			// is never restored.
			if (t > 0) {
				authzRec.setRefreshTokenIssueDate(Instant.ofEpochSecond(t));
			}
		}
		authzRec.setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		authzRec.setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		authzRec.setAccessTokenJWSAlg(baseAuthz.getAccessTokenJWSAlg());
		authzRec.setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		authzRec.setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		authzRec.setIssuer(baseAuthz.getIssuer());
		authzRec.setIssueDate(baseAuthz.getIssueDate());
		if (jsonObject.containsKey("uat")) {
			long t = JSONObjectUtils.getLong(jsonObject, "uat");
			// As with the refresh token issue date, 0 or less leaves the update date null.
			if (t > 0) {
				authzRec.setUpdateDate(Instant.ofEpochSecond(t));
			}
		}
		authzRec.setAudienceList(baseAuthz.getAudienceList());
		authzRec.setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());
		authzRec.setClaimNames(baseAuthz.getClaimNames());
		authzRec.setSavedClaimNames(baseAuthz.getSavedClaimNames());
		authzRec.setClaimsLocales(baseAuthz.getClaimsLocales());
		authzRec.setClaimsData(baseAuthz.getClaimsData());
		authzRec.setPresetUserInfoClaims(baseAuthz.getPresetUserInfoClaims());
		authzRec.setData(baseAuthz.getData());

		return authzRec;
	}


	/**
	 * Parses a modifiable authorization record from the specified JSON
	 * object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not be
	 *                         {@code null}.
	 *
	 * @return The modifiable authorization record.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static ModifiableAuthorizationRecord parse(final String jsonObjectString)
		throws ParseException {

		// Malformed JSON fails here with a ParseException, before any field is parsed.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
