package com.nimbusds.authzstore.codecs.crypto;

import java.security.SecureRandom;

import net.jcip.annotations.Immutable;

/**
 * Default SecureRandom instance.
 */
@Immutable
public class DefaultSecureRandom {


	/**
	 * The default SecureRandom instance.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Returns the default SecureRandom instance.
	 *
	 * @return The default SecureRandom instance.
	 */
	public static SecureRandom getInstance() {

		// Every caller gets this one shared instance.
		return SECURE_RANDOM;
	}


	/**
	 * Private constructor.
	 */
	private DefaultSecureRandom() { }
}
