package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Common utilities for minting refresh tokens.
 */
class RefreshTokenMinter {


	/**
	 * Clears (nullifies) all fields related to the refresh token of
	 * the specified authorization record.
	 *
	 * @param authzRecord The authorization record. Must not be
	 *                    {@code null}.
	 */
	static void clearRefreshTokenFields(final ModifiableAuthorizationRecord authzRecord) {

		authzRecord.setIssuesRefreshToken(false);
		authzRecord.setRefreshToken(null);
		authzRecord.setRefreshTokenIssueDate(null);
		authzRecord.setRefreshTokenLifetime(Optional.empty());
		authzRecord.setRotatesRefreshToken(Optional.empty());
	}


	/**
	 * Sets the issue date of the specified authorization record to now
	 * (current time UTC).
	 *
	 * @param authzRecord The authorization record. Must not be
	 *                    {@code null}.
	 */
	static void setIssueDateToNow(final ModifiableAuthorizationRecord authzRecord) {

		// Seconds precision keeps stored issue dates in line with the now used in expiration
		// checks.
		authzRecord.setRefreshTokenIssueDate(DateUtils.nowWithSecondsPrecision().toInstant());
	}


	/**
	 * Adds the specified refresh token lifetime expiration indicator
	 * to the refresh token custom parameters. Used in the refresh
	 * token response. The {@code refresh_token_expires_in} parameter
	 * is set to the specified positive refresh token lifetime,
	 * expressed in seconds. No parameter is added if the refresh token
	 * lifetime is absent or non-positive.
	 *
	 * @param refreshToken The refresh token to update with a new
	 *                     custom parameter. Must not be {@code null}.
	 * @param refreshTokenLifetime The refresh token lifetime.
	 */
	static void addExpiresIn(final RefreshToken refreshToken, final Optional<Long> refreshTokenLifetime) {

		// An absent value counts as zero, so get() is reached only when a value is present.
		if (refreshTokenLifetime.orElse(0L) > 0) {
			refreshToken.getCustomParameters().put("refresh_token_expires_in", refreshTokenLifetime.get());
		}
	}


	/**
	 * Computes the remaining refresh token lifetime in seconds for the
	 * specified refresh token. Optionally takes into account the time
	 * since the refresh token has been issued.
	 *
	 * @param refreshTokenIssueDate The refresh token issue date / time,
	 *                              {@code null} if not specified.
	 * @param refreshTokenLifetime  The refresh token lifetime,
	 *                              expressed in seconds. Must be
	 *                              positive, else an
	 *                              {@link AssertionError} will be
	 *                              raised.
	 * @param now                   The current time.
	 *
	 * @return The remaining refresh token lifetime duration, expressed
	 *         in seconds. Always positive.
	 */
	public static long computeRemainingLifetime(final @Nullable Instant refreshTokenIssueDate,
						    final long refreshTokenLifetime,
						    final Instant now) {

		assert refreshTokenLifetime > 0L;

		// Without an issue date no time is counted as spent, and the full lifetime is returned.
		if (refreshTokenIssueDate == null) {
			return refreshTokenLifetime;
		}

		// Example: a lifetime of 3600 issued 1000 seconds ago leaves 2600.
		long expendedLifetime = ChronoUnit.SECONDS.between(refreshTokenIssueDate, now);
		long remainingLifetime = refreshTokenLifetime - expendedLifetime;

		// The floor of 1 keeps the result positive even past expiry. Example: 4000 seconds spent
		// on 3600 gives 1, not -400. Callers' asserts and the refresh_token_expires_in parameter
		// rely on a positive value.
		return Math.max(remainingLifetime, 1L);
	}
}
