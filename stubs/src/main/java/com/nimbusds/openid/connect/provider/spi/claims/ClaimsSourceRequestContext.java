/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.claims;


import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Context of a claims source request.
 */
public interface ClaimsSourceRequestContext extends InvocationContext {
	
	
	/**
	 * Returns the transport of the claims.
	 *
	 * @return The claims transport, {@code null} if none.
	 */
	@Nullable ClaimsTransport getClaimsTransport();
	
	
	/**
	 * Returns the data that came with the claims request.
	 *
	 * @return The claims data, {@code null} if none.
	 */
	@Nullable JSONObject getClaimsData();
	
	
	/**
	 * Returns the ID of the requesting client.
	 *
	 * @return The client ID, {@code null} if not known.
	 */
	@Nullable ClientID getClientID();
	
	
	/**
	 * Returns the registration of the requesting client.
	 *
	 * @return The client information, {@code null} if not known.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation();
	
	
	/**
	 * Returns the registration of the specified client.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID);
	
	
	/**
	 * Returns the IP address of the client.
	 *
	 * @return The IP address, {@code null} if not known.
	 */
	@Nullable String getClientIPAddress();
	
	
	/**
	 * Returns the access token of the UserInfo request.
	 *
	 * @return The access token, {@code null} if not a UserInfo request.
	 */
	@Nullable AccessToken getUserInfoAccessToken();
	
	
	/**
	 * Returns the session of the subject.
	 *
	 * @return The subject session, {@code null} if not available.
	 */
	@Nullable SubjectSession getSubjectSession();
}
