/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * JOSE object type ("typ" header parameter), e.g. "at+jwt".
 */
public final class JOSEObjectType {


	/**
	 * The type value.
	 */
	private final String type;


	/**
	 * Creates a new JOSE object type.
	 *
	 * @param type The type. Must not be {@code null}.
	 */
	public JOSEObjectType(final String type) {
		if (type == null) {
			throw new IllegalArgumentException("The type must not be null");
		}
		this.type = type;
	}


	/**
	 * Returns the type value.
	 *
	 * @return The type.
	 */
	public String getType() {
		return type;
	}


	@Override
	public String toString() {
		return type;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof JOSEObjectType other && type.equals(other.type);
	}


	@Override
	public int hashCode() {
		return type.hashCode();
	}
}
