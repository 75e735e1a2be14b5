package com.nimbusds.openid.connect.provider.jwkset;


import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;


/**
 * Selection of the secret keys of an OpenID provider from its JWK set.
 */
public final class JWKsSpec {


	/**
	 * Secret keys of the OpenID provider.
	 */
	public static final class OP {


		/**
		 * Loads the secret key with the specified key ID.
		 *
		 * @param jwkSet     The JWK set. Must not be {@code null}.
		 * @param keyID      The key ID. Must not be {@code null}.
		 * @param minBits    The minimum key size in bits.
		 * @param maxBits    The maximum key size in bits.
		 * @param jcaAlg     The JCA algorithm name for the secret key.
		 *                   Must not be {@code null}.
		 *
		 * @return The secret key.
		 *
		 * @throws JOSEException If the key is absent or its size
		 *                       doesn't fit.
		 */
		private static SecretKey loadSecretKey(final JWKSet jwkSet,
						       final String keyID,
						       final int minBits,
						       final int maxBits,
						       final String jcaAlg)
			throws JOSEException {

			for (JWK jwk: jwkSet.getKeys()) {

				if (! (jwk instanceof OctetSequenceKey octKey) || ! keyID.equals(jwk.getKeyID())) {
					continue;
				}

				byte[] keyBytes = octKey.toByteArray();
				int bits = keyBytes.length * 8;

				if (bits < minBits || bits > maxBits) {
					throw new JOSEException("The secret key with ID " + keyID + " must be " +
						(minBits == maxBits ? minBits : "at least " + minBits) + " bits long, found " + bits + " bits");
				}

				return new SecretKeySpec(keyBytes, jcaAlg);
			}

			throw new JOSEException("Missing secret key with ID " + keyID + " in the JWK set");
		}


		/**
		 * The HMAC key, the secret key with ID {@code hmac}, at least
		 * 256 bits long.
		 */
		public static final class HMAC {


			/**
			 * The key ID.
			 */
			private static final String KEY_ID = "hmac";


			/**
			 * Loads the HMAC key.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 *
			 * @return The HMAC key.
			 *
			 * @throws JOSEException If the key is absent or shorter
			 *                       than 256 bits.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				return loadSecretKey(jwkSet, KEY_ID, 256, Integer.MAX_VALUE, "HmacSHA256");
			}


			/**
			 * Prevents instantiation.
			 */
			private HMAC() {}
		}


		/**
		 * The refresh token encryption key, the secret key with ID
		 * {@code refresh-token-encrypt}, 256 bits long.
		 */
		public static final class RefreshTokenEncryption {


			/**
			 * The key ID.
			 */
			private static final String KEY_ID = "refresh-token-encrypt";


			/**
			 * Loads the refresh token encryption key.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 *
			 * @return The refresh token encryption key.
			 *
			 * @throws JOSEException If the key is absent or not 256
			 *                       bits long.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				return loadSecretKey(jwkSet, KEY_ID, 256, 256, "AES");
			}


			/**
			 * Prevents instantiation.
			 */
			private RefreshTokenEncryption() {}
		}


		/**
		 * The subject encryption key, the secret key with ID
		 * {@code subject-encrypt}, 256 bits long.
		 */
		public static final class SubjectEncryption {


			/**
			 * The key ID.
			 */
			private static final String KEY_ID = "subject-encrypt";


			/**
			 * Loads the subject encryption key.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 *
			 * @return The subject encryption key.
			 *
			 * @throws JOSEException If the key is absent or not 256
			 *                       bits long.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				return loadSecretKey(jwkSet, KEY_ID, 256, 256, "AES");
			}


			/**
			 * Prevents instantiation.
			 */
			private SubjectEncryption() {}
		}


		/**
		 * The rotated keys for direct JWE encryption of access tokens,
		 * the secret keys with use {@code enc}.
		 */
		public static final class RotatedAccessTokenDirectEncryption {


			/**
			 * Loads the direct encryption keys that fit the
			 * specified JWE encryption method.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 * @param enc    The JWE encryption method. Must not be
			 *               {@code null}.
			 *
			 * @return The keys, the current first, empty list if
			 *         none.
			 */
			public static List<OctetSequenceKey> loadKeys(final JWKSet jwkSet, final EncryptionMethod enc) {

				List<OctetSequenceKey> keys = new ArrayList<>();

				for (JWK jwk: jwkSet.getKeys()) {
					if (jwk instanceof OctetSequenceKey octKey &&
						KeyUse.ENCRYPTION.equals(jwk.getKeyUse()) &&
						octKey.toByteArray().length * 8 == enc.cekBitLength()) {
						keys.add(octKey);
					}
				}

				return keys;
			}


			/**
			 * Prevents instantiation.
			 */
			private RotatedAccessTokenDirectEncryption() {}
		}


		/**
		 * Prevents instantiation.
		 */
		private OP() {}
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsSpec() {}
}
