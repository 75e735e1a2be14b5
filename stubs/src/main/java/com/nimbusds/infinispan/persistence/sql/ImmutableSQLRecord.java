/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jooq.Field;


/**
 * Immutable SQL record.
 */
public class ImmutableSQLRecord implements SQLRecord {
	
	
	private final List<Field<?>> keyColumns;
	
	
	private final Map<Field<?>, Object> fields;
	
	
	/**
	 * Creates a new immutable SQL record.
	 *
	 * @param keyColumns The key (primary key) columns. Must not be
	 *                   {@code null}.
	 * @param fields     The columns and their values. Must not be
	 *                   {@code null}.
	 */
	public ImmutableSQLRecord(final List<Field<?>> keyColumns, final Map<Field<?>, Object> fields) {
		this.keyColumns = List.copyOf(keyColumns);
		this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
	}
	
	
	@Override
	public List<Field<?>> getKeyColumns() {
		return keyColumns;
	}
	
	
	@Override
	public Map<Field<?>, Object> getFields() {
		return fields;
	}
}
