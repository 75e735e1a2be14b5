/*
 * Stand-in for the Nimbus Infinispan DynamoDB cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.Map;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import org.checkerframework.checker.nullness.qual.Nullable;
import software.amazon.awssdk.enhanced.dynamodb.AttributeConverterProvider;
import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;


/**
 * Transforms Infinispan entries to and from DynamoDB items.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface DynamoDBItemTransformer<K, V> {
	
	
	/**
	 * The initialisation context of a transformer.
	 */
	interface InitContext {
		
		
		/**
		 * Returns {@code true} if TTL is enabled on the DynamoDB table.
		 *
		 * @return {@code true} if TTL is enabled.
		 */
		boolean isEnableTTL();
	}
	
	
	/**
	 * The default attribute converter provider of the DynamoDB enhanced
	 * client.
	 */
	AttributeConverterProvider DEFAULT_ATTRIBUTE_CONVERTER = AttributeConverterProvider.defaultProvider();
	
	
	/**
	 * Creates a new enhanced document builder with the default attribute
	 * converter provider set.
	 *
	 * @return The document builder.
	 */
	static EnhancedDocument.Builder createDocumentBuilder() {
		
		return EnhancedDocument.builder().attributeConverterProviders(DEFAULT_ATTRIBUTE_CONVERTER);
	}
	
	
	/**
	 * Initialises the transformer.
	 *
	 * @param initContext The initialisation context.
	 */
	void init(final InitContext initContext);
	
	
	/**
	 * Returns the base name of the DynamoDB table.
	 *
	 * @return The table name.
	 */
	String getTableName();
	
	
	/**
	 * Returns the name of the hash key attribute.
	 *
	 * @return The hash key attribute name.
	 */
	String getHashKeyAttributeName();
	
	
	/**
	 * Returns the name of the range key attribute.
	 *
	 * @return The range key attribute name, {@code null} if the table
	 *         has no range key.
	 */
	@Nullable String getRangeKeyAttributeName();
	
	
	/**
	 * Returns the name of the TTL attribute, holding the item expiration
	 * time in epoch seconds.
	 *
	 * @return The TTL attribute name, {@code null} if none (default).
	 */
	default @Nullable String getTTLAttributeName() {
		
		return null;
	}
	
	
	/**
	 * Resolves the hash key value for the specified Infinispan key.
	 *
	 * @param key The key.
	 *
	 * @return The hash key value.
	 */
	String resolveHashKey(final K key);
	
	
	/**
	 * Resolves the primary key value for the specified Infinispan key.
	 *
	 * @param key The key.
	 *
	 * @return The primary key value.
	 */
	PrimaryKeyValue resolvePrimaryKey(final K key);
	
	
	/**
	 * Transforms the specified Infinispan entry to a DynamoDB item.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The DynamoDB item.
	 */
	Map<String, AttributeValue> toItem(final InfinispanEntry<K, V> infinispanEntry);
	
	
	/**
	 * Transforms the specified DynamoDB item to an Infinispan entry.
	 *
	 * @param item The DynamoDB item.
	 *
	 * @return The Infinispan entry.
	 *
	 * @throws org.infinispan.persistence.spi.PersistenceException If
	 *         the item is invalid.
	 */
	InfinispanEntry<K, V> toInfinispanEntry(final Map<String, AttributeValue> item);
}
