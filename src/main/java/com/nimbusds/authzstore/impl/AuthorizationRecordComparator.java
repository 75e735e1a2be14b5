package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation record utilities.
 */
class AuthorizationRecordComparator {


	/**
	 * @param  current       The current value from the data source.
	 * @param  storeAsIs     The new value.
	 *
	 * @return {@code true} if any data has changed.
	 */
	public static boolean updateRequired(@Nullable final Object current, @Nullable final Object storeAsIs) {

		if (current == null && storeAsIs != null) {
			return true;
		}

		if (current != null && storeAsIs == null) {
			return true;
		}

		if (current != null && storeAsIs != null && ! current.equals(storeAsIs)) {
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
	 * @param  storeAsIs The new authorisation.
	 *
	 * @return {@code true} if an update is required.
	 */
	public static boolean updateRequired(final AuthorizationRecord current, final AuthorizationRecord storeAsIs) {
		
		if (current == storeAsIs) {
			return false;
		}

		if (updateRequired(current.getSubject(), storeAsIs.getSubject())) {
			return true;
		}

		if (updateRequired(current.getClientID(), storeAsIs.getClientID())) {
			return true;
		}

		if (updateRequired(current.getActor(), storeAsIs.getActor())) {
			return true;
		}

		if (updateRequired(current.getScope(), storeAsIs.getScope())) {
			return true;
		}

		if (updateRequired(current.getSavedScope(), storeAsIs.getSavedScope())) {
			return true;
		}


		if (current.issuesRefreshToken() != storeAsIs.issuesRefreshToken()) {
			return true;
		}

		if (updateRequired(current.getRefreshTokenLifetime(), storeAsIs.getRefreshTokenLifetime())) {
			return true;
		}

		if (updateRequired(current.rotatesRefreshToken(), storeAsIs.rotatesRefreshToken())) {
			return true;
		}

		if (updateRequired(current.getRefreshTokenIssueDate(), storeAsIs.getRefreshTokenIssueDate())) {
			return true;
		}


		if (updateRequired(current.getAccessTokenLifetime(), storeAsIs.getAccessTokenLifetime())) {
			return true;
		}

		if (current.getAccessTokenEncoding() != storeAsIs.getAccessTokenEncoding()) {
			return true;
		}

		if (current.issuesEncryptedAccessToken() != storeAsIs.issuesEncryptedAccessToken()) {
			return true;
		}


		if (updateRequired(current.getIssuer(), storeAsIs.getIssuer())) {
			return true;
		}

		if (updateRequired(current.getAudienceList(), storeAsIs.getAudienceList())) {
			return true;
		}


		if (updateRequired(current.getClaimNames(), storeAsIs.getClaimNames())) {
			return true;
		}

		if (updateRequired(current.getSavedClaimNames(), storeAsIs.getSavedClaimNames())) {
			return true;
		}


		if (updateRequired(current.getClaimsLocales(), storeAsIs.getClaimsLocales())) {
			return true;
		}

		if (updateRequired(current.getClaimsData(), storeAsIs.getClaimsData())) {
			return true;
		}

		if (updateRequired(current.getPresetUserInfoClaims(), storeAsIs.getPresetUserInfoClaims())) {
			return true;
		}


		return updateRequired(current.getData(), storeAsIs.getData());
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private AuthorizationRecordComparator() {}
}
