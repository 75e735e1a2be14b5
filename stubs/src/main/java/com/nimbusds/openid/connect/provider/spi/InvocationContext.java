/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi;


import com.nimbusds.oauth2.sdk.id.Issuer;


/**
 * Context passed to a plug-in when it is invoked.
 */
public interface InvocationContext {
	
	
	/**
	 * Returns the issuer of the OpenID provider (tenant).
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();
}
