/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common.query;


import java.util.Map;


/**
 * Query matching entries by field (column) name / value pairs, all of
 * which must match.
 *
 * @param <K> The field name type.
 * @param <V> The field value type.
 */
public interface MatchQuery<K, V> extends Query {
	
	
	/**
	 * Returns the field name / value pairs to match.
	 *
	 * @return The match map.
	 */
	Map<K, V> getMatchMap();
}
