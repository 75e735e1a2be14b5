package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSSOScopeValue;

/**
 * Access token scope utilities.
 */
public final class AccessTokenScopeSanitizer {


	/**
	 * Applies sanitation rules to the specified access token
	 * authorisation.
	 *
	 * @param accessTokenAuthz The access token authorisation to sanitise.
	 *                         Must not be {@code null}.
	 */
	static void apply(final BaseAuthorization accessTokenAuthz) {

		final Scope scope = accessTokenAuthz.getScope();
		// A null or empty scope is left unchanged.
		if (CollectionUtils.isEmpty(scope)) {
			return;
		}

		// The "device_sso" scope is not kept in the access token
		// authorisation - here we throw it away
		boolean removed = scope.remove(DeviceSSOScopeValue.DEVICE_SSO);
		// The scope is written back only when device_sso was actually present.
		if (removed) {
			accessTokenAuthz.setScope(scope);
		}
	}
}
