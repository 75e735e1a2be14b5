/*
 * Stand-in for the Nimbus Infinispan SQL cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.sql;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * The loggers of the SQL store.
 */
public final class Loggers {
	
	
	/**
	 * The main logger.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");
	
	
	private Loggers() {}
}
