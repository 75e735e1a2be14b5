/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.impl;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Set;


/**
 * Base of the RSA signers and verifiers: RSASSA-PKCS1-v1_5 (RS256, RS384,
 * RS512) and RSASSA-PSS (PS256, PS384, PS512).
 */
public abstract class RSASSAProvider extends JCAProvider {


	/**
	 * The supported JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = JWSAlgorithm.Family.RSA.getAlgorithms();


	/**
	 * Creates a new RSA provider base.
	 */
	protected RSASSAProvider() {
		super(SUPPORTED_ALGORITHMS);
	}


	/**
	 * Gets the JCA signature instance for an RSA algorithm, with the PSS
	 * parameters set for PS256, PS384 and PS512.
	 *
	 * @param alg The JWS algorithm. Must not be {@code null}.
	 *
	 * @return The signature instance.
	 *
	 * @throws JOSEException If the algorithm isn't supported.
	 */
	protected Signature getRSASignature(final JWSAlgorithm alg)
		throws JOSEException {
		ensureSupported(alg);
		String bits = alg.getName().substring(2);
		if (alg.getName().startsWith("RS")) {
			return getSignature("SHA" + bits + "withRSA");
		}
		String hash = "SHA-" + bits;
		int saltLength = Integer.parseInt(bits) / 8;
		Signature signature = getSignature("RSASSA-PSS");
		try {
			signature.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), saltLength, 1));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid RSASSA-PSS parameters: " + e.getMessage(), e);
		}
		return signature;
	}
}
