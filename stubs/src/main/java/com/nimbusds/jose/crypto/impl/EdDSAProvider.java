/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.impl;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.ByteUtils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.Set;


/**
 * Base of the Ed25519 signers and verifiers (JWS algorithm EdDSA), with the
 * JDK's Ed25519.
 */
public abstract class EdDSAProvider extends JCAProvider {


	/**
	 * The supported JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = JWSAlgorithm.Family.ED.getAlgorithms();


	/**
	 * The DER prefix of an Ed25519 SubjectPublicKeyInfo, before the 32
	 * key bytes.
	 */
	private static final byte[] X509_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");


	/**
	 * The DER prefix of an Ed25519 PKCS#8 PrivateKeyInfo, before the 32
	 * key bytes.
	 */
	private static final byte[] PKCS8_PREFIX = HexFormat.of().parseHex("302e020100300506032b657004220420");


	/**
	 * Creates a new Ed25519 provider base.
	 */
	protected EdDSAProvider() {
		super(SUPPORTED_ALGORITHMS);
	}


	/**
	 * Checks that an octet key pair is on the Ed25519 curve.
	 *
	 * @param okp The octet key pair. Must not be {@code null}.
	 *
	 * @throws JOSEException If the curve isn't Ed25519.
	 */
	protected static void ensureEd25519(final OctetKeyPair okp)
		throws JOSEException {
		if (! Curve.Ed25519.equals(okp.getCurve())) {
			throw new JOSEException("Ed25519 key expected, found curve " + okp.getCurve());
		}
	}


	/**
	 * Converts the public part of an Ed25519 octet key pair to a JCA key.
	 *
	 * @param okp The octet key pair. Must not be {@code null}.
	 *
	 * @return The JCA public key.
	 *
	 * @throws JOSEException If the key is invalid.
	 */
	protected static PublicKey toPublicKey(final OctetKeyPair okp)
		throws JOSEException {
		ensureEd25519(okp);
		try {
			return KeyFactory.getInstance("Ed25519").generatePublic(
				new X509EncodedKeySpec(ByteUtils.concat(X509_PREFIX, okp.getDecodedX())));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid Ed25519 public key: " + e.getMessage(), e);
		}
	}


	/**
	 * Converts the private part of an Ed25519 octet key pair to a JCA
	 * key.
	 *
	 * @param okp The octet key pair. Must be private and not
	 *            {@code null}.
	 *
	 * @return The JCA private key.
	 *
	 * @throws JOSEException If the key is invalid or not private.
	 */
	protected static PrivateKey toPrivateKey(final OctetKeyPair okp)
		throws JOSEException {
		ensureEd25519(okp);
		byte[] d = okp.getDecodedD();
		if (d == null) {
			throw new JOSEException("The Ed25519 key must be private");
		}
		try {
			return KeyFactory.getInstance("Ed25519").generatePrivate(
				new PKCS8EncodedKeySpec(ByteUtils.concat(PKCS8_PREFIX, d)));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid Ed25519 private key: " + e.getMessage(), e);
		}
	}
}
