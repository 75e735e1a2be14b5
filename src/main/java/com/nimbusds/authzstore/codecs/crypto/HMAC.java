package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * HMAC cryptographic operations.
 */
@ThreadSafe
public class HMAC {
	

	/**
	 * Checks if the required HMAC key for the specified tenant context is
	 * configured. Intended for validation when adding a new tenant.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws JOSEException If the HMAC key is not configured.
	 */
	public static void validateHMACKey(final TenantContext tenantCtx)
		throws JOSEException {

		// Only checks that the key loads; the loaded key is discarded.
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
		JWKsSpec.OP.HMAC.loadKey(jwkSet);
	}


	/**
	 * Computes a HMAC-SHA-256 MAC.
	 *
	 * @param input   The input value.
	 * @param hmacKey The HMAC secret key.
	 *
	 * @return The output MAC.
	 *
	 * @throws JOSEException If computation failed.
	 */
	static byte[] computeHMACSHA256(final byte[] input,
					final SecretKey hmacKey)
		throws JOSEException {

		// Requires at least 32 bytes (256 bits), checked only with assertions enabled. Mac itself
		// accepts shorter HMAC keys.
		assert hmacKey.getEncoded().length >= ByteUtils.byteLength(256);

		try {
			// A fresh Mac is made per call because a Mac holds state between init and doFinal and
			// can't be shared across threads.
			Mac hmacComputer = Mac.getInstance("HmacSHA256");
			hmacComputer.init(hmacKey);
			return hmacComputer.doFinal(input);

		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	/**
	 * Computes a HMAC-SHA-256 MAC.
	 *
	 * @param input     The input value.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The output MAC.
	 */
	public static byte[] computeHMACSHA256(final byte[] input, final TenantContext tenantCtx) {

		try {
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			SecretKey hmacKey = JWKsSpec.OP.HMAC.loadKey(jwkSet);

			return computeHMACSHA256(input, hmacKey);

		} catch (JOSEException e) {

			// The failure is logged, then rethrown unchecked with the same message.
			Loggers.AUTHZ_STORE_LOG.error("[AS0500]{} HMAC computation failed: {}",
				LogUtils.log(tenantCtx),
				e.getMessage());

			throw new StoreException(e.getMessage(), e);
		}
	}
}
