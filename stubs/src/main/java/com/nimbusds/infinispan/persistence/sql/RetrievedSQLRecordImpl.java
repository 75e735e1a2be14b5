/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Field;
import org.jooq.Record;


/**
 * Retrieved SQL record backed by a jOOQ record. Column names are matched
 * without regard to case, as databases fold unquoted names (H2 and Oracle
 * to upper case, PostgreSQL to lower case).
 */
public class RetrievedSQLRecordImpl implements RetrievedSQLRecord {
	
	
	private final Record record;
	
	
	private final boolean oracle;
	
	
	/**
	 * Creates a new retrieved SQL record.
	 *
	 * @param record The jOOQ record. Must not be {@code null}.
	 * @param oracle {@code true} for an Oracle database: column names are
	 *               looked up in upper case first.
	 */
	public RetrievedSQLRecordImpl(final Record record, final boolean oracle) {
		this.record = record;
		this.oracle = oracle;
	}
	
	
	private Field<?> field(final String column) {
		
		if (oracle) {
			Field<?> f = record.field(column.toUpperCase(Locale.ROOT));
			if (f != null) {
				return f;
			}
		}
		
		Field<?> f = record.field(column);
		if (f != null) {
			return f;
		}
		
		for (Field<?> candidate: record.fields()) {
			if (candidate.getName().equalsIgnoreCase(column)) {
				return candidate;
			}
		}
		
		throw new PersistenceException("No such column: " + column);
	}
	
	
	@Override
	public @Nullable Object get(final String column) {
		return record.get(field(column));
	}
	
	
	@Override
	public <T> @Nullable T get(final String column, final Class<T> type) {
		return record.get(field(column), type);
	}
}
