/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql.query;


import javax.sql.DataSource;

import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import org.jooq.SQLDialect;


/**
 * The initialisation context of an SQL query executor.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface SQLQueryExecutorInitContext<K, V> {
	
	
	/**
	 * Returns the SQL store's data source.
	 *
	 * @return The data source.
	 */
	DataSource getDataSource();
	
	
	/**
	 * Returns the SQL dialect.
	 *
	 * @return The SQL dialect.
	 */
	SQLDialect getSQLDialect();
	
	
	/**
	 * Returns the record transformer of the same cache.
	 *
	 * @return The record transformer.
	 */
	SQLRecordTransformer<K, V> getSQLRecordTransformer();
}
