/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSSignerOption;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.crypto.opts.AllowWeakRSAKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Set;


/**
 * RSA signer (RS256, RS384, RS512, PS256, PS384, PS512).
 */
public class RSASSASigner extends RSASSAProvider implements JWSSigner {


	private final PrivateKey privateKey;


	/**
	 * Creates a new RSA signer.
	 *
	 * @param rsaJWK The RSA JWK, with its private part. Must not be
	 *               {@code null}.
	 * @param opts   The signer options; without
	 *               {@link AllowWeakRSAKey} a key shorter than 2048 bits
	 *               is refused. Must not be {@code null}.
	 *
	 * @throws JOSEException If the key is not private, invalid or weak.
	 */
	public RSASSASigner(final RSAKey rsaJWK, final Set<JWSSignerOption> opts)
		throws JOSEException {
		if (! rsaJWK.isPrivate()) {
			throw new JOSEException("The RSA JWK doesn't contain a private part");
		}
		privateKey = rsaJWK.toRSAPrivateKey();
		if (! opts.contains(AllowWeakRSAKey.getInstance()) && rsaJWK.size() < 2048) {
			throw new KeyLengthException("The RSA key size must be at least 2048 bits");
		}
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {
		Signature signer = getRSASignature(header.getAlgorithm());
		try {
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA signature failed: " + e.getMessage(), e);
		}
	}
}
