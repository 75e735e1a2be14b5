/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.util.List;


/**
 * Migrates an existing SQL table to the current schema.
 */
public interface SQLTableTransformer {
	
	
	/**
	 * Returns the statements that migrate an existing table.
	 *
	 * @param columnNames The names of the existing columns, in lower
	 *                    case.
	 *
	 * @return The ALTER TABLE statements, empty if none.
	 */
	List<String> getTransformTableStatements(final List<String> columnNames);
}
