/*
 * Stand-in for the Nimbus Infinispan DynamoDB cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;


/**
 * Stores Infinispan entry metadata in DynamoDB items: the creation time
 * {@code created [N]} (epoch milliseconds), the lifespan
 * {@code lifespan [N]} (milliseconds) and, with TTL enabled, the expiration
 * time {@code ttl [N]} (epoch seconds).
 */
public final class MetadataUtils {
	
	
	private static final String CREATED = "created";
	
	
	private static final String LIFESPAN = "lifespan";
	
	
	private static final String TTL = "ttl";
	
	
	/**
	 * Adds the specified metadata to a DynamoDB item.
	 *
	 * @param item       The DynamoDB item, modified in place. Must not be
	 *                   {@code null}.
	 * @param metadata   The metadata, {@code null} if none.
	 * @param ttlEnabled {@code true} to also add the TTL attribute for an
	 *                   expiring entry.
	 */
	public static void addMetadata(final Map<String, AttributeValue> item,
				       final @Nullable InternalMetadata metadata,
				       final boolean ttlEnabled) {
		
		if (metadata == null) {
			return;
		}
		
		if (metadata.created() > -1L) {
			item.put(CREATED, number(metadata.created()));
		}
		
		if (metadata.lifespan() > -1L) {
			item.put(LIFESPAN, number(metadata.lifespan()));
		}
		
		if (ttlEnabled && metadata.expiryTime() > -1L) {
			// Round up to the next second
			item.put(TTL, number((metadata.expiryTime() + 999L) / 1000L));
		}
	}
	
	
	/**
	 * Parses the metadata of a DynamoDB item.
	 *
	 * @param item The DynamoDB item. Must not be {@code null}.
	 *
	 * @return The metadata, {@code null} if none.
	 */
	public static @Nullable InternalMetadata parseMetadata(final Map<String, AttributeValue> item) {
		
		if (! item.containsKey(CREATED) && ! item.containsKey(LIFESPAN)) {
			return null;
		}
		
		long created = item.containsKey(CREATED) ? Long.parseLong(item.get(CREATED).n()) : -1L;
		long lifespan = item.containsKey(LIFESPAN) ? Long.parseLong(item.get(LIFESPAN).n()) : -1L;
		
		return new InternalMetadataImpl(
			new EmbeddedMetadata.Builder().lifespan(lifespan).build(),
			created,
			-1L);
	}
	
	
	private static AttributeValue number(final long value) {
		
		return AttributeValue.fromN(Long.toString(value));
	}
	
	
	private MetadataUtils() {
	}
}
