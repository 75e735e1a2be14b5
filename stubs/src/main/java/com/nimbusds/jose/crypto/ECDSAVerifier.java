/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;


/**
 * ECDSA verifier (ES256, ES256K, ES384, ES512) of JOSE R||S signatures.
 * ES256K needs a provider with secp256k1, e.g. BouncyCastle, set through
 * {@link #getJCAContext()}.
 */
public class ECDSAVerifier extends ECDSAProvider implements JWSVerifier {


	private final ECPublicKey publicKey;


	/**
	 * Creates a new ECDSA verifier.
	 *
	 * @param publicKey The EC public key. Must not be {@code null}.
	 */
	public ECDSAVerifier(final ECPublicKey publicKey) {
		this.publicKey = publicKey;
	}


	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException {
		JWSAlgorithm alg = header.getAlgorithm();
		if (! SUPPORTED_ALGORITHMS.contains(alg)) {
			return false;
		}
		try {
			ensureCurve(publicKey, alg);
		} catch (JOSEException e) {
			return false;
		}
		byte[] der = concatToDer(signature.decode(), alg);
		if (der == null) {
			return false;
		}
		Signature verifier = getSignature(jcaName(alg));
		try {
			verifier.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			throw new JOSEException("Invalid EC public key: " + e.getMessage(), e);
		}
		try {
			verifier.update(signingInput);
			return verifier.verify(der);
		} catch (SignatureException e) {
			return false;
		}
	}
}
