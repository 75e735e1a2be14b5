package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Access token facility.
 */
public interface AccessTokenFacility {
	
	
	/**
	 * Resolves the access token type based on the specified token binding.
	 * Supports DPoP, with fallback to bearer access tokens.
	 *
	 * @param tokenBinding The token binding. Not {@code null}.
	 *
	 * @return The access token type, {@link AccessTokenType#DPOP DPoP} for
	 *         a JWK thumbprint confirmation, {@link AccessTokenType#BEARER
	 *         bearer} otherwise.
	 */
	static AccessTokenType resolveAccessTokenType(final TokenBinding tokenBinding) {
		
		// support DPoP bound access tokens when available
		if (tokenBinding.getJWKThumbprintConfirmationForAccessToken() != null) {
			// Only a JWK thumbprint confirmation makes the token DPoP. A client certificate
			// confirmation alone still yields BEARER; that binding is carried by the certificate
			// confirmation set on the authorisation.
			return AccessTokenType.DPOP;
		} else {
			// Also the result when no binding of any kind is present.
			return AccessTokenType.BEARER;
		}
	}
	
	
	/**
	 * Encodes an access token for the given authorisation.
	 *
	 * @param authz         The read-only authorisation entry. Not
	 *                      {@code null}.
	 * @param tokenBinding  The token binding. Not {@code null}.
	 * @param encoderCtx    The token encoder context. Not {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 *
	 * @return The allocated access token.
	 */
	AccessTokenWithMetadata encode(final ReadOnlyBaseAuthorization authz,
				       final TokenBinding tokenBinding,
				       final TokenEncoderSPIContext encoderCtx,
				       final TenantContext tenantCtx);
}
