package com.nimbusds.authzstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base authorisation record. May be used as a starting point for custom
 * authorisation record classes.
 */
public class BaseAuthorization implements ReadOnlyBaseAuthorization {
	
	
	/**
	 * The authorised subject. Required.
	 */
	private final Subject subject;
	
	
	/**
	 * The actor (authorised subject delegation or impersonation). Optional.
	 */
	@Nullable
	private Actor actor;
	
	
	/**
	 * The authorised client. Required.
	 */
	private final ClientID clientID;
	
	
	/**
	 * The authorised scope. Optional.
	 */
	@Nullable
	private Scope scope;
	
	
	/**
	 * The saved scope. Optional.
	 */
	@Nullable
	private Scope savedScope;
	
	
	/**
	 * Long-lived credentials (e.g. a longer duration access token) flag.
	 * Optional, defaults to {@code false}.
	 */
	private boolean longLived = false;
	
	
	/**
	 * The flag for the issuance of refresh tokens. Optional, defaults to
	 * {@code false}.
	 */
	private boolean issuesRefreshToken = false;
	
	
	/**
	 * The refresh token lifetime, in seconds. Optional. Absence
	 * indicates that the default refresh token lifetime will be applied.
	 */
	private Optional<Long> refreshTokenLifetime = Optional.empty();
	
	
	/**
	 * The maximum idle time for refreshing a token. A value of zero
	 * indicates there is no maximum. Optional, defaults to 0.
	 */
	private long refreshTokenMaxIdleTime = 0;
	
	
	/**
	 * The flag for refresh token rotation. Optional. Absence indicates
	 * that the default refresh token rotation policy established by the
	 * configuration will be applied.
	 */
	private Optional<Boolean> rotatesRefreshToken = Optional.empty();
	
	
	/**
	 * The flag for allowing ID Token refresh, in addition to the access
	 * token refresh. Optional, defaults to {@code false}.
	 */
	private boolean allowsIDTokenRefresh = false;
	
	
	/**
	 * The access token lifetime. Optional. Absence indicates that the
	 * default access token lifetime will be applied.
	 */
	private Optional<Long> accessTokenLifetime = Optional.empty();
	
	
	/**
	 * The access token encoding. Optional, defaults to self-contained.
	 */
	private TokenEncoding accessTokenEncoding = TokenEncoding.SELF_CONTAINED;
	
	
	/**
	 * The access token JWS algorithm. Applies to self-contained token
	 * encoding only.
	 */
	@Nullable
	private JWSAlgorithm accessTokenJWSAlg;
	
	
	/**
	 * The flag for the encryption of self-contained access tokens.
	 * Optional, defaults to {@code false}. Applies to self-contained
	 * token encoding only.
	 */
	private boolean issuesEncryptedAccessToken = false;
	
	
	/**
	 * The access token subject type. Required, defaults to public.
	 */
	private SubjectType accessTokenSubjectType = SubjectType.PUBLIC;
	
	
	/**
	 * The access token issuer (for self-contained tokens).
	 */
	@Nullable
	private Issuer issuer;
	
	
	/**
	 * The access token issue date (for self-contained tokens).
	 */
	@Nullable
	private Instant issueDate;
	
	
	/**
	 * The access token audience list (for self-contained tokens).
	 * Optional.
	 */
	@Nullable
	private List<Audience> audienceList;
	
	
	/**
	 * The UserInfo claim names. Optional.
	 */
	@Nullable
	private Set<String> claimNames;
	
	
	/**
	 * The saved UserInfo claim names. Optional, defaults to {@code
	 * null}.
	 */
	@Nullable
	private Set<String> savedClaimNames;
	
	
	/**
	 * Preference order of the UserInfo claims locales. Optional.
	 * 
	 * @see ReadOnlyBaseAuthorization#getClaimsLocales()
	 */
	@Nullable
	private List<LangTag> claimsLocales;
	
	
	/**
	 * The UserInfo claims data JSON object. Optional.
	 */
	@Nullable
	private JSONObject claimsData;
	
	
	/**
	 * The preset UserInfo claims JSON object keyed by the preset claim
	 * names. Optional.
	 */
	@Nullable
	private JSONObject presetUserInfoClaims;
	
	
	/**
	 * Custom data associated with the authorisation. Optional.
	 * 
	 * @see ReadOnlyBaseAuthorization#getData()
	 */
	@Nullable
	private JSONObject data;
	
	
	/**
	 * Creates a new base authorisation record.
	 *
	 * @param subject The authorised subject. Required, not {@code null}.
	 * @param clientID The authorised client. Required, not {@code null}.
	 */
	public BaseAuthorization(final Subject subject, final ClientID clientID) {
		// Subject and client ID are the only values required at construction; a null for either
		// throws NullPointerException.
		this.subject = Objects.requireNonNull(subject);
		this.clientID = Objects.requireNonNull(clientID);
	}
	
	
	/**
	 * Creates a new base authorisation record using the specified one.
	 *
	 * @param authz The base authorisation record to use. Required, not
	 *              {@code null}.
	 */
	public BaseAuthorization(final ReadOnlyBaseAuthorization authz) {
		
		// Subject and client ID come from the source through the primary constructor, so its null
		// checks apply to the copy as well.
		this(authz.getSubject(), authz.getClientID());
		
		setActor(authz.getActor());
		
		// Scope, lists, sets and the JSON objects below are copied into new top-level containers,
		// so adding or removing entries in one record does not affect the other. The elements
		// themselves, and any nested JSON values, are still shared.
		if (authz.getScope() != null) {
			Scope scope = new Scope();
			scope.addAll(authz.getScope());
			setScope(scope);
		}
		
		if (authz.getSavedScope() != null) {
			Scope scope = new Scope();
			scope.addAll(authz.getSavedScope());
			setSavedScope(scope);
		}
		
		setLongLived(authz.isLongLived());
		setIssuesRefreshToken(authz.issuesRefreshToken());
		setRefreshTokenLifetime(authz.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(authz.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(authz.rotatesRefreshToken());
		setAllowsIDTokenRefresh(authz.allowsIDTokenRefresh());
		setAccessTokenLifetime(authz.getAccessTokenLifetime());
		setAccessTokenEncoding(authz.getAccessTokenEncoding());
		setAccessTokenJWSAlg(authz.getAccessTokenJWSAlg());
		setIssuesEncryptedAccessToken(authz.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(authz.getAccessTokenSubjectType());
		setIssuer(authz.getIssuer());
		setIssueDate(authz.getIssueDate());
		
		if (authz.getAudienceList() != null) {
			setAudienceList(new ArrayList<>(authz.getAudienceList()));
		}
		
		if (authz.getClaimNames() != null) {
			// Copying into a HashSet does not keep the source set's iteration order, so the "clm"
			// array may list names in a different order. Set equality is unaffected.
			setClaimNames(new HashSet<>(authz.getClaimNames()));
		}
		
		if (authz.getSavedClaimNames() != null) {
			setSavedClaimNames(new HashSet<>(authz.getSavedClaimNames()));
		}
		
		if (authz.getClaimsLocales() != null) {
			setClaimsLocales(new ArrayList<>(authz.getClaimsLocales()));
		}
		
		// The claims data object is assigned as is, so the new record and the source refer to the
		// same JSON object. Changes made through one are seen by the other.
		setClaimsData(authz.getClaimsData());
		
		if (authz.getPresetUserInfoClaims() != null) {
			JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(authz.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}
		
		if (authz.getData() != null) {
			JSONObject data = new JSONObject();
			data.putAll(authz.getData());
			setData(data);
		}
	}
	
	
	@Override
	public Subject getSubject() {
		return subject;
	}
	
	
	@Nullable
	@Override
	public Actor getActor() {
		return actor;
	}
	
	
	/**
	 * Sets the actor (authorised subject delegation or impersonation).
	 * Optional.
	 *
	 * @param actor The actor, {@code null} if not specified.
	 */
	public void setActor(@Nullable final Actor actor) {
		this.actor = actor;
	}
	
	
	@Override
	public ClientID getClientID() {
		return clientID;
	}
	
	
	@Nullable
	@Override
	public Scope getScope() {
		return scope;
	}
	
	
	/**
	 * Sets the authorised scope. Optional.
	 *
	 * @param scope The authorised scope, {@code null} if not specified.
	 */
	public void setScope(@Nullable final Scope scope) {
		this.scope = scope;
	}
	
	
	@Nullable
	@Override
	public Scope getSavedScope() {
		return savedScope;
	}
	
	
	/**
	 * Sets the saved scope. Optional.
	 *
	 * @param scope The saved scope, {@code null} if not specified.
	 */
	public void setSavedScope(@Nullable final Scope scope) {
		this.savedScope = scope;
	}
	
	
	@Override
	public boolean isLongLived() {
		return longLived;
	}
	
	
	/**
	 * Sets the long-lived credentials (e.g. a longer duration access
	 * token) flag. Optional, defaults to {@code false}.
	 *
	 * @param longLived {@code true} if long-lived credentials may be
	 *                  issued.
	 */
	public void setLongLived(final boolean longLived) {
		this.longLived = longLived;
	}
	
	
	@Override
	public boolean issuesRefreshToken() {
		return issuesRefreshToken;
	}
	
	
	/**
	 * Sets the issuing of a refresh token flag. Optional, defaults to
	 * {@code false}.
	 *
	 * @param issueRefreshToken {@code true} if a refresh token should be
	 *                          included in the access token response.
	 */
	public void setIssuesRefreshToken(final boolean issueRefreshToken) {
		this.issuesRefreshToken = issueRefreshToken;
	}
	
	
	@Override
	public Optional<Long> getRefreshTokenLifetime() {
		return refreshTokenLifetime;
	}
	
	
	/**
	 * Sets the refresh token lifetime, in seconds. Optional. Absence
	 * denoted by the empty optional indicates that the default refresh
	 * token lifetime will be applied.
	 *
	 * @param refreshTokenLifetime The refresh token lifetime, in
	 *                             seconds. May be empty. Required, not
	 *                             {@code null}.
	 */
	public void setRefreshTokenLifetime(final Optional<Long> refreshTokenLifetime) {
		// An empty Optional, not null, marks the default. The contained value is not range
		// checked, so a negative lifetime can be stored through this setter.
		this.refreshTokenLifetime = Objects.requireNonNull(refreshTokenLifetime);
	}
	
	
	/**
	 * Sets the refresh token lifetime, in seconds. Optional. Absence
	 * denoted by a value {@code < 0} indicates that the default
	 * refresh token lifetime will be applied.
	 *
	 * @param seconds The refresh token lifetime, in seconds. Negative if
	 *                the default should be applied.
	 */
	public void setRefreshTokenLifetime(final long seconds) {
		// Zero is kept as an explicit lifetime here, unlike setAccessTokenLifetime(long), where
		// zero means the default. For example, setRefreshTokenLifetime(0) stores 0, while
		// setRefreshTokenLifetime(-1) stores empty.
		if (seconds >= 0) {
			this.refreshTokenLifetime = Optional.of(seconds);
		} else {
			this.refreshTokenLifetime = Optional.empty();
		}
	}
	
	
	@Override
	public long getRefreshTokenMaxIdleTime() {
		return refreshTokenMaxIdleTime;
	}
	
	
	/**
	 * Sets the maximum idle time for refreshing a token. A value of zero
	 * indicates there is no maximum. Optional, defaults to 0.
	 *
	 * @param maxIdleTime The maximum idle time for refreshing a token,
	 *                    in seconds. A value of zero indicates there is
	 *                    no maximum.
	 */
	public void setRefreshTokenMaxIdle(final long maxIdleTime) {
		this.refreshTokenMaxIdleTime = maxIdleTime;
	}
	
	
	@Override
	public Optional<Boolean> rotatesRefreshToken() {
		return rotatesRefreshToken;
	}
	
	
	/**
	 * Sets the refresh token rotation flag. Optional. Absence denoted by
	 * the empty optional indicates that the default refresh token
	 * rotation policy will be applied.
	 *
	 * @param rotateRefreshToken The refresh token rotation flag. May be
	 *                           empty. Required, not {@code null}.
	 */
	public void setRotatesRefreshToken(final Optional<Boolean> rotateRefreshToken) {
		this.rotatesRefreshToken = Objects.requireNonNull(rotateRefreshToken);
	}
	
	
	@Override
	public boolean allowsIDTokenRefresh() {
		return allowsIDTokenRefresh;
	}
	
	
	/**
	 * Sets the flag for allowing ID Token refresh, in addition to the
	 * access token refresh. Optional, defaults to {@code false}.
	 *
	 * @param allowsRefresh {@code true} if refresh of ID Tokens is
	 *                      allowed.
	 */
	public void setAllowsIDTokenRefresh(final boolean allowsRefresh) {
		this.allowsIDTokenRefresh = allowsRefresh;
	}
	
	
	@Override
	public Optional<Long> getAccessTokenLifetime() {
		return accessTokenLifetime;
	}
	
	
	/**
	 * Sets the access token lifetime, in seconds. Optional. Absence
	 * indicated by the empty optional indicates that the default access
	 * token lifetime will be applied.
	 *
	 * @param lifetime The access token lifetime, in seconds. Required,
	 *                 not {@code null}.
	 */
	public void setAccessTokenLifetime(final Optional<Long> lifetime) {
		this.accessTokenLifetime = Objects.requireNonNull(lifetime);
	}
	
	
	/**
	 * Sets the access token lifetime, in seconds. Optional. A value
	 * &lt;= 0 indicates that the default access token lifetime will be
	 * applied.
	 *
	 * @param lifetime The access token lifetime, in seconds. Zero or
	 *                 negative if the default should be applied.
	 */
	public void setAccessTokenLifetime(final long lifetime) {
		// Only a positive value is stored; 0 and -1 both leave the lifetime empty so that the
		// default applies. The Optional overload performs no range check.
		if (lifetime > 0) {
			this.accessTokenLifetime = Optional.of(lifetime);
		} else {
			this.accessTokenLifetime = Optional.empty();
		}
	}
	
	
	@Override
	public TokenEncoding getAccessTokenEncoding() {
		return accessTokenEncoding;
	}
	
	
	/**
	 * Sets the access token encoding. Optional, defaults to
	 * self-contained.
	 *
	 * @param accessTokenEncoding The access token encoding. Required,
	 *                            not {@code null}.
	 */
	public void setAccessTokenEncoding(final TokenEncoding accessTokenEncoding) {
		this.accessTokenEncoding = Objects.requireNonNull(accessTokenEncoding);
	}
	
	
	@Override
	public boolean issuesEncryptedAccessToken() {
		return issuesEncryptedAccessToken;
	}
	
	
	/**
	 * Sets the access token JSON Web Signature (JWS) algorithm. Applies
	 * to {@link TokenEncoding#SELF_CONTAINED self-contained} access
	 * tokens only.
	 *
	 * @param jwsAlg The access token JWS algorithm, {@code null} if not
	 *               specified or token encoding is identifier.
	 */
	public void setAccessTokenJWSAlg(@Nullable final JWSAlgorithm jwsAlg) {
		this.accessTokenJWSAlg = jwsAlg;
	}
	
	
	@Nullable
	@Override
	public JWSAlgorithm getAccessTokenJWSAlg() {
		return accessTokenJWSAlg;
	}
	
	
	/**
	 * Sets the flag for the encryption of self-contained access tokens.
	 * Optional, defaults to {@code false}. Applies to
	 * {@link TokenEncoding#SELF_CONTAINED self-contained} access tokens
	 * only.
	 *
	 * @param encryptAccessToken {@code true} if self-contained access
	 *                           tokens should be encrypted.
	 */
	public void setIssuesEncryptedAccessToken(final boolean encryptAccessToken) {
		this.issuesEncryptedAccessToken = encryptAccessToken;
	}
	
	
	@Override
	public SubjectType getAccessTokenSubjectType() {
		return accessTokenSubjectType;
	}
	
	
	/**
	 * Sets the access token subject type. Required, defaults to
	 * {@link SubjectType#PUBLIC public}.
	 *
	 * @param subjectType The access token subject type. Required, not
	 *                    {@code null}.
	 */
	public void setAccessTokenSubjectType(final SubjectType subjectType) {
		this.accessTokenSubjectType = Objects.requireNonNull(subjectType);
	}
	
	
	@Nullable
	@Override
	public Issuer getIssuer() {
		return issuer;
	}
	
	
	/**
	 * Sets the access token issuer (for self-contained tokens).
	 *
	 * @param issuer The access token issuer, {@code null} if not
	 *               specified.
	 */
	public void setIssuer(@Nullable final Issuer issuer) {
		this.issuer = issuer;
	}
	
	
	@Nullable
	@Override
	public Instant getIssueDate() {
		return issueDate;
	}
	
	
	/**
	 * Sets the access token issue date (for self-contained tokens).
	 *
	 * @param issueDate The access token issue date, {@code null} if not
	 *                  specified.
	 */
	public void setIssueDate(@Nullable final Instant issueDate) {
		this.issueDate = issueDate;
	}
	
	
	@Nullable
	@Override
	public List<Audience> getAudienceList() {
		return audienceList;
	}
	
	
	/**
	 * Sets the access token audience list (for self-contained tokens).
	 * Optional.
	 *
	 * @param audienceList The access token audience list, {@code null}
	 *                     if not specified.
	 */
	public void setAudienceList(@Nullable final List<Audience> audienceList) {
		this.audienceList = audienceList;
	}
	
	
	@Nullable
	@Override
	public Set<String> getClaimNames() {
		return claimNames;
	}
	
	
	/**
	 * Sets the UserInfo claim names. Optional.
	 *
	 * @param claimNames The UserInfo claim names, {@code null} if not
	 *                   specified.
	 */
	public void setClaimNames(@Nullable final Set<String> claimNames) {
		this.claimNames = claimNames;
	}
	
	
	@Nullable
	@Override
	public Set<String> getSavedClaimNames() {
		return savedClaimNames;
	}
	
	
	/**
	 * Sets the saved UserInfo claim names. Optional, defaults to
	 * {@code null}.
	 *
	 * @param claimNames The saved UserInfo claim names, {@code null} if
	 *                   not specified.
	 */
	public void setSavedClaimNames(@Nullable final Set<String> claimNames) {
		this.savedClaimNames = claimNames;
	}
	
	
	@Nullable
	@Override
	public List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}
	
	
	/**
	 * Sets the preference order of the UserInfo claims locales.
	 * Optional.
	 *
	 * @param claimsLocales The claims locales in preference order,
	 *                      {@code null} if not specified.
	 */
	public void setClaimsLocales(@Nullable final List<LangTag> claimsLocales) {
		this.claimsLocales = claimsLocales;
	}


	@Nullable
	@Override
	public JSONObject getClaimsData() {
		return claimsData;
	}
	
	
	/**
	 * Sets the UserInfo claims data JSON object. Optional.
	 *
	 * @param claimsData The UserInfo claims data JSON object,
	 *                   {@code null} if not specified.
	 */
	public void setClaimsData(@Nullable final JSONObject claimsData) {
		this.claimsData = claimsData;
	}

	
	@Nullable
	@Override
	public JSONObject getPresetUserInfoClaims() {
		return presetUserInfoClaims;
	}
	
	
	/**
	 * Sets the preset UserInfo claims JSON object keyed by the preset
	 * claim names. Optional.
	 *
	 * @param presetUserInfoClaims The preset UserInfo claims JSON object,
	 *                             {@code null} if not specified.
	 */
	public void setPresetUserInfoClaims(@Nullable final JSONObject presetUserInfoClaims) {
		this.presetUserInfoClaims = presetUserInfoClaims;
	}
	
	
	@Nullable
	@Override
	public JSONObject getData() {
		return data;
	}
	
	
	/**
	 * Sets custom data associated with the authorisation. Optional.
	 * 
	 * @param data The custom data JSON object, {@code null} if not
	 *             specified.
	 */
	public void setData(@Nullable final JSONObject data) {
		this.data = data;
	}
	
	
	/**
	 * Applies defaults if not set: access token lifetime, refresh token
	 * lifetime, rotation policy, and issue date.
	 *
	 * @param config The configuration to use as the source of default
	 *               values. Required, not {@code null}.
	 */
	public void applyDefaults(final Configuration config) {
		applyDefaults(config.accessToken.defaultLifetime,
			config.refreshToken.defaultLifetime,
			config.refreshToken.defaultRotate);
	}
	
	
	/**
	 * Applies defaults if not set: access token lifetime, refresh token
	 * lifetime, rotation policy, and issue date.
	 * 
	 * @param defaultAccessTokenLifetime   The default access token
	 *                                     lifetime, in seconds. Must
	 *                                     be positive.
	 * @param defaultRefreshTokenLifetime  The default refresh token
	 *                                     lifetime, in seconds. Must be
	 *                                     zero or positive.
	 * @param defaultRefreshTokenRotate    The default refresh token
	 *                                     rotation policy.
	 */
	public void applyDefaults(final long defaultAccessTokenLifetime,
				  final long defaultRefreshTokenLifetime,
				  final boolean defaultRefreshTokenRotate) {
		
		// Both arguments are checked before any field changes, so an invalid default leaves the
		// record untouched.
		if (defaultAccessTokenLifetime <= 0) {
			throw new IllegalArgumentException("The default access token lifetime must be positive");
		}
		
		if (defaultRefreshTokenLifetime < 0) {
			throw new IllegalArgumentException("The default refresh token lifetime must be zero or positive");
		}
		
		// After this step, ensureLegal no longer fails on an unspecified access token lifetime.
		if (accessTokenLifetime.isEmpty()) {
			accessTokenLifetime = Optional.of(defaultAccessTokenLifetime);
		}
		
		// Refresh token defaults are filled only when the record issues refresh tokens, so
		// setIssuesRefreshToken must be called before applyDefaults for them to take effect.
		// Values already set are kept, including an explicit lifetime of 0.
		if (issuesRefreshToken() && refreshTokenLifetime.isEmpty()) {
			refreshTokenLifetime = Optional.of(defaultRefreshTokenLifetime);
		}
		
		if (issuesRefreshToken() && rotatesRefreshToken.isEmpty()) {
			rotatesRefreshToken = Optional.of(defaultRefreshTokenRotate);
		}
		
		// The issue date is filled with the current time only when unset, so a repeated call keeps
		// the first date.
		if (issueDate == null) {
			issueDate = Instant.now();
		}
	}
	
	
	/**
	 * Ensures the authorisation is legal.
	 *
	 * @throws IllegalStateException If the authorisation is illegal.
	 */
	@Override
	public void ensureLegal() {
		
		// A record built with the constructor alone fails this check. The lifetime and rotation
		// checks pass once applyDefaults has run.
		if (accessTokenLifetime.isEmpty()) {
			throw new IllegalStateException("Illegal authorization: Unspecified access token lifetime");
		}
		
		// An identifier-encoded token may carry neither a JWS algorithm nor encryption, because
		// both settings apply to self-contained tokens only.
		if (accessTokenJWSAlg != null && TokenEncoding.IDENTIFIER.equals(accessTokenEncoding)) {
			throw new IllegalStateException("Illegal authorization: Access token JWS algorithm applies to self-contained token encoding only");
		}
		
		if (issuesEncryptedAccessToken && TokenEncoding.IDENTIFIER.equals(accessTokenEncoding)) {
			throw new IllegalStateException("Illegal authorization: Access token encryption applies to self-contained token encoding only");
		}
		
		if (issuesRefreshToken && refreshTokenLifetime.isEmpty()) {
			throw new IllegalStateException("Illegal authorization: Unspecified refresh token lifetime");
		}
		
		if (issuesRefreshToken && rotatesRefreshToken.isEmpty()) {
			throw new IllegalStateException("Illegal authorization: Unspecified refresh token rotation");
		}
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		o.put("sub", subject.getValue());
		
		if (actor != null) {
			o.put("act", actor.toJSONObject());
		}
		
		o.put("cid", clientID.getValue());
		
		// Empty collections are omitted and parse back as null, so a record holding an empty scope
		// is not equal to its round-tripped copy. The same holds for the saved scope, audience
		// list, claim names, claims locales and preset claims. Claims data and custom data, by
		// contrast, are written even when empty.
		if (CollectionUtils.isNotEmpty(scope)) {
			o.put("scp", scope.toStringList());
		}
		
		if (CollectionUtils.isNotEmpty(savedScope)) {
			o.put("scs", savedScope.toStringList());
		}
		
		o.put("lng", longLived);
		
		o.put("irt", issuesRefreshToken);
		
		// Refresh token settings are written only while issuesRefreshToken is true. A record with
		// the flag off loses its refresh lifetime, max idle time, rotation and ID token refresh
		// values on a JSON round trip.
		if (issuesRefreshToken && refreshTokenLifetime.isPresent()) {
			o.put("rtl", refreshTokenLifetime.get());
		}
		
		// Zero means no maximum and is the default, so it is omitted. When "rtm" is absent, parse
		// leaves the field at 0.
		if (issuesRefreshToken && refreshTokenMaxIdleTime > 0) {
			o.put("rtm", refreshTokenMaxIdleTime);
		}
		
		if (issuesRefreshToken && rotatesRefreshToken.isPresent()) {
			o.put("rtr", rotatesRefreshToken.get());
		}
		
		// Only a true flag is written; absence parses back as false.
		if (issuesRefreshToken && allowsIDTokenRefresh) {
			o.put("idr", true);
		}
		
		// An empty access token lifetime is omitted rather than written as null.
		accessTokenLifetime.ifPresent(lifetime -> o.put("atl", lifetime));
		
		o.put("ate", accessTokenEncoding.toString());
		
		if (accessTokenJWSAlg != null) {
			o.put("ata", accessTokenJWSAlg.getName());
		}
		
		o.put("atc", issuesEncryptedAccessToken);
		
		o.put("ats", accessTokenSubjectType.name());
		
		if (issuer != null) {
			o.put("iss", issuer.getValue());
		}
		
		if (issueDate != null) {
			// The issue date is stored in whole epoch seconds and any fraction is dropped. An
			// instant at 100.7 s is written as 100 and parses back as 100 s, so the parsed record
			// is not equal to the original.
			o.put("iat", issueDate.getEpochSecond());
		}
		
		if (CollectionUtils.isNotEmpty(audienceList)) {
			JSONArray audList = new JSONArray();
			for (Audience aud: audienceList) {
				audList.add(aud.getValue());
			}
			o.put("aud", audList);
		}
		
		if (claimNames != null && ! claimNames.isEmpty()) {
			o.put("clm", new ArrayList<>(claimNames));
		}
		
		if (savedClaimNames != null && ! savedClaimNames.isEmpty()) {
			o.put("cls", new ArrayList<>(savedClaimNames));
		}
		
		if (CollectionUtils.isNotEmpty(claimsLocales)) {
			List<String> locList = new ArrayList<>(claimsLocales.size());
			for (LangTag loc: claimsLocales) {
				locList.add(loc.toString());
			}
			o.put("cll", locList);
		}

		if (claimsData != null) {
			o.put("cld", claimsData);
		}
		
		if (MapUtils.isNotEmpty(presetUserInfoClaims)) {
			o.put("uip", presetUserInfoClaims);
		}
		
		if (data != null) {
			o.put("dat", data);
		}
		
		return o;
	}
	
	
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}
	
	
	@Override
	public String toString() {
		// This returns the full JSON serialization, including claims data, preset claims and
		// custom data.
		return toJSONString();
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Any ReadOnlyBaseAuthorization implementation can compare equal, and all fields are
		// compared through the getters. Fields that a subclass adds take no part unless the
		// subclass overrides this method.
		if (! (o instanceof ReadOnlyBaseAuthorization)) return false;
		ReadOnlyBaseAuthorization that = (ReadOnlyBaseAuthorization) o;
		return isLongLived() == that.isLongLived() &&
			issuesRefreshToken() == that.issuesRefreshToken() &&
			Objects.equals(getRefreshTokenLifetime(), that.getRefreshTokenLifetime()) &&
			Objects.equals(getRefreshTokenMaxIdleTime(), that.getRefreshTokenMaxIdleTime()) &&
			Objects.equals(rotatesRefreshToken(), that.rotatesRefreshToken()) &&
			Objects.equals(allowsIDTokenRefresh(), that.allowsIDTokenRefresh()) &&
			Objects.equals(getAccessTokenLifetime(), that.getAccessTokenLifetime()) &&
			issuesEncryptedAccessToken() == that.issuesEncryptedAccessToken() &&
			getSubject().equals(that.getSubject()) &&
			Objects.equals(getActor(), that.getActor()) &&
			getClientID().equals(that.getClientID()) &&
			Objects.equals(getScope(), that.getScope()) &&
			Objects.equals(getSavedScope(), that.getSavedScope()) &&
			getAccessTokenEncoding() == that.getAccessTokenEncoding() &&
			Objects.equals(getAccessTokenJWSAlg(), that.getAccessTokenJWSAlg()) &&
			getAccessTokenSubjectType() == that.getAccessTokenSubjectType() &&
			Objects.equals(getIssuer(), that.getIssuer()) &&
			Objects.equals(getIssueDate(), that.getIssueDate()) &&
			Objects.equals(getAudienceList(), that.getAudienceList()) &&
			Objects.equals(getClaimNames(), that.getClaimNames()) &&
			Objects.equals(getSavedClaimNames(), that.getSavedClaimNames()) &&
			Objects.equals(getClaimsLocales(), that.getClaimsLocales()) &&
			Objects.equals(getClaimsData(), that.getClaimsData()) &&
			Objects.equals(getPresetUserInfoClaims(), that.getPresetUserInfoClaims()) &&
			Objects.equals(getData(), that.getData());
	}
	
	
	@Override
	public int hashCode() {
		// This must hash the same getters that equals compares, so that equal records always
		// produce equal hash codes.
		return Objects.hash(getSubject(), getActor(), getClientID(), getScope(), getSavedScope(),
			isLongLived(), issuesRefreshToken(), getRefreshTokenLifetime(), getRefreshTokenMaxIdleTime(),
			rotatesRefreshToken(), allowsIDTokenRefresh(), getAccessTokenLifetime(),
			getAccessTokenEncoding(), getAccessTokenJWSAlg(), issuesEncryptedAccessToken(),
			getAccessTokenSubjectType(), getIssuer(), getIssueDate(), getAudienceList(),
			getClaimNames(), getSavedClaimNames(), getClaimsLocales(),
			getClaimsData(), getPresetUserInfoClaims(), getData());
	}
	
	
	/**
	 * Parses an authorisation from the specified JSON object.
	 *
	 * @param json The JSON object to parse. Must not be {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static BaseAuthorization parse(final JSONObject json)
		throws ParseException {
		
		// Both identifiers are mandatory, and getString throws a ParseException when either key is
		// absent.
		Subject subject = new Subject(JSONObjectUtils.getString(json, "sub"));
		ClientID clientID = new ClientID(JSONObjectUtils.getString(json, "cid"));
		
		BaseAuthorization authz = new BaseAuthorization(subject, clientID);
		
		authz.setActor(Actor.parseTopLevel(json));
		
		if (json.containsKey("scp")) {
			String[] sArray = JSONObjectUtils.getStringArray(json, "scp");
			authz.setScope(Scope.parse(Arrays.asList(sArray)));
		}
		
		if (json.containsKey("scs")) {
			String[] sArray = JSONObjectUtils.getStringArray(json, "scs");
			authz.setSavedScope(Scope.parse(Arrays.asList(sArray)));
		}
		
		if (json.containsKey("lng")) {
			authz.setLongLived(JSONObjectUtils.getBoolean(json, "lng"));
		}
		
		if (json.containsKey("irt")) {
			authz.setIssuesRefreshToken(JSONObjectUtils.getBoolean(json, "irt"));
		}
		
		// The refresh token fields are read only after "irt" has been parsed and found true.
		// Moving these blocks above the "irt" block would silently drop "rtl", "rtm", "rtr" and
		// "idr". When "irt" is false or absent, those keys are ignored even if present.
		if (authz.issuesRefreshToken() && json.containsKey("rtl")) {
			authz.setRefreshTokenLifetime(Optional.of(JSONObjectUtils.getLong(json, "rtl")));
		}
		
		if (authz.issuesRefreshToken() && json.containsKey("rtm")) {
			authz.setRefreshTokenMaxIdle(JSONObjectUtils.getLong(json, "rtm"));
		}
		
		// When the record issues refresh tokens and "rtr" is absent, rotation is pinned to false
		// rather than left empty. A parsed record of that kind therefore never has an empty
		// rotation flag, and applyDefaults will not substitute the configured rotation default.
		if (authz.issuesRefreshToken()) {
			
			if (json.containsKey("rtr")) {
				authz.setRotatesRefreshToken(Optional.of(JSONObjectUtils.getBoolean(json, "rtr")));
			} else {
				authz.setRotatesRefreshToken(Optional.of(false));
			}
			
			if (json.containsKey("idr")) {
				authz.setAllowsIDTokenRefresh(JSONObjectUtils.getBoolean(json, "idr"));
			}
		}
		
		// An absent "atl" leaves the lifetime empty, and ensureLegal then fails until
		// applyDefaults runs. The stored value is not range checked.
		if (json.containsKey("atl")) {
			authz.setAccessTokenLifetime(Optional.of(JSONObjectUtils.getLong(json, "atl")));
		}
		
		if (json.containsKey("ate")) {
			authz.setAccessTokenEncoding(JSONObjectUtils.getEnum(json, "ate", TokenEncoding.class));
		}
		
		if (json.containsKey("ata")) {
			authz.setAccessTokenJWSAlg(JWSAlgorithm.parse(JSONObjectUtils.getString(json, "ata")));
		}
		
		if (json.containsKey("atc")) {
			authz.setIssuesEncryptedAccessToken(JSONObjectUtils.getBoolean(json, "atc"));
		}
		
		// An absent "ats" yields the public subject type, matching the field default.
		authz.setAccessTokenSubjectType(JSONObjectUtils.getEnum(json, "ats", SubjectType.class, SubjectType.PUBLIC));
		
		if (json.containsKey("iss")) {
			authz.setIssuer(new Issuer(JSONObjectUtils.getString(json, "iss")));
		}
		
		if (json.containsKey("iat")) {
			long t = JSONObjectUtils.getLong(json, "iat");
			// A non-positive "iat" is treated as unset and leaves the issue date null. A later
			// applyDefaults call would then replace it with the current time.
			if (t > 0) {
				authz.setIssueDate(Instant.ofEpochSecond(t));
			}
		}
		
		if (json.containsKey("aud")) {
			authz.setAudienceList(Audience.create(JSONObjectUtils.getStringList(json, "aud")));
		}
		
		// LinkedHashSet keeps the order of the JSON array, and a repeated name is kept once.
		if (json.containsKey("clm")) {
			authz.setClaimNames(new LinkedHashSet<>(JSONObjectUtils.getStringList(json, "clm")));
		}
		
		if (json.containsKey("cls")) {
			authz.setSavedClaimNames(new LinkedHashSet<>(JSONObjectUtils.getStringList(json, "cls")));
		}
		
		if (json.containsKey("cll")) {
			String[] sArray = JSONObjectUtils.getStringArray(json, "cll");
			List<LangTag> langTagList = new ArrayList<>(sArray.length);
			for (String langTagName: sArray) {
				try {
					langTagList.add(LangTag.parse(langTagName));
				} catch (LangTagException e) {
					// The language tag exception is kept as the cause. One bad tag rejects the
					// whole record.
					throw new ParseException("Invalid language tag \"" + langTagName + "\": " + e.getMessage(), e);
				}
			}
			authz.setClaimsLocales(langTagList);
		}

		if (json.containsKey("cld")) {
			authz.setClaimsData(JSONObjectUtils.getJSONObject(json, "cld"));
		}
		
		if (json.containsKey("uip")) {
			authz.setPresetUserInfoClaims(JSONObjectUtils.getJSONObject(json, "uip"));
		}
		
		if (json.containsKey("dat")) {
			authz.setData(JSONObjectUtils.getJSONObject(json, "dat"));
		}
		
		return authz;
	}
	
	
	/**
	 * Parses an authorisation from the specified JSON object string.
	 *
	 * @param jsonString The JSON object string to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static BaseAuthorization parse(final String jsonString)
		throws ParseException {
		
		// Malformed JSON text is reported as a ParseException before any field is read.
		return parse(JSONObjectUtils.parse(jsonString));
	}
}
