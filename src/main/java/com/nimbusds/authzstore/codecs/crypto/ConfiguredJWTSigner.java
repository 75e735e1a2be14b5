package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration-based JWT signer.
 *
 * <p>This class is thread-safe.
 */
@ThreadSafe
public final class ConfiguredJWTSigner implements JWTSigner {

	
	/**
	 * The tenant context.
	 */
	private final TenantContext tenantCtx;
	
	
	/**
	 * Creates a new configurable JWT signer.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public ConfiguredJWTSigner(final TenantContext tenantCtx) {

		// Null is rejected only when assertions are enabled.
		assert tenantCtx != null;
		this.tenantCtx = tenantCtx;
	}
	
	
	@Override
	public SignedJWT sign(@Nullable final JWSAlgorithm jwsAlg,
			      @Nullable final JOSEObjectType type,
			      final JWTClaimsSet claimsSet) {
		
		// A null algorithm and a null type are passed through unchanged to JWS.sign.
		return JWS.sign(jwsAlg, type, claimsSet, tenantCtx);
	}
}
