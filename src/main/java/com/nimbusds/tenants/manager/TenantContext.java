package com.nimbusds.tenants.manager;


import java.util.Properties;

import com.nimbusds.oauth2.sdk.id.Issuer;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Tenant context.
 */
public interface TenantContext {


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} in a single-tenant deployment.
	 */
	@Nullable TID getTenantID();


	/**
	 * Returns the issuer of the tenant's OpenID provider.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the tenant properties. The returned properties are live and
	 * may be modified.
	 *
	 * @return The tenant properties.
	 */
	Properties getTenantProperties();


	/**
	 * Returns a cached tenant attribute.
	 *
	 * @param name The attribute name. Must not be {@code null}.
	 * @param type The expected attribute type. Must not be {@code null}.
	 *
	 * @return The attribute, {@code null} if not set or not of the
	 *         expected type.
	 */
	<T> @Nullable T getAttribute(final String name, final Class<T> type);


	/**
	 * Sets a cached tenant attribute.
	 *
	 * @param name  The attribute name. Must not be {@code null}.
	 * @param value The attribute value. Must not be {@code null}.
	 */
	void setAttribute(final String name, final Object value);
}
