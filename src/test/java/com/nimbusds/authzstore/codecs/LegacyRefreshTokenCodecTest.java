/*
 * Checks that the deprecated legacy decoder refuses refresh tokens missing a dot-separated part or
 * carrying an empty or blank one.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.token.RefreshToken;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

@SuppressWarnings("deprecation")
public class LegacyRefreshTokenCodecTest {

	@Test
	public void missingOrBlankPartsRefused() {
		for (String bad: new String[]{"c3Vi.Yw", " .Yw.s", "c3Vi. .s", "c3Vi.Yw..YQ", "c3Vi.Yw.s. "}) {
			assertThrows(CodecException.class, () -> LegacyRefreshTokenCodec.decodeRefreshToken(new RefreshToken(bad)), bad);
		}
	}
}
