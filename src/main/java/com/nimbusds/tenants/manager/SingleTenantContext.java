package com.nimbusds.tenants.manager;


import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.nimbusds.oauth2.sdk.id.Issuer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The context of the one tenant in a single-tenant deployment. It has no
 * tenant ID.
 */
@ThreadSafe
final class SingleTenantContext implements TenantContext {


	/**
	 * The name of the tenant property holding the OpenID provider
	 * issuer.
	 */
	static final String ISSUER_PROPERTY_NAME = "op.issuer";


	/**
	 * The live tenant properties.
	 */
	private final Properties props = new Properties();


	/**
	 * The cached tenant attributes.
	 */
	private final Map<String,Object> attributes = new ConcurrentHashMap<>();


	@Override
	public @Nullable TID getTenantID() {

		return null;
	}


	@Override
	public Issuer getIssuer() {

		String value = props.getProperty(ISSUER_PROPERTY_NAME);

		if (value == null || value.isBlank()) {
			throw new IllegalStateException("Missing tenant property " + ISSUER_PROPERTY_NAME);
		}

		return new Issuer(value.trim());
	}


	@Override
	public Properties getTenantProperties() {

		return props;
	}


	@Override
	public <T> @Nullable T getAttribute(final String name, final Class<T> type) {

		Object value = attributes.get(name);
		return type.isInstance(value) ? type.cast(value) : null;
	}


	@Override
	public void setAttribute(final String name, final Object value) {

		attributes.put(name, value);
	}
}
