/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


/**
 * JWK public key use ("use"); equal when the values are equal.
 */
public final class KeyUse {


	/** Signature. */
	public static final KeyUse SIGNATURE = new KeyUse("sig");

	/** Encryption. */
	public static final KeyUse ENCRYPTION = new KeyUse("enc");


	private final String value;


	private KeyUse(final String value) {
		this.value = value;
	}


	/**
	 * Returns the "use" value.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Parses a "use" value.
	 *
	 * @param value The value. Must not be {@code null}.
	 *
	 * @return The known constant, else a key use of that value.
	 */
	static KeyUse parse(final String value) {
		if (SIGNATURE.value.equals(value)) {
			return SIGNATURE;
		} else if (ENCRYPTION.value.equals(value)) {
			return ENCRYPTION;
		}
		return new KeyUse(value);
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof KeyUse other && value.equals(other.value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
