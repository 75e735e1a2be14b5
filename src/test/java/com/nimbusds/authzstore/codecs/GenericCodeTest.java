/*
 * Checks that decoding a GenericCode refuses values with no separator or a blank segment.
 */
package com.nimbusds.authzstore.codecs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GenericCodeTest {

	@Test
	public void malformedCodeRefused() {
		for (String bad: new String[]{"abc", " .h", "k. .h", "k.Yw. .h", "k.Yw. "}) {
			assertThrows(InvalidGenericCodeException.class, () -> new GenericCode(bad).decode(), bad);
		}
	}
}
