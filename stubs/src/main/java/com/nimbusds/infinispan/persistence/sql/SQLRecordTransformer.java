/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.util.Collection;
import java.util.List;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Condition;
import org.jooq.OrderField;
import org.jooq.SQLDialect;


/**
 * Transforms Infinispan entries to / from SQL records.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface SQLRecordTransformer<K, V> {
	
	
	/**
	 * The initialisation parameters.
	 *
	 * @param sqlDialect The SQL dialect.
	 */
	record InitParameters(SQLDialect sqlDialect) {}
	
	
	/**
	 * Initialises the transformer. Called once, before any other method.
	 *
	 * @param initParams The initialisation parameters.
	 */
	void init(final InitParameters initParams);
	
	
	/**
	 * Returns the SQL statement that creates the table (if it doesn't
	 * exist already) for the configured dialect.
	 *
	 * @return The CREATE TABLE statement.
	 */
	String getCreateTableStatement();
	
	
	/**
	 * Returns the table name.
	 *
	 * @return The table name.
	 */
	String getTableName();
	
	
	/**
	 * Returns the conditions that select the row of the specified key.
	 *
	 * @param key The key.
	 *
	 * @return The selection conditions, to be ANDed.
	 */
	Collection<Condition> resolveSelectionConditions(final K key);
	
	
	/**
	 * Transforms the specified Infinispan entry to an SQL record.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The SQL record.
	 */
	SQLRecord toSQLRecord(final InfinispanEntry<K, V> infinispanEntry);
	
	
	/**
	 * Transforms the specified retrieved SQL record to an Infinispan
	 * entry.
	 *
	 * @param sqlRecord The retrieved SQL record.
	 *
	 * @return The Infinispan entry.
	 */
	InfinispanEntry<K, V> toInfinispanEntry(final RetrievedSQLRecord sqlRecord);
	
	
	/**
	 * Returns the key columns by which the expired entry reaper pages
	 * through the table. If empty (the default) the reaper only deletes
	 * the rows matching {@link #getExpiredCondition}.
	 *
	 * @return The key columns, empty if none.
	 */
	default Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		return List.of();
	}
	
	
	/**
	 * Returns the values of the key columns for the specified key, in
	 * the order of {@link #getKeyColumnsForExpiredEntryReaper}.
	 *
	 * @param key The key.
	 *
	 * @return The key column values, empty if none.
	 */
	default List<Object> getKeyValuesForExpiredEntryReaper(final K key) {
		return List.of();
	}
	
	
	/**
	 * Returns the SQL condition that matches the expired rows. If
	 * {@code null} (the default) the expired entry reaper checks the
	 * metadata of each entry instead.
	 *
	 * @param now The current time, in milliseconds since the epoch.
	 *
	 * @return The condition, {@code null} if not supported.
	 */
	default @Nullable Condition getExpiredCondition(final long now) {
		return null;
	}
}
