package com.nimbusds.tenants.manager.keys;


import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONAware;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base class for compound cache keys with an optional tenant ID. The key
 * is represented as a JSON array, the tenant ID value, if any, being its
 * last element.
 */
@Immutable
public abstract class CompoundKeyWithTID implements JSONAware {


	/**
	 * The tenant ID, {@code null} if none.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new compound key.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	protected CompoundKeyWithTID(final @Nullable TID tenantID) {

		// A null tenant ID is allowed. The array then carries no tenant element.
		this.tenantID = tenantID;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if none.
	 */
	public @Nullable TID getTenantID() {

		return tenantID;
	}


	/**
	 * Returns a JSON array representation of this key.
	 *
	 * @return The JSON array.
	 */
	public abstract JSONArray toJSONArray();


	/**
	 * Returns the JSON array string representation of this key.
	 *
	 * @return The JSON array string.
	 */
	@Override
	public String toJSONString() {

		// The array is rebuilt from toJSONArray on every call. This class caches nothing.
		return toJSONArray().toJSONString();
	}


	@Override
	public String toString() {

		return toJSONString();
	}


	/**
	 * Hashes the JSON array representation, tenant ID included.
	 */
	@Override
	public int hashCode() {

		// Subclasses must define equals over the same array, so equal keys hash equally. Two keys
		// that differ only in tenant ID produce different arrays.
		return toJSONArray().hashCode();
	}
}
