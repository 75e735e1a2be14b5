package com.nimbusds.authzstore.codecs.crypto;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.crypto.opts.AllowWeakRSAKey;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.BadJWSException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.Provider;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWS utilities.
 */
public final class JWS {


	/**
	 * The set of supported JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS;


	static {
		// This is the union of the algorithms of the three signer families. It is wrapped so
		// callers cannot change it.
		Set<JWSAlgorithm> algs = new HashSet<>();
		algs.addAll(RSASSAProvider.SUPPORTED_ALGORITHMS);
		algs.addAll(ECDSAProvider.SUPPORTED_ALGORITHMS);
		algs.addAll(EdDSAProvider.SUPPORTED_ALGORITHMS);
		SUPPORTED_ALGORITHMS = Collections.unmodifiableSet(algs);
	}


	/**
	 * Validates the signing keys in the JWK set for the configured
	 * JWS access token algorithm for the specified tenant.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @throws JOSEException On a missing/bad signing key in the JWK set.
	 */
	public static void validateSigningKeys(final TenantContext tenantCtx)
		throws JOSEException {

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		final Configuration config = Configuration.from(tenantCtx);

		List<?> signingKeys;

		if (JWSAlgorithm.Family.RSA.contains(config.accessToken.jwsAlg)) {
			signingKeys = CommonSigningSpec.RotatedRSASigning.loadKeys(jwkSet, config.accessToken.jwsAlg);

		} else if (JWSAlgorithm.Family.EC.contains(config.accessToken.jwsAlg)) {
			signingKeys = CommonSigningSpec.RotatedECSigning.loadKeys(jwkSet, config.accessToken.jwsAlg);

		} else if (JWSAlgorithm.Family.ED.contains(config.accessToken.jwsAlg)) {
			// EdDSA keys are loaded without the algorithm, since the family has a single member.
			signingKeys = CommonSigningSpec.RotatedEdDSASigning.loadKeys(jwkSet);
		} else {
			throw new JOSEException("Unsupported JWS algorithm for JWT-encoded access tokens: " + config.accessToken.jwsAlg);
		}

		// This fails at validation when the JWK set holds no key usable with the configured
		// algorithm, instead of on the first signing attempt.
		if (signingKeys.isEmpty()) {
			throw new JOSEException("No signing keys for JWT-encoded access tokens with " + config.accessToken.jwsAlg + " found in JWK set");
		}
	}


	/**
	 * Signs the specified claims set.
	 *
	 * @param type        The optional JWS media (content) type. May be
	 *                    {@code null}.
	 * @param claimsSet   The JWT claims set. Must not be {@code null}.
	 * @param jwkSet      The JWK set. Must not be {@code null}.
	 * @param includeX5C  If {@code true} the X.509 certificate chain (if
	 *                    available) must be embedded in the JWS header.
	 * @param jwsAlg      The intended JWS algorithm for the signature.
	 *                    Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 *
	 * @throws JOSEException If the claims set couldn't be signed.
	 */
	static SignedJWT sign(@Nullable final JOSEObjectType type,
			      final JWTClaimsSet claimsSet,
			      final JWKSet jwkSet,
			      final boolean includeX5C,
			      final JWSAlgorithm jwsAlg)
		throws JOSEException {

		if (JWSAlgorithm.Family.RSA.contains(jwsAlg)) {

			List<RSAKey> signingKeys = CommonSigningSpec.RotatedRSASigning.loadKeys(jwkSet, jwsAlg);
			if (signingKeys.isEmpty()) {
				throw new JOSEException("No signing keys found for " + jwsAlg);
			}
			// The kid of the chosen key goes into the header so that verifySignature can find the
			// same key again.
			RSAKey keyToSignWith = new SigningJWKFeeder(signingKeys).getJWK();

			JWSHeader jwsHeader = new JWSHeader.Builder(jwsAlg)
				.type(type)
				.keyID(keyToSignWith.getKeyID())
				.x509CertChain(includeX5C ? keyToSignWith.getX509CertChain() : null)
				.build();

			SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);

			// AllowWeakRSAKey lets the signer accept RSA keys shorter than the library's default
			// minimum size. Removing it makes signing fail for such keys in the JWK set.
			RSASSASigner signer = new RSASSASigner(keyToSignWith, Set.of(AllowWeakRSAKey.getInstance()));

			// A PKCS#11 key is held in a hardware keystore, so the signature must be computed by
			// that keystore's own JCA provider. The default provider cannot use the key.
			if (PKCS11Utils.isPKCS11Key(keyToSignWith)) {
				final Provider pkcsProvider = keyToSignWith.getKeyStore().getProvider();
				signer.getJCAContext().setProvider(pkcsProvider);
			}

			signedJWT.sign(signer);

			return signedJWT;

		} else if (JWSAlgorithm.Family.EC.contains(jwsAlg)) {

			List<ECKey> signingKeys = CommonSigningSpec.RotatedECSigning.loadKeys(jwkSet, jwsAlg);
			if (signingKeys.isEmpty()) {
				throw new JOSEException("No signing keys found for " + jwsAlg);
			}
			ECKey keyToSignWith = new SigningJWKFeeder(signingKeys).getJWK();

			JWSHeader jwsHeader = new JWSHeader.Builder(jwsAlg)
				.type(type)
				.keyID(keyToSignWith.getKeyID())
				.x509CertChain(includeX5C ? keyToSignWith.getX509CertChain() : null)
				.build();

			SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);

			ECDSASigner signer = new ECDSASigner(keyToSignWith);

			if (PKCS11Utils.isPKCS11Key(keyToSignWith)) {
				final Provider pkcsProvider = keyToSignWith.getKeyStore().getProvider();
				signer.getJCAContext().setProvider(pkcsProvider);
			} else if (JWSAlgorithm.ES256K.equals(jwsAlg)) {
				signer.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
			}

			signedJWT.sign(signer);

			return signedJWT;

		} else if (JWSAlgorithm.Family.ED.contains(jwsAlg)) {

			List<OctetKeyPair> signingKeys = CommonSigningSpec.RotatedEdDSASigning.loadKeys(jwkSet);
			if (signingKeys.isEmpty()) {
				throw new JOSEException("No signing keys found for " + jwsAlg);
			}
			OctetKeyPair keyToSignWith = new SigningJWKFeeder(signingKeys).getJWK();

			JWSHeader jwsHeader = new JWSHeader.Builder(jwsAlg)
				.type(type)
				.keyID(keyToSignWith.getKeyID())
				.x509CertChain(includeX5C ? keyToSignWith.getX509CertChain() : null)
				.build();

			SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);

			Ed25519Signer signer = new Ed25519Signer(keyToSignWith);

			signedJWT.sign(signer);

			return signedJWT;

		} else {
			throw new JOSEException("Unsupported JWS algorithm: " + jwsAlg);
		}
	}


	/**
	 * Signs the specified claims set.
	 *
	 * @param jwsAlg      The JWS alg for the signature. If {@code null}
	 *                    the algorithm configured for the tenant will be
	 *                    used.
	 * @param type        The optional JWS media (content) type. May be
	 *                    {@code null}.
	 * @param claimsSet   The JWT claims set to sign. Must not be
	 *                    {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 *
	 * @throws StoreException On a signing failure.
	 */
	public static SignedJWT sign(@Nullable final JWSAlgorithm jwsAlg,
				     @Nullable final JOSEObjectType type,
				     final JWTClaimsSet claimsSet,
				     final TenantContext tenantCtx) {

		final Configuration configuration = Configuration.from(tenantCtx);

		// A null algorithm falls back to the tenant's configured access token algorithm.
		final JWSAlgorithm jwsAlgToUse = jwsAlg != null ? jwsAlg : configuration.accessToken.jwsAlg;

		try {
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

			return sign(type, claimsSet, jwkSet, configuration.accessToken.includeX5C, jwsAlgToUse);

		} catch (JOSEException e) {

			// Signing failures are logged and wrapped in StoreException, which this method throws
			// without declaring it.
			Loggers.AUTHZ_STORE_LOG.error("[AS0511]{} Access token signing failed: {}", LogUtils.log(tenantCtx), e.getMessage());

			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Verifies the assigned signature on the specified JWS object.
	 *
	 * @param jwsObject The JWS object. Must not be {@code null}.
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 *
	 * @throws BadJWSException If the signature is rejected (an unknown key
	 *                         ID in the header, invalid signature, etc.)
	 * @throws JOSEException   On an unexpected JOSE related exception.
	 */
	static void verifySignature(final JWSObject jwsObject,
				    final JWKSet jwkSet)
		throws BadJWSException, JOSEException {

		final String keyID = jwsObject.getHeader().getKeyID();

		// The verifying key is chosen only by key ID among the rotated signing keys for the
		// header's algorithm, so a JWS without a kid cannot be checked.
		if (keyID == null) {
			throw new BadJWSException("Missing JWS key ID header");
		}

		JWSVerifier verifier = null;

		if (JWSAlgorithm.Family.RSA.contains(jwsObject.getHeader().getAlgorithm())) {
			for (RSAKey key: CommonSigningSpec.RotatedRSASigning.loadKeys(jwkSet, jwsObject.getHeader().getAlgorithm())) {
				if (keyID.equals(key.getKeyID())) {
					verifier = new RSASSAVerifier(key.toRSAPublicKey());
					break;
				}
			}
		} else if (JWSAlgorithm.Family.EC.contains(jwsObject.getHeader().getAlgorithm())) {
			for (ECKey key: CommonSigningSpec.RotatedECSigning.loadKeys(jwkSet, jwsObject.getHeader().getAlgorithm())) {
				if (keyID.equals(key.getKeyID())) {
					verifier = new ECDSAVerifier(key.toECPublicKey());
					// This matches the BouncyCastle provider used when signing with ES256K.
					if (JWSAlgorithm.ES256K.equals(jwsObject.getHeader().getAlgorithm())) {
						verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
					}
					break;
				}
			}

		} else if (JWSAlgorithm.Family.ED.contains(jwsObject.getHeader().getAlgorithm())) {

			for (OctetKeyPair key: CommonSigningSpec.RotatedEdDSASigning.loadKeys(jwkSet)) {
				if (keyID.equals(key.getKeyID())) {
					verifier = new Ed25519Verifier(key.toPublicJWK());
					break;
				}
			}
		} else {
			// An algorithm outside the RSA, EC and EdDSA families is reported as a bad JWS, not as
			// an error. The access token check then returns false for it.
			throw new BadJWSException("Unexpected JWS signature algorithm: " + jwsObject.getHeader().getAlgorithm());
		}

		// The verifier stays null when no key for this algorithm has the header's kid, for example
		// a token signed with a key since removed from the JWK set.
		if (verifier == null) {
			throw new BadJWSException("Invalid JWS key ID: " + keyID);
		}

		if (! jwsObject.verify(verifier)) {
			throw new BadJWSException("Invalid JWT signature");
		}
	}


	/**
	 * Verifies the assigned signature on the specified signed JWT.
	 *
	 * @param signedJWT The signed JWT to verify. Must not be
	 *                  {@code null}.
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 *
	 * @throws BadJOSEException If the signature is rejected (an unknown
	 *                          key ID in the header, invalid signature,
	 *                          etc.).
	 * @throws JOSEException    On an unexpected JOSE related exception.
	 */
	static JWTClaimsSet verifySignature(final SignedJWT signedJWT,
					    final JWKSet jwkSet)
		throws BadJOSEException, JOSEException {

		// The cast selects the JWSObject overload. Without it the call would resolve to this
		// method again and recurse without end.
		verifySignature((JWSObject)signedJWT, jwkSet);

		try {
			return signedJWT.getJWTClaimsSet();

		} catch (ParseException e) {
			// The claims are parsed only after the signature passes. A parse failure is a
			// BadJWTException, so callers handle it like any other rejected token.
			throw new BadJWTException("Couldn't parse JWT claims set: " + e.getMessage(), e);
		}
	}


	/**
	 * Verifies the assigned signature on the specified JWS object for an
	 * access token.
	 *
	 * @param jwsObject The JWS object. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} iff the signature is valid.
	 *
	 * @throws StoreException On a JOSE error.
	 */
	public static boolean verifySignatureForAccessToken(final JWSObject jwsObject,
							    final TenantContext tenantCtx) {

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			JWS.verifySignature(jwsObject, jwkSet);

			return true;

		} catch (BadJOSEException e) {
			return false;
		} catch (JOSEException e) {
			// Any other JOSEException is treated as an internal failure, logged and rethrown.
			Loggers.AUTHZ_STORE_LOG.error("[AS0512]{} Access token signature verification failed: {}",
				LogUtils.log(tenantCtx),
				e.getMessage());

			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Verifies the assigned signature on the specified signed JWT for an
	 * access token.
	 *
	 * @param signedJWT The signed JWT to verify. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWT claims set.
	 *
	 * @throws BadJOSEException If the signature is rejected (an unknown
	 *                          key ID in the header, invalid signature,
	 *                          etc.).
	 * @throws JOSEException    On an unexpected JOSE related exception.
	 */
	public static JWTClaimsSet verifySignatureForAccessToken(final SignedJWT signedJWT,
								 final TenantContext tenantCtx)
		throws BadJOSEException, JOSEException {

		// Unlike the JWSObject variant, this passes BadJOSEException and JOSEException to the
		// caller unchanged.
		final JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		return verifySignature(signedJWT, jwkSet);
	}


	/**
	 * Private constructor.
	 */
	private JWS() { }
}
