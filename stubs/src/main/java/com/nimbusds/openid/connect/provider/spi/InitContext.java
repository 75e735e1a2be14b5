/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi;


import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Context passed to a plug-in at initialisation.
 */
public interface InitContext {
	
	
	/**
	 * Returns a resource of the web application.
	 *
	 * @param path The resource path, e.g. "/WEB-INF/plugin.properties".
	 *             Must not be {@code null}.
	 *
	 * @return The resource input stream, {@code null} if not found.
	 */
	@Nullable InputStream getResourceAsStream(final String path);
	
	
	/**
	 * Returns the Infinispan cache manager.
	 *
	 * @return The cache manager, {@code null} if not available.
	 */
	@Nullable EmbeddedCacheManager getInfinispanCacheManager();
}
