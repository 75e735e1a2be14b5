/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * A named JOSE algorithm; two algorithms are equal when their names are
 * equal, whatever their subclass (a JWK "alg" is parsed as a plain
 * algorithm).
 */
public class Algorithm {


	/**
	 * The algorithm name.
	 */
	private final String name;


	/**
	 * Creates a new algorithm.
	 *
	 * @param name The name. Must not be {@code null}.
	 */
	public Algorithm(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("The algorithm name must not be null");
		}
		this.name = name;
	}


	/**
	 * Returns the algorithm name.
	 *
	 * @return The name, as in the JOSE header.
	 */
	public final String getName() {
		return name;
	}


	@Override
	public final String toString() {
		return name;
	}


	@Override
	public final boolean equals(final Object o) {
		return o instanceof Algorithm other && name.equals(other.name);
	}


	@Override
	public final int hashCode() {
		return name.hashCode();
	}
}
