/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;


/**
 * RSA verifier (RS256, RS384, RS512, PS256, PS384, PS512).
 */
public class RSASSAVerifier extends RSASSAProvider implements JWSVerifier {


	private final RSAPublicKey publicKey;


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param publicKey The RSA public key. Must not be {@code null}.
	 */
	public RSASSAVerifier(final RSAPublicKey publicKey) {
		this.publicKey = publicKey;
	}


	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException {
		if (! SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
			return false;
		}
		Signature verifier = getRSASignature(header.getAlgorithm());
		try {
			verifier.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			throw new JOSEException("Invalid RSA public key: " + e.getMessage(), e);
		}
		try {
			verifier.update(signingInput);
			return verifier.verify(signature.decode());
		} catch (SignatureException e) {
			return false;
		}
	}
}
