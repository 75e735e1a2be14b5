/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * JSON Web Encryption (JWE) key management algorithm name.
 */
public final class JWEAlgorithm extends Algorithm {


	/** Direct use of a shared symmetric key as the content encryption key. */
	public static final JWEAlgorithm DIR = new JWEAlgorithm("dir");


	private JWEAlgorithm(final String name) {
		super(name);
	}


	/**
	 * Parses a JWE algorithm name.
	 *
	 * @param name The name. Must not be {@code null}.
	 *
	 * @return The known constant, else a new algorithm of that name.
	 */
	public static JWEAlgorithm parse(final String name) {
		return DIR.getName().equals(name) ? DIR : new JWEAlgorithm(name);
	}
}
