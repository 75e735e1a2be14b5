/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;


/**
 * ECDSA signer (ES256, ES256K, ES384, ES512); the signature is in the JOSE
 * R||S form. ES256K needs a provider with secp256k1, e.g. BouncyCastle, set
 * through {@link #getJCAContext()}.
 */
public class ECDSASigner extends ECDSAProvider implements JWSSigner {


	private final ECPrivateKey privateKey;


	/**
	 * Creates a new ECDSA signer.
	 *
	 * @param ecJWK The EC JWK, with its private part. Must not be
	 *              {@code null}.
	 *
	 * @throws JOSEException If the key is not private or invalid.
	 */
	public ECDSASigner(final ECKey ecJWK)
		throws JOSEException {
		if (! ecJWK.isPrivate()) {
			throw new JOSEException("The EC JWK doesn't contain a private part");
		}
		privateKey = ecJWK.toECPrivateKey();
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {
		JWSAlgorithm alg = header.getAlgorithm();
		ensureSupported(alg);
		ensureCurve(privateKey, alg);
		Signature signer = getSignature(jcaName(alg));
		try {
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(derToConcat(signer.sign(), alg));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDSA signature failed: " + e.getMessage(), e);
		}
	}
}
