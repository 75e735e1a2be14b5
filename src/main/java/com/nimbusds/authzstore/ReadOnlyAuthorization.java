package com.nimbusds.authzstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only authorization.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>Proof Key for Code Exchange by OAuth Public Clients (RFC 7636)
 *     <li>OAuth 2.0 Demonstration of Proof-of-Possession at the
 *         Application Layer (DPoP)
 * </ul>
 */
public interface ReadOnlyAuthorization extends ReadOnlyBaseAuthorization {


	/**
	 * Redirection URI.
	 */
	String RUR = "rur";


	/**
	 * Requested ID token claims.
	 */
	String IDS = "ids";


	/**
	 * ID token string (JWT).
	 */
	String IDT = "idt";


	/**
	 * Subject SID key.
	 */
	String SIK = "sik";


	/**
	 * Subject SID.
	 */
	@Deprecated
	String SID = "sid";


	/**
	 * Code challenge.
	 */
	String CCH = "cch";


	/**
	 * Code challenge method.
	 */
	String CCM = "ccm";


	/**
	 * JWK SHA-256 thumbprint for DPoP.
	 */
	String JKT = "jkt";


	/**
	 * Gets the redirection URI.
	 *
	 * @return The redirection URI, {@code null} if none.
	 */
	@Nullable URI getRedirectionURI();


	/**
	 * Gets the requested OpenID Connect ID token claims specification.
	 *
	 * @return The ID token claims, {@code null} if none.
	 */
	@Nullable IDTokenClaimsSpec getIDTokenClaimsSpec();


	/**
	 * Gets the encoded OpenID Connect ID token (JWT).
	 *
	 * @return The ID token string, {@code null} if none.
	 */
	@Nullable String getIDTokenString();


	/**
	 * Returns {@code true} if this authorisation is for OpenID Connect,
	 * i.e. it has an ID token claims specification or an ID token
	 * string.
	 *
	 * @return {@code true} for an OpenID Connect authorisation,
	 *         {@code false} otherwise.
	 */
	default boolean isForOpenID() {

		// Only presence is checked, and either value alone is enough: an authorization with a
		// claims spec but no ID token string counts as OpenID, and so does one with only the
		// string. The contents are not examined, so an empty ID token string still counts.
		// Implementations can override this default, so the result for a given class may differ.
		return getIDTokenClaimsSpec() != null || getIDTokenString() != null;
	}


	/**
	 * Gets the key for encrypting and decrypting the OpenID Connect
	 * session ID (SubjectSID), for OpenID Connect session management
	 * purposes.
	 *
	 * @return The key for encrypting and decrypting the OpenID Connect
	 *         session ID (SubjectSID), {@code null} if none.
	 */
	@Nullable Base64URL getSubjectSIDKey();


	/**
	 * Gets the associated OpenID Connect session ID (SubjectSID), for
	 * OpenID Connect session management purposes.
	 *
	 * @return The related OpenID Connect session identifier,
	 *         {@code null} if none.
	 *
	 * @deprecated Use {@link #getSubjectSIDKey the key for encrypting /
	 *             decrypting the SID} instead.
	 */
	@Deprecated
	@Nullable SID getSubjectSID();


	/**
	 * Gets the code challenge.
	 *
	 * @return The code challenge, {@code null} if not specified.
	 */
	@Nullable CodeChallenge getCodeChallenge();


	/**
	 * Gets the code verifier challenge method.
	 *
	 * @return The code verifier challenge method, {@code null} if not
	 *         specified.
	 */
	@Nullable CodeChallengeMethod getCodeChallengeMethod();


	/**
	 * Returns the associated JWK thumbprint confirmation value for
	 * OAuth 2.0 Demonstration of Proof-of-Possession at the Application
	 * Layer (DPoP).
	 *
	 * @return The JWK thumbprint confirmation value, {@code null} if this
	 *         authorisation has no DPoP token binding.
	 */
	@Nullable JWKThumbprintConfirmation getDPoPJWKThumbprintConfirmation();
}
