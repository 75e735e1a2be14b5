/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


/**
 * An option that changes how a JWS signer works.
 */
public interface JWSSignerOption {
}
