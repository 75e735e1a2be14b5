/*
 * Connects the authorization store to an identifier-based access token codec, loaded once in the
 * constructor and shared by every later call. Encoding builds a token authorization from the base
 * authorization, token binding and encoder context, lets the codec generate the identifier and
 * token value, derives a JWT ID from that identifier and packages the result as token metadata.
 * Decoding passes the raw token value to the same codec and returns the identifier it yields.
 * Shutdown is forwarded to the codec.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.authzstore.spi.TokenDecoderSPIContext;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.IdentifierAccessTokenCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.tenants.manager.TenantContext;

import net.jcip.annotations.ThreadSafe;

/**
 * Default identifier-based access token facility.
 */
@ThreadSafe
public class DefaultIdentifierAccessTokenFacility implements IdentifierAccessTokenFacility {


	/**
	 * The identifier-based access token codec.
	 */
	private final IdentifierAccessTokenCodec idCodec;


	/**
	 * Creates a new default identifier-based access token facility.
	 *
	 * @param spiInitCtx The SPI initialisation context. Must not be
	 *                   {@code null}.
	 */
	public DefaultIdentifierAccessTokenFacility(final SPIInitContext spiInitCtx) {
		// The built-in codec is passed to the loader together with the init context; whatever
		// codec the loader returns is kept for all encoding, decoding and shutdown.
		idCodec = CodecSPILoader.load(
			IdentifierAccessTokenCodec.class,
			new DefaultIdentifierAccessTokenCodec(),
			spiInitCtx);
		Loggers.MAIN_LOG.info("[AS0530] Loaded {}", idCodec.getClass());
	}


	@Override
	public AccessTokenWithMetadata encode(final ReadOnlyBaseAuthorization baseAuthorization,
					      final TokenBinding tokenBinding,
					      final TokenEncoderSPIContext encoderCtx,
					      final TenantContext tenantCtx) {

		// A new pairwise subject codec is created from the tenant context on each encode, so each
		// call uses that tenant's subject encryption key and padding setting.
		AccessTokenAuthorization tokenAuthz = AccessTokenAuthorizationFactory.create(
			baseAuthorization,
			null,
			tokenBinding,
			encoderCtx.getClaimsSource(),
			encoderCtx.getSubjectSessionSupplier(),
			new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx));

		IdentifierAccessToken token = idCodec.generate(tokenAuthz, encoderCtx.toTokenEncoderContext(tenantCtx));

		// The JWT ID is computed once here from the generated identifier and captured by the
		// supplier below.
		JWTID jti = JWTIDUtils.computeForIdentifierBasedAccessToken(token.getIdentifier());

		// The get() call below relies on the lifetime being present.
		assert baseAuthorization.getAccessTokenLifetime().isPresent();

		// The supplier defers building the mutable authorization copy, with the JWT ID attached,
		// until a caller asks for it.
		return AccessTokenWithMetadata.forIdentifierBased(
			AccessTokenFacility.resolveAccessTokenType(tokenBinding),
			token.getTokenValue(),
			baseAuthorization.getAccessTokenLifetime().get(),
			baseAuthorization.getScope(),
			() -> new MutableAccessTokenAuthorization(tokenAuthz).withJWTID(jti),
			token.getIdentifier());
	}


	@Override
	public Identifier decode(final AccessToken accessToken, final TenantContext tenantCtx)
		throws TokenDecodeException {

		// A malformed or otherwise rejected token value surfaces as the codec's
		// TokenDecodeException, which is propagated unchanged.
		return idCodec.decode(accessToken.getValue(), TokenDecoderSPIContext.toTokenCodecContext(tenantCtx));
	}


	@Override
	public void shutdown() {

		try {
			idCodec.shutdown();
		} catch (Exception e) {
			// Any exception from the codec's shutdown is rethrown as a StoreException, keeping its
			// message and cause.
			throw new StoreException(e.getMessage(), e);
		}
	}
}
