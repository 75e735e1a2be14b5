/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common.query;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;


/**
 * Immutable query matching one or more field name / value pairs.
 *
 * @param <K> The field name type.
 * @param <V> The field value type.
 */
public class MultiMatchQuery<K, V> implements MatchQuery<K, V> {
	
	
	private final Map<K, V> matchMap;
	
	
	/**
	 * Creates a new multi-match query.
	 *
	 * @param matchMap The field name / value pairs to match. Must not be
	 *                 {@code null}.
	 */
	public MultiMatchQuery(final Map<K, V> matchMap) {
		this.matchMap = Collections.unmodifiableMap(new LinkedHashMap<>(matchMap));
	}
	
	
	@Override
	public Map<K, V> getMatchMap() {
		return matchMap;
	}
}
