/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;


/**
 * Session of a subject (end-user) at the OpenID provider.
 */
public interface SubjectSession {
}
