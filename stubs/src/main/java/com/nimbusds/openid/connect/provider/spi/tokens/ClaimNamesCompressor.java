/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Compresses the claim names carried in access tokens.
 */
public interface ClaimNamesCompressor {
	
	
	/**
	 * Compresses claim names.
	 *
	 * @param claimNames The claim names, {@code null} if none.
	 *
	 * @return The compressed list, {@code null} if none.
	 */
	@Nullable List<String> compress(final @Nullable Collection<String> claimNames);
	
	
	/**
	 * Decompresses claim names.
	 *
	 * @param compressedList The compressed list, {@code null} if none.
	 *
	 * @return The claim names, {@code null} if none.
	 */
	@Nullable List<String> decompress(final @Nullable List<String> compressedList);
}
