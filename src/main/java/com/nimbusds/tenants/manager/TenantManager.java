package com.nimbusds.tenants.manager;


/**
 * Tenant manager. The server runs a single tenant.
 */
public final class TenantManager {


	/**
	 * Returns {@code true} if the tenant manager is loaded for a
	 * multi-tenant deployment.
	 *
	 * @return {@code false}, the server runs a single tenant.
	 */
	public static boolean isLoadedMultiTenant() {

		return false;
	}


	/**
	 * Prevents instantiation.
	 */
	private TenantManager() {}
}
