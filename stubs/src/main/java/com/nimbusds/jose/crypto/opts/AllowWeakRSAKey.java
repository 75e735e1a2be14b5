/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.opts;


import com.nimbusds.jose.JWSSignerOption;


/**
 * Signer option: allow RSA keys shorter than 2048 bits.
 */
public final class AllowWeakRSAKey implements JWSSignerOption {


	private static final AllowWeakRSAKey SINGLETON = new AllowWeakRSAKey();


	/**
	 * Returns the option.
	 *
	 * @return The option.
	 */
	public static AllowWeakRSAKey getInstance() {
		return SINGLETON;
	}


	private AllowWeakRSAKey() {
	}
}
