/*
 * Tests how DefaultClaimNamesCompressor builds its dictionary from index-keyed properties and
 * prefixed system properties, and how it refuses non-integer indexes.
 */
package com.nimbusds.authzstore.codecs;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class DefaultClaimNamesCompressorTest {

	/**
	 * Builds Properties from alternating key and value arguments, so an odd count would fail on
	 * the missing value.
	 */
	private static Properties props(final String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	@Test
	public void prefixedSystemPropertiesAddAndUnknownIndexesDropped() {
		// Only the prefixed key adds "address" at index 5, and the unprefixed "java.version" is
		// ignored.
		var compressor = new DefaultClaimNamesCompressor(props("0", "email", "1", "name"),
			props(DefaultClaimNamesCompressor.OPTIONAL_PROPERTIES_PREFIX + "5", "address", "java.version", "21"));
		// "phone" has no entry and is kept as is, while "email" and "address" become one "!"
		// entry.
		assertEquals(List.of("phone", "!IQ"), compressor.compress(List.of("address", "email", "phone")));
		// Names come back in index order, email (0) before address (5).
		assertEquals(List.of("email", "address"), compressor.decompress(List.of("!JQ")));
	}

	@Test
	public void nonIntegerIndexRefused() {
		assertThrows(IllegalArgumentException.class, () -> new DefaultClaimNamesCompressor(props("one", "email"), new Properties()));
		assertThrows(CodecException.class, () -> DefaultClaimNamesCompressor.parseCompressionDictionary(props("op.claims.compressionDictionary.x", "email")));
	}
}
