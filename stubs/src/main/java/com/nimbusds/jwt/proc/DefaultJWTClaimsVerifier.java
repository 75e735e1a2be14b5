/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jwt.proc;


import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Default JWT claims verifier: rejects a claims set that lacks a required
 * claim, whose claims differ from the exact-match claims, that is expired
 * ("exp") or not valid yet ("nbf"), with a clock skew of 60 seconds.
 *
 * @param <C> The type of the optional context (not used).
 */
public class DefaultJWTClaimsVerifier<C> implements JWTClaimsSetVerifier<C> {


	/**
	 * The tolerated clock skew, in seconds.
	 */
	private static final int MAX_CLOCK_SKEW_SECONDS = 60;


	private final @Nullable JWTClaimsSet exactMatchClaims;

	private final Set<String> requiredClaims;


	/**
	 * Creates a new claims verifier.
	 *
	 * @param exactMatchClaims The claims that must be present with these
	 *                         values, {@code null} if none.
	 * @param requiredClaims   The names of the claims that must be
	 *                         present, {@code null} if none.
	 */
	public DefaultJWTClaimsVerifier(final @Nullable JWTClaimsSet exactMatchClaims,
					final @Nullable Set<String> requiredClaims) {
		this.exactMatchClaims = exactMatchClaims;
		this.requiredClaims = requiredClaims != null ? Set.copyOf(requiredClaims) : Set.of();
	}


	@Override
	public void verify(final JWTClaimsSet claimsSet, final @Nullable C context)
		throws BadJWTException {

		Set<String> missing = new TreeSet<>(requiredClaims);
		missing.removeAll(claimsSet.getClaims().keySet());
		if (! missing.isEmpty()) {
			throw new BadJWTException("JWT missing required claims: " + missing);
		}

		if (exactMatchClaims != null) {
			for (Map.Entry<String, Object> en: exactMatchClaims.getClaims().entrySet()) {
				if (! Objects.equals(en.getValue(), claimsSet.getClaim(en.getKey()))) {
					throw new BadJWTException("JWT " + en.getKey() + " claim has value " + claimsSet.getClaim(en.getKey()) + ", must be " + en.getValue());
				}
			}
		}

		final long now = System.currentTimeMillis();
		// The clock skew is fixed at 60 seconds in this stub; the library's verifier also defaults
		// to 60 but lets setMaxClockSkew change it.
		final long skew = MAX_CLOCK_SKEW_SECONDS * 1000L;

		Date exp = claimsSet.getExpirationTime();
		if (exp != null && now - skew >= exp.getTime()) {
			throw new BadJWTException("Expired JWT");
		}

		Date nbf = claimsSet.getNotBeforeTime();
		if (nbf != null && now + skew < nbf.getTime()) {
			throw new BadJWTException("JWT before use time");
		}
	}
}
