/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.bc;


import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;


/**
 * The one BouncyCastle JCA provider, for the curves the JDK doesn't sign
 * with (secp256k1). It is not registered with {@link java.security.Security}.
 */
public final class BouncyCastleProviderSingleton {


	private static Provider instance;


	/**
	 * Returns the BouncyCastle provider, created on first use.
	 *
	 * @return The provider.
	 */
	public static synchronized Provider getInstance() {
		if (instance == null) {
			instance = new BouncyCastleProvider();
		}
		return instance;
	}


	private BouncyCastleProviderSingleton() {
	}
}
