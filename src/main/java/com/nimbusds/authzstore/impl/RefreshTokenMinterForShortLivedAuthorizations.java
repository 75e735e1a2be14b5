package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.SelfContainedRefreshTokenCodec;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utilities for minting a stateless refresh token for short-lived
 * authorizations, intended for self-contained refresh tokens.
 */
public class RefreshTokenMinterForShortLivedAuthorizations extends RefreshTokenMinter {


	/**
	 * Generates and returns a refresh token for a short-lived
	 * authorization grant.
	 *
	 * <p>Does not modify the authorization record.</p>
	 *
	 * <p>To be used for a new authorization grants.
	 *
	 * @param authz        The authorization record. Must not be
	 *                     {@code null}.
	 * @param tokenBinding The identifier token binding. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The newly minted refresh token, {@code null} if not
	 *         issued.
	 */
	public static @Nullable RefreshToken mintInitial(final ReadOnlyBaseAuthorization authz,
							 final TokenBinding tokenBinding,
							 final TenantContext tenantCtx) {

		assert ! authz.isLongLived();

		if (! authz.issuesRefreshToken()) {
			return null;
		}

		assert authz.getRefreshTokenLifetime().isPresent();

		// A copy is made so the caller's authorization is never modified and the issue date can be
		// set on the record handed to the codec.
		final ModifiableAuthorizationRecord authzRecord = new ModifiableAuthorizationRecord(authz);
		setIssueDateToNow(authzRecord);

		// Create a self-contained refresh token
		final RefreshToken refreshToken = SelfContainedRefreshTokenCodec.generate(authzRecord, tokenBinding, tenantCtx);

		addExpiresIn(refreshToken, authzRecord.getRefreshTokenLifetime());

		return refreshToken;
	}


	/**
	 * Generates a new refresh token for a short-lived authorization
	 * grant on rotation. If the refresh token lifetime is positive it
	 * is reduced to the remaining lifetime since the previous refresh
	 * token was issued.
	 *
	 * <p>Does not modify the authorization record.</p>
	 *
	 * <p>To be called when rotating an existing refresh token.
	 *
	 * @param authz        The authorization record. Must not be
	 *                     {@code null}.
	 * @param prevAuthz    The previous authorization record. Must not
	 *                     be {@code null}.
	 * @param tokenBinding The identifier token binding. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The newly created refresh token.
	 */
	public static RefreshToken mintOnRotation(final ReadOnlyBaseAuthorization authz,
						  final AuthorizationRecord prevAuthz,
						  final TokenBinding tokenBinding,
						  final TenantContext tenantCtx) {
		assert ! authz.isLongLived();
		assert authz.issuesRefreshToken();
		assert authz.getRefreshTokenLifetime().isPresent();
		assert authz.rotatesRefreshToken().isPresent() && authz.rotatesRefreshToken().get();

		final ModifiableAuthorizationRecord authzRecord = new ModifiableAuthorizationRecord(authz);
		// The copy gets a new issue date, while the remaining lifetime below is counted from the
		// previous record's issue date.
		setIssueDateToNow(authzRecord);

		// A non-positive lifetime is left as is, and then no refresh_token_expires_in is added.
		if (authz.getRefreshTokenLifetime().get() > 0L) {
			// Limit the lifetime to what remains since the previous refresh token was issued
			authzRecord.setRefreshTokenLifetime(Optional.of(
				computeRemainingLifetime(
					prevAuthz.getRefreshTokenIssueDate(),
					authz.getRefreshTokenLifetime().get(),
					DateUtils.nowWithSecondsPrecision().toInstant()
				)
			));
			// This holds because computeRemainingLifetime never returns less than 1.
			assert authzRecord.getRefreshTokenLifetime().orElse(0L) > 0L;
		}
		final RefreshToken refreshToken = SelfContainedRefreshTokenCodec.generate(authzRecord, tokenBinding, tenantCtx);

		addExpiresIn(refreshToken, authzRecord.getRefreshTokenLifetime());

		return refreshToken;
	}


	private RefreshTokenMinterForShortLivedAuthorizations() {

		// Prevent instantiation
	}
}
