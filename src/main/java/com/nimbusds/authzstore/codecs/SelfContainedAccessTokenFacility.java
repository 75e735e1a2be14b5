package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Self-contained access token facility.
 */
@ThreadSafe
public interface SelfContainedAccessTokenFacility extends AccessTokenFacility {


	/**
	 * Decodes a self-contained access token to the associated
	 * {@link AccessTokenAuthorization Access Token Authorization
	 * SPI} object.
	 *
	 * @param at        The access token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The Access Token Authorization SPI context.
	 */
	AccessTokenAuthorization decode(final AccessToken at, final TenantContext tenantCtx)
		throws TokenDecodeException;
}
