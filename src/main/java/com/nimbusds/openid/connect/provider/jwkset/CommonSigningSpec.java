package com.nimbusds.openid.connect.provider.jwkset;


import java.util.ArrayList;
import java.util.List;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Selection of the rotated signing keys of an OpenID provider from its JWK
 * set. The keys are returned in the order of the JWK set, the first being
 * the current key, the following ones the previous (rotated) keys.
 */
public final class CommonSigningSpec {


	/**
	 * Returns the keys of the specified type with use {@code sig}.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 * @param type   The key type. Must not be {@code null}.
	 *
	 * @return The matching keys, empty list if none.
	 */
	private static <T extends JWK> List<T> loadSigningKeys(final JWKSet jwkSet, final Class<T> type) {

		List<T> keys = new ArrayList<>();

		for (JWK jwk: jwkSet.getKeys()) {
			if (type.isInstance(jwk) && KeyUse.SIGNATURE.equals(jwk.getKeyUse())) {
				keys.add(type.cast(jwk));
			}
		}

		return keys;
	}


	/**
	 * Rotated RSA signing keys.
	 */
	public static final class RotatedRSASigning {


		/**
		 * Loads the RSA signing keys for the specified JWS algorithm.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 * @param jwsAlg The JWS algorithm, an RSA based one. Must not be
		 *               {@code null}.
		 *
		 * @return The RSA signing keys, the current first, empty list
		 *         if none.
		 */
		public static List<RSAKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm jwsAlg) {

			return loadSigningKeys(jwkSet, RSAKey.class);
		}


		/**
		 * Prevents instantiation.
		 */
		private RotatedRSASigning() {}
	}


	/**
	 * Rotated EC signing keys.
	 */
	public static final class RotatedECSigning {


		/**
		 * Returns the curve for the specified EC based JWS algorithm.
		 *
		 * @param jwsAlg The JWS algorithm. Must not be {@code null}.
		 *
		 * @return The curve, {@code null} if the algorithm is not EC
		 *         based.
		 */
		private static @Nullable Curve curveFor(final JWSAlgorithm jwsAlg) {

			if (JWSAlgorithm.ES256.equals(jwsAlg)) {
				return Curve.P_256;
			} else if (JWSAlgorithm.ES384.equals(jwsAlg)) {
				return Curve.P_384;
			} else if (JWSAlgorithm.ES512.equals(jwsAlg)) {
				return Curve.P_521;
			} else if (JWSAlgorithm.ES256K.equals(jwsAlg)) {
				return Curve.SECP256K1;
			} else {
				return null;
			}
		}


		/**
		 * Loads the EC signing keys on the curve of the specified JWS
		 * algorithm.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 * @param jwsAlg The JWS algorithm, an EC based one. Must not be
		 *               {@code null}.
		 *
		 * @return The EC signing keys, the current first, empty list
		 *         if none.
		 */
		public static List<ECKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm jwsAlg) {

			Curve curve = curveFor(jwsAlg);

			if (curve == null) {
				return List.of();
			}

			List<ECKey> keys = loadSigningKeys(jwkSet, ECKey.class);
			keys.removeIf(key -> ! curve.equals(key.getCurve()));
			return keys;
		}


		/**
		 * Prevents instantiation.
		 */
		private RotatedECSigning() {}
	}


	/**
	 * Rotated EdDSA (Ed25519) signing keys.
	 */
	public static final class RotatedEdDSASigning {


		/**
		 * Loads the Ed25519 signing keys.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 *
		 * @return The Ed25519 signing keys, the current first, empty
		 *         list if none.
		 */
		public static List<OctetKeyPair> loadKeys(final JWKSet jwkSet) {

			List<OctetKeyPair> keys = loadSigningKeys(jwkSet, OctetKeyPair.class);
			keys.removeIf(key -> ! Curve.Ed25519.equals(key.getCurve()));
			return keys;
		}


		/**
		 * Prevents instantiation.
		 */
		private RotatedEdDSASigning() {}
	}


	/**
	 * Prevents instantiation.
	 */
	private CommonSigningSpec() {}
}
