package com.nimbusds.tenants.manager;


import java.io.Serializable;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * Tenant identifier (TID).
 */
@Immutable
public final class TID implements JSONAware, Serializable {


	/**
	 * The tenant ID value.
	 */
	private final String value;


	/**
	 * Creates a new tenant ID.
	 *
	 * @param value The tenant ID value. Must not be {@code null} or
	 *              empty.
	 */
	public TID(final String value) {

		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("The tenant ID must not be null or empty");
		}

		this.value = value;
	}


	/**
	 * Returns the tenant ID value.
	 *
	 * @return The tenant ID value.
	 */
	public String getValue() {

		return value;
	}


	/**
	 * Returns the tenant ID as a JSON string literal.
	 *
	 * @return The quoted and escaped tenant ID.
	 */
	@Override
	public String toJSONString() {

		return "\"" + JSONValue.escape(value) + "\"";
	}


	@Override
	public String toString() {

		return value;
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof TID that && value.equals(that.value);
	}


	@Override
	public int hashCode() {

		return value.hashCode();
	}
}
