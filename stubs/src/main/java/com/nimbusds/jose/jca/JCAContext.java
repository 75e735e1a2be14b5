/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jca;


import java.security.Provider;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The Java Cryptography Architecture (JCA) provider that a JOSE signer or
 * verifier uses.
 */
public final class JCAContext {


	/**
	 * The provider, {@code null} for the JCA default.
	 */
	private @Nullable Provider provider;


	/**
	 * Returns the provider.
	 *
	 * @return The provider, {@code null} for the JCA default.
	 */
	public @Nullable Provider getProvider() {
		return provider;
	}


	/**
	 * Sets the provider.
	 *
	 * @param provider The provider, {@code null} for the JCA default.
	 */
	public void setProvider(final @Nullable Provider provider) {
		this.provider = provider;
	}
}
