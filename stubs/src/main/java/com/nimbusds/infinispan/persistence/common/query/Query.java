/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common.query;


/**
 * Marker interface for a cache store query.
 */
public interface Query {
}
