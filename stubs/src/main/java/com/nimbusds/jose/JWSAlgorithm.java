/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Signature (JWS) algorithm name.
 */
public final class JWSAlgorithm extends Algorithm {


	/** RSASSA-PKCS1-v1_5 with SHA-256. */
	public static final JWSAlgorithm RS256 = new JWSAlgorithm("RS256");

	/** RSASSA-PKCS1-v1_5 with SHA-384. */
	public static final JWSAlgorithm RS384 = new JWSAlgorithm("RS384");

	/** RSASSA-PKCS1-v1_5 with SHA-512. */
	public static final JWSAlgorithm RS512 = new JWSAlgorithm("RS512");

	/** RSASSA-PSS with SHA-256 and MGF1 with SHA-256. */
	public static final JWSAlgorithm PS256 = new JWSAlgorithm("PS256");

	/** RSASSA-PSS with SHA-384 and MGF1 with SHA-384. */
	public static final JWSAlgorithm PS384 = new JWSAlgorithm("PS384");

	/** RSASSA-PSS with SHA-512 and MGF1 with SHA-512. */
	public static final JWSAlgorithm PS512 = new JWSAlgorithm("PS512");

	/** ECDSA with curve P-256 and SHA-256. */
	public static final JWSAlgorithm ES256 = new JWSAlgorithm("ES256");

	/** ECDSA with curve secp256k1 and SHA-256. */
	public static final JWSAlgorithm ES256K = new JWSAlgorithm("ES256K");

	/** ECDSA with curve P-384 and SHA-384. */
	public static final JWSAlgorithm ES384 = new JWSAlgorithm("ES384");

	/** ECDSA with curve P-521 and SHA-512. */
	public static final JWSAlgorithm ES512 = new JWSAlgorithm("ES512");

	/** EdDSA signature (Ed25519 here). */
	public static final JWSAlgorithm EdDSA = new JWSAlgorithm("EdDSA");


	/**
	 * A family of related JWS algorithms.
	 */
	public static final class Family {


		/** The RSA signature algorithms (RSASSA-PKCS1-v1_5 and RSASSA-PSS). */
		public static final Family RSA = new Family(Set.of(RS256, RS384, RS512, PS256, PS384, PS512));

		/** The elliptic curve signature algorithms. */
		public static final Family EC = new Family(Set.of(ES256, ES256K, ES384, ES512));

		/** The Edwards curve signature algorithms. */
		public static final Family ED = new Family(Set.of(EdDSA));


		/**
		 * The members.
		 */
		private final Set<JWSAlgorithm> algs;


		private Family(final Set<JWSAlgorithm> algs) {
			this.algs = algs;
		}


		/**
		 * Returns the members.
		 *
		 * @return The algorithms of this family.
		 */
		public Set<JWSAlgorithm> getAlgorithms() {
			return algs;
		}


		/**
		 * Tells whether an algorithm belongs to this family.
		 *
		 * @param alg The algorithm, {@code null} if none.
		 *
		 * @return {@code true} if it is a member.
		 */
		public boolean contains(final @Nullable JWSAlgorithm alg) {
			return alg != null && algs.contains(alg);
		}
	}


	private JWSAlgorithm(final String name) {
		super(name);
	}


	/**
	 * Parses a JWS algorithm name.
	 *
	 * @param name The name. Must not be {@code null}.
	 *
	 * @return The known constant, else a new algorithm of that name.
	 */
	public static JWSAlgorithm parse(final String name) {
		for (Family family: new Family[]{Family.RSA, Family.EC, Family.ED}) {
			for (JWSAlgorithm alg: family.algs) {
				if (alg.getName().equals(name)) {
					return alg;
				}
			}
		}
		return new JWSAlgorithm(name);
	}
}
