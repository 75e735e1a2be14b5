package com.nimbusds.authzstore.expended;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.jwt.util.DateUtils;

import java.time.Duration;
import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Additional expended token check for a rotated self-contained refresh token
 * with a configurable grace period (in seconds).
 */
public final class RotatedSelfContainedRefreshTokenAdditionalExpendedCheck implements AdditionalExpendedCheck {
	
	
	/**
	 * The checked refresh token issue time (IAT).
	 */
	private final Instant checkedTokenIAT;
	
	
	/**
	 * The re-use grace time, in seconds. Zero if none.
	 */
	private final int graceTime;
	
	
	/**
	 * Optional meter to mark allowed reuse events within the grace period.
	 */
	private final @Nullable Meter allowedReusesMeter;
	
	
	/**
	 * Creates a new additional expended token check for a rotated
	 * self-contained refresh token with a grace period.
	 *
	 * @param checkedTokenIAT The checked refresh token issue time (IAT).
	 * @param graceTime       The re-use grace time, in seconds. Zero if
	 *                        none.
	 * @param allowedReusesMeter Optional meter to mark a reuse within the
	 *                        grace period. {@code null} if not required.
	 */
	public RotatedSelfContainedRefreshTokenAdditionalExpendedCheck(final Instant checkedTokenIAT,
								       final int graceTime,
								       final @Nullable Meter allowedReusesMeter) {
		assert checkedTokenIAT != null;
		this.checkedTokenIAT = checkedTokenIAT;
		
		// Assertions run only with -ea, so a negative grace time is otherwise accepted. A negative
		// value then behaves like zero, because of the graceTime > 0 check below.
		assert graceTime > -1;
		this.graceTime = graceTime;
		
		this.allowedReusesMeter = allowedReusesMeter;
	}
	
	
	@Override
	public boolean isExpended(final Instant ts, final @Nullable Instant tsp) {
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0283] Expended refresh token check: ts={} tsp={} checked_token_iat={}",
			ts.getEpochSecond(),
			tsp != null ? tsp.getEpochSecond() : null,
			checkedTokenIAT.getEpochSecond());
		
		// A token issued before the last successful check is expended
		boolean isExpended = checkedTokenIAT.isBefore(ts);
		
		// Grace applies only when it is enabled and a previous accepted time exists. With zero
		// grace, any token issued before ts stays expended.
		if (isExpended && graceTime > 0 && tsp != null) {
			// Within the grace time, allow reuse of the token accepted
			// at the previous check
			
			final Instant now = DateUtils.nowWithSecondsPrecision().toInstant();
			
			// For example, with ts=1000 and graceTime=30, reuse is allowed while now is below
			// 1030. At now=1030 the token is expended.
			if (ts.plusSeconds(graceTime).isAfter(now)) {
				// Only the token whose IAT equals the previously accepted timestamp is let
				// through. Other older tokens stay expended.
				isExpended = ! checkedTokenIAT.equals(tsp);
				
				if (! isExpended) {
					if (allowedReusesMeter != null) {
						allowedReusesMeter.mark();
					}
					Loggers.AUTHZ_STORE_LOG.info("[AS0285] Expended refresh token check: Allowed reuse within {}s: last_token_iat={} checked_token_iat={}",
						Duration.between(ts, now).getSeconds(),
						ts.getEpochSecond(),
						checkedTokenIAT.getEpochSecond());
				}
			}
		}
		
		Loggers.AUTHZ_STORE_LOG.debug("[AS0284] Expended refresh token check: Additional check marks token as expended: {}", isExpended);
		return isExpended;
	}
}
