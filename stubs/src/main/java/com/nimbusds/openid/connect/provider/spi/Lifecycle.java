/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi;


/**
 * Lifecycle of a plug-in: initialisation, enabled check and shutdown.
 */
public interface Lifecycle {
	
	
	/**
	 * Initialises the plug-in. Does nothing by default.
	 *
	 * @param initContext The initialisation context. Must not be
	 *                    {@code null}.
	 *
	 * @throws Exception If initialisation failed.
	 */
	default void init(final InitContext initContext)
		throws Exception {
	}
	
	
	/**
	 * Returns {@code true} if the plug-in is enabled. Enabled by default.
	 *
	 * @return {@code true} if enabled, else {@code false}.
	 */
	default boolean isEnabled() {
		return true;
	}
	
	
	/**
	 * Shuts the plug-in down. Does nothing by default.
	 *
	 * @throws Exception If shutdown failed.
	 */
	default void shutdown()
		throws Exception {
	}
}
