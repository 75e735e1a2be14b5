package com.nimbusds.authzstore.impl;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token sub-audience checker.
 */
public class TokenAudienceCheck implements Predicate<AccessTokenAuthorization> {


	/**
	 * The sought audience. May be {@code null} if no audience check is
	 * to be included.
	 */
	private final @Nullable Audience aud;


	/**
	 * Creates a new access token audience check.
	 *
	 * @param aud The sought audience, {@code null} if no audience check
	 *            is to be included.
	 */
	TokenAudienceCheck(final @Nullable Audience aud) {
		this.aud = aud;
	}


	/**
	 * Applies the access token sub-audience check, returning
	 * {@code true} for no {@code aud} filter is specified, for a token
	 * without an audience list, or for a matching one.
	 *
	 * @param tokenAuthz The access token authorization. Must not be
	 *                   {@code null}.
	 *
	 * @return {@code true} for matching one, else {@code false}.
	 */
	@Override
	public boolean test(final AccessTokenAuthorization tokenAuthz) {

		// A null audience turns the check off, so every token passes.
		if (aud == null) {
			// No filter
			return true;
		}

		// A token without an audience list passes any audience filter.
		if (tokenAuthz.getAudienceList() == null) {
			return true;
		}

		// Only exact audience membership counts.
		return tokenAuthz.getAudienceList().contains(aud);
	}


	/**
	 * Applies the access token sub-audience check, returning the access
	 * token authorization for no {@code aud} filter is specified, or
	 * for a matching one.
	 *
	 * @param tokenAuthz The access token authorization. Must not be
	 *                   {@code null}.
	 *
	 * @return The matching access token authorization, else
	 *         {@code null}.
	 */
	public AccessTokenAuthorization apply(final AccessTokenAuthorization tokenAuthz) {

		// Null is returned on a mismatch, so callers must handle null.
		if (test(tokenAuthz)) {
			return tokenAuthz;
		}

		return null;
	}


	/**
	 * Applies the access token sub-audience check, returning the access
	 * token authorization for no {@code aud} filter is specified, or
	 * for a matching one. Runs an additional operation in case of aud
	 * mismatch.
	 *
	 * @param tokenAuthz The access token authorization. Must not be
	 *                   {@code null}.
	 * @param onFail     Operation to run on aud mismatch. Must not be
	 *                   {@code null}.
	 *
	 * @return The matching access token authorization, else
	 *         {@code null}.
	 */
	public AccessTokenAuthorization apply(final AccessTokenAuthorization tokenAuthz,
					      final Runnable onFail) {

		AccessTokenAuthorization out = apply(tokenAuthz);

		// onFail runs only on a mismatch, never for a matching or unfiltered token.
		if (out == null) {
			onFail.run();
		}

		return out;
	}
}
