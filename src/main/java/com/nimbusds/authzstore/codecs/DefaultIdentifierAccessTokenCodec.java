package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessTokenCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenCodecContext;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;

import java.security.MessageDigest;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Default identifier-based access token encoder and decoder. Produces tokens
 * consisting of a random base64 URL-encoded key and its truncated HMAC.
 */
@ThreadSafe
public class DefaultIdentifierAccessTokenCodec implements IdentifierAccessTokenCodec {

	
	/**
	 * The key byte length.
	 */
	static final int KEY_BYTE_LENGTH = 16;


	/**
	 * Gets the left-most 16 bytes of a computed HMAC SHA-256.
	 *
	 * @param hmac The HMAC.
	 *
	 * @return The left-most half.
	 */
	static byte[] leftMostHalf(final byte[] hmac) {

		// HMAC SHA-256 gives 32 bytes, so this keeps the first half. ArrayUtils.subarray stops at
		// the array end, so a shorter input yields fewer bytes rather than an exception.
		return ArrayUtils.subarray(hmac, 0, 16);
	}


	@Override
	public IdentifierAccessToken generate(final AccessTokenAuthorization tokenAuthz,
					      final TokenEncoderContext context) {

		// Random token key (K)
		byte[] tokenKey = new byte[KEY_BYTE_LENGTH];
		// 16 random bytes encode to 22 unpadded base64url characters. With the equally long HMAC
		// part, a token is 22 + 1 + 22 = 45 characters.
		context.getSecureRandom().nextBytes(tokenKey);

		// Compute token HMAC (H)
		byte[] hmac = context.getHMACComputer().computeHMACSHA256(tokenKey);
		// Leftmost 16 bytes
		byte[] truncatedHMAC = leftMostHalf(hmac);

		final Identifier key = new Identifier(Base64URL.encode(tokenKey).toString());

		// K.H dot-joined
		String tokenValue = key + "." + Base64URL.encode(truncatedHMAC);

		return new IdentifierAccessToken(key, tokenValue);
	}


	@Override
	public Identifier decode(final String tokenValue, TokenCodecContext context)
		throws TokenDecodeException {

		// String.split drops trailing empty strings, so "abc." yields one part and fails the
		// length check. ".abc" yields an empty first part, caught below.
		String[] parts = tokenValue.split("\\.");

		if (parts.length != 2)
			throw new TokenDecodeException("Illegal identifier with HMAC format");

		if (parts[0].trim().isEmpty())
			throw new TokenDecodeException("Missing identifier value");

		if (parts[1].trim().isEmpty())
			throw new TokenDecodeException("Missing HMAC for the identifier value");

		// Token key (K)
		byte[] tokenKey = new Base64URL(parts[0]).decode();
		// Token HMAC (H)
		byte[] tokenHMAC = new Base64URL(parts[1]).decode();

		// Check HMAC

		// Compute token HMAC (H)
		byte[] expectedHMAC = context.getHMACComputer().computeHMACSHA256(tokenKey);

		// Leftmost 16 bytes
		byte[] expectedTruncatedHMAC = leftMostHalf(expectedHMAC);

		// MUST use constant time comparison
		if (! MessageDigest.isEqual(expectedTruncatedHMAC, tokenHMAC)) {
			// MessageDigest.isEqual returns false for arrays of different length, so an HMAC part
			// of the wrong size is also rejected here.
			throw new TokenDecodeException("Invalid HMAC");
		}

		// Returns the encoded key string as given, which equals the identifier that generate()
		// built from the same bytes.
		return new Identifier(parts[0]);
	}
}
