package com.nimbusds.authzstore.impl.revocation;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token revocation check result.
 */
public final class TokenRevocationCheck {


	/**
	 * Token revocation check steps.
	 */
	public enum Step {

		/**
		 * Subject.
		 */
		SUBJECT,

		/**
		 * Actor.
		 */
		ACTOR,

		/**
		 * Client ID.
		 */
		CLIENT_ID,

		/**
		 * Exact authorisation.
		 */
		EXACT_AUTHZ
	}


	/**
	 * Flag to indicate if the token revocation check passed.
	 */
	private boolean passed = true;


	/**
	 * If revocation check failed the failing step is noted.
	 */
	@Nullable
	private Step step = null;


	/**
	 * The revocation timestamp if the timestamp check failed.
	 */
	@Nullable
	private Instant revocationTimestamp;


	/**
	 * Returns {@code true} if the check passed.
	 *
	 * @return {@code true} if the check passed, {@code false} if the
	 *         check failed.
	 */
	public boolean passed() {
		return passed;
	}


	/**
	 * Returns {@code true} if the check failed.
	 *
	 * @return {@code true} if the check failed, {@code false} if the
	 *         check passed.
	 */
	public boolean failed() {
		return ! passed;
	}


	/**
	 * Returns the failing step. Only applies to a failed check.
	 *
	 * @return The step. {@code null} if the check passed.
	 */
	@Nullable
	public Step getStep() {
		return step;
	}


	/**
	 * Returns the matched revocation timestamp. Only applies to a failed
	 * check.
	 *
	 * @return The timestamp, {@code null} if not applicable.
	 */
	@Nullable
	public Instant getRevocationTimestamp() {
		return revocationTimestamp;
	}


	/**
	 * Returns a passed token revocation check result.
	 *
	 * @return The check result.
	 */
	public static TokenRevocationCheck pass() {
		// The field default is already passed with no step. Setting it here keeps the pass result
		// explicit.
		TokenRevocationCheck check = new TokenRevocationCheck();
		check.passed = true;
		return check;
	}

	/**
	 * Returns a failed token revocation check result.
	 *
	 * @param step The failing check step. Must not be {@code null}.
	 * @param ts   The matched revocation timestamp. Must not be
	 *             {@code null}.
	 *
	 * @return The check result.
	 */
	public static TokenRevocationCheck failAt(final Step step, final Instant ts) {

		// Only checked with assertions enabled. Otherwise a failed result can carry a null step or
		// timestamp.
		assert step != null;
		assert ts != null;

		TokenRevocationCheck check = new TokenRevocationCheck();
		check.passed = false;
		check.step = step;
		check.revocationTimestamp = ts;
		return check;
	}
}
