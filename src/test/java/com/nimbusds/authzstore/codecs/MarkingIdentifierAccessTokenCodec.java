package com.nimbusds.authzstore.codecs;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;

/**
 * Test plug-in registered in src/test/resources/META-INF/services: the
 * default identifier access token codec, noting the tokens it generates and
 * its shutdowns. Disabled while the system property {@value #DISABLED} is
 * "true".
 */
public class MarkingIdentifierAccessTokenCodec extends DefaultIdentifierAccessTokenCodec {


	public static final String DISABLED = "MarkingIdentifierAccessTokenCodec.disabled";


	/**
	 * Static and concurrent because the service loader creates the instance, so tests reach it
	 * only through this field.
	 */
	public static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();


	public static final AtomicInteger SHUTDOWNS = new AtomicInteger();


	@Override
	public IdentifierAccessToken generate(final AccessTokenAuthorization tokenAuthz, final TokenEncoderContext context) {

		IdentifierAccessToken token = super.generate(tokenAuthz, context);
		// The token value is recorded only after the default codec has produced it.
		GENERATED.add(token.getTokenValue());
		return token;
	}


	@Override
	public boolean isEnabled() {
		// Read on every call, so setting or clearing the property takes effect at once. Only
		// "true", in any case, disables the plug-in.
		return ! Boolean.getBoolean(DISABLED);
	}


	@Override
	public void shutdown() {
		// Only counts calls. Nothing is released.
		SHUTDOWNS.incrementAndGet();
	}
}
