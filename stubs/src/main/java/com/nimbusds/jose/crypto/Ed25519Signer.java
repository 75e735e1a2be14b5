/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;


/**
 * Ed25519 signer (JWS algorithm EdDSA), with the JDK's Ed25519.
 */
public class Ed25519Signer extends EdDSAProvider implements JWSSigner {


	private final PrivateKey privateKey;


	/**
	 * Creates a new Ed25519 signer.
	 *
	 * @param privateKey The Ed25519 octet key pair, with its private
	 *                   part. Must not be {@code null}.
	 *
	 * @throws JOSEException If the key is not a private Ed25519 key.
	 */
	public Ed25519Signer(final OctetKeyPair privateKey)
		throws JOSEException {
		this.privateKey = toPrivateKey(privateKey);
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {
		ensureSupported(header.getAlgorithm());
		// Uses any provider set in the JCA context; the library signs with Tink.
		Signature signer = getSignature("Ed25519");
		try {
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Ed25519 signature failed: " + e.getMessage(), e);
		}
	}
}
