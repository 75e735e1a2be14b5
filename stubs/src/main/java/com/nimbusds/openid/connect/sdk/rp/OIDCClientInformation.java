/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.rp;


import com.nimbusds.oauth2.sdk.id.ClientID;


/**
 * Information about a registered OpenID Connect client: its ID and
 * metadata.
 */
public class OIDCClientInformation {


	/**
	 * The client ID.
	 */
	private final ClientID id;


	/**
	 * The client metadata.
	 */
	private final OIDCClientMetadata metadata;


	/**
	 * Creates a new OpenID Connect client information.
	 *
	 * @param id       The client ID. Must not be {@code null}.
	 * @param metadata The client metadata. Must not be {@code null}.
	 */
	public OIDCClientInformation(final ClientID id, final OIDCClientMetadata metadata) {

		// Null arguments are stored unchecked here, whereas Nimbus throws
		// IllegalArgumentException.
		this.id = id;
		this.metadata = metadata;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getID() {

		return id;
	}


	/**
	 * Returns the client metadata.
	 *
	 * @return The client metadata.
	 */
	public OIDCClientMetadata getMetadata() {

		return metadata;
	}
}
