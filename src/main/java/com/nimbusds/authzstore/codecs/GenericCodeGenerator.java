package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.device.DeviceCode;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generic code (for {@link AuthorizationCode authorization codes},
 * {@link com.nimbusds.oauth2.sdk.ciba.AuthRequestID CIBA auth_req_ids} and
 * {@link com.nimbusds.oauth2.sdk.device.DeviceCode device codes}) generator.
 */
@ThreadSafe
public interface GenericCodeGenerator {


	/**
	 * Generates a new authorization code. The code will contain a HMAC
	 * to allow its value to be checked by a separate instance (based on
	 * the common HMAC secret key).
	 *
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The authorization code.
	 */
	AuthorizationCode generateAuthorizationCode(final TenantContext tenantCtx);


	/**
	 * Generates a new CIBA auth_req_id. The code will contain a
	 * HMAC to allow its value to be checked by a separate instance
	 * (based on the common HMAC secret key).
	 *
	 * @param exp       The expiration time. May be {@code null}.
	 * @param clientID  The client ID. Must not be {@code null} if any
	 *                  HMAC validation related data (such as
	 *                  {@code exp}) is specified.
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The CIBA auth_req_id.
	 */
	AuthRequestID generateAuthRequestID(final ClientID clientID,
					    final Instant exp,
					    final TenantContext tenantCtx);


	/**
	 * Generates a new device code. The code will contain a HMAC to
	 * allow its value to be checked by a separate instance (based on
	 * the common HMAC secret key).
	 *
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param exp       The expiration time. May be {@code null}.
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The device code.
	 */
	DeviceCode generateDeviceCode(final ClientID clientID,
				      final Instant exp,
				      final TenantContext tenantCtx);

	
	/**
	 * Applies a HMAC to a generic authorization code to enable its
	 * integrity and source authenticity to be validated by a separate
	 * instance. The provided key parameter must be an integral part of
	 * the data storage entry for the code.
	 *
	 * @param key       The storage key for the code. Must not be
	 *                  {@code null}.
	 * @param clientID  The client ID, {@code null} if not applied/
	 *                  needed.
	 * @param exp       The expiration time, {@code null} if not applied/
	 *                  needed.
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The generated authorization code that contains the HMAC.
	 */
	GenericCode applyHMAC(final Base64URL key,
			      final @Nullable ClientID clientID,
			      final @Nullable Instant exp,
			      final TenantContext tenantCtx);


	/**
	 * Checks the HMAC of the specified generic authorization code. The
	 * integrity is validated against the common HMAC secret key.
	 *
	 * @param code      The generic code to check. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. May be {@code null}.
	 *
	 * @return The code parts, including the reference key.
	 *
	 * @throws InvalidGenericCodeException If the code couldn't be
	 *                                     decoded or the HMAC check
	 *                                     failed.
	 */
	GenericCode.Parts checkHMAC(final GenericCode code, final TenantContext tenantCtx)
		throws InvalidGenericCodeException;
}
