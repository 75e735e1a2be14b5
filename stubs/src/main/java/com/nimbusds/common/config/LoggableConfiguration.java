/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.config;


/**
 * A configuration that can log itself.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the configuration.
	 */
	void log();
}
