/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.infinispan;


import org.infinispan.Cache;
import org.infinispan.configuration.cache.CacheMode;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.context.Flag;


/**
 * Work-arounds for Infinispan caches in stateless mode: a cache whose
 * entries live in a store shared by several nodes while the nodes don't
 * keep their in-memory copies in step (a local or invalidation cache).
 * There an in-memory entry may be stale, so the in-memory copy is
 * dropped before each read or write, making the shared store the source
 * of truth.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class CacheWorkArounds<K, V> {


	/**
	 * The cache.
	 */
	private final Cache<K, V> cache;


	/**
	 * {@code true} if the cache is in stateless mode.
	 */
	private final boolean stateless;


	/**
	 * Creates new work-arounds for the specified cache.
	 *
	 * @param cache The cache. Must not be {@code null}.
	 */
	public CacheWorkArounds(final Cache<K, V> cache) {

		this.cache = cache;

		Configuration config = cache.getCacheConfiguration();
		CacheMode mode = config.clustering().cacheMode();
		boolean sharedStore = config.persistence().stores().stream().anyMatch(StoreConfiguration::shared);
		stateless = sharedStore && ! mode.isDistributed() && ! mode.isReplicated();
	}


	/**
	 * Clears the in-memory entries of the cache, leaving the store
	 * untouched, if the cache is in stateless mode.
	 */
	public void clearCacheIfStateless() {

		if (stateless) {
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE, Flag.CACHE_MODE_LOCAL).clear();
		}
	}
}
