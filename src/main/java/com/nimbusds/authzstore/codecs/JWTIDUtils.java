package com.nimbusds.authzstore.codecs;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * JTI (JWT ID), e.g. used for access tokens.
 */
public class JWTIDUtils {


	/**
	 * The number of bytes for the JTI (JWT ID).
	 */
	public static final int JTI_BYTE_LENGTH = 8;


	/**
	 * Generates a new JTI (JWT ID) for a self-contained access token.
	 *
	 * @return The JTI (JWT ID).
	 */
	public static JWTID generateForSelfContainedAccessToken() {

		// The JWTID is random, 8 bytes long.
		return new JWTID(JTI_BYTE_LENGTH);
	}


	/**
	 * Computes a JTI (JWT ID) for an identifier-based access token.
	 *
	 * @param identifier The identifier. Must not be {@code null}.
	 *
	 * @return The JTI (JWT ID).
	 */
	public static JWTID computeForIdentifierBasedAccessToken(final Identifier identifier) {

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new StoreException(e.getMessage(), e);
		}
		byte[] hash = md.digest(identifier.getValue().getBytes(StandardCharsets.US_ASCII));
		// SHA-256 gives 32 bytes, so a quarter is 8 bytes, matching JTI_BYTE_LENGTH, which is 11
		// base64url characters. The same identifier always maps to the same JTI.
		byte[] firstQuarter = Arrays.copyOf(hash, hash.length / 4);
		return new JWTID(Base64URL.encode(firstQuarter).toString());
	}
}
