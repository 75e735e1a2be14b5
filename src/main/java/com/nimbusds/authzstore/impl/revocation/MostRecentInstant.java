package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.authzstore.impl.Utils;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Most recent instant helper.
 */
public class MostRecentInstant {


	/**
	 * If a timestamp comparison check is requested, the check bias in
	 * seconds. A check bias of 10 will extend the most recent timestamp
	 * value with up to 10 seconds worth of revocation events.
	 */
	private final int checkBiasSeconds;


	/**
	 * Creates a new most recent instant.
	 *
	 * @param checkBiasSeconds The timestamp comparison check bias, in
	 *                         seconds.
	 */
	public MostRecentInstant(final int checkBiasSeconds) {
		this.checkBiasSeconds = checkBiasSeconds;
	}


	/**
	 * The most recent instant from the update method.
	 */
	@Nullable
	private Instant value = null;


	/**
	 * Updates the value if the specified instant is more recent than the
	 * existing value.
	 *
	 * @param newInstant The new instant to compare against the existing
	 *                   value, null for none.
	 *
	 * @return {@code true} if the existing value has been updated.
	 */
	public boolean update(@Nullable final Instant newInstant) {
		// Keeps the latest instant seen. A null or equal instant leaves the value as it is, and an
		// earlier one never replaces a later one.
		if (newInstant == null || (value != null && !newInstant.isAfter(value))) {
			return false;
		}
		value = newInstant;
		return true;
	}


	/**
	 * Returns the actual timestamp value.
	 *
	 * @return The actual timestamp value, null if none.
	 */
	@Nullable
	public Instant getValue() {
		return value;
	}


	/**
	 * Returns the biased timestamp value. See {@link #checkBiasSeconds
	 * check bias}.
	 *
	 * @return The biased timestamp value, null if not set.
	 */
	@Nullable
	public Instant getValueWithBias() {
		if (value == null) {
			return null;
		}
		// A negative bias moves the value earlier. Example: value 12:00:00 with bias 10 gives
		// 12:00:10.
		return value.plusSeconds(checkBiasSeconds);
	}


	/**
	 * Checks if the biased timestamp value is more recent than the
	 * specified reference instant. If the value is not set returns false.
	 *
	 * @param reference The reference instant, null for none.
	 *
	 * @return {@code true} if the {@link #getValueWithBias() biased value}
	 *         is more recent than the reference instant.
	 */
	public boolean isAfter(@Nullable final Instant reference) {
		// Example: value 12:00:00, bias 10, reference 12:00:05. The biased 12:00:10 is after
		// 12:00:05, so this returns true.
		Instant valueWithBias = getValueWithBias();
		if (valueWithBias == null) {
			return false;
		}
		// With no reference instant, any recorded value counts as more recent.
		if (reference == null) {
			return true;
		}
		// Both sides go through Utils.withSecondPrecision before the strict comparison, so
		// sub-second differences are not compared directly.
		return Utils.withSecondPrecision(valueWithBias)
			.isAfter(Utils.withSecondPrecision(reference));
	}
}
