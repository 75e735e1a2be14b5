package com.nimbusds.tenants.manager.servlet;


import com.nimbusds.tenants.manager.SingleTenantResolver;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;


/**
 * Tenant manager launcher. Publishes the tenant resolver of the
 * single-tenant deployment in the servlet context.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The servlet context attribute name for the tenant resolver.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = "com.nimbusds.tenants.manager.TenantResolver";


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		sce.getServletContext().setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, new SingleTenantResolver());
	}
}
