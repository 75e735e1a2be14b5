/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InfinispanStore;
import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutor;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutorInitContext;
import io.reactivex.rxjava3.core.Flowable;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.commons.time.TimeService;
import org.infinispan.commons.util.IntSet;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.Metadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.InitializationContext;
import org.infinispan.persistence.spi.MarshallableEntry;
import org.infinispan.persistence.spi.MarshallableEntryFactory;
import org.infinispan.persistence.spi.PersistenceException;
import org.infinispan.util.concurrent.BlockingManager;
import org.jooq.Condition;
import org.jooq.Cursor;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.SelectSeekStepN;
import org.jooq.Table;
import org.jooq.impl.DSL;


/**
 * Infinispan cache store persisting entries in an SQL table through jOOQ,
 * with the entries transformed to / from rows by a
 * {@link SQLRecordTransformer}. Configured in the Infinispan XML as a
 * custom store with these properties:
 *
 * <ul>
 *     <li>{@code recordTransformer} -- the class of the record
 *         transformer (required);
 *     <li>{@code queryExecutor} -- the class of the
 *         {@link SQLQueryExecutor} (optional);
 *     <li>{@code sqlDialect} -- the jOOQ SQL dialect, e.g. {@code H2},
 *         {@code POSTGRES}, {@code MYSQL} (default {@code H2});
 *     <li>{@code dataSource.url}, {@code dataSource.user},
 *         {@code dataSource.password} -- the JDBC URL (required) and
 *         credentials.
 * </ul>
 *
 * <p>The store registers itself in {@link InfinispanStore#getInstances()}
 * under its cache name.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class SQLStore<K, V> extends InfinispanStore<K, V> {
	
	
	/**
	 * The number of rows per page of the expired entry reaper.
	 */
	private static final int REAPER_PAGE_SIZE = 1000;
	
	
	private String cacheName;
	
	
	private BlockingManager blockingManager;
	
	
	private TimeService timeService;
	
	
	private MarshallableEntryFactory<K, V> entryFactory;
	
	
	private SQLDialect sqlDialect;
	
	
	private HikariDataSource dataSource;
	
	
	private DSLContext sql;
	
	
	private SQLRecordTransformer<K, V> transformer;
	
	
	private Table<Record> table;
	
	
	private @Nullable SQLQueryExecutor<K, V> queryExecutor;
	
	
	@Override
	public Set<Characteristic> characteristics() {
		return EnumSet.of(Characteristic.SHAREABLE, Characteristic.BULK_READ, Characteristic.EXPIRATION);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Void> start(final InitializationContext ctx) {
		
		cacheName = ctx.getCache().getName();
		blockingManager = ctx.getBlockingManager();
		timeService = ctx.getTimeService();
		entryFactory = ctx.getMarshallableEntryFactory();
		
		Properties props = ctx.getConfiguration().properties();
		
		sqlDialect = SQLDialect.valueOf(props.getProperty("sqlDialect", "H2").trim().toUpperCase(Locale.ROOT));
		
		String url = props.getProperty("dataSource.url");
		if (url == null || url.isBlank()) {
			throw new PersistenceException("Missing SQL store property dataSource.url for cache " + cacheName);
		}
		HikariConfig poolConfig = new HikariConfig();
		poolConfig.setJdbcUrl(url.trim());
		poolConfig.setUsername(props.getProperty("dataSource.user"));
		poolConfig.setPassword(props.getProperty("dataSource.password"));
		poolConfig.setMinimumIdle(0); // open connections on demand
		dataSource = new HikariDataSource(poolConfig);
		sql = DSL.using(dataSource, sqlDialect);
		
		transformer = (SQLRecordTransformer<K, V>) newInstance(props.getProperty("recordTransformer"), "recordTransformer");
		transformer.init(new SQLRecordTransformer.InitParameters(sqlDialect));
		table = DSL.table(transformer.getTableName());
		
		String queryExecutorClass = props.getProperty("queryExecutor");
		if (queryExecutorClass != null && ! queryExecutorClass.isBlank()) {
			queryExecutor = (SQLQueryExecutor<K, V>) newInstance(queryExecutorClass, "queryExecutor");
			queryExecutor.init(new SQLQueryExecutorInitContext<>() {
				@Override
				public DataSource getDataSource() {
					return dataSource;
				}
				
				@Override
				public SQLDialect getSQLDialect() {
					return sqlDialect;
				}
				
				@Override
				public SQLRecordTransformer<K, V> getSQLRecordTransformer() {
					return transformer;
				}
			});
		}
		
		return blockingManager.runBlocking(() -> {
			try {
				prepareTable();
			} catch (RuntimeException e) {
				dataSource.close();
				throw toPersistenceException(e);
			}
			getInstances().put(cacheName, this);
			Loggers.MAIN_LOG.info("[SQL0001] SQL store for cache {}: table {}, dialect {}, query executor {}",
				cacheName, transformer.getTableName(), sqlDialect, queryExecutor != null ? queryExecutor.getClass().getName() : "none");
		}, "sql-store-start-" + cacheName);
	}
	
	
	private static Object newInstance(final @Nullable String className, final String property) {
		
		if (className == null || className.isBlank()) {
			throw new PersistenceException("Missing SQL store property " + property);
		}
		
		try {
			return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new PersistenceException("Couldn't create " + property + " " + className + ": " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Creates the table if it doesn't exist and applies the table
	 * transforms to an existing one.
	 */
	private void prepareTable() {
		
		List<String> columnNames;
		try {
			columnNames = getColumnNames();
		} catch (RuntimeException e) {
			// No such table
			sql.execute(transformer.getCreateTableStatement());
			Loggers.MAIN_LOG.info("[SQL0002] Created table {}", transformer.getTableName());
			columnNames = getColumnNames();
		}
		
		if (transformer instanceof SQLTableTransformer tableTransformer) {
			for (String statement: tableTransformer.getTransformTableStatements(columnNames)) {
				sql.execute(statement);
				Loggers.MAIN_LOG.info("[SQL0003] Transformed table {}: {}", transformer.getTableName(), statement);
			}
		}
	}
	
	
	private List<String> getColumnNames() {
		
		List<String> names = new ArrayList<>();
		for (Field<?> field: sql.selectFrom(table).where(DSL.falseCondition()).fetch().fields()) {
			names.add(field.getName().toLowerCase(Locale.ROOT));
		}
		return names;
	}
	
	
	@Override
	public CompletionStage<Void> stop() {
		
		return blockingManager.runBlocking(() -> {
			getInstances().remove(cacheName, this);
			dataSource.close();
		}, "sql-store-stop-" + cacheName);
	}
	
	
	@Override
	public @Nullable QueryExecutor<K, V> getQueryExecutor() {
		return queryExecutor;
	}
	
	
	private <T> CompletionStage<T> blocking(final Supplier<T> supplier, final String op) {
		
		return blockingManager.supplyBlocking(() -> {
			try {
				return supplier.get();
			} catch (RuntimeException e) {
				throw toPersistenceException(e);
			}
		}, "sql-store-" + op + "-" + cacheName);
	}
	
	
	private static PersistenceException toPersistenceException(final RuntimeException e) {
		
		if (e instanceof PersistenceException pe) {
			return pe;
		}
		return new PersistenceException(e.getMessage(), e);
	}
	
	
	private RetrievedSQLRecord wrap(final Record record) {
		return new RetrievedSQLRecordImpl(record, "ORACLE".equals(sqlDialect.family().name()));
	}
	
	
	private static boolean isExpired(final @Nullable InternalMetadata metadata, final long now) {
		return metadata != null && metadata.isExpired(now);
	}
	
	
	/**
	 * Converts an Infinispan entry from the transformer to a marshallable
	 * entry.
	 */
	private MarshallableEntry<K, V> toMarshallableEntry(final InfinispanEntry<K, V> entry) {
		
		InternalMetadata metadata = entry.getMetadata();
		
		if (metadata == null) {
			return entryFactory.create(entry.getKey(), entry.getValue());
		}
		
		return entryFactory.create(
			entry.getKey(),
			entry.getValue(),
			InternalMetadataImpl.extractMetadata(metadata),
			null,
			metadata.created(),
			metadata.lastUsed());
	}
	
	
	/**
	 * Converts a marshallable entry from Infinispan to an Infinispan
	 * entry for the transformer.
	 */
	private InfinispanEntry<K, V> toInfinispanEntry(final MarshallableEntry<? extends K, ? extends V> entry) {
		
		Metadata metadata = entry.getMetadata();
		
		return new InfinispanEntry<>(
			entry.getKey(),
			entry.getValue(),
			metadata != null ? new InternalMetadataImpl(metadata, entry.created(), entry.lastUsed()) : null);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<MarshallableEntry<K, V>> load(final int segment, final Object key) {
		
		return blocking(() -> {
			Record record = sql.selectFrom(table).where(transformer.resolveSelectionConditions((K) key)).fetchAny();
			if (record == null) {
				return null;
			}
			InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(wrap(record));
			if (isExpired(entry.getMetadata(), timeService.wallClockTime())) {
				return null;
			}
			return toMarshallableEntry(entry);
		}, "load");
	}
	
	
	@Override
	public CompletionStage<Void> write(final int segment, final MarshallableEntry<? extends K, ? extends V> entry) {
		
		return blocking(() -> {
			upsert(transformer.toSQLRecord(toInfinispanEntry(entry)));
			return null;
		}, "write");
	}
	
	
	/**
	 * Inserts or updates (on a key conflict) the specified record.
	 */
	@SuppressWarnings("removal") // H2's MERGE ... KEY
	private void upsert(final SQLRecord record) {
		
		Map<Field<?>, Object> values = new LinkedHashMap<>();
		Map<Field<?>, Object> updateValues = new LinkedHashMap<>();
		
		for (Map.Entry<Field<?>, Object> en: record.getFields().entrySet()) {
			Field<?> value = toValue(en.getKey(), en.getValue());
			values.put(en.getKey(), value);
			if (! record.getKeyColumns().contains(en.getKey())) {
				updateValues.put(en.getKey(), value);
			}
		}
		
		if (SQLDialect.H2.equals(sqlDialect.family())) {
			// H2's own MERGE ... KEY, as the emulated MERGE can't qualify
			// plain SQL columns
			sql.mergeInto(table, values.keySet()).key(record.getKeyColumns()).values(values.values()).execute();
			return;
		}
		
		var insert = sql.insertInto(table).set(values);
		
		if (SQLDialect.MYSQL.equals(sqlDialect.family()) || SQLDialect.MARIADB.equals(sqlDialect.family())) {
			// Rendered as for MariaDB, which MySQL takes too: no row alias
			// (MySQL 8.0.19+), no CAST(? AS JSON)
			insert = DSL.using(dataSource, SQLDialect.MARIADB).insertInto(table).set(values);
			if (updateValues.isEmpty()) {
				insert.onDuplicateKeyIgnore().execute();
			} else {
				insert.onDuplicateKeyUpdate().set(updateValues).execute();
			}
		} else if (updateValues.isEmpty()) {
			insert.onConflict(record.getKeyColumns()).doNothing().execute();
		} else {
			insert.onConflict(record.getKeyColumns()).doUpdate().set(updateValues).execute();
		}
	}
	
	
	/**
	 * Returns the bind value for a column: a given jOOQ field (parameter)
	 * as is, a value of a typed column with the column's type, else a
	 * value with the type inferred from its class.
	 */
	private static Field<?> toValue(final Field<?> column, final @Nullable Object value) {
		
		if (value instanceof Field<?> field) {
			return field;
		}
		
		if (value == null || ! Object.class.equals(column.getType())) {
			return DSL.val(value, column.getDataType());
		}
		
		return DSL.val(value);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Boolean> delete(final int segment, final Object key) {
		
		return blocking(() -> sql.deleteFrom(table).where(transformer.resolveSelectionConditions((K) key)).execute() > 0, "delete");
	}
	
	
	@Override
	public CompletionStage<Void> clear() {
		
		return blocking(() -> {
			sql.deleteFrom(table).execute();
			return null;
		}, "clear");
	}
	
	
	/**
	 * Counts the rows, less those matching the transformer's expired
	 * condition.
	 */
	@Override
	public CompletionStage<Long> size(final IntSet segments) {
		
		return blocking(() -> {
			long count = sql.fetchCount(table);
			Condition expired = transformer.getExpiredCondition(timeService.wallClockTime());
			if (expired != null) {
				count -= sql.fetchCount(table, expired);
			}
			return count;
		}, "size");
	}
	
	
	@Override
	public CompletionStage<Long> approximateSize(final IntSet segments) {
		
		return size(segments);
	}
	
	
	/**
	 * Streams the non-expired entries of the table, with a cursor, on a
	 * blocking thread.
	 */
	private Flowable<InfinispanEntry<K, V>> entries(final @Nullable Predicate<? super K> filter) {
		
		Flowable<InfinispanEntry<K, V>> rows = Flowable.using(
			() -> sql.selectFrom(table).fetchLazy(),
			(Cursor<? extends Record> cursor) -> Flowable.fromIterable(cursor).map(record -> transformer.toInfinispanEntry(wrap(record))),
			Cursor::close);
		
		return Flowable.defer(() -> {
			long now = timeService.wallClockTime();
			return rows.filter(entry -> (filter == null || filter.test(entry.getKey())) && ! isExpired(entry.getMetadata(), now));
		});
	}
	
	
	@Override
	public Flowable<MarshallableEntry<K, V>> publishEntries(final IntSet segments, final Predicate<? super K> filter, final boolean includeValues) {
		
		return Flowable.fromPublisher(blockingManager.blockingPublisher(entries(filter).map(this::toMarshallableEntry)));
	}
	
	
	@Override
	public Flowable<K> publishKeys(final IntSet segments, final Predicate<? super K> filter) {
		
		return Flowable.fromPublisher(blockingManager.blockingPublisher(entries(filter).map(InfinispanEntry::getKey)));
	}
	
	
	@Override
	public Flowable<MarshallableEntry<K, V>> purgeExpired() {
		
		return Flowable.fromPublisher(blockingManager.blockingPublisher(Flowable.defer(() -> Flowable.fromIterable(reapExpired()))));
	}
	
	
	/**
	 * Deletes the expired rows: those matching the transformer's expired
	 * condition, else, when the transformer names key columns to page
	 * by, those whose entry metadata is expired.
	 *
	 * @return The deleted entries.
	 */
	private List<MarshallableEntry<K, V>> reapExpired() {
		
		final long now = timeService.wallClockTime();
		final Condition expiredCondition = transformer.getExpiredCondition(now);
		final Collection<OrderField<?>> keyColumns = transformer.getKeyColumnsForExpiredEntryReaper();
		
		List<MarshallableEntry<K, V>> purged = new ArrayList<>();
		
		if (expiredCondition == null && keyColumns.isEmpty()) {
			return purged;
		}
		
		Condition where = expiredCondition != null ? expiredCondition : DSL.noCondition();
		
		Object[] seek = null;
		
		while (true) {
			SelectSeekStepN<Record> select = sql.selectFrom(table).where(where).orderBy(keyColumns);
			Result<Record> page = keyColumns.isEmpty() ? select.fetch() :
				seek == null ? select.limit(REAPER_PAGE_SIZE).fetch() : select.seek(seek).limit(REAPER_PAGE_SIZE).fetch();
			
			InfinispanEntry<K, V> last = null;
			
			for (Record record: page) {
				InfinispanEntry<K, V> entry;
				try {
					entry = transformer.toInfinispanEntry(wrap(record));
				} catch (RuntimeException e) {
					Loggers.MAIN_LOG.error("[SQL0005] Couldn't read a row of table {}: {}", transformer.getTableName(), e.getMessage());
					continue;
				}
				last = entry;
				
				if (expiredCondition != null || isExpired(entry.getMetadata(), now)) {
					int deleted = sql.deleteFrom(table)
						.where(transformer.resolveSelectionConditions(entry.getKey()))
						.and(where)
						.execute();
					if (deleted > 0) {
						purged.add(toMarshallableEntry(entry));
					}
				}
			}
			
			if (keyColumns.isEmpty() || page.size() < REAPER_PAGE_SIZE || last == null) {
				break;
			}
			
			seek = transformer.getKeyValuesForExpiredEntryReaper(last.getKey()).toArray();
		}
		
		if (! purged.isEmpty()) {
			Loggers.MAIN_LOG.debug("[SQL0004] Purged {} expired entries from table {}", purged.size(), transformer.getTableName());
		}
		
		return purged;
	}
}
