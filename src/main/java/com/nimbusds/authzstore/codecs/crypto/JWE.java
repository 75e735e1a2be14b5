package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.CompressionAlgorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.List;

/**
 * JSON Web Encryption (JWE) utilities.
 */
public final class JWE {


	/**
	 * Checks if an optional JWE encryption key is configured for
	 * encrypting outbound access tokens.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if an optional JWE encryption key is
	 *         configured, {@code false} if no such.
	 *
	 * @throws JOSEException If the optional JWE encryption key is not
	 *                       valid.
	 */
	public static boolean validateOptionalEncryptionKey(final TenantContext tenantCtx)
		throws JOSEException {

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
		
		EncryptionMethod enc = Configuration.from(tenantCtx).accessToken.jweEnc;

		// Only keys matching the configured enc qualify.
		List<OctetSequenceKey> matchingSymmetricKeys = JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(jwkSet, enc);

		// No matching key means no access token encryption, reported as false rather than an
		// exception. Only the first matching key is validated below.
		if (matchingSymmetricKeys.isEmpty()) {
			// No symmetric key for the JWE method
			return false;
		}

		// Will throw a JOSEException if invalid
		validateEncryptionKey(matchingSymmetricKeys.getFirst(), enc);
		return true;
	}


	/**
	 * Validates the JWE encryption method and symmetric encryption key
	 * combination.
	 *
	 * @param key The symmetric key. Must not be {@code null}.
	 * @param enc The JWE encryption method. Must be direct and
	 *            supported. Must not be {@code null}.
	 *
	 * @throws JOSEException If the combination is not valid.
	 */
	static void validateEncryptionKey(final OctetSequenceKey key, final EncryptionMethod enc)
		throws JOSEException {

		DirectEncrypter encrypter;

		try {
			// Constructing the encrypter checks the key length first, so a bad key is reported
			// before a bad method.
			encrypter = new DirectEncrypter(key);

		} catch (KeyLengthException e) {

			throw new JOSEException("Invalid symmetric encryption key: " + e.getMessage(), e);
		}

		// First rejects enc values that no direct encrypter supports. The next check rejects those
		// this key's size can't serve, e.g. a 128-bit key with A256GCM.
		if (! DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS.contains(enc)) {

			throw new JOSEException("Unsupported JWE encryption method: " + enc);
		}

		if (! encrypter.supportedEncryptionMethods().contains(enc)) {

			throw new JOSEException("Unsupported JWE encryption method / symmetric encryption key size combination: " +
				"enc=" + enc + " " +
				"key_size=" + key.size() + " bits"
			);
		}
	}


	/**
	 * Encrypts the specified signed JWT (access token) as a JWE object.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param jwkSet    The JWK set for selection of the JWE key. Must
	 *                  not be {@code null}.
	 * @param enc       The JWE encryption method. Must be direct and
	 *                  supported. Must not be {@code null}.
	 *
	 * @return The encrypted JWT (access token).
	 *
	 * @throws JOSEException If the signed JWT can't be encrypted.
	 */
	static JWEObject encryptJWT(final SignedJWT signedJWT, final JWKSet jwkSet, final EncryptionMethod enc)
		throws JOSEException {

		List<OctetSequenceKey> matchingSymmetricKeys = JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(jwkSet, enc);
		
		if (matchingSymmetricKeys.isEmpty()) {
			throw new JOSEException("No symmetric key for " + enc + " found in JWK set");
		}
		
		// The first matching key encrypts. Its kid goes into the header so decryption can find it
		// among rotated keys.
		OctetSequenceKey keyToUse = matchingSymmetricKeys.getFirst();

		// The JWT content type marks a nested JWT, which decryptAndExtractSignedJWT requires. The
		// typ is copied from the inner JWS header, and DEF compresses the payload before
		// encryption.
		JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, enc)
			.contentType("JWT")
			.type(signedJWT.getHeader().getType())
			.keyID(keyToUse.getKeyID())
			.compressionAlgorithm(CompressionAlgorithm.DEF)
			.build();

		JWEObject jweObject = new JWEObject(header, new Payload(signedJWT));

		jweObject.encrypt(new DirectEncrypter(keyToUse));

		return jweObject;
	}


	/**
	 * Encrypts the specified signed JWT (access token) as a JWE object.
	 * Uses the OP JWK set for selection of the JWE key.
	 *
	 * @param signedJWT The signed JWT. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The encrypted JWT (access token).
	 */
	public static JWEObject encryptForAccessToken(final SignedJWT signedJWT, final TenantContext tenantCtx) {

		try {
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
			final Configuration config = Configuration.from(tenantCtx);
			return encryptJWT(signedJWT, jwkSet, config.accessToken.jweEnc);
			
		} catch (JOSEException e) {

			Loggers.AUTHZ_STORE_LOG.error("[AS0520]{} Access token encryption failed: {}",
				LogUtils.log(tenantCtx),
				e.getMessage());

			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Decrypts the specified JWE object as a signed JWT (access token).
	 * Uses the specified OP JWK set for selection of the JWE key.
	 *
	 * @param jweObject An encrypted access token as a JWE object. Must
	 *                  not be {@code null}.
	 * @param jwkSet    The JWK set for decryption. The JWE encryption
	 *                  method is automatically derived from the JWE
	 *                  header. Must not be {@code null}.
	 *
	 * @return The decrypted access token as a signed JWT.
	 *
	 * @throws JOSEException If JWE decryption failed.
	 */
	public static SignedJWT decryptAndExtractSignedJWT(final JWEObject jweObject,
							   final JWKSet jwkSet)
		throws JOSEException {

		// Anything not declared as a nested JWT is refused before any key lookup.
		if (! "JWT".equals(jweObject.getHeader().getContentType())) {

			throw new JOSEException("The JWE object will not be decrypted: Content type not JWT");
		}

		String keyID = jweObject.getHeader().getKeyID();

		// The key is chosen by the header kid, not by enc, so a token from an older key still
		// decrypts while that key stays in the set.
		JWK jwk = jwkSet.getKeyByKeyId(jweObject.getHeader().getKeyID());

		if (jwk == null) {
			throw new JOSEException("The JWE object cannot be decrypted: No key with ID " + keyID + " found in the JWK set");
		}

		// A kid naming a non-symmetric key is rejected rather than passed to the direct decrypter.
		if (! (jwk instanceof OctetSequenceKey)) {
			throw new JOSEException("The JWE object cannot be decrypted: Matching key with ID " + keyID + " not a symmetric key but " + jwk.getKeyType());
		}

		jweObject.decrypt(new DirectDecrypter((OctetSequenceKey) jwk));

		// toSignedJWT gives null when the decrypted payload is not a signed JWT.
		SignedJWT signedJWT = jweObject.getPayload().toSignedJWT();

		if (signedJWT == null) {
			throw new JOSEException("The JWE payload is not a JWT");
		}

		return signedJWT;
	}
}
