/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.claims;


import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Access token hash ({@code at_hash}): the base64url-encoded left half
 * of the hash of the access token value, the hash chosen by the size of
 * the JWS algorithm.
 */
public final class AccessTokenHash extends Identifier {


	/**
	 * Creates a new access token hash.
	 *
	 * @param value The base64url-encoded hash value.
	 */
	private AccessTokenHash(final String value) {

		super(value);
	}


	/**
	 * Computes the access token hash for the specified JWS algorithm.
	 *
	 * @param accessToken The access token. Must not be {@code null}.
	 * @param alg         The JWS algorithm. Must not be {@code null}.
	 * @param crv         The curve, for EdDSA ({@code Ed25519}),
	 *                    {@code null} if not applicable.
	 *
	 * @return The access token hash.
	 *
	 * @throws IllegalArgumentException If the algorithm has no matching
	 *                                  hash.
	 */
	public static AccessTokenHash compute(final AccessToken accessToken,
					      final JWSAlgorithm alg,
					      final @Nullable Curve crv) {

		final String name = alg.getName();

		final String hashAlg;
		if (name.matches(".*256K?")) {
			hashAlg = "SHA-256";
		} else if (name.endsWith("384")) {
			hashAlg = "SHA-384";
		} else if (name.endsWith("512") || ("EdDSA".equals(name) && Curve.Ed25519.equals(crv))) {
			hashAlg = "SHA-512";
		} else {
			throw new IllegalArgumentException("No hash for JWS algorithm " + name);
		}

		final byte[] hash;
		try {
			hash = MessageDigest.getInstance(hashAlg).digest(accessToken.getValue().getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

		return new AccessTokenHash(Base64URL.encode(Arrays.copyOf(hash, hash.length / 2)).toString());
	}
}
