/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql.transformers;


import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.JSON;
import org.jooq.SQLDialect;


/**
 * Transforms column values to / from SQL for a given dialect.
 */
@ThreadSafe
public class SQLFieldTransformer {
	
	
	/**
	 * The SQL dialect.
	 */
	private final SQLDialect sqlDialect;
	
	
	/**
	 * Creates a new SQL field transformer.
	 *
	 * @param sqlDialect The SQL dialect. Must not be {@code null}.
	 */
	public SQLFieldTransformer(final SQLDialect sqlDialect) {
		this.sqlDialect = sqlDialect;
	}
	
	
	/**
	 * Transforms a collection to a column value, from the string form of
	 * each element: an array for H2 and PostgreSQL, JSON for MySQL /
	 * MariaDB, else a JSON array string.
	 *
	 * @param collection The collection, {@code null} if none.
	 *
	 * @return The column value, {@code null} if none.
	 */
	public @Nullable Object toSQLCollection(final @Nullable Collection<?> collection) {
		
		if (collection == null) {
			return null;
		}
		
		String[] values = collection.stream().map(Object::toString).toArray(String[]::new);
		
		switch (sqlDialect.family()) {
			case H2, POSTGRES:
				return values;
			case MYSQL, MARIADB:
				return JSON.json(JSONArray.toJSONString(List.of(values)));
			default:
				return JSONArray.toJSONString(List.of(values));
		}
	}
	
	
	/**
	 * Parses a string collection column, the inverse of
	 * {@link #toSQLCollection}.
	 *
	 * @param column    The column name.
	 * @param sqlRecord The retrieved SQL record.
	 *
	 * @return The strings, {@code null} for SQL NULL.
	 */
	public String @Nullable [] parseSQLStringCollection(final String column, final RetrievedSQLRecord sqlRecord) {
		
		Object value = sqlRecord.get(column);
		
		if (value == null) {
			return null;
		}
		
		if (value instanceof Array array) {
			try {
				value = array.getArray();
			} catch (SQLException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		
		if (value instanceof Object[] array) {
			String[] strings = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				strings[i] = array[i] != null ? array[i].toString() : null;
			}
			return strings;
		}
		
		if (value instanceof Collection<?> collection) {
			return collection.stream().map(o -> o != null ? o.toString() : null).toArray(String[]::new);
		}
		
		Object parsed;
		try {
			parsed = JSONValue.parseWithException(value.toString());
		} catch (ParseException e) {
			throw new PersistenceException("Invalid JSON array in column " + column + ": " + e.getMessage(), e);
		}
		
		if (! (parsed instanceof JSONArray jsonArray)) {
			throw new PersistenceException("Invalid JSON array in column " + column);
		}
		
		return jsonArray.stream().map(o -> o != null ? o.toString() : null).toArray(String[]::new);
	}
	
	
	/**
	 * Returns the JSON text of the specified JSON object.
	 *
	 * @param o The JSON object, {@code null} if none.
	 *
	 * @return The JSON text, {@code null} if none.
	 */
	public static @Nullable String toSQLString(final @Nullable JSONObject o) {
		return o != null ? o.toJSONString() : null;
	}
	
	
	/**
	 * Transforms an instant to an SQL timestamp.
	 *
	 * @param i The instant, {@code null} if none.
	 *
	 * @return The timestamp, {@code null} if none.
	 */
	public static @Nullable Timestamp toTimestamp(final @Nullable Instant i) {
		return i != null ? Timestamp.from(i) : null;
	}
	
	
	/**
	 * Null-safe {@code toString()}.
	 *
	 * @param o The object, {@code null} if none.
	 *
	 * @return The string, {@code null} if none.
	 */
	public static @Nullable String toString(final @Nullable Object o) {
		return o != null ? o.toString() : null;
	}
	
	
	/**
	 * Null-safe upper-case {@code toString()}.
	 *
	 * @param o The object, {@code null} if none.
	 *
	 * @return The upper-case string, {@code null} if none.
	 */
	public static @Nullable String toUpperCaseString(final @Nullable Object o) {
		return o != null ? o.toString().toUpperCase(Locale.ROOT) : null;
	}
	
	
	/**
	 * Transforms an SQL timestamp to an instant.
	 *
	 * @param t The timestamp, {@code null} if none.
	 *
	 * @return The instant, {@code null} if none.
	 */
	public static @Nullable Instant parseInstant(final @Nullable Timestamp t) {
		return t != null ? t.toInstant() : null;
	}
	
	
	/**
	 * Parses a JSON object.
	 *
	 * @param json The JSON text. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 *
	 * @throws PersistenceException If the text isn't a JSON object.
	 */
	public static JSONObject parseJSONObject(final String json) {
		
		Object parsed;
		try {
			parsed = JSONValue.parseWithException(json);
		} catch (ParseException e) {
			throw new PersistenceException("Invalid JSON object: " + e.getMessage(), e);
		}
		
		if (parsed instanceof JSONObject jsonObject) {
			return jsonObject;
		}
		
		throw new PersistenceException("Invalid JSON object: not an object");
	}
}
