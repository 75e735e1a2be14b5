/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.id;


import java.util.Objects;


/**
 * Base class for a string identifier, compared by class and value.
 */
public abstract class BaseIdentifier {


	/**
	 * The identifier value.
	 */
	private final String value;


	/**
	 * Creates a new identifier.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	protected BaseIdentifier(final String value) {

		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("The identifier value must not be null or blank");
		}
		this.value = value;
	}


	/**
	 * Returns the identifier value.
	 *
	 * @return The value.
	 */
	@Override
	public String toString() {

		return value;
	}


	@Override
	public boolean equals(final Object o) {

		return o != null && o.getClass() == getClass() && value.equals(((BaseIdentifier) o).value);
	}


	@Override
	public int hashCode() {

		return Objects.hash(getClass(), value);
	}
}
