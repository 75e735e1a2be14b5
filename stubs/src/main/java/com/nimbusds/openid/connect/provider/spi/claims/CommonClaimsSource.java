/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.claims;


import com.nimbusds.openid.connect.provider.spi.Lifecycle;


/**
 * Common super-interface of the claims sources.
 */
public interface CommonClaimsSource extends Lifecycle, ClaimsSupport {
}
