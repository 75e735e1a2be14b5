/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.NonBlockingStore;


/**
 * Base of the Infinispan cache stores, with a registry of the running
 * store instances by cache name.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public abstract class InfinispanStore<K, V> implements NonBlockingStore<K, V> {
	
	
	/**
	 * The running store instances, keyed by cache name.
	 */
	private static final Map<String, InfinispanStore<?, ?>> INSTANCES = new ConcurrentHashMap<>();
	
	
	/**
	 * Returns the registry of the running store instances, keyed by
	 * cache name. Stores add themselves on start and remove themselves
	 * on stop.
	 *
	 * @return The store instances.
	 */
	public static Map<String, InfinispanStore<?, ?>> getInstances() {
		return INSTANCES;
	}
	
	
	/**
	 * Returns the query executor of this store.
	 *
	 * @return The query executor, {@code null} if none.
	 */
	@SuppressWarnings("rawtypes")
	public abstract @Nullable QueryExecutor getQueryExecutor();
}
