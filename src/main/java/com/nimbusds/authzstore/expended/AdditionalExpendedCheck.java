package com.nimbusds.authzstore.expended;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Checks if the token is additionally expended.
 */
public interface AdditionalExpendedCheck {


	/**
	 * Checks if the token is additionally expended.
	 *
	 * @param ts  The timestamp when the check was successful, never
	 *            {@code null}.
	 * @param tsp The previous timestamp when the check was successful,
	 *            {@code null} if none.
	 *
	 * @return {@code true} if the token is additionally expended,
	 *         {@code false} if it can be accepted at the time specified by
	 *         {@code ts}.
	 */
	boolean isExpended(final Instant ts, final @Nullable Instant tsp);
}
