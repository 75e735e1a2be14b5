package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;

import net.jcip.annotations.Immutable;

/**
 * Refresh token encoding detector (helper).
 */
@Immutable
public final class RefreshTokenEncodingDetector {


	/**
	 * Detects the encoding of the specified refresh token.
	 *
	 * @param refreshToken The refresh token. Must not be {@code null}.
	 *
	 * @return The encoding.
	 */
	public static TokenEncoding detectEncoding(final RefreshToken refreshToken) {

		final long dotCount = refreshToken.getValue().chars().filter(ch -> ch == '.').count();

		// Only a value with exactly four dots, that is five segments, counts as self-contained.
		// Identifier tokens have one dot in the current format and two or three in the legacy one,
		// so any other count is treated as an identifier.
		if (dotCount == 4L) {
			return TokenEncoding.SELF_CONTAINED;
		}

		return TokenEncoding.IDENTIFIER;
	}
}
