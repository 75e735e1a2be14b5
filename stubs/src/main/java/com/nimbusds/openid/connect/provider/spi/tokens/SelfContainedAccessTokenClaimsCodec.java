/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import com.nimbusds.openid.connect.provider.spi.Lifecycle;


/**
 * Codec between an access token authorisation and the claims of a
 * self-contained (JWT) access token.
 */
public interface SelfContainedAccessTokenClaimsCodec extends Lifecycle {
	
	
	/**
	 * Encodes an access token authorisation into JWT details.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 * @param context    The encoder context. Must not be {@code null}.
	 *
	 * @return The JWT details.
	 */
	JWTDetails advancedEncode(final AccessTokenAuthorization tokenAuthz,
				  final TokenEncoderContext context);
	
	
	/**
	 * Decodes JWT details into an access token authorisation.
	 *
	 * @param jwtDetails The JWT details. Must not be {@code null}.
	 * @param context    The codec context. Must not be {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws TokenDecodeException If decoding failed.
	 */
	AccessTokenAuthorization advancedDecode(final JWTDetails jwtDetails,
						final TokenCodecContext context)
		throws TokenDecodeException;
}
