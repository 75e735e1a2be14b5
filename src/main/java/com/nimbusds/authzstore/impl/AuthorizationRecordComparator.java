package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation record utilities.
 */
class AuthorizationRecordComparator {


	/**
	 * @param  current       The current value from the data source.
	 * @param  update        The new value.
	 *
	 * @return {@code true} if any data has changed.
	 */
	public static boolean updateRequired(@Nullable final Object current, @Nullable final Object update) {

		// Two nulls count as equal. A null on one side only counts as a change.
		if (current == null && update != null) {
			return true;
		}

		if (current != null && update == null) {
			return true;
		}

		// Equality is decided by the current value's equals method.
		if (current != null && update != null && ! current.equals(update)) {
			return true;
		}

		return false;
	}


	/**
	 * Determines if new authorisation for the specified client and subject
	 * should replace an existing one.
	 *
	 *
	 * @param  current   The current authorisation.
	 * @param  update    The new authorisation.
	 *
	 * @return {@code true} if an update is required.
	 */
	public static boolean updateRequired(final AuthorizationRecord current, final AuthorizationRecord update) {
		
		// The same instance never needs an update.
		if (current == update) {
			return false;
		}

		// Checks stop at the first differing field, so their order affects only speed, not the
		// result. A field added to the record must also be compared here, or a change to it alone
		// will not trigger an update.
		if (updateRequired(current.getSubject(), update.getSubject())) {
			return true;
		}

		if (updateRequired(current.getClientID(), update.getClientID())) {
			return true;
		}

		if (updateRequired(current.getActor(), update.getActor())) {
			return true;
		}

		if (updateRequired(current.getScope(), update.getScope())) {
			return true;
		}

		if (updateRequired(current.getSavedScope(), update.getSavedScope())) {
			return true;
		}


		if (current.issuesRefreshToken() != update.issuesRefreshToken()) {
			return true;
		}

		if (updateRequired(current.getRefreshTokenLifetime(), update.getRefreshTokenLifetime())) {
			return true;
		}

		if (updateRequired(current.rotatesRefreshToken(), update.rotatesRefreshToken())) {
			return true;
		}

		if (updateRequired(current.getRefreshTokenIssueDate(), update.getRefreshTokenIssueDate())) {
			return true;
		}


		if (updateRequired(current.getAccessTokenLifetime(), update.getAccessTokenLifetime())) {
			return true;
		}

		if (current.getAccessTokenEncoding() != update.getAccessTokenEncoding()) {
			return true;
		}

		if (current.issuesEncryptedAccessToken() != update.issuesEncryptedAccessToken()) {
			return true;
		}


		if (updateRequired(current.getIssuer(), update.getIssuer())) {
			return true;
		}

		if (updateRequired(current.getAudienceList(), update.getAudienceList())) {
			return true;
		}


		if (updateRequired(current.getClaimNames(), update.getClaimNames())) {
			return true;
		}

		if (updateRequired(current.getSavedClaimNames(), update.getSavedClaimNames())) {
			return true;
		}


		if (updateRequired(current.getClaimsLocales(), update.getClaimsLocales())) {
			return true;
		}

		if (updateRequired(current.getClaimsData(), update.getClaimsData())) {
			return true;
		}

		if (updateRequired(current.getPresetUserInfoClaims(), update.getPresetUserInfoClaims())) {
			return true;
		}


		// Reached only when every other field matches, so the result then depends on the extra
		// data alone.
		return updateRequired(current.getData(), update.getData());
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private AuthorizationRecordComparator() {}
}
