/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi;


import java.io.InputStream;
import java.util.Objects;

import jakarta.servlet.ServletContext;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;


/**
 * Plug-in initialisation context backed by the servlet context.
 */
public class ServletInitContext implements InitContext {
	
	
	/**
	 * The servlet context attribute of the Infinispan cache manager.
	 */
	private static final String CACHE_MANAGER_ATTRIBUTE = "org.infinispan.manager.EmbeddedCacheManager";
	
	
	/**
	 * The servlet context.
	 */
	private final ServletContext servletContext;
	
	
	/**
	 * Creates a new servlet initialisation context.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 */
	public ServletInitContext(final ServletContext servletContext) {
		this.servletContext = Objects.requireNonNull(servletContext);
	}
	
	
	@Override
	public @Nullable InputStream getResourceAsStream(final String path) {
		return servletContext.getResourceAsStream(path);
	}
	
	
	@Override
	public @Nullable EmbeddedCacheManager getInfinispanCacheManager() {
		return (EmbeddedCacheManager) servletContext.getAttribute(CACHE_MANAGER_ATTRIBUTE);
	}
}
