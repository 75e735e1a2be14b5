package com.nimbusds.tenants.manager.utils;


import java.text.ParseException;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;


/**
 * Loads the JWK set of a tenant's OpenID provider and caches it in the
 * tenant context.
 */
public final class CachingJWKSetLoader {


	/**
	 * The name of the tenant property holding the OpenID provider JWK set
	 * in JSON form.
	 */
	private static final String JWK_SET_PROPERTY_NAME = "file:/WEB-INF/jwkSet.json";


	/**
	 * The name of the tenant context attribute for the cached JWK set.
	 */
	private static final String CACHE_ATTRIBUTE_NAME = CachingJWKSetLoader.class.getName();


	/**
	 * A parsed JWK set together with its JSON source.
	 *
	 * @param json   The JSON source.
	 * @param jwkSet The parsed JWK set.
	 */
	private record CachedJWKSet(String json, JWKSet jwkSet) {}


	/**
	 * Returns the JWK set of the tenant's OpenID provider, including the
	 * private and secret keys. The set is parsed from the tenant property
	 * {@code file:/WEB-INF/jwkSet.json} and cached in the tenant context
	 * until the property changes.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, empty if the tenant property is not set.
	 *
	 * @throws IllegalStateException If the tenant property doesn't hold a
	 *                               valid JWK set.
	 */
	public static JWKSet loadForOP(final TenantContext tenantCtx) {

		String json = tenantCtx.getTenantProperties().getProperty(JWK_SET_PROPERTY_NAME);

		if (json == null) {
			return new JWKSet();
		}

		CachedJWKSet cached = tenantCtx.getAttribute(CACHE_ATTRIBUTE_NAME, CachedJWKSet.class);

		if (cached != null && cached.json().equals(json)) {
			return cached.jwkSet();
		}

		JWKSet jwkSet;
		try {
			jwkSet = JWKSet.parse(json);
		} catch (ParseException e) {
			throw new IllegalStateException("Invalid OpenID provider JWK set: " + e.getMessage(), e);
		}

		tenantCtx.setAttribute(CACHE_ATTRIBUTE_NAME, new CachedJWKSet(json, jwkSet));
		return jwkSet;
	}


	/**
	 * Prevents instantiation.
	 */
	private CachingJWKSetLoader() {}
}
