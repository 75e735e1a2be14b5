package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Identifier;
import net.jcip.annotations.Immutable;


/**
 * Tenant identifier (TID): its value, JSON string form and value equality
 * come from {@link Identifier}, which is serialisable.
 */
@Immutable
public final class TID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new tenant ID.
	 *
	 * @param value The tenant ID value. Must not be {@code null} or
	 *              blank.
	 */
	public TID(final String value) {

		super(value);
	}
}
