/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.claims;


/**
 * The transport through which OpenID Connect claims are released.
 */
public enum ClaimsTransport {
}
