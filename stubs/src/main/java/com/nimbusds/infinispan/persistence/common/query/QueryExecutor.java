/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common.query;


import java.util.function.Consumer;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;


/**
 * Executes queries against a cache store.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface QueryExecutor<K, V> {
	
	
	/**
	 * Executes the specified query, passing each matching store entry to
	 * the consumer.
	 *
	 * @param query    The query. Must not be {@code null}.
	 * @param consumer The consumer of the matching entries. Must not be
	 *                 {@code null}.
	 *
	 * @throws UnsupportedQueryException If the query type isn't
	 *                                   supported.
	 */
	void executeQuery(final Query query, final Consumer<InfinispanEntry<K, V>> consumer);
}
