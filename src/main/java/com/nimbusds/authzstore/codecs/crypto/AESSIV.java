package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;


import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import net.jcip.annotations.Immutable;

import org.cryptomator.siv.SivMode;
import org.cryptomator.siv.UnauthenticCiphertextException;

/**
 * AES/SIV (Synthetic Initialization Vector) cryptographic functions.
 */
public final class AESSIV {


	/**
	 * The SIV key.
	 */
	@Immutable
	static final class Key {

		/**
		 * The AES/CTR key.
		 */
		private final byte[] aesCtrKey;

		/**
		 * The MAC key.
		 */
		private final byte[] macKey;

		/**
		 * Splits the key into two 16-byte halves: bytes 0-15 for AES/CTR and 16-31 for the MAC.
		 * The key must be at least 32 bytes, and bytes past 31 are ignored.
		 */
		Key(final SecretKey secretKey) {

			byte[] keyBytes = secretKey.getEncoded();

			aesCtrKey = ByteUtils.subArray(keyBytes, 0, 16);
			macKey = ByteUtils.subArray(keyBytes, 16, 16);
		}
	}


	/**
	 * Encrypts the specified clear text using AES/SIV with no associated
	 * data.
	 *
	 * @param clearText The clear text. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cipher text.
	 */
	public static Base64URL encrypt(final Base64URL clearText, final TenantContext tenantCtx) {

		SecretKey secretKey;

		try {
			// Reuses the refresh token encryption key, so the output changes whenever that key
			// changes.
			secretKey = JWKsSpec.OP.RefreshTokenEncryption.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}

		Key key = new Key(secretKey);

		SivMode aesSIV = new SivMode();

		// With no nonce and no associated data, SIV is deterministic: equal clear text under the
		// same key gives equal cipher text.
		byte[] cipherText = aesSIV.encrypt(
			key.aesCtrKey,
			key.macKey,
			clearText.decode(),
			new byte[][]{});

		return Base64URL.encode(cipherText);
	}


	/**
	 * Decrypts the specified cipher text using AES/SIV with no
	 * associated data.
	 *
	 * @param cipherText The cipher text. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The clear text.
	 */
	public static Base64URL decrypt(final Base64URL cipherText, final TenantContext tenantCtx) {

		SecretKey secretKey;

		try {
			secretKey = JWKsSpec.OP.RefreshTokenEncryption.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}

		Key key = new Key(secretKey);

		SivMode aesSIV = new SivMode();

		byte[] clearText;

		try {
			// The empty associated-data array must match the one used in encrypt, or
			// authentication fails.
			clearText = aesSIV.decrypt(
				key.aesCtrKey,
				key.macKey,
				cipherText.decode(),
				new byte[][]{});

		} catch (UnauthenticCiphertextException | IllegalBlockSizeException e) {

			// Tampered input, or input encrypted under another key, is reported as an unchecked
			// RuntimeException.
			throw new RuntimeException("AES/SIV decryption failed: " + e.getMessage(), e);
		}

		return Base64URL.encode(clearText);
	}


	/**
	 * Private constructor.
	 */
	private AESSIV() {
	}
}
