package com.nimbusds.authzstore.codecs;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.device.DeviceCode;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.ArrayUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generates and verifies codes for generic purpose, such as in the context
 * of an OAuth 2.0 authorisation code, an OpenID Connect authentication
 * request ID, or an OAuth 2.0 device code.
 *
 * <p>HMAC256 is used to compute the code tags.
 */
@ThreadSafe
public class DefaultGenericCodeGenerator implements GenericCodeGenerator {
	
	
	/**
	 * 128 bit key in bytes.
	 */
	public static final int KEY_BYTE_LENGTH = 16;
	
	
	/**
	 * The secure random generator instance.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * 16 fresh random bytes per code, the unpredictable part that the tag protects.
	 */
	private static byte[] generateKeyBytes() {
		
		byte[] keyBytes = new byte[KEY_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(keyBytes);
		return keyBytes;
	}
	
	
	/**
	 * Computes an HMAC for the specified key, client ID and expiration time.
	 * This is the first 128 bit part (of 256 total from the SHA-256 HMAC
	 * algorithm) from the HMAC operation.
	 *
	 * @param keyBytes      The key bytes. Not {@code null}.
	 * @param clientIDBytes The client ID bytes, {@code null} if not
	 *                      associated with an OAuth 2.0 client.
	 * @param expBytes      The expiration time, {@code null} if not
	 *                      applicable.
	 * @param hmacKey       The HMAC key. Must be at least 256 bits (32
	 *                      bytes). Not {@code null}.
	 *
	 * @return The first 16 bytes of the computed HMAC.
	 */
	static byte[] computeHMAC(final byte[] keyBytes, final byte[] clientIDBytes, final byte[] expBytes, final SecretKey hmacKey) {
		
		// for SHA-256 HMAC the HMAC key is expected to be >= 32 bytes
		if (hmacKey.getEncoded().length < 32) {
			// Keys under 32 bytes are rejected without a message.
			throw new IllegalArgumentException();
		}
		
		Mac hmacComputer;
		try {
			hmacComputer = Mac.getInstance("HmacSHA256");
			
		} catch (NoSuchAlgorithmException e) {
			// Shouldn't happen
			throw new RuntimeException(e.getMessage(), e);
		}
		
		SecretKeySpec secret_key = new SecretKeySpec(hmacKey.getEncoded(), "HmacSHA256");
		
		try {
			hmacComputer.init(secret_key);
			
		} catch (InvalidKeyException e) {
			// Shouldn't happen
			throw new RuntimeException(e.getMessage(), e);
		}
		
		// Fields are fed back to back without lengths or separators. The order must stay identical
		// for applyHMAC and checkHMAC, or every issued code fails verification.
		hmacComputer.update(keyBytes);
		
		if (clientIDBytes != null) {
			hmacComputer.update(clientIDBytes);
		}
		
		if (expBytes != null) {
			hmacComputer.update(expBytes);
		}
		
		// The 32-byte SHA-256 MAC is cut to its first 16 bytes, reusing KEY_BYTE_LENGTH as the tag
		// length.
		byte[] hmac256bit = hmacComputer.doFinal();
		
		// Return the first 128 bits of the HMAC
		return ArrayUtils.subarray(hmac256bit, 0, KEY_BYTE_LENGTH);
	}
	
	
	private static GenericCode generateGenericCode(@Nullable final ClientID clientID,
						       @Nullable final Instant exp,
						       final TenantContext tenantCtx) {
		
		byte[] keyBytes = generateKeyBytes();
		
		return applyHMAC(keyBytes, clientID, exp, tenantCtx);
	}
	
	
	/**
	 * The {@code authorization_code} issues meter.
	 */
	private final Meter authorizationCodeIssues;
	
	
	/**
	 * The {@code auth_request_id} issues meter.
	 */
	private final Meter authRequestIDIssues;
	
	
	/**
	 * The {@code device_code} issues meter.
	 */
	private final Meter deviceCodeIssues;
	
	
	/**
	 * Creates a new default generic code generator.
	 *
	 * @param authorizationCodeIssues The {@code authorization_code} issues
	 *                                meter. Not {@code null}.
	 * @param authRequestIDIssues     The {@code auth_request_id} issues
	 *                                meter. Not {@code null}.
	 * @param deviceCodeIssues        The {@code device_code} issues meter.
	 *                                Not {@code null}.
	 */
	public DefaultGenericCodeGenerator(final Meter authorizationCodeIssues,
					   final Meter authRequestIDIssues,
					   final Meter deviceCodeIssues) {
		
		this.authorizationCodeIssues = Objects.requireNonNull(authorizationCodeIssues);
		this.authRequestIDIssues = Objects.requireNonNull(authRequestIDIssues);
		this.deviceCodeIssues = Objects.requireNonNull(deviceCodeIssues);
	}
	
	
	@Override
	public AuthorizationCode generateAuthorizationCode(final TenantContext tenantCtx) {
		
		authorizationCodeIssues.mark();
		
		// Authorisation codes tag only the random key; no client or expiry is bound into them.
		return generateGenericCode(null, null, tenantCtx).toAuthorizationCode();
	}
	
	
	@Override
	public AuthRequestID generateAuthRequestID(final ClientID clientID, final Instant exp, final TenantContext tenantCtx) {
		
		authRequestIDIssues.mark();
		
		// These asserts run only with assertions enabled. Otherwise a null produces a code without
		// client or expiry, like an authorisation code.
		assert clientID != null;
		assert exp != null;
		
		return generateGenericCode(clientID, exp, tenantCtx).toAuthRequestID();
	}
	
	
	@Override
	public DeviceCode generateDeviceCode(final ClientID clientID, final Instant exp, final TenantContext tenantCtx){
		
		deviceCodeIssues.mark();
		
		assert clientID != null;
		assert exp != null;
		
		return generateGenericCode(clientID, exp, tenantCtx).toDeviceCode();
	}
	
	
	private static GenericCode applyHMAC(final byte[] keyBytes,
					     @Nullable final ClientID clientID,
					     @Nullable final Instant exp,
					     final TenantContext tenantCtx) {
		
		// The client ID is taken as UTF-8 bytes; checkHMAC encodes the decoded ID the same way to
		// reproduce the tag.
		byte[] clientIDBytes = clientID != null ? clientID.getValue().getBytes(StandardCharsets.UTF_8) : null;
		
		byte[] expBytes = exp != null ? GenericCode.toByteArray(exp) : null;
		
		// The HMAC key comes from the tenant context on each call, so a code verifies only under
		// the issuing tenant's key, and only while that key is unchanged.
		byte[] hmac = computeHMAC(keyBytes, clientIDBytes, expBytes, new ConfiguredHMACComputer(tenantCtx).getSecretKey());
		
		return GenericCode.encode(
			Base64URL.encode(keyBytes),
			clientIDBytes != null ? Base64URL.encode(clientIDBytes) : null,
			expBytes != null ? Base64URL.encode(expBytes) : null,
			Base64URL.encode(hmac));
	}
	
	
	/**
	 * Rebuilds a code around a given random key, recomputing the tag with the given client and
	 * expiry.
	 */
	@Override
	public GenericCode applyHMAC(final Base64URL key,
				     @Nullable final ClientID clientID,
				     @Nullable final Instant exp,
				     final TenantContext tenantCtx) {
		
		byte[] keyBytes = key.decode();
		
		return applyHMAC(keyBytes, clientID, exp, tenantCtx);
	}
	
	
	/**
	 * Checks the HMAC tag of the specified code.
	 *
	 * @param code      The generic code. Not {@code null}.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The decoded code parts.
	 *
	 * @throws InvalidGenericCodeException If the HMAC tag is invalid.
	 */
	@Override
	public GenericCode.Parts checkHMAC(final GenericCode code, final TenantContext tenantCtx)
		throws InvalidGenericCodeException {
		
		GenericCode.Parts parts = code.decode();
		
		// The tag is recomputed from the code's own parts, so an altered key, client ID or expiry
		// changes it.
		byte[] hmac = computeHMAC(
			parts.key().decode(),
			parts.clientID() != null ? parts.clientID().getValue().getBytes(StandardCharsets.UTF_8) : null,
			parts.exp() != null ? GenericCode.toByteArray(parts.exp()) : null,
			new ConfiguredHMACComputer(tenantCtx).getSecretKey());
		
		// MessageDigest.isEqual doesn't stop at the first differing byte, and a length mismatch
		// also fails.
		if (! MessageDigest.isEqual(parts.hmac().decode(), hmac)) {
			throw new InvalidGenericCodeException();
		}
		
		// Only the tag is checked here; the expiry is returned in the parts, not compared with the
		// current time.
		return parts;
	}
}
