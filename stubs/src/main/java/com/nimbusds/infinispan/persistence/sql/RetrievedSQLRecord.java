/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * SQL record retrieved from the database.
 */
public interface RetrievedSQLRecord {
	
	
	/**
	 * Returns the raw value of the specified column.
	 *
	 * @param column The column name.
	 *
	 * @return The value, {@code null} for SQL NULL.
	 */
	@Nullable Object get(final String column);
	
	
	/**
	 * Returns the value of the specified column, converted to the
	 * specified type.
	 *
	 * @param column The column name.
	 * @param type   The type, e.g. String, Long, Boolean or Timestamp.
	 *
	 * @return The value, {@code null} for SQL NULL.
	 */
	<T> @Nullable T get(final String column, final Class<T> type);
}
