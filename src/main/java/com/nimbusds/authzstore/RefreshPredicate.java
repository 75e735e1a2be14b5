package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Predicate to check if a token refresh request based on a stored
 * authorisation record could be legitimate.
 */
public interface RefreshPredicate {


	/**
	 * Tests if a refresh request based on the specified authorisation
	 * record and the specified SID key could be a legitimate request.
	 *
	 * @param authzRec The previously stored authorisation record. Must
	 *                 not be {@code null}.
	 * @param sidKey   The SID key, {@code null} if none.
	 *
	 * @return {@code true} if the refresh request could be valid,
	 *         {@code false} if not.
	 */
	boolean test(final AuthorizationRecord authzRec, final @Nullable Base64URL sidKey);
}
