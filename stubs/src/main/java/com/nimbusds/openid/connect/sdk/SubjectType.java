/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk;


/**
 * OpenID Connect subject identifier type.
 */
public enum SubjectType {


	/**
	 * The same subject identifier for all clients.
	 */
	PUBLIC,


	/**
	 * A different subject identifier for each sector.
	 */
	PAIRWISE;


	/**
	 * Returns the lower-case name of the subject type, as used in
	 * OpenID Connect metadata.
	 *
	 * @return The subject type name.
	 */
	@Override
	public String toString() {

		return name().toLowerCase();
	}
}
