/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;


/**
 * Ed25519 verifier (JWS algorithm EdDSA), with the JDK's Ed25519.
 */
public class Ed25519Verifier extends EdDSAProvider implements JWSVerifier {


	private final PublicKey publicKey;


	/**
	 * Creates a new Ed25519 verifier.
	 *
	 * @param publicKey The public Ed25519 octet key pair. Must not be
	 *                  {@code null}.
	 *
	 * @throws JOSEException If the key is not an Ed25519 key.
	 */
	public Ed25519Verifier(final OctetKeyPair publicKey)
		throws JOSEException {
		if (publicKey.isPrivate()) {
			throw new JOSEException("Ed25519Verifier requires a public key, use OctetKeyPair.toPublicJWK()");
		}
		this.publicKey = toPublicKey(publicKey);
	}


	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException {
		if (! SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
			return false;
		}
		Signature verifier = getSignature("Ed25519");
		try {
			verifier.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			throw new JOSEException("Invalid Ed25519 public key: " + e.getMessage(), e);
		}
		try {
			verifier.update(signingInput);
			return verifier.verify(signature.decode());
		} catch (SignatureException e) {
			return false;
		}
	}
}
