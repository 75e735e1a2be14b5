package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Configuration-based JWS verifier.
 *
 * <p>This class is thread-safe.
 */
@ThreadSafe
public class ConfiguredJWSVerifier implements JWSVerifier {
	
	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantCtx;

	
	/**
	 * Creates a new configured JWS verifier.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public ConfiguredJWSVerifier(final TenantContext tenantCtx) {
	
		// Null is rejected only when assertions are enabled.
		assert tenantCtx != null;
		this.tenantCtx = tenantCtx;
	}


	@Override
	public boolean verifySignature(final JWSObject jwsObject) {
		
		// Verification always uses the access token keys, whatever the JWS carries.
		return JWS.verifySignatureForAccessToken(jwsObject, tenantCtx);
	}
}
