/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * JWE payload compression algorithm name ("zip" header parameter).
 */
public final class CompressionAlgorithm extends Algorithm {


	/** DEFLATE (RFC 1951), raw. */
	public static final CompressionAlgorithm DEF = new CompressionAlgorithm("DEF");


	/**
	 * Creates a new compression algorithm.
	 *
	 * @param name The name. Must not be {@code null}.
	 */
	CompressionAlgorithm(final String name) {
		// This constructor is package-private here; the library's is public.
		super(name);
	}
}
