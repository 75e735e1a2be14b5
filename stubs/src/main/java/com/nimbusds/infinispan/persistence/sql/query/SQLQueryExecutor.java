/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql.query;


import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;


/**
 * Query executor for the SQL store.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface SQLQueryExecutor<K, V> extends QueryExecutor<K, V> {
	
	
	/**
	 * Initialises the query executor. Called once by the SQL store.
	 *
	 * @param initCtx The initialisation context.
	 */
	void init(final SQLQueryExecutorInitContext<K, V> initCtx);
}
