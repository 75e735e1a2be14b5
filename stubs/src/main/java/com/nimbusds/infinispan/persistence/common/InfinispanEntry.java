/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common;


import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.InternalMetadata;


/**
 * Infinispan entry: key, value and optional metadata.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class InfinispanEntry<K, V> {
	
	
	private final K key;
	
	
	private final V value;
	
	
	private final @Nullable InternalMetadata metadata;
	
	
	/**
	 * Creates a new Infinispan entry.
	 *
	 * @param key      The key. Must not be {@code null}.
	 * @param value    The value. Must not be {@code null}.
	 * @param metadata The metadata, {@code null} if none.
	 */
	public InfinispanEntry(final K key, final V value, final @Nullable InternalMetadata metadata) {
		this.key = key;
		this.value = value;
		this.metadata = metadata;
	}
	
	
	/**
	 * Returns the key.
	 *
	 * @return The key.
	 */
	public K getKey() {
		return key;
	}
	
	
	/**
	 * Returns the value.
	 *
	 * @return The value.
	 */
	public V getValue() {
		return value;
	}
	
	
	/**
	 * Returns the metadata.
	 *
	 * @return The metadata, {@code null} if none.
	 */
	public @Nullable InternalMetadata getMetadata() {
		return metadata;
	}
}
