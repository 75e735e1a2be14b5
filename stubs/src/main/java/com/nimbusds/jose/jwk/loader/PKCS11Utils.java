/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk.loader;


import com.nimbusds.jose.jwk.JWK;

import java.security.KeyStore;


/**
 * PKCS#11 utilities.
 */
public final class PKCS11Utils {


	/**
	 * Tells whether a JWK is held in a PKCS#11 key store (an HSM). JWKs
	 * parsed from JSON never are.
	 *
	 * @param jwk The JWK. Must not be {@code null}.
	 *
	 * @return {@code true} if the key is held in a PKCS#11 key store.
	 */
	public static boolean isPKCS11Key(final JWK jwk) {
		KeyStore keyStore = jwk.getKeyStore();
		return keyStore != null && "PKCS11".equalsIgnoreCase(keyStore.getType());
	}


	private PKCS11Utils() {
	}
}
