/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.jwk;


import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JWK curve ("crv"); equal when the names are equal.
 */
public final class Curve {


	/** NIST P-256. */
	public static final Curve P_256 = new Curve("P-256", "secp256r1");

	/** NIST P-384. */
	public static final Curve P_384 = new Curve("P-384", "secp384r1");

	/** NIST P-521. */
	public static final Curve P_521 = new Curve("P-521", "secp521r1");

	/** secp256k1 (ES256K). */
	public static final Curve SECP256K1 = new Curve("secp256k1", "secp256k1");

	/** Ed25519 (EdDSA). */
	public static final Curve Ed25519 = new Curve("Ed25519", null);


	/**
	 * The JOSE name.
	 */
	private final String name;

	/**
	 * The standard (JCA) name of an elliptic curve, {@code null} for an
	 * Edwards or unknown curve.
	 */
	private final @Nullable String stdName;

	/**
	 * The JCA parameters, looked up on first use.
	 */
	private volatile @Nullable ECParameterSpec spec;


	private Curve(final String name, final @Nullable String stdName) {
		this.name = name;
		this.stdName = stdName;
	}


	/**
	 * Returns the JOSE name.
	 *
	 * @return The name, e.g. "P-256".
	 */
	public String getName() {
		return name;
	}


	/**
	 * Tells whether this is one of the elliptic curves (P-256, P-384,
	 * P-521, secp256k1).
	 *
	 * @return {@code true} for an elliptic curve.
	 */
	boolean isEC() {
		return stdName != null;
	}


	/**
	 * Returns the JCA parameters of this elliptic curve.
	 *
	 * @return The parameters.
	 *
	 * @throws IllegalStateException If not an elliptic curve or the JDK
	 *                               doesn't know it.
	 */
	public ECParameterSpec toECParameterSpec() {
		if (stdName == null) {
			throw new IllegalStateException("Not an elliptic curve: " + name);
		}
		ECParameterSpec cached = spec;
		if (cached != null) {
			return cached;
		}
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
			params.init(new ECGenParameterSpec(stdName));
			spec = params.getParameterSpec(ECParameterSpec.class);
			return spec;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unknown elliptic curve " + stdName + ": " + e.getMessage(), e);
		}
	}


	/**
	 * Parses a curve name.
	 *
	 * @param name The name. Must not be {@code null}.
	 *
	 * @return The known constant, else a curve of that name.
	 */
	static Curve parse(final String name) {
		for (Curve crv: new Curve[]{P_256, P_384, P_521, SECP256K1, Ed25519}) {
			if (crv.name.equals(name)) {
				return crv;
			}
		}
		return new Curve(name, null);
	}


	@Override
	public String toString() {
		return name;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof Curve other && name.equals(other.name);
	}


	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
