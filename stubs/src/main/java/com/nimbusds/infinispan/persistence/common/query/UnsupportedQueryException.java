/*
 * Stand-in for the Nimbus Infinispan cache store library (common part): only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.common.query;


/**
 * Thrown when a query executor doesn't support a query type.
 */
public class UnsupportedQueryException extends RuntimeException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new unsupported query exception.
	 *
	 * @param query The query. Must not be {@code null}.
	 */
	public UnsupportedQueryException(final Query query) {
		super("Unsupported query: " + query.getClass().getName());
	}
}
