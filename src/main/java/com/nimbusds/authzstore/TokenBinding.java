package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token binding.
 */
@Immutable
public final class TokenBinding {


	/**
	 * Constant for no token binding.
	 */
	public static final TokenBinding NONE = new TokenBinding(null, null, false);


	/**
	 * Client X.509 certificate confirmation (thumbprint binding).
	 *
	 * @see "[RFC 8705] OAuth 2.0 Mutual-TLS Client Authentication and
	 *      Certificate-Bound Access Tokens"
	 */
	private final @Nullable X509CertificateConfirmation clientCnfX5t;


	/**
	 * JWK thumbprint confirmation (thumbprint binding).
	 */
	private final @Nullable JWKThumbprintConfirmation jwkCnf;


	/**
	 * {@code true} if refresh tokens issued based on this token binding
	 * must be bound as well.
	 */
	private final boolean issueBoundRefreshToken;


	/**
	 * The key for extracting the OpenID Connect subject session ID
	 * (SID) value from the ID token / request for encryption /
	 * decryption purposes.
	 */
	private final @Nullable Base64URL sidKey;


	/**
	 * Creates a new token binding.
	 *
	 * @param clientCnfX5t           Client X.509 certificate confirmation
	 *                               (thumbprint binding), {@code null} if
	 *                               none.
	 * @param jwkCnf                 JWK thumbprint confirmation,
	 *                               {@code null} if none.
	 * @param issueBoundRefreshToken {@code true} if refresh tokens issued
	 *                               based on this token binding must be
	 *                               bound as well.
	 */
	public TokenBinding(@Nullable final X509CertificateConfirmation clientCnfX5t,
			    @Nullable final JWKThumbprintConfirmation jwkCnf,
			    final boolean issueBoundRefreshToken) {

		// This constructor passes a null SID key. A binding created this way has no SID key until
		// withSIDKey returns a copy with one.
		this(clientCnfX5t, jwkCnf, issueBoundRefreshToken, null);
	}


	/**
	 * Creates a new token binding.
	 *
	 * @param clientCnfX5t           Client X.509 certificate confirmation
	 *                               (thumbprint binding), {@code null} if
	 *                               none.
	 * @param jwkCnf                 JWK thumbprint confirmation,
	 *                               {@code null} if none.
	 * @param issueBoundRefreshToken {@code true} if refresh tokens issued
	 *                               based on this token binding must be
	 *                               bound as well.
	 * @param sidKey                 The key for extracting the OpenID
	 *                               Connect subject session ID (SID)
	 *                               value from the ID token / request for
	 *                               encryption / decryption purposes.
	 */
	public TokenBinding(@Nullable final X509CertificateConfirmation clientCnfX5t,
			    @Nullable final JWKThumbprintConfirmation jwkCnf,
			    final boolean issueBoundRefreshToken,
			    @Nullable final Base64URL sidKey) {

		// The arguments are stored as given, with no check between them. For example, (null, null,
		// true) is accepted, and every confirmation getter then returns null.
		this.clientCnfX5t = clientCnfX5t;
		this.jwkCnf = jwkCnf;
		this.issueBoundRefreshToken = issueBoundRefreshToken;
		this.sidKey = sidKey;
	}


	/**
	 * Gets the client X.509 certificate confirmation (thumbprint
	 * binding).
	 *
	 * @return The client X.509 certificate confirmation, {@code null} if
	 *         none.
	 *
	 * @deprecated Use {@link #getClientX509CertificateConfirmationForAccessToken}
	 *             instead.
	 */
	@Deprecated
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmation() {

		return clientCnfX5t;
	}


	/**
	 * Gets the client X.509 certificate confirmation (thumbprint
	 * binding) for an access token.
	 *
	 * @return The client X.509 certificate confirmation, {@code null} if
	 *         none.
	 */
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmationForAccessToken() {

		// The access-token confirmation is returned whatever the refresh-token flag says. That
		// flag only affects the two refresh-token getters.
		return clientCnfX5t;
	}


	/**
	 * Gets the client X.509 certificate confirmation (thumbprint
	 * binding) for the issuing of a refresh token.
	 *
	 * @return The client X.509 certificate confirmation, {@code null} if
	 *         none or if refresh tokens issued based on this token
	 *         binding must not be bound as well.
	 */
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmationForRefreshToken() {

		// When the flag is false, this returns null even if an X.509 confirmation is set, so a
		// refresh token issued from this binding is unbound.
		if (issueBoundRefreshToken) {
			return clientCnfX5t;
		}
		return null;
	}


	/**
	 * Gets the JWK thumbprint confirmation value for OAuth 2.0
	 * Demonstration of Proof-of-Possession at the Application Layer
	 * (DPoP) for an access token.
	 *
	 * @return The JWK thumbprint confirmation value, {@code null} if
	 *         none.
	 */
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmationForAccessToken() {

		return jwkCnf;
	}


	/**
	 * Gets the JWK thumbprint confirmation value for OAuth 2.0
	 * Demonstration of Proof-of-Possession at the Application Layer
	 * (DPoP) for the issuing of a refresh token.
	 *
	 * @return The JWK thumbprint confirmation value, {@code null} if
	 *         none or if refresh tokens issued based on this token
	 *         binding must not be bound as well.
	 */
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmationForRefreshToken() {

		// When the flag is false, this returns null even if a JWK thumbprint is set, so a refresh
		// token issued from this binding gets no DPoP binding.
		if (issueBoundRefreshToken) {
			return jwkCnf;
		}
		return null;
	}


	/**
	 * Gets the key for extracting the OpenID Connect subject session ID
	 * (SID) value from the ID token / request for encryption / decryption
	 * purposes.
	 *
	 * @return The key for extracting the OpenID Connect subject session
	 *         ID (SID) value, {@code null} if none.
	 */
	public @Nullable Base64URL getSIDKey() {

		return sidKey;
	}
	
	
	/**
	 * Returns a copy of this token binding with the specified key for
	 * extracting the OpenID Connect subject session ID (SID) value.
	 *
	 * @param sidKey The key for extracting the OpenID Connect subject
	 *               session ID (SID) value, {@code null} if none.
	 *
	 * @return A new token binding object with the specified SID key.
	 */
	public TokenBinding withSIDKey(@Nullable final Base64URL sidKey) {

		// The other three values are carried over unchanged, and this instance is not modified.
		// Passing null gives a copy with no SID key.
		return new TokenBinding(clientCnfX5t, jwkCnf, issueBoundRefreshToken, sidKey);
	}
}
