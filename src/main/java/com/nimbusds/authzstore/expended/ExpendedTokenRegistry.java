package com.nimbusds.authzstore.expended;

import com.nimbusds.tenants.manager.TID;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expended token registry for keeping track of one-time use refresh and
 * access tokens.
 */
@ThreadSafe
public interface ExpendedTokenRegistry {


	/**
	 * Registers an expended token.
	 *
	 * @param key           The unique, collision resistant identifier for
	 *                      the expended token. Must not be {@code null}.
	 * @param expendedType  The expended token type. Must not be {@code
	 *                      null}.
	 * @param expirationDate The expiry date of the token. Must not be
	 *                      {@code null}.
	 * @param previousTimestamp The previous timestamp of the token
	 *                      redemption, {@code null} if none.
	 * @param tenantID      The tenant ID, {@code null} if none.
	 */
	void put(final ExpendedTokenKey key,
		 final ExpendedTokenType expendedType,
		 final Instant expirationDate,
		 final @Nullable Instant previousTimestamp,
		 final @Nullable TID tenantID);


	/**
	 * Checks if an expended token is registered.
	 *
	 * @param key            The unique, collision resistant identifier for
	 *                       the expended token. Must not be {@code null}.
	 * @param expendedType   The expended token type. Must not be {@code
	 *                       null}.
	 * @param additionalExpendedCheck Optional additional expended
	 *                                check, {@code null} if none.
	 * @param tenantID       The tenant ID, {@code null} if none.
	 *
	 * @return {@code true} if the token is expended, else {@code false}.
	 */
	boolean isExpended(final ExpendedTokenKey key,
			   final ExpendedTokenType expendedType,
			   final @Nullable AdditionalExpendedCheck additionalExpendedCheck,
			   final @Nullable TID tenantID);
}
