/*
 * Issues and reads self-contained JWT access tokens for a tenant. Encoding builds an authorization
 * from the base authorization and token binding, encrypts any subject session key with AES-SIV,
 * and turns the result into claims with the loaded codec. It then signs those claims and, if
 * required, encrypts the signed JWT. Decoding runs the same steps in reverse: it tries a JWE first
 * and then a plain signed JWT, verifies the signature and time claims, and decodes through the
 * codec. It then decrypts the session key and maps a pairwise subject back to the local subject.
 * One codec instance, loaded at construction, serves every call, and shutdown passes through to
 * it.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AccessTokenWithMetadata;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.crypto.AESSIV;
import com.nimbusds.authzstore.codecs.crypto.JWE;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.authzstore.spi.TokenDecoderSPIContext;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.JWTDetails;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.SelfContainedAccessTokenClaimsCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default self-contained access token facility implementation.
 */
@ThreadSafe
public class DefaultSelfContainedAccessTokenFacility implements SelfContainedAccessTokenFacility {
	
	
	/**
	 * The self-contained access token claims codec.
	 */
	private final SelfContainedAccessTokenClaimsCodec claimsCodec;
	
	
	/**
	 * The JWT claims verifier, rejecting expired or not-yet-valid JWTs.
	 */
	private final JWTClaimsSetVerifier<?> jwtClaimsVerifier = new DefaultJWTClaimsVerifier<>(null, null);
	
	
	/**
	 * Creates a new default self-contained access token facility.
	 *
	 * @param spiInitCtx The SPI initialisation context. Must not be
	 *                   {@code null}.
	 */
	public DefaultSelfContainedAccessTokenFacility(final SPIInitContext spiInitCtx) {
		
		// The codec comes from CodecSPILoader, with this package's default codec passed in as the
		// default argument. The same instance is used for every encode and decode.
		claimsCodec = CodecSPILoader.load(
			SelfContainedAccessTokenClaimsCodec.class,
			new DefaultSelfContainedAccessTokenClaimsCodec(),
			spiInitCtx);
		Loggers.MAIN_LOG.info("[AS0540] Loaded {}", claimsCodec.getClass());
	}
	
	
	@Override
	public AccessTokenWithMetadata encode(final ReadOnlyBaseAuthorization baseAuthorization,
					      final TokenBinding tokenBinding,
					      final TokenEncoderSPIContext encoderCtx,
					      final TenantContext tenantCtx) {
		
		final AccessTokenAuthorization tokenAuthz = AccessTokenAuthorizationFactory.create(
			baseAuthorization,
			JWTIDUtils.generateForSelfContainedAccessToken(),
			tokenBinding,
			encoderCtx.getClaimsSource(),
			encoderCtx.getSubjectSessionSupplier(),
			new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx));
		
		final AccessTokenAuthorization finalTokenAuthz;
		
		// The session key is encrypted before the codec runs, so "sik" in the token carries only
		// ciphertext. The authorization returned through the metadata supplier also holds the
		// ciphertext.
		if (tokenBinding.getSIDKey() != null) {
			// Encrypt subject session key
			Base64URL cipherText = AESSIV.encrypt(
				new Base64URL(tokenBinding.getSIDKey().toString()),
				tenantCtx);
			finalTokenAuthz = (new MutableAccessTokenAuthorization(tokenAuthz)).withSubjectSessionkey(cipherText.toString());
		} else {
			finalTokenAuthz = tokenAuthz;
		}
		
		JWTDetails jwtDetails = claimsCodec.advancedEncode(finalTokenAuthz, encoderCtx.toTokenEncoderContext(tenantCtx));
		
		// Signs with the algorithm chosen by the authorization and the "typ" chosen by the codec's
		// profile.
		SignedJWT signedJWT = JWS.sign(
			baseAuthorization.getAccessTokenJWSAlg(),
			jwtDetails.getType(),
			jwtDetails.getJWTClaimsSet(),
			tenantCtx);
		
		
		final String tokenValue;
		// An encrypted token is a nested JWT: the whole signed JWT is encrypted and its JWE
		// serialisation becomes the token value.
		if (baseAuthorization.issuesEncryptedAccessToken()) {
			tokenValue = JWE.encryptForAccessToken(signedJWT, tenantCtx).serialize();
		} else {
			tokenValue = signedJWT.serialize();
		}
		
		// The assert is checked only when assertions are enabled. Otherwise, an empty lifetime
		// makes get() throw NoSuchElementException.
		assert baseAuthorization.getAccessTokenLifetime().isPresent();
		return AccessTokenWithMetadata.forSelfContained(
			AccessTokenFacility.resolveAccessTokenType(tokenBinding),
			tokenValue,
			baseAuthorization.getAccessTokenLifetime().get(),
			baseAuthorization.getScope(),
			() -> finalTokenAuthz);
	}
	
	
	@Override
	public @Nullable AccessTokenAuthorization decode(final AccessToken accessToken,
							 final TenantContext tenantCtx)
		throws TokenDecodeException {
		
		final JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);
		
		SignedJWT signedJWT;
		
		// Parsing as JWE comes first. A parse failure means the token is not a JWE and falls
		// through to the signed JWT attempt, but a decryption failure ends the decode.
		try {
			// Check if the token is an encrypted JWT
			JWEObject jweObject = JWEObject.parse(accessToken.getValue());
			
			try {
				signedJWT = JWE.decryptAndExtractSignedJWT(jweObject, jwkSet);
			} catch (JOSEException e) {
				throw new TokenDecodeException("Couldn't decrypt access token: " + e.getMessage(), e);
			}
			
		} catch (ParseException e) {
			
			// Try plain signed JWT instead
			try {
				signedJWT = SignedJWT.parse(accessToken.getValue());
			} catch (ParseException e2) {
				// Reached when the value is neither a JWE nor a signed JWT. The parse error is not
				// attached as a cause.
				throw new TokenDecodeException("Access token not a signed JWT");
			}
		}
		
		
		// Check signature
		final JWTClaimsSet claimsSet;
		
		try {
			claimsSet = JWS.verifySignatureForAccessToken(signedJWT, tenantCtx);
		} catch (BadJOSEException | JOSEException e) {
			throw new TokenDecodeException(e.getMessage(), e);
		}
		
		
		try {
			// With no required audience or claims, the verifier checks the time claims. Any
			// rejection it reports is turned into the same "Expired JWT" error.
			jwtClaimsVerifier.verify(claimsSet, null);
		} catch (BadJWTException e) {
			throw new TokenDecodeException("Expired JWT");
		}
		
		// The type is read from the signed JWT's own header, which for an encrypted token is the
		// inner header and not the JWE header.
		final JOSEObjectType typ = signedJWT.getHeader().getType();
		
		// Extract authz data
		AccessTokenAuthorization tokenAuthz = claimsCodec.advancedDecode(new JWTDetails() {
			@Override
			public JOSEObjectType getType() {
				return typ;
			}
			
			@Override
			public JWTClaimsSet getJWTClaimsSet() {
				return claimsSet;
			}
		}, TokenDecoderSPIContext.toTokenCodecContext(tenantCtx));
		

		// Reverses the encryption done in encode, so callers get the clear session key and never
		// the ciphertext stored in "sik".
		if (tokenAuthz.getSubjectSessionKey() != null) {
			// Decrypt subject session key
			Base64URL clearText = AESSIV.decrypt(
				new Base64URL(tokenAuthz.getSubjectSessionKey()),
				tenantCtx);
			tokenAuthz = (new MutableAccessTokenAuthorization(tokenAuthz)).withSubjectSessionkey(clearText.toString());
		}
		
		// A pairwise token carries a pairwise subject. The tenant's codec extracts the local
		// subject from it and sets it on a new copy.
		if (SubjectType.PAIRWISE.equals(tokenAuthz.getSubjectType())) {
			// Replace pairwise JWT subject with real local subject
			DefaultPairwiseAccessTokenSubjectCodec codec = new DefaultPairwiseAccessTokenSubjectCodec(tenantCtx);
			tokenAuthz = (new MutableAccessTokenAuthorization(tokenAuthz)).withLocalSubject(codec.extractLocalSubject(tokenAuthz.getSubject()));
		}
		
		// The guard avoids building the mutable copy for the log message unless trace logging is
		// on.
		if (Loggers.AUTHZ_STORE_LOG.isTraceEnabled()) {
			Loggers.AUTHZ_STORE_LOG.trace("[AS0544]{} Decoded self-contained access token authorization: {}", LogUtils.log(tenantCtx), new MutableAccessTokenAuthorization(tokenAuthz));
		}
		
		return tokenAuthz;
	}
	
	
	public void shutdown() {
		
		// Any exception from the codec's shutdown is rethrown as an unchecked StoreException.
		try {
			claimsCodec.shutdown();
		} catch (Exception e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
}
