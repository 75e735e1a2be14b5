/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.events;


import java.util.EventObject;
import java.util.Objects;

import com.nimbusds.jwt.JWTClaimsSet;


/**
 * Event: an access token was issued.
 */
public class AccessTokenIssueEvent extends EventObject {
	
	
	/**
	 * The claims of the issued access token.
	 */
	private final transient JWTClaimsSet jwtClaimsSet;
	
	
	/**
	 * Creates a new access token issue event.
	 *
	 * @param source       The source of the event. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The claims of the issued access token. Must not
	 *                     be {@code null}.
	 */
	public AccessTokenIssueEvent(final Object source, final JWTClaimsSet jwtClaimsSet) {
		super(source);
		this.jwtClaimsSet = Objects.requireNonNull(jwtClaimsSet);
	}
	
	
	/**
	 * Returns the claims of the issued access token.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet() {
		return jwtClaimsSet;
	}
}
