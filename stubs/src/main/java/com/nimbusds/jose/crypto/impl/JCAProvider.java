/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.impl;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jca.JCAContext;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Signature;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base of the JWS signers and verifiers: the algorithms they support and
 * the JCA context whose provider they use.
 */
public abstract class JCAProvider {


	private final Set<JWSAlgorithm> supportedAlgs;

	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new provider base.
	 *
	 * @param supportedAlgs The supported JWS algorithms. Must not be
	 *                      {@code null}.
	 */
	protected JCAProvider(final Set<JWSAlgorithm> supportedAlgs) {
		this.supportedAlgs = supportedAlgs;
	}


	/**
	 * Returns the JCA context, to set the provider to use.
	 *
	 * @return The JCA context.
	 */
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	/**
	 * Checks that an algorithm is supported.
	 *
	 * @param alg The JWS algorithm. Must not be {@code null}.
	 *
	 * @throws JOSEException If not supported.
	 */
	protected void ensureSupported(final JWSAlgorithm alg)
		throws JOSEException {
		if (! supportedAlgs.contains(alg)) {
			throw new JOSEException("Unsupported JWS algorithm " + alg + ", must be " + supportedAlgs);
		}
	}


	/**
	 * Gets a JCA signature instance from the provider of the JCA
	 * context, or from the JCA default if none is set.
	 *
	 * @param jcaName The JCA algorithm name. Must not be {@code null}.
	 *
	 * @return The signature instance.
	 *
	 * @throws JOSEException If the algorithm isn't available.
	 */
	protected Signature getSignature(final String jcaName)
		throws JOSEException {
		@Nullable Provider provider = jcaContext.getProvider();
		try {
			return provider != null ? Signature.getInstance(jcaName, provider) : Signature.getInstance(jcaName);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Unsupported signature algorithm " + jcaName + ": " + e.getMessage(), e);
		}
	}
}
