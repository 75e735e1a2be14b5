/*
 * Starts and stops the authorization store with the servlet context. An Infinispan cache manager
 * and a tenant resolver must already be present as context attributes, otherwise startup fails
 * with a RuntimeException. For a single-tenant deployment, it first loads the JWK set,
 * configuration, claim compression rules and key checks into that tenant's context. It then builds
 * the Infinispan-backed store from two token facilities and the cache manager, and publishes it
 * under STORE_CTX_ATTRIBUTE_NAME. The authzStore field is the only state shared between the two
 * callbacks, and contextDestroyed shuts down that instance.
 */
package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.codecs.DefaultClaimNamesCompressor;
import com.nimbusds.authzstore.codecs.DefaultIdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.DefaultSelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.codecs.crypto.HMAC;
import com.nimbusds.authzstore.codecs.crypto.JWE;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.authzstore.impl.InfinispanAuthorizationStore;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * The RESTful authorization store servlet context listener.
 *
 * <ul>
 *     <li>Checks if a tenant resolver has been created, typically during the
 *     first web application context load.
 *     <li>Loads and sets the authorization store configurations.
 *     <li>Creates and sets the authorization store.
 * </ul>
 */
public class AuthorizationStoreLauncher implements ServletContextListener {


	/**
	 * The name of the authorization store context configuration
	 * parameter.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "authzStore.configurationFile";


	/**
	 * The name of the servlet context parameter carrying the OpenID
	 * Connect provider configuration file path.
	 */
	public static final String OP_CONFIG_CTX_PARAMETER_NAME = "op.configurationFile";


	/**
	 * The name of the authorization store claims compression file
	 * context parameter.
	 */
	public static final String CLM_CTX_PARAMETER_NAME = "authzStore.claimsCompressionFile";


	/**
	 * The authorization store servlet context attribute name.
	 */
	public static final String STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.authzstore.InspectableAuthorizationStore";


	/**
	 * The authorization store.
	 */
	private @MonotonicNonNull InfinispanAuthorizationStore authzStore;


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext ctx = sce.getServletContext();

		// If the attribute is present but is not an EmbeddedCacheManager, the cast throws a
		// ClassCastException instead of reaching the null check.
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) ctx.getAttribute("org.infinispan.manager.EmbeddedCacheManager");
		if (cacheManager == null) {
			String msg = "[AS0401] Infinispan cache manager not found in servlet context";
			Loggers.MAIN_LOG.fatal(msg);
			throw new RuntimeException(msg);
		}

		Loggers.MAIN_LOG.info("[AS0400] Infinispan cache manager status: {}", cacheManager.getStatus());

		// Tenant context
		TenantResolver tr = (TenantResolver) ctx.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);

		if (tr == null) {
			String msg = "[AS0405] Tenant manager not found in servlet context";
			Loggers.MAIN_LOG.fatal(msg);
			throw new RuntimeException(msg);
		}

		// If the tenant resolver is for a single tenant, we load configuration
		// from the file system into the pre-created tenant's cache
		processSingleTenantConfiguration(tr, ctx);

		// One SPI init context, wrapping the servlet context, is shared by both token facilities.
		SPIInitContext spiInitCtx = new SPIInitContext(ctx);

		// Any exception from building the facilities or the store is logged as fatal and rethrown,
		// which aborts the context start. The authzStore field then stays null, so
		// contextDestroyed skips shutdown.
		try {
			authzStore = new InfinispanAuthorizationStore(
				new DefaultSelfContainedAccessTokenFacility(spiInitCtx),
				new DefaultIdentifierAccessTokenFacility(spiInitCtx),
				cacheManager);

		} catch (Exception e) {

			String msg = "[AS0409] Couldn't create authorization store: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		Loggers.MAIN_LOG.info("[AS0410] Started authorization store");

		// The store is published only after it was built successfully, so the attribute is never
		// set to a half-built store.
		ctx.setAttribute(STORE_CTX_ATTRIBUTE_NAME, authzStore);
	}


	/**
	 * Returns at once for multi-tenant deployments. The steps run in a fixed order: resolve the
	 * tenant, store the JWK set, merge and cache the configuration, load compression rules, then
	 * validate keys. Key validation comes last because it receives the tenant context after the
	 * earlier steps have filled it. Every step's failure aborts startup.
	 */
	private void processSingleTenantConfiguration(final TenantResolver tenantResolver,
						      final ServletContext servletContext) {

		if (! tenantResolver.isForSingleTenantDeployment()) {
			return;
		}

		TenantContext singleTenantCtx;
		try {
			// Resolves the single tenant's context with both lookup arguments null; a
			// TenantUnavailableException is rethrown as a StoreException.
			singleTenantCtx = tenantResolver.resolveTenantContext((Issuer) null, null);
		} catch (TenantUnavailableException e) {
			String msg = "Single tenant resolve error: " + e.getMessage();
			Loggers.MAIN_LOG.fatal("[AS0407] {}", msg);
			throw new StoreException(msg, e);
		}

		// Check for JWK set
		JWKSet opJWKSetFileBased;
		try {
			opJWKSetFileBased = JWKSetLoader.loadFromInputStream(servletContext.getResourceAsStream("/WEB-INF/jwkSet.json"));
		} catch (JOSEException e) {
			Loggers.MAIN_LOG.fatal("[AS0403] {}", e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}

		// A null result leaves the tenant properties without a JWK set entry.
		if (opJWKSetFileBased != null) {
			// toString(false) serializes the full key set including private parameters, stored as
			// a tenant property keyed by the file path.
			singleTenantCtx.getTenantProperties().setProperty("file:/WEB-INF/jwkSet.json", opJWKSetFileBased.toString(false));
		}

		// Configure tenant
		try {
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN_LOG);

			Properties opProps = ResourceRetriever.getProperties(servletContext, OP_CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN_LOG);
			// The OP properties are merged over the store properties, so on a shared key the OP
			// file's value wins.
			props.putAll(opProps);

			// Add dynamic overrides
			singleTenantCtx.getTenantProperties().putAll(props);
			// Only JVM system properties prefixed "authzStore." are taken, and they are applied
			// after the file properties. For example, a file value authzStore.x=1 with
			// -DauthzStore.x=2 ends up as 2.
			Properties overriddenProps = PropertyFilter.filterWithPrefix("authzStore.", System.getProperties());
			Loggers.MAIN_LOG.info("[AS0412] Overriding system properties: {}", overriddenProps.keySet());

			singleTenantCtx.getTenantProperties().putAll(overriddenProps);
			// The configuration is parsed from the merged tenant properties, logged, then cached
			// into the tenant context for later lookup.
			Configuration config = new Configuration(singleTenantCtx.getTenantProperties());
			config.log();
			config.cacheInto(singleTenantCtx);

		} catch (Exception e) {
			String msg = "[AS0402] Couldn't load authorization store configuration: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		// Load compression rules
		try {
			// Unlike the configuration loads above, this call passes no boolean flag; the
			// compressor also receives all system properties.
			Properties compressionMap = ResourceRetriever.getProperties(servletContext, CLM_CTX_PARAMETER_NAME, Loggers.MAIN_LOG);

			DefaultClaimNamesCompressor clmCompressor = new DefaultClaimNamesCompressor(compressionMap, System.getProperties());
			clmCompressor.cacheInto(singleTenantCtx);

		} catch (Exception e) {
			String msg = "[AS0415] Couldn't create OpenID Connect claim name compressor for self-contained JWT access tokens: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}

		// Validate crypto keys
		try {
			HMAC.validateHMACKey(singleTenantCtx);
			JWS.validateSigningKeys(singleTenantCtx);
			// The encryption key is optional: a true result is only logged, and a false result
			// lets startup continue.
			if (JWE.validateOptionalEncryptionKey(singleTenantCtx)) {
				Loggers.MAIN_LOG.info("[AS0413] Validated optional symmetric encryption key for self-contained access tokens");
			}

		} catch (Exception e) {
			Loggers.MAIN_LOG.fatal("[AS0416] JWK set validation failed: {}", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		// This is null when startup failed before the store was created, so there is nothing to
		// shut down.
		if (authzStore != null) {
			authzStore.shutdown();
			Loggers.MAIN_LOG.info("[AS0411] Shut down authorization store");
		}
	}
}
