package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Issuer;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Tenant resolver.
 */
public interface TenantResolver {


	/**
	 * Returns {@code true} if this resolver is for a single-tenant
	 * deployment.
	 *
	 * @return {@code true} for a single-tenant deployment.
	 */
	boolean isForSingleTenantDeployment();


	/**
	 * Resolves the tenant context from the {@code Issuer} and
	 * {@code Tenant-ID} HTTP header values.
	 *
	 * @param issuer   The {@code Issuer} header value, {@code null} if
	 *                 none.
	 * @param tenantID The {@code Tenant-ID} header value, {@code null} if
	 *                 none.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no tenant matches.
	 */
	TenantContext resolveTenantContext(final @Nullable String issuer, final @Nullable String tenantID)
		throws TenantUnavailableException;


	/**
	 * Resolves the tenant context from the specified issuer and tenant
	 * ID.
	 *
	 * @param issuer   The issuer, {@code null} if none.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no tenant matches.
	 */
	TenantContext resolveTenantContext(final @Nullable Issuer issuer, final @Nullable TID tenantID)
		throws TenantUnavailableException;
}
