/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.claims;


import java.util.Set;


/**
 * The claims that a claims source can supply.
 */
public interface ClaimsSupport {
	
	
	/**
	 * Returns the names of the supported claims.
	 *
	 * @return The supported claim names.
	 */
	Set<String> supportedClaims();
}
