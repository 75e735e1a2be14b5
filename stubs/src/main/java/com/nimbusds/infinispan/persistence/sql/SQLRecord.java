/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.util.List;
import java.util.Map;

import org.jooq.Field;


/**
 * SQL record to write: its key columns and its column values.
 */
public interface SQLRecord {
	
	
	/**
	 * Returns the key (primary key) columns.
	 *
	 * @return The key columns.
	 */
	List<Field<?>> getKeyColumns();
	
	
	/**
	 * Returns the columns and their values. A value may be {@code null},
	 * a plain Java value or a jOOQ {@link org.jooq.Param}.
	 *
	 * @return The columns and values.
	 */
	Map<Field<?>, Object> getFields();
}
