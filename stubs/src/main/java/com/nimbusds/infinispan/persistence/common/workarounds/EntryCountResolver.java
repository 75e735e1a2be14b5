/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common.workarounds;


import org.infinispan.Cache;
import org.infinispan.context.Flag;


/**
 * Resolves the entry count of a cache, choosing the counting strategy
 * from the cache mode.
 */
public class EntryCountResolver {
	
	
	/**
	 * The entry count strategies.
	 */
	public enum Strategy {
		
		/**
		 * Local cache: count the entries of this member, in memory
		 * and in the store.
		 */
		SINGLE_MEMBER,
		
		/**
		 * Clustered cache: count the entries of all members.
		 */
		CLUSTER
	}
	
	
	private final Cache<?, ?> cache;
	
	
	private final Strategy strategy;
	
	
	/**
	 * Creates a new entry count resolver.
	 *
	 * @param cache The cache. Must not be {@code null}.
	 */
	public EntryCountResolver(final Cache<?, ?> cache) {
		this.cache = cache;
		strategy = cache.getCacheConfiguration().clustering().cacheMode().isClustered() ?
			Strategy.CLUSTER : Strategy.SINGLE_MEMBER;
	}
	
	
	/**
	 * Returns the entry count strategy.
	 *
	 * @return The strategy.
	 */
	public Strategy getStrategy() {
		return strategy;
	}
	
	
	/**
	 * Returns the entry count, approximate for a distributed cache.
	 *
	 * @return The resolved entry count (single-member) or all-count
	 *         (cluster), capped at {@link Integer#MAX_VALUE}.
	 */
	public int getCount() {
		long count = Strategy.CLUSTER == strategy ?
			cache.size() :
			cache.getAdvancedCache().withFlags(Flag.CACHE_MODE_LOCAL).size();
		return (int) Math.min(count, Integer.MAX_VALUE);
	}
}
