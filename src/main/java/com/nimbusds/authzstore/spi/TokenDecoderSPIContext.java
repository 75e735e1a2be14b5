/*
 * Builds token codec contexts from a tenant context: a static filter picks the access-token codec
 * settings out of the tenant properties, and a static factory wraps the tenant context in an
 * anonymous TokenCodecContext whose getters delegate to it. The getters work lazily: each call
 * re-filters the properties or builds a new HMAC computer, signer or verifier bound to the tenant
 * context. The class holds no state and offers only static helpers.
 */
package com.nimbusds.authzstore.spi;

import com.nimbusds.authzstore.codecs.DefaultClaimNamesCompressor;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWSVerifier;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.codecs.crypto.DefaultSecureRandom;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenCodecContext;
import com.nimbusds.tenants.manager.TenantContext;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Token type encoder / decoder initialisation context factory.
 */
public class TokenDecoderSPIContext {
	
	
	/**
	 * Filters the 'authzStore.accessToken.codec.*' properties.
	 *
	 * @param props The properties or {@code null}.
	 *
	 * @return Matching token codec properties.
	 */
	public static Properties filterTokenCodecProperties(final Properties props) {
		
		// A new Properties is returned even for null or empty input, so callers never get null and
		// may modify the result.
		Properties codecProperties = new Properties();
		
		if (props == null || props.isEmpty()) {
			return codecProperties;
		}
		
		// Matching keys keep their full prefix, e.g. "authzStore.accessToken.codec.x" is copied as
		// is while "authzStore.other" is skipped; only entries with String keys and values are
		// seen.
		for (String key: props.stringPropertyNames()) {
			if (key.startsWith("authzStore.accessToken.codec.")) {
				codecProperties.setProperty(key, props.getProperty(key));
			}
		}
		
		return codecProperties;
	}
	
	
	/**
	 * Converts the specified tenant context to a token codec context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The corresponding token decoder context.
	 */
	public static TokenCodecContext toTokenCodecContext(final TenantContext tenantCtx) {
		
		return new TokenCodecContext() {
			
			
			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
			
			
			@Override
			public Properties getCodecProperties() {
				// Filtering reruns on each call, producing a fresh copy every time.
				return filterTokenCodecProperties(tenantCtx.getTenantProperties());
			}
			
			
			@Override
			public SecureRandom getSecureRandom() {
				return DefaultSecureRandom.getInstance();
			}
			
			
			@Override
			public HMACComputer getHMACComputer() {
				// A new computer is created on each call; the signer and verifier below follow the
				// same pattern.
				return new ConfiguredHMACComputer(tenantCtx);
			}
			
			
			@Override
			public JWTSigner getJWTSigner() {
				return new ConfiguredJWTSigner(tenantCtx);
			}
			
			
			@Override
			public JWSVerifier getJWSVerifier() {
				return new ConfiguredJWSVerifier(tenantCtx);
			}
			
			
			@Override
			public ClaimNamesCompressor getClaimNamesCompressor() {
				return DefaultClaimNamesCompressor.from(tenantCtx);
			}
		};
	}
	
	
	/**
	 * Protected constructor.
	 */
	protected TokenDecoderSPIContext() {}
}
