package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Identifier-based access token facility.
 */
@ThreadSafe
public interface IdentifierAccessTokenFacility extends AccessTokenFacility {


	/**
	 * Decodes an access token from its identifier to the associated
	 * JWT ID (JTI).
	 *
	 * @param at        The access token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The JTI.
	 */
	Identifier decode(final AccessToken at, final TenantContext tenantCtx)
		throws TokenDecodeException;

	/**
	 * Shuts down this identifier-based access token facility.
	 */
	void shutdown();
}
