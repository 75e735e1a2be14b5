package com.nimbusds.authzstore.rest;

import java.io.InputStream;

import com.nimbusds.authzstore.Loggers;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Servlet context listener that builds the Infinispan cache manager from the
 * Infinispan XML of the web application and publishes it as servlet context
 * attribute {@code org.infinispan.manager.EmbeddedCacheManager}. The XML is
 * named by the {@link #CONFIG_CTX_PARAMETER_NAME} context parameter, which a
 * system property of the same name overrides.
 */
public class CacheManagerLauncher implements ServletContextListener {


	/**
	 * The name of the servlet context parameter (and the overriding system
	 * property) carrying the Infinispan configuration file path.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "infinispan.configurationFile";


	/**
	 * The cache manager servlet context attribute name.
	 */
	public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = EmbeddedCacheManager.class.getName();


	/**
	 * The cache manager.
	 */
	private @MonotonicNonNull EmbeddedCacheManager cacheManager;


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext ctx = sce.getServletContext();
		String path = System.getProperty(CONFIG_CTX_PARAMETER_NAME, ctx.getInitParameter(CONFIG_CTX_PARAMETER_NAME));

		try (InputStream is = ctx.getResourceAsStream(path)) {
			if (is == null) {
				throw new IllegalStateException("Missing Infinispan configuration file: " + path);
			}
			cacheManager = new DefaultCacheManager(is);
		} catch (Exception e) {
			String msg = "[AS0420] Couldn't start Infinispan cache manager: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		Loggers.MAIN_LOG.info("[AS0421] Started Infinispan cache manager from {} with caches {}", path, cacheManager.getCacheConfigurationNames());
		ctx.setAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME, cacheManager);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		if (cacheManager != null) {
			cacheManager.stop();
			Loggers.MAIN_LOG.info("[AS0422] Stopped Infinispan cache manager");
		}
	}
}
