package com.nimbusds.tenants.manager.utils;


import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Log utilities.
 */
public final class LogUtils {


	/**
	 * Returns the tenant tag for a log line, placed after the message
	 * code.
	 *
	 * @param tenantCtx The tenant context, {@code null} if none.
	 *
	 * @return The tenant tag, empty for the single tenant.
	 */
	public static String log(final @Nullable TenantContext tenantCtx) {

		return tenantCtx != null ? log(tenantCtx.getTenantID()) : "";
	}


	/**
	 * Returns the tenant tag for a log line, placed after the message
	 * code.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The tenant tag, {@code " [tid=...]"}, empty if no tenant
	 *         ID.
	 */
	public static String log(final @Nullable TID tenantID) {

		return tenantID != null ? " [tid=" + tenantID.getValue() + "]" : "";
	}


	/**
	 * Prevents instantiation.
	 */
	private LogUtils() {}
}
