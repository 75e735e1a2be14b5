package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

@SuppressWarnings("deprecation")
public class LegacyRefreshTokenCodecTest {

	@Test
	public void roundTripWithoutActor() throws Exception {
		RefreshToken rt = LegacyRefreshTokenCodec.generate(new Subject("ålice"), null, new ClientID("c"));
		var parts = LegacyRefreshTokenCodec.decodeRefreshToken(rt);
		assertEquals(new Subject("ålice"), parts.getSubject());
		assertEquals(new ClientID("c"), parts.getClientID());
		assertNull(parts.getActor());
		assertEquals(rt.getValue().split("\\.")[2], parts.getSecret().getValue());
	}

	@Test
	public void missingOrBlankPartsRefused() {
		for (String bad: new String[]{"c3Vi.Yw", " .Yw.s", "c3Vi. .s", "c3Vi.Yw..YQ", "c3Vi.Yw.s. "}) {
			assertThrows(CodecException.class, () -> LegacyRefreshTokenCodec.decodeRefreshToken(new RefreshToken(bad)), bad);
		}
	}
}
