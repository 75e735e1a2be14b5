/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.id;


import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Sector identifier, for pairwise subjects.
 */
public final class SectorID extends Identifier {


	/**
	 * Creates a new sector identifier.
	 *
	 * @param value The sector identifier value. Must not be
	 *              {@code null}.
	 */
	public SectorID(final String value) {

		super(value);
	}


	/**
	 * Creates a new sector identifier from the specified audience.
	 *
	 * @param audience The audience. Must not be {@code null}.
	 */
	public SectorID(final Audience audience) {

		this(audience.getValue());
	}
}
