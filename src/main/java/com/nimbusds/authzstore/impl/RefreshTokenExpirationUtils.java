package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.jwt.util.DateUtils;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Utilities for expiration checks of stateful refresh tokens.
 */
public final class RefreshTokenExpirationUtils {


	/**
	 * Checks if the refresh token of the specified authorization
	 * record has expired.
	 *
	 * @param authzRec The authorization record. Must not be
	 *                 {@code null}.
	 *
	 * @return {@code true} if the refresh token of the specified
	 *         authorization record has expired, else {@code false}.
	 */
	public static boolean isExpired(final AuthorizationRecord authzRec) {

		// Both a token and an issue date are required, because each limit below is counted from
		// the issue date.
		if (authzRec.getRefreshToken() == null ||
			authzRec.getRefreshTokenIssueDate() == null) {
			// The refresh token was not issued, or not
			// properly associated with its subject and client,
			// nothing to check
			return false;
		}

		// A max idle time and a lifetime that are zero or negative each mean that limit is off. An
		// absent lifetime counts as zero.
		long maxIdleSeconds = authzRec.getRefreshTokenMaxIdleTime();
		long lifetimeSeconds = authzRec.getRefreshTokenLifetime().orElse(0L);

		if (maxIdleSeconds <= 0L && lifetimeSeconds <= 0L) {
			// The refresh token isn't constrained
			return false;
		}

		// Seconds precision matches how issue dates are set when tokens are minted. isAfter makes
		// a token expire only after its bound has passed. Example: issued 12:00:00 with max idle
		// 60 is still valid at 12:01:00 and expired at 12:01:01.
		Instant now = DateUtils.nowWithSecondsPrecision().toInstant();

		// Both limits are measured from the issue date, and either one alone is enough to expire
		// the token.
		if (maxIdleSeconds > 0L) {
			if (now.isAfter(authzRec.getRefreshTokenIssueDate().plusSeconds(maxIdleSeconds))) {
				return true;
			}
		}

		if (lifetimeSeconds > 0L) {
			if (now.isAfter(authzRec.getRefreshTokenIssueDate().plusSeconds(lifetimeSeconds))) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Computes the specified refresh token lifetime expiration time.
	 * The computed expiration time is capped at the specified maximum
	 * lifetime.
	 *
	 * @param authzRec The authorization record. Must not be
	 *                 {@code null}.
	 * @param maxLifetime The maximum lifetime to apply. Must be a
	 *                    positive integer.
	 * @param now         The current time instant representation.
	 *                    Must not be {@code null}.
	 *
	 * @return The expiration time.
	 */
	public static @Nullable Instant computeLifetimeExpiration(final AuthorizationRecord authzRec,
							   final long maxLifetime,
							   final Instant now) {

		assert maxLifetime > 0L;

		// An absent or non-positive lifetime, or one above the cap, falls back to the cap.
		// Example: with a cap of 86400, a lifetime of 100000 gives now + 86400, and a lifetime of
		// 3600 gives now + 3600.
		long refreshTokenLifetime = authzRec.getRefreshTokenLifetime().orElse(0L);

		if (refreshTokenLifetime <= 0L || refreshTokenLifetime > maxLifetime) {
			// Apply the default expiration time
			return now.plusSeconds(maxLifetime);
		}

		return now.plusSeconds(refreshTokenLifetime);
	}


	/**
	 * Trims (downward) the secondary access token lifetime if the
	 * refresh token lifetime and / or max idle time indicate a shorter
	 * expiration (termination / revocation time).
	 *
	 * <p>This method has no effect when no refresh token is issued in
	 * the new authorization grant
	 *
	 * @param authz The authorization record. Must not be {@code null}.
	 */
	public static void trimAccessTokenLifetime(final BaseAuthorization authz) {

		if (! authz.issuesRefreshToken()) {
			return;
		}

		// This return keeps both inputs from being non-positive together, so minOfPositive returns
		// a positive value and the assert below holds.
		if (authz.getRefreshTokenLifetime().orElse(0L) <= 0 &&
			authz.getRefreshTokenMaxIdleTime() <= 0) {
			return;
		}

		// Example: lifetime 0, max idle 600 and access token lifetime 3600 give an access token
		// lifetime of 600.
		long remainingRefreshTokenTime = minOfPositive(
			authz.getRefreshTokenLifetime().orElse(0L),
			authz.getRefreshTokenMaxIdleTime()
		);

		assert remainingRefreshTokenTime > 0;

		assert authz.getAccessTokenLifetime().isPresent() : "Access token lifetime required";

		if (authz.getAccessTokenLifetime().get() > remainingRefreshTokenTime) {
			// Set lower access token lifetime
			authz.setAccessTokenLifetime(remainingRefreshTokenTime);
		}
	}


	/**
	 * Returns the minimum value of the two numbers if they are both
	 * positive, else the non-negative number.
	 *
	 * @param a         A non-negative number.
	 * @param b         A non-negative number.
	 *
	 * @return          The minimum or a non-negative number.
	 */
	static long minOfPositive(final long a, final long b) {

		assert a >= 0;
		assert b >= 0;

		// Zero means no limit, so the other value wins. Examples: (0, 300) gives 300, (3600, 300)
		// gives 300, and (0, 0) gives 0.
		if (a < 1) {
			return b;
		}

		if (b < 1) {
			return a;
		}

		return Math.min(a, b);
	}
}
