/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


/**
 * JWK key type ("kty").
 */
public enum KeyType {


	/** RSA key. */
	RSA("RSA"),

	/** Elliptic curve key. */
	EC("EC"),

	/** Octet key pair (Edwards curve). */
	OKP("OKP"),

	/** Octet sequence (symmetric) key. */
	OCT("oct");


	private final String value;


	KeyType(final String value) {
		this.value = value;
	}


	/**
	 * Returns the "kty" value.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}


	@Override
	public String toString() {
		return value;
	}
}
