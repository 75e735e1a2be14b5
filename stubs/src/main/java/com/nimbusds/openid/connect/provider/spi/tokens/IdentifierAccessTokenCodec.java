/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;


/**
 * Codec of identifier-based access tokens.
 */
public interface IdentifierAccessTokenCodec extends Lifecycle {
	
	
	/**
	 * Generates an identifier-based access token.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 * @param context    The encoder context. Must not be {@code null}.
	 *
	 * @return The identifier-based access token.
	 */
	IdentifierAccessToken generate(final AccessTokenAuthorization tokenAuthz,
				       final TokenEncoderContext context);
	
	
	/**
	 * Decodes the identifier from an access token value.
	 *
	 * @param tokenValue The token value. Must not be {@code null}.
	 * @param context    The codec context. Must not be {@code null}.
	 *
	 * @return The identifier.
	 *
	 * @throws TokenDecodeException If the token is invalid.
	 */
	Identifier decode(final String tokenValue, final TokenCodecContext context)
		throws TokenDecodeException;
}
