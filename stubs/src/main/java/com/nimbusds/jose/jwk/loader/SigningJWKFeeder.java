/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk.loader;


import com.nimbusds.jose.jwk.JWK;

import java.util.List;


/**
 * Hands out the signing key of a rotated list: the first (current) one.
 */
public final class SigningJWKFeeder {


	private final JWK current;


	/**
	 * Creates a new feeder.
	 *
	 * @param jwkList The signing keys, current first. Must not be empty.
	 */
	public SigningJWKFeeder(final List<? extends JWK> jwkList) {
		if (jwkList.isEmpty()) {
			throw new IllegalArgumentException("The signing JWK list must not be empty");
		}
		this.current = jwkList.getFirst();
	}


	/**
	 * Returns the key to sign with.
	 *
	 * @param <T> The JWK type, that of the list.
	 *
	 * @return The current signing key.
	 */
	@SuppressWarnings("unchecked")
	public <T extends JWK> T getJWK() {
		return (T) current;
	}
}
