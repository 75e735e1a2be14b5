package com.nimbusds.authzstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-write authorisation.
 */
public class Authorization extends BaseAuthorization implements ReadOnlyAuthorization {


	/**
	 * The "denied" scope value.
	 */
	private static final Scope DENIED_SCOPE = new Scope("denied");


	/**
	 * The optional redirection URI.
	 */
	private @Nullable URI redirectURI;


	/**
	 * The optional ID Token claims specification.
	 */
	private @Nullable IDTokenClaimsSpec idTokenClaimsSpec;


	/**
	 * The optional serialised ID Token JWT.
	 */
	private @Nullable String idTokenString;


	/**
	 * The optional back-channel logout subject SID key (Base64URL
	 * encoded).
	 */
	private @Nullable Base64URL subjectSIDKey;


	/**
	 * The optional back-channel logout subject SID. Deprecated, use the
	 * subject SID key.
	 */
	@Deprecated
	private @Nullable SID subjectSID;


	/**
	 * The optional PKCE code challenge.
	 */
	private @Nullable CodeChallenge codeChallenge;


	/**
	 * The optional PKCE code challenge method.
	 */
	private @Nullable CodeChallengeMethod codeChallengeMethod;


	/**
	 * The optional DPoP JWK thumbprint confirmation.
	 */
	private @Nullable JWKThumbprintConfirmation dpopJKT;


	/**
	 * Creates a new authorisation representing a denied authorisation
	 * decision.
	 *
	 * @param subject  The end-user subject. Must not be {@code null}.
	 * @param clientID The registered client ID. Must not be {@code null}.
	 * @param issuer   The OpenID provider issuer. May be {@code null}.
	 *
	 * @return The authorisation.
	 */
	public static ReadOnlyAuthorization createDeniedAuthorization(final Subject subject,
								      final ClientID clientID,
								      final @Nullable Issuer issuer) {

		// Only the "denied" scope marks the denial, because isDeniedAuthorization checks nothing
		// else.
		Authorization authz = new Authorization(subject, clientID);
		authz.setIssuer(issuer);
		authz.setScope(DENIED_SCOPE);
		// One second is the shortest non-zero lifetime.
		authz.setAccessTokenLifetime(1L);
		return authz;
	}


	/**
	 * Checks if the specified authorisation is one created with
	 * {@link #createDeniedAuthorization}.
	 *
	 * @param authz The authorisation. Must not be {@code null}.
	 *
	 * @return {@code true} if the authorisation was created with
	 *         {@link #createDeniedAuthorization}, otherwise
	 *         {@code false}.
	 */
	public static boolean isDeniedAuthorization(final ReadOnlyAuthorization authz) {

		// The whole scope must equal {"denied"}. A scope holding "denied" plus other values does
		// not match, and a null scope gives false.
		return DENIED_SCOPE.equals(authz.getScope());
	}


	/**
	 * Constructs a new minimal authorisation.
	 *
	 * @param subject  The end-user subject. Must not be {@code null}.
	 * @param clientID The registered client ID. Must not be {@code null}.
	 */
	public Authorization(final Subject subject, final ClientID clientID) {
		super(subject, clientID);
	}


	/**
	 * Constructs a copy of an existing authorisation.
	 *
	 * @param authz The authorisation to copy. Must not be {@code null}.
	 */
	public Authorization(final ReadOnlyAuthorization authz) {

		// The cast selects the base-copy constructor. Without it the call resolves to this same
		// constructor, which Java rejects as recursive.
		this((ReadOnlyBaseAuthorization)authz);

		setRedirectionURI(authz.getRedirectionURI());
		setIDTokenString(authz.getIDTokenString());
		setIDTokenClaimsSpec(authz.getIDTokenClaimsSpec());

		setSubjectSIDKey(authz.getSubjectSIDKey());
		// The deprecated SID is copied as well, so a copy keeps both the old and the new logout
		// key.
		setSubjectSID(authz.getSubjectSID()); // deprecated

		setCodeChallenge(authz.getCodeChallenge());
		setCodeChallengeMethod(authz.getCodeChallengeMethod());
		setDPoPJWKThumbprintConfirmation(authz.getDPoPJWKThumbprintConfirmation());
	}


	/**
	 * Constructs a copy of an existing read-only base authorisation.
	 *
	 * @param baseAuthz The read-only base authorisation to copy. Must not
	 *                  be {@code null}.
	 */
	public Authorization(final ReadOnlyBaseAuthorization baseAuthz) {

		this(baseAuthz.getSubject(), baseAuthz.getClientID());

		setActor(baseAuthz.getActor());

		// A new Scope is made, so changing this copy's scope leaves the source untouched. A null
		// scope stays null rather than becoming empty.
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

		if (baseAuthz.getAudienceList() != null) {
			// Collections are copied into new containers for the same reason. Null values are left
			// unset.
			setAudienceList(new ArrayList<>(baseAuthz.getAudienceList()));
		}

		setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());

		if (baseAuthz.getClaimNames() != null) {
			setClaimNames(new HashSet<>(baseAuthz.getClaimNames()));
		}

		if (baseAuthz.getSavedClaimNames() != null) {
			setSavedClaimNames(new HashSet<>(baseAuthz.getSavedClaimNames()));
		}

		if (baseAuthz.getClaimsLocales() != null) {
			setClaimsLocales(new ArrayList<>(baseAuthz.getClaimsLocales()));
		}

		// Claims data is handed over as is; no new object is made here.
		setClaimsData(baseAuthz.getClaimsData());

		if (baseAuthz.getPresetUserInfoClaims() != null) {
			// putAll copies only the top level, so nested JSON values stay shared with the source.
			JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(baseAuthz.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}

		if (baseAuthz.getData() != null) {
			JSONObject data = new JSONObject();
			data.putAll(baseAuthz.getData());
			setData(data);
		}
	}


	@Override
	public @Nullable URI getRedirectionURI() {
		return redirectURI;
	}


	/**
	 * Sets the redirection URI.
	 *
	 * @param redirectURI The redirection URI, {@code null} if not
	 *                    specified.
	 */
	public void setRedirectionURI(final @Nullable URI redirectURI) {
		this.redirectURI = redirectURI;
	}


	@Override
	public @Nullable IDTokenClaimsSpec getIDTokenClaimsSpec() {
		return idTokenClaimsSpec;
	}


	/**
	 * Sets the ID Token claims specification.
	 *
	 * @param idTokenClaimsSpec The ID Token claims specification,
	 *                          {@code null} if not specified.
	 */
	public void setIDTokenClaimsSpec(final @Nullable IDTokenClaimsSpec idTokenClaimsSpec) {
		this.idTokenClaimsSpec = idTokenClaimsSpec;
	}


	@Override
	public @Nullable String getIDTokenString() {
		return idTokenString;
	}


	/**
	 * Sets the serialised ID Token JWT.
	 *
	 * @param idTokenString The ID Token JWT (serialised), {@code null}
	 *                      if not specified.
	 */
	public void setIDTokenString(final @Nullable String idTokenString) {
		this.idTokenString = idTokenString;
	}


	@Override
	public @Nullable Base64URL getSubjectSIDKey() {
		return subjectSIDKey;
	}


	/**
	 * Sets the back-channel logout subject SID key (Base64URL encoded).
	 *
	 * @param subjectSIDKey The subject SID key, {@code null} if none.
	 */
	public void setSubjectSIDKey(final @Nullable Base64URL subjectSIDKey) {
		this.subjectSIDKey = subjectSIDKey;
	}


	@Override
	public @Nullable SID getSubjectSID() {
		return subjectSID;
	}


	/**
	 * Sets the back-channel logout subject SID. Deprecated, use the
	 * subject SID key.
	 *
	 * @param subjectSID The subject SID, {@code null} if none.
	 */
	@Deprecated
	public void setSubjectSID(final @Nullable SID subjectSID) {
		this.subjectSID = subjectSID;
	}


	@Override
	public @Nullable CodeChallenge getCodeChallenge() {
		return codeChallenge;
	}


	/**
	 * Sets the PKCE code challenge.
	 *
	 * @param codeChallenge The code challenge, {@code null} if not
	 *                      specified.
	 */
	public void setCodeChallenge(final @Nullable CodeChallenge codeChallenge) {
		this.codeChallenge = codeChallenge;
	}


	@Override
	public @Nullable CodeChallengeMethod getCodeChallengeMethod() {
		return codeChallengeMethod;
	}


	/**
	 * Sets the PKCE code challenge method.
	 *
	 * @param codeChallengeMethod The code challenge method, {@code null}
	 *                            if not specified.
	 */
	public void setCodeChallengeMethod(final @Nullable CodeChallengeMethod codeChallengeMethod) {
		this.codeChallengeMethod = codeChallengeMethod;
	}


	@Override
	public @Nullable JWKThumbprintConfirmation getDPoPJWKThumbprintConfirmation() {
		return dpopJKT;
	}


	/**
	 * Sets the DPoP JWK thumbprint confirmation.
	 *
	 * @param dpopJKT The DPoP thumbprint confirmation, {@code null} if
	 *                not specified.
	 */
	public void setDPoPJWKThumbprintConfirmation(final @Nullable JWKThumbprintConfirmation dpopJKT) {
		this.dpopJKT = dpopJKT;
	}


	//--- JSON ----------------------------------------------------------------


	@Override
	public JSONObject toJSONObject() {

		// These keys are added to those the base class writes. They must not clash with the base
		// keys and must match the names read in parse().
		JSONObject o = super.toJSONObject();

		if (redirectURI != null) {
			o.put("rur", redirectURI.toString());
		}

		if (idTokenClaimsSpec != null) {
			o.put("ids", idTokenClaimsSpec.toJSONObject());
		}

		if (idTokenString != null) {
			o.put("idt", idTokenString);
		}

		if (subjectSIDKey != null) {
			o.put("sik", subjectSIDKey.toString());
		}

		// When both are set, the deprecated "sid" is written beside "sik".
		if (subjectSID != null) {
			o.put("sid", subjectSID.toString());
		}

		if (codeChallenge != null) {
			o.put("cch", codeChallenge.getValue());
		}

		if (codeChallengeMethod != null) {
			o.put("ccm", codeChallengeMethod.getValue());
		}

		if (dpopJKT != null) {
			// The thumbprint is stored as its Base64URL string. parse() wraps it back into a
			// confirmation.
			o.put("jkt", dpopJKT.getValue().toString());
		}

		return o;
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Authorization that)) return false;
		if (!super.equals(o)) return false;
		return Objects.equals(redirectURI, that.redirectURI) && Objects.equals(idTokenClaimsSpec, that.idTokenClaimsSpec) && Objects.equals(idTokenString, that.idTokenString) && Objects.equals(subjectSIDKey, that.subjectSIDKey) && Objects.equals(subjectSID, that.subjectSID) && Objects.equals(codeChallenge, that.codeChallenge) && Objects.equals(codeChallengeMethod, that.codeChallengeMethod) && Objects.equals(dpopJKT, that.dpopJKT);
	}


	@Override
	public int hashCode() {
		// super.hashCode() is included because equals also compares the base fields, and the two
		// must stay consistent.
		return Objects.hash(super.hashCode(), redirectURI, idTokenClaimsSpec, idTokenString, subjectSIDKey, subjectSID, codeChallenge, codeChallengeMethod, dpopJKT);
	}


	/**
	 * Parses a read-write authorisation from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to an
	 *                        authorisation.
	 */
	public static Authorization parse(final JSONObject jsonObject)
		throws ParseException {

		// The base parse reads the shared keys, and each base value is then copied across field by
		// field. A field added to the base class must also be copied here, or it is dropped on
		// parse.
		BaseAuthorization baseAuthz = BaseAuthorization.parse(jsonObject);

		Authorization authz = new Authorization(baseAuthz.getSubject(), baseAuthz.getClientID());
		authz.setActor(baseAuthz.getActor());
		authz.setScope(baseAuthz.getScope());
		authz.setSavedScope(baseAuthz.getSavedScope());
		// An absent key leaves the field null. A key that is present but holds a malformed value
		// makes the whole parse fail with ParseException.
		if (jsonObject.containsKey("rur"))
			authz.setRedirectionURI(JSONObjectUtils.getURI(jsonObject, "rur")); // optional
		authz.setLongLived(baseAuthz.isLongLived());
		authz.setIssuesRefreshToken(baseAuthz.issuesRefreshToken());
		authz.setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		authz.setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		authz.setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		authz.setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		authz.setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		authz.setAccessTokenJWSAlg(baseAuthz.getAccessTokenJWSAlg());
		authz.setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		authz.setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		authz.setIssuer(baseAuthz.getIssuer());
		authz.setIssueDate(baseAuthz.getIssueDate());
		// No copy is needed here, because baseAuthz was freshly parsed and is discarded after this
		// method.
		authz.setAudienceList(baseAuthz.getAudienceList());
		if (jsonObject.containsKey("ids"))
			authz.setIDTokenClaimsSpec(IDTokenClaimsSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "ids")));
		if (jsonObject.containsKey("idt")) {
			authz.setIDTokenString(JSONObjectUtils.getString(jsonObject, "idt"));
		}
		if (jsonObject.containsKey("sik")) {
			authz.setSubjectSIDKey(new Base64URL(JSONObjectUtils.getString(jsonObject, "sik")));
		}
		if (jsonObject.containsKey("sid")) {
			authz.setSubjectSID(new SID(JSONObjectUtils.getString(jsonObject, "sid")));
		}
		authz.setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());
		authz.setClaimNames(baseAuthz.getClaimNames());
		authz.setSavedClaimNames(baseAuthz.getSavedClaimNames());
		authz.setClaimsLocales(baseAuthz.getClaimsLocales());
		authz.setClaimsData(baseAuthz.getClaimsData());
		authz.setPresetUserInfoClaims(baseAuthz.getPresetUserInfoClaims());
		if (jsonObject.containsKey("cch")) {
			authz.setCodeChallenge(CodeChallenge.parse(JSONObjectUtils.getString(jsonObject, "cch")));
		}
		if (jsonObject.containsKey("ccm")) {
			authz.setCodeChallengeMethod(CodeChallengeMethod.parse(JSONObjectUtils.getString(jsonObject, "ccm")));
		}
		if (jsonObject.containsKey("jkt")) {
			authz.setDPoPJWKThumbprintConfirmation(
				new JWKThumbprintConfirmation(new Base64URL(JSONObjectUtils.getString(jsonObject, "jkt"))));
		}
		authz.setData(baseAuthz.getData());

		return authz;
	}


	/**
	 * Parses a read-write authorisation from the specified JSON object
	 * string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws ParseException If the JSON object string couldn't be parsed
	 *                        to an authorisation.
	 */
	public static Authorization parse(final String jsonObjectString)
		throws ParseException {

		// A string that is not a JSON object fails here with ParseException before any field is
		// read.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
