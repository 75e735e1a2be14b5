package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Issuer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Tenant resolver for a single-tenant deployment. It resolves requests
 * with no tenant ID, and with no issuer or the issuer of the tenant's
 * OpenID provider, to the one tenant context.
 */
@ThreadSafe
public final class SingleTenantResolver implements TenantResolver {


	/**
	 * The single tenant context.
	 */
	private final TenantContext tenantCtx = new SingleTenantContext();


	@Override
	public boolean isForSingleTenantDeployment() {

		return true;
	}


	@Override
	public TenantContext resolveTenantContext(final @Nullable String issuer, final @Nullable String tenantID)
		throws TenantUnavailableException {

		if (tenantID != null) {
			throw new TenantUnavailableException("Unknown tenant: " + tenantID);
		}

		if (issuer != null) {
			String tenantIssuer = tenantCtx.getTenantProperties().getProperty(SingleTenantContext.ISSUER_PROPERTY_NAME);
			if (tenantIssuer == null || ! issuer.equals(tenantIssuer.trim())) {
				throw new TenantUnavailableException("Unknown issuer: " + issuer);
			}
		}

		return tenantCtx;
	}


	@Override
	public TenantContext resolveTenantContext(final @Nullable Issuer issuer, final @Nullable TID tenantID)
		throws TenantUnavailableException {

		return resolveTenantContext(
			issuer != null ? issuer.getValue() : null,
			tenantID != null ? tenantID.getValue() : null);
	}
}
