/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jwt.proc;


import com.nimbusds.jwt.JWTClaimsSet;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Verifier of JWT claims sets.
 *
 * @param <C> The type of the optional context.
 */
public interface JWTClaimsSetVerifier<C> {


	/**
	 * Verifies the specified claims set.
	 *
	 * @param claimsSet The claims set. Must not be {@code null}.
	 * @param context   The context, {@code null} if none.
	 *
	 * @throws BadJWTException If the claims set is rejected.
	 */
	void verify(final JWTClaimsSet claimsSet, final @Nullable C context)
		throws BadJWTException;
}
