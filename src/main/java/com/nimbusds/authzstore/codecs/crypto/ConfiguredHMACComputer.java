package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.util.Objects;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Configuration-based HMAC computer.
 */
@ThreadSafe
public class ConfiguredHMACComputer implements HMACComputer {


	/**
	 * The tenant (OP instance) context.
	 */
	private final TenantContext tenantCtx;


	/**
	 * Creates a new configurable HMAC computer.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public ConfiguredHMACComputer(final TenantContext tenantCtx) {
		// A null context fails here rather than on first use.
		this.tenantCtx = Objects.requireNonNull(tenantCtx);
	}


	/**
	 * Returns a secret key for HMAC-SHA-256.
	 *
	 * @return The secret key.
	 */
	public SecretKey getSecretKey() {
		try {
			// The key is looked up on each call rather than held in a field. A missing or unusable
			// key becomes a StoreException.
			return JWKsSpec.OP.HMAC.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}


	@Override
	public byte[] computeHMACSHA256(final byte[] input) {
		// Delegates to the same HMAC key lookup as getSecretKey, repeated per call.
		return HMAC.computeHMACSHA256(input, tenantCtx);
	}
}
