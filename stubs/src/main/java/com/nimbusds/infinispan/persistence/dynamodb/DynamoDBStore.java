/*
 * Stand-in for the Nimbus Infinispan DynamoDB cache store library: only the members that the authorisation store calls.
 *
 * AWS DynamoDB can't be reached here, so this store keeps the items of each table in memory, for the life of the JVM.
 */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InfinispanStore;
import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;
import io.reactivex.rxjava3.core.Flowable;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.commons.time.TimeService;
import org.infinispan.commons.util.IntSet;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.InitializationContext;
import org.infinispan.persistence.spi.MarshallableEntry;
import org.infinispan.persistence.spi.MarshallableEntryFactory;
import org.infinispan.persistence.spi.PersistenceException;
import org.reactivestreams.Publisher;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;


/**
 * Infinispan cache store backed by a DynamoDB table, whose items are
 * kept in memory. The item work is done by a {@link DynamoDBItemTransformer}.
 *
 * <p>Configured as a custom store with properties:
 *
 * <ul>
 *     <li>{@code transformer} -- the class name of the item transformer,
 *         required.
 *     <li>{@code tablePrefix} -- prefix for the table name, empty if
 *         not set.
 *     <li>{@code enableTTL} -- {@code true} to enable TTL on the table,
 *         {@code false} if not set.
 * </ul>
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class DynamoDBStore<K, V> extends InfinispanStore<K, V> {
	
	
	/**
	 * The tables, keyed by name. An item is keyed by its primary key
	 * value.
	 */
	private static final Map<String, Map<PrimaryKeyValue, Map<String, AttributeValue>>> TABLES = new ConcurrentHashMap<>();
	
	
	private DynamoDBItemTransformer<K, V> transformer;
	
	
	private Map<PrimaryKeyValue, Map<String, AttributeValue>> table;
	
	
	/**
	 * The TTL attribute name, {@code null} if TTL isn't enabled.
	 */
	private @Nullable String ttlAttributeName;
	
	
	private MarshallableEntryFactory<K, V> entryFactory;
	
	
	private TimeService timeService;
	
	
	private String cacheName;
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Void> start(final InitializationContext ctx) {
		
		Properties props = ctx.<StoreConfiguration>getConfiguration().properties();
		
		String transformerClass = props.getProperty("transformer");
		
		if (transformerClass == null || transformerClass.isBlank()) {
			return CompletableFuture.failedFuture(new PersistenceException("Missing DynamoDB store property: transformer"));
		}
		
		try {
			transformer = (DynamoDBItemTransformer<K, V>) Class
				.forName(transformerClass.trim(), true, ctx.getGlobalConfiguration().classLoader())
				.getDeclaredConstructor()
				.newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			return CompletableFuture.failedFuture(new PersistenceException("Couldn't load DynamoDB item transformer " + transformerClass + ": " + e.getMessage(), e));
		}
		
		boolean enableTTL = Boolean.parseBoolean(props.getProperty("enableTTL", "false").trim());
		
		transformer.init(() -> enableTTL);
		
		ttlAttributeName = enableTTL ? transformer.getTTLAttributeName() : null;
		
		String tableName = props.getProperty("tablePrefix", "").trim() + transformer.getTableName();
		// Items are kept in a JVM-wide in-memory map, shared by every store whose prefixed table
		// name is the same, and left in place after stop. This differs from the Nimbus DynamoDB
		// cache store, which reads and writes the DynamoDB table through the AWS SDK.
		table = TABLES.computeIfAbsent(tableName, name -> new ConcurrentHashMap<>());
		
		entryFactory = ctx.getMarshallableEntryFactory();
		timeService = ctx.getTimeService();
		cacheName = ctx.getCache().getName();
		
		getInstances().put(cacheName, this);
		
		return CompletableFuture.completedFuture(null);
	}
	
	
	@Override
	public CompletionStage<Void> stop() {
		
		if (cacheName != null) {
			getInstances().remove(cacheName, this);
		}
		
		return CompletableFuture.completedFuture(null);
	}
	
	
	@Override
	public Set<Characteristic> characteristics() {
		
		return EnumSet.of(Characteristic.SHAREABLE, Characteristic.BULK_READ, Characteristic.EXPIRATION);
	}
	
	
	@Override
	@SuppressWarnings("rawtypes")
	public @Nullable QueryExecutor getQueryExecutor() {
		
		return null;
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<MarshallableEntry<K, V>> load(final int segment, final Object key) {
		
		try {
			PrimaryKeyValue pk = transformer.resolvePrimaryKey((K) key);
			Map<String, AttributeValue> item = table.get(pk);
			
			if (item == null) {
				return CompletableFuture.completedFuture(null);
			}
			
			InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(item);
			
			if (isExpired(item, entry, timeService.wallClockTime())) {
				table.remove(pk, item);
				return CompletableFuture.completedFuture(null);
			}
			
			return CompletableFuture.completedFuture(toMarshallableEntry(entry));
			
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}
	
	
	@Override
	public CompletionStage<Void> write(final int segment, final MarshallableEntry<? extends K, ? extends V> entry) {
		
		try {
			InternalMetadata metadata = entry.getMetadata() != null ?
				new InternalMetadataImpl(entry.getMetadata(), entry.created(), entry.lastUsed()) :
				null;
			
			Map<String, AttributeValue> item = Map.copyOf(
				transformer.toItem(new InfinispanEntry<>(entry.getKey(), entry.getValue(), metadata)));
			
			table.put(primaryKeyOf(item), item);
			
			return CompletableFuture.completedFuture(null);
			
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Boolean> delete(final int segment, final Object key) {
		
		try {
			return CompletableFuture.completedFuture(table.remove(transformer.resolvePrimaryKey((K) key)) != null);
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}
	
	
	@Override
	public CompletionStage<Void> clear() {
		
		table.clear();
		return CompletableFuture.completedFuture(null);
	}
	
	
	@Override
	public CompletionStage<Long> size(final IntSet segments) {
		
		return Flowable.fromPublisher(publishEntries(segments, null, false))
			.count()
			.toCompletionStage();
	}
	
	
	@Override
	public CompletionStage<Long> approximateSize(final IntSet segments) {
		
		return CompletableFuture.completedFuture((long) table.size());
	}
	
	
	@Override
	public Publisher<MarshallableEntry<K, V>> publishEntries(final IntSet segments,
								  final @Nullable Predicate<? super K> filter,
								  final boolean includeValues) {
		
		return Flowable.defer(() -> {
			long now = timeService.wallClockTime();
			List<MarshallableEntry<K, V>> out = new ArrayList<>();
			for (Map<String, AttributeValue> item: table.values()) {
				InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(item);
				if (isExpired(item, entry, now) || (filter != null && ! filter.test(entry.getKey()))) {
					continue;
				}
				out.add(includeValues ? toMarshallableEntry(entry) : entryFactory.create(entry.getKey()));
			}
			return Flowable.fromIterable(out);
		});
	}
	
	
	@Override
	public Publisher<K> publishKeys(final IntSet segments, final @Nullable Predicate<? super K> filter) {
		
		return Flowable.fromPublisher(publishEntries(segments, filter, false))
			.map(MarshallableEntry::getKey);
	}
	
	
	@Override
	public Publisher<MarshallableEntry<K, V>> purgeExpired() {
		
		return Flowable.defer(() -> {
			long now = timeService.wallClockTime();
			List<MarshallableEntry<K, V>> purged = new ArrayList<>();
			for (Map.Entry<PrimaryKeyValue, Map<String, AttributeValue>> en: table.entrySet()) {
				InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(en.getValue());
				if (isExpired(en.getValue(), entry, now) && table.remove(en.getKey(), en.getValue())) {
					purged.add(toMarshallableEntry(entry));
				}
			}
			return Flowable.fromIterable(purged);
		});
	}
	
	
	/**
	 * Returns the primary key value of an item, from its key attributes.
	 *
	 * @param item The item.
	 *
	 * @return The primary key value.
	 */
	private PrimaryKeyValue primaryKeyOf(final Map<String, AttributeValue> item) {
		
		String hashKey = stringAttribute(item, transformer.getHashKeyAttributeName());
		String rangeKeyName = transformer.getRangeKeyAttributeName();
		return new PrimaryKeyValue(hashKey, rangeKeyName != null ? stringAttribute(item, rangeKeyName) : null);
	}
	
	
	private static String stringAttribute(final Map<String, AttributeValue> item, final String name) {
		
		AttributeValue value = item.get(name);
		
		if (value == null || value.s() == null) {
			throw new PersistenceException("Missing string key attribute in DynamoDB item: " + name);
		}
		
		return value.s();
	}
	
	
	/**
	 * Returns {@code true} if an item has expired: its TTL (if enabled)
	 * has passed, or its entry metadata says so.
	 *
	 * @param item  The item.
	 * @param entry The entry of the item.
	 * @param now   The current time, in epoch milliseconds.
	 *
	 * @return {@code true} if expired.
	 */
	private boolean isExpired(final Map<String, AttributeValue> item, final InfinispanEntry<K, V> entry, final long now) {
		
		if (ttlAttributeName != null && item.get(ttlAttributeName) != null && item.get(ttlAttributeName).n() != null) {
			if (Long.parseLong(item.get(ttlAttributeName).n()) * 1000L <= now) {
				return true;
			}
		}
		
		return entry.getMetadata() != null && entry.getMetadata().isExpired(now);
	}
	
	
	private MarshallableEntry<K, V> toMarshallableEntry(final InfinispanEntry<K, V> entry) {
		
		InternalMetadata md = entry.getMetadata();
		
		if (md == null) {
			return entryFactory.create(entry.getKey(), entry.getValue());
		}
		
		return entryFactory.create(
			entry.getKey(),
			entry.getValue(),
			InternalMetadataImpl.extractMetadata(md),
			null,
			md.created(),
			md.lastUsed());
	}
}
