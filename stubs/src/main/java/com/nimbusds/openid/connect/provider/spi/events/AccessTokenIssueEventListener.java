/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.events;


import com.nimbusds.openid.connect.provider.spi.Lifecycle;


/**
 * Listener of access token issue events.
 */
public interface AccessTokenIssueEventListener extends Lifecycle {
	
	
	/**
	 * Called when an access token was issued.
	 *
	 * @param event        The event. Must not be {@code null}.
	 * @param eventContext The event context. Must not be {@code null}.
	 */
	void accessTokenIssued(final AccessTokenIssueEvent event, final EventContext eventContext);
}
