package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Optional;

/**
 * Utilities for minting a refresh token for long-lived authorizations.
 *
 * <p>The refresh token is either:
 *
 * <ul>
 *     <li>An opaque identifier token carrying a secret and an
 *         identifier, or
 *     <li>An opaque legacy refresh token for backward compatibility.
 * </ul>
 */
public class RefreshTokenMinterForLongLivedAuthorizations extends RefreshTokenMinter {


	/**
	 * Generates and adds a refresh token to the specified authorization
	 * record.
	 *
	 * <p>Expects that the authorization record is a stateful
	 * authorization for a <i>long-lived</i> authorization.</p>
	 *
	 * <p>Clears the refresh token fields if the authorization doesn't
	 * issue a refresh token.
	 *
	 * <p>To be used for a new authorization grants.
	 *
	 * @param authz        The authorization record. Must not be
	 *                     {@code null}. Modified to include the newly
	 *                     created refresh token.
	 * @param tokenBinding The identifier token binding. Must not be
	 *                     {@code null}. Ignored if the
	 *                     {@code issueLegacyRefreshTokens} option is
	 *                     enabled.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 */
	public static void mintInitial(final ModifiableAuthorizationRecord authz,
				       final TokenBinding tokenBinding,
				       final TenantContext tenantCtx) {

		// A grant without a refresh token must not keep fields from an earlier token.
		if (! authz.issuesRefreshToken()) {
			clearRefreshTokenFields(authz);
			return;
		}

		assert authz.getRefreshTokenLifetime().isPresent();

		RefreshToken refreshToken = generate(authz, tokenBinding, tenantCtx);

		// The lifetime is already final here, so the response parameter matches the stored value.
		addExpiresIn(refreshToken, authz.getRefreshTokenLifetime());

		authz.setRefreshToken(refreshToken);
		// The issue date is set after minting, and idle and lifetime checks start from it.
		setIssueDateToNow(authz);
	}


	/**
	 * Generates and adds a refresh token to the specified authorization
	 * record.
	 *
	 * <p>Expects that the authorization record is a stateful
	 * authorization for a <i>long-lived</i> authorization.</p>
	 *
	 * <p>Sets the refresh token fields / properties in the
	 * authorization record and requires that the previous authorization
	 * record has the same subject and client ID as the new one.</p>
	 *
	 * <p>To be used for a new authorization grants.
	 *
	 * @param authz        The new authorization record. Must not be
	 *                     {@code null}.
	 * @param prevAuthz    The previous authorization record.
	 *                     Must not be {@code null}. Must have the same
	 *                     subject and client ID as the new
	 *                     authorization record.
	 * @param tokenBinding The identifier token binding. Must not be
	 *                     {@code null}. Ignored if the
	 *                     {@code issueLegacyRefreshTokens} option is
	 *                     enabled.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 */
	public static void mintInitial(final ModifiableAuthorizationRecord authz,
				       final AuthorizationRecord prevAuthz,
				       final TokenBinding tokenBinding,
				       final TenantContext tenantCtx) {

		if (! authz.issuesRefreshToken()) {
			clearRefreshTokenFields(authz);
			return;
		}

		assert authz.getRefreshTokenLifetime().isPresent();
		assert authz.rotatesRefreshToken().isPresent();

		// This runs before any reuse, so a previous token secret is never reissued under a
		// different subject or client. A mismatch throws.
		ensureMatchingKeys(authz, prevAuthz);

		RefreshToken refreshToken;

		// A new token is minted when rotation is on, or when there is no previous token to reuse.
		if (authz.rotatesRefreshToken().get() ||
			! prevAuthz.issuesRefreshToken() ||
			prevAuthz.getRefreshToken() == null) {
			// Create a new refresh token
			refreshToken = generate(authz, tokenBinding, tenantCtx);
		} else {
			// Reissue the same identifier refresh token
			refreshToken = recreate(prevAuthz, tokenBinding, tenantCtx);
		}

		addExpiresIn(refreshToken, authz.getRefreshTokenLifetime());

		authz.setRefreshToken(refreshToken);
		// The issue date is reset even for a reissued token, so expiration counts again from now.
		setIssueDateToNow(authz);
	}


	/**
	 * Creates and adds a new refresh token to the specified
	 * authorization record. Expects that the refresh token
	 * rotation policy permits creating a new refresh token.
	 *
	 * <p>If both the new and the previous refresh token lifetimes are
	 * positive, the refresh token lifetime is reduced to the remaining
	 * lifetime of the previous refresh token (to prevent lifetime
	 * extension via refresh token rotation).
	 *
	 * <p>To be called when rotating an existing refresh token.
	 *
	 * @param authz        The authorization record. Must not be
	 *                     {@code null}. Modified to include the newly
	 *                     created refresh token and a shortened
	 *                     refresh token lifetime.
	 * @param prevAuthz    The previous authorization record. Must not
	 *                     be {@code null}.
	 * @param tokenBinding The identifier token binding. Must not be
	 *                     {@code null}. Ignored if the
	 *                     {@code issueLegacyRefreshTokens} option is
	 *                     enabled.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 */
	public static void mintOnRotation(final ModifiableAuthorizationRecord authz,
					  final AuthorizationRecord prevAuthz,
					  final TokenBinding tokenBinding,
					  final TenantContext tenantCtx) {

		assert authz.issuesRefreshToken();
		assert authz.getRefreshTokenLifetime().isPresent();
		assert authz.rotatesRefreshToken().orElse(false);

		// The reduction applies only when both lifetimes are positive. An unlimited new or
		// previous lifetime leaves the configured lifetime as is.
		if (authz.getRefreshTokenLifetime().get() > 0L &&
			prevAuthz.getRefreshTokenLifetime().orElse(0L) > 0L) {
			// The previous lifetime is counted from the previous issue date, so the new token ends
			// at the same time as the old one. Example: previous lifetime 86400 issued 3600
			// seconds ago gives 82800.
			authz.setRefreshTokenLifetime(Optional.of(
				computeRemainingLifetime(
					prevAuthz.getRefreshTokenIssueDate(),
					prevAuthz.getRefreshTokenLifetime().get(),
					DateUtils.nowWithSecondsPrecision().toInstant()
				)
			));
		}

		// This comes after the lifetime reduction, so expires_in carries the reduced value.
		final RefreshToken refreshToken = generate(authz, tokenBinding, tenantCtx);
		addExpiresIn(refreshToken, authz.getRefreshTokenLifetime());
		authz.setRefreshToken(refreshToken);

		setIssueDateToNow(authz);
	}


	/**
	 * Generates and adds a refresh token to the specified authorization
	 * record.
	 *
	 * <p>Expects that the authorization record is a stateful
	 * authorization for a <i>long-lived</i> authorization.</p>
	 *
	 * <p>Sets the refresh token fields / properties in the
	 * authorization record and requires that the previous authorization
	 * record has the same subject and client ID as the new one.
	 *
	 * <p>If the previous authorization record has a refresh token it is
	 * recreated and its issue date carried over (set to now if
	 * absent), else a new refresh token is generated with its issue
	 * date set to now.</p>
	 *
	 * <p>To be used with regard to an authorization record replace
	 * operation.
	 *
	 * @param authz        The authorization record. Must not be
	 *                     {@code null}. Modified to include the
	 *                     refresh token.
	 * @param prevAuthz    The previous authorization record. Must not
	 *                     be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 */
	public static void mintForAuthorizationRecordReplace(final ModifiableAuthorizationRecord authz,
							     final AuthorizationRecord prevAuthz,
							     final TenantContext tenantCtx) {

		if (! authz.issuesRefreshToken()) {
			clearRefreshTokenFields(authz);
			return;
		}

		assert authz.getRefreshTokenLifetime().isPresent();

		ensureMatchingKeys(authz, prevAuthz);

		RefreshToken refreshToken;

		// A replace never binds the token, whichever branch is taken.
		if (! prevAuthz.issuesRefreshToken() || prevAuthz.getRefreshToken() == null) {
			// Create a new refresh token
			refreshToken = generate(authz, TokenBinding.NONE, tenantCtx);
			setIssueDateToNow(authz);
		} else {
			refreshToken = recreate(prevAuthz, TokenBinding.NONE, tenantCtx);
			// The previous issue date is carried over so a replace does not restart the expiration
			// checks. If it is absent, now is used.
			authz.setRefreshTokenIssueDate(prevAuthz.getRefreshTokenIssueDate());
			if (authz.getRefreshTokenIssueDate() == null) {
				setIssueDateToNow(authz);
			}
		}

		authz.setRefreshToken(refreshToken);
	}


	/**
	 * Throws IllegalArgumentException after logging both records when subject or client ID differ.
	 */
	private static void ensureMatchingKeys(final ReadOnlyBaseAuthorization authz1,
					       final ReadOnlyBaseAuthorization authz2) {

		if (! authz1.getSubject().equals(authz2.getSubject()) ||
			! authz1.getClientID().equals(authz2.getClientID())) {
			String out = "Authorization mismatch: " +
				"authz-1: sub=" + authz1.getSubject() + " client_id=" + authz1.getClientID() + " " +
				"authz-2: sub=" + authz2.getSubject() + " client_id=" + authz2.getClientID();
			Loggers.AUTHZ_STORE_LOG.error("[AS0250] {}", out);
			Loggers.AUTHZ_STORE_LOG.error("[AS0251] authz-1: {}", authz1.toJSONObject().toJSONString());
			Loggers.AUTHZ_STORE_LOG.error("[AS0252] authz-2: {}", authz2.toJSONObject().toJSONString());
			throw new IllegalArgumentException(out);
		}
	}


	private static RefreshToken generate(final ReadOnlyBaseAuthorization authz,
					     final TokenBinding tokenBinding,
					     final TenantContext tenantCtx) {

		assert authz.isLongLived();

		// In legacy mode the token binding is not passed on.
		if (Configuration.from(tenantCtx).options.issueLegacyRefreshTokens) {
			// Issue a legacy opaque refresh token string
			return LegacyRefreshTokenCodec.generate(
				authz.getSubject(),
				authz.getActor(),
				authz.getClientID());
		}

		// Issue an identifier refresh token
		return IdentifierRefreshTokenCodec.generate(
			authz.getSubject(),
			authz.getActor(),
			authz.getClientID(),
			tokenBinding,
			tenantCtx);
	}


	private static RefreshToken recreate(final AuthorizationRecord authz,
					     final TokenBinding tokenBinding,
					     final TenantContext tenantCtx) {

		assert authz.isLongLived();
		assert authz.getRefreshToken() != null;

		// In legacy mode a fresh legacy token is generated instead of reusing the previous one.
		if (Configuration.from(tenantCtx).options.issueLegacyRefreshTokens) {
			// Issue a legacy opaque refresh token string
			return LegacyRefreshTokenCodec.generate(
				authz.getSubject(),
				authz.getActor(),
				authz.getClientID());
		}

		final Secret refreshTokenSecret;
		try {
			// A token that cannot be decoded is reported as IllegalArgumentException.
			refreshTokenSecret = IdentifierRefreshTokenCodec.decodeSecret(authz.getRefreshToken());

		} catch (CodecException e) {

			throw new IllegalArgumentException(e);
		}

		// Recreate an identifier refresh token with the previous secret
		return IdentifierRefreshTokenCodec.generate(
			authz.getSubject(),
			authz.getActor(),
			authz.getClientID(),
			tokenBinding,
			refreshTokenSecret,
			tenantCtx);
	}


	private RefreshTokenMinterForLongLivedAuthorizations() {

		// Prevent instantiation
	}
}
