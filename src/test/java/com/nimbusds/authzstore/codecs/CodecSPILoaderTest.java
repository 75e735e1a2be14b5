/*
 * Tests that CodecSPILoader picks up the MarkingIdentifierAccessTokenCodec plug-in for identifier
 * access tokens, both when the store issues tokens and when loading directly, and returns the
 * supplied default otherwise.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessTokenCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.SelfContainedAccessTokenClaimsCodec;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Codec plug-ins: {@link MarkingIdentifierAccessTokenCodec}, registered in
 * src/test/resources/META-INF/services.
 */
public class CodecSPILoaderTest {


	@Test
	public void registeredPluginGeneratesTheStoresIdentifierAccessTokens() throws Exception {
		// The token is checked against the plug-in's static GENERATED set, so a match shows the
		// store generated it through the plug-in.
		String at = at(issue(authz(TokenEncoding.IDENTIFIER, false, false))).getValue();
		assertTrue(MarkingIdentifierAccessTokenCodec.GENERATED.contains(at));
	}


	@Test
	public void defaultKeptWhereNoPluginOrPluginDisabled() throws Exception {
		// The SPI init context is built on the servlet context of a started test web app.
		SPIInitContext ctx = new SPIInitContext(TestWebApp.start().getServletContext());
		IdentifierAccessTokenCodec idDefault = new DefaultIdentifierAccessTokenCodec();
		assertInstanceOf(MarkingIdentifierAccessTokenCodec.class, CodecSPILoader.load(IdentifierAccessTokenCodec.class, idDefault, ctx));
		// With this property "true" the plug-in's isEnabled returns false, so load must hand back
		// the very default instance passed in.
		System.setProperty(MarkingIdentifierAccessTokenCodec.DISABLED, "true");
		try {
			assertSame(idDefault, CodecSPILoader.load(IdentifierAccessTokenCodec.class, idDefault, ctx));
		} finally {
			// The property is cleared in finally so later tests see the plug-in enabled even if
			// the assertion fails.
			System.clearProperty(MarkingIdentifierAccessTokenCodec.DISABLED);
		}
		SelfContainedAccessTokenClaimsCodec jwtDefault = new DefaultSelfContainedAccessTokenClaimsCodec();
		// The self-contained claims codec is expected to fall back to the supplied default
		// instance.
		assertSame(jwtDefault, CodecSPILoader.load(SelfContainedAccessTokenClaimsCodec.class, jwtDefault, ctx));
	}
}
