/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi;


/**
 * Context passed to a plug-in at initialisation.
 */
public interface InitContext {
}
