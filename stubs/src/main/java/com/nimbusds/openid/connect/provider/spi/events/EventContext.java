/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.events;


import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Context passed with an event.
 */
public interface EventContext extends InvocationContext {
	
	
	/**
	 * Returns the registration of the client concerned by the event.
	 *
	 * @return The client information, {@code null} if not known.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation();
	
	
	/**
	 * Returns a signer for JWTs, e.g. to forward the event.
	 *
	 * @return The JWT signer.
	 */
	JWTSigner getJWTSigner();
}
