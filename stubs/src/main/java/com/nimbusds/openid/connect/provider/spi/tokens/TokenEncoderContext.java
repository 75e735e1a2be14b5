/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Context passed to an access token codec when encoding.
 */
public interface TokenEncoderContext extends TokenCodecContext {
	
	
	/**
	 * Returns the registration of the client that receives the token.
	 *
	 * @return The client information, {@code null} if not known.
	 */
	@Nullable OIDCClientInformation getOIDCClientInformation();
	
	
	/**
	 * Returns the claims source, as a basic claims source.
	 *
	 * @return The claims source, {@code null} if none.
	 *
	 * @deprecated Use {@link #getCommonClaimsSource()}.
	 */
	@Deprecated
	@Nullable ClaimsSource getClaimsSource();
	
	
	/**
	 * Returns the claims source.
	 *
	 * @return The claims source, {@code null} if none.
	 */
	@Nullable CommonClaimsSource getCommonClaimsSource();
}
