package com.nimbusds.authzstore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static loggers.
 */
public final class Loggers {


	/**
	 * The main log.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");


	/**
	 * The authorisation store log.
	 */
	public static final Logger AUTHZ_STORE_LOG = LogManager.getLogger("AUTHZ-STORE");
}
