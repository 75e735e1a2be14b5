package com.nimbusds.authzstore.spi;

import com.nimbusds.authzstore.codecs.DefaultClaimNamesCompressor;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredHMACComputer;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWSVerifier;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.codecs.crypto.DefaultSecureRandom;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.provider.spi.crypto.HMACComputer;
import com.nimbusds.openid.connect.provider.spi.crypto.JWSVerifier;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token type encoder initialisation context.
 */
@SuppressWarnings("deprecation")
public final class TokenEncoderSPIContext extends TokenDecoderSPIContext {
	
	
	/**
	 * The OIDC client information.
	 */
	private final @Nullable OIDCClientInformation clientInfo;
	
	
	/**
	 * The subject session retriever function.
	 */
	private @Nullable Function<Base64URL, SubjectSession> subjectSessionRetriever;
	
	
	/**
	 * The SID key to retrieve the active subject session.
	 */
	private @Nullable Base64URL subjectSIDKey;
	
	
	/**
	 * Optional subject session supplier.
	 */
	private @Nullable Supplier<SubjectSession> subjectSessionSupplier;
	
	
	/**
	 * The claims source, null if not specified.
	 */
	private final @Nullable AdvancedClaimsSource claimsSource;
	
	
	/**
	 * Creates an empty token encoder context.
	 */
	public TokenEncoderSPIContext() {
		// The retriever always yields null, so with no client, claims source or SID key the
		// session supplier yields null.
		this(null, b -> null, null);
	}
	
	
	/**
	 * Creates a new token encoder context with the specified OIDC client
	 * information and claims source.
	 *
	 * @param clientInfo  The OIDC client information, {@code null} if
	 *                    not specified.
	 * @param claimsSource The claims source, {@code null} if not
	 *                    specified.
	 */
	public TokenEncoderSPIContext(final @Nullable OIDCClientInformation clientInfo,
				      final @Nullable AdvancedClaimsSource claimsSource) {
		// Same placeholder retriever as the empty constructor: a SID key set later still yields no
		// session.
		this(clientInfo, b -> null, claimsSource);
	}
	
	
	/**
	 * Creates a new token encoder context with the specified OIDC client
	 * information, subject session retriever and claims source.
	 *
	 * @param clientInfo              The OIDC client information,
	 *                                {@code null} if not specified.
	 * @param subjectSessionRetriever A function to retrieve a subject
	 *                                session by its SID key. Must not be
	 *                                {@code null}.
	 * @param claimsSource            The claims source, {@code null} if
	 *                                not specified.
	 */
	public TokenEncoderSPIContext(final @Nullable OIDCClientInformation clientInfo,
				      final Function<Base64URL, SubjectSession> subjectSessionRetriever,
				      final @Nullable AdvancedClaimsSource claimsSource) {
		this.clientInfo = clientInfo;
		// Only this constructor sets the retriever; the supplier field stays null.
		this.subjectSessionRetriever = Objects.requireNonNull(subjectSessionRetriever);
		this.claimsSource = claimsSource;
	}
	
	
	/**
	 * Creates a new token encoder context with the specified OIDC client
	 * information, subject session supplier and claims source.
	 *
	 * @param clientInfo             The OIDC client information,
	 *                               {@code null} if not specified.
	 * @param subjectSessionSupplier Supplies a subject session, or
	 *                               {@code null} if none. Must not be
	 *                               {@code null}.
	 * @param claimsSource           The claims source, {@code null} if
	 *                               not specified.
	 */
	public TokenEncoderSPIContext(final @Nullable OIDCClientInformation clientInfo,
				      final Supplier<SubjectSession> subjectSessionSupplier,
				      final @Nullable AdvancedClaimsSource claimsSource) {
		this.clientInfo = clientInfo;
		// Only this constructor sets the supplier; the retriever stays null, so a SID key set
		// later does not change which session is returned.
		this.subjectSessionSupplier = Objects.requireNonNull(subjectSessionSupplier);
		this.claimsSource = claimsSource;
	}
	
	
	/**
	 * Returns the OpenID Connect client information.
	 *
	 * @return The OpenID Connect client information, {@code null} if not
	 *         determined.
	 */
	public @Nullable OIDCClientInformation getOIDCClientInformation() {
		return clientInfo;
	}
	
	
	/**
	 * Sets the subject session SID key.
	 *
	 * @param sidKey The subject session SID key, {@code null} if
	 *               undefined.
	 */
	public void setSubjectSIDKey(final @Nullable Base64URL sidKey) {
		// Has effect only on contexts built with a retriever, and only if set before
		// getSubjectSessionSupplier() is called, since the branch is chosen at that call.
		this.subjectSIDKey = sidKey;
	}
	
	
	/**
	 * Returns the subject session supplier.
	 *
	 * @return The subject session supplier.
	 */
	public Supplier<SubjectSession> getSubjectSessionSupplier() {
		
		// The retriever is used only once a SID key is set. The lambda reads the key field when it
		// runs, so changing the key afterwards changes which session it fetches. A retriever-built
		// context with no key falls through to the empty supplier, because its supplier field is
		// null.
		if (subjectSessionRetriever != null && subjectSIDKey != null) {
			return () -> subjectSessionRetriever.apply(subjectSIDKey);
		} else if (subjectSessionSupplier != null) {
			return subjectSessionSupplier;
		} else {
			// Callers never get a null supplier; at worst, a supplier that yields null.
			return () -> null;
		}
	}
	
	
	/**
	 * Returns the claims source.
	 *
	 * @return The claims source, {@code null} if not specified.
	 */
	public @Nullable AdvancedClaimsSource getClaimsSource() {
		return claimsSource;
	}
	
	
	/**
	 * Converts this context to a token encoder context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The corresponding token encoder context.
	 */
	public TokenEncoderContext toTokenEncoderContext(final TenantContext tenantCtx) {
		
		// As with the decoder context, getters read the tenant context on every call and crypto
		// helpers are created per call; client info and claims source come from this enclosing
		// object.
		return new TokenEncoderContext() {
			
			
			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}
			
			
			@Override
			public Properties getCodecProperties() {
				return filterTokenCodecProperties(tenantCtx.getTenantProperties());
			}
			
			
			@Override
			public SecureRandom getSecureRandom() {
				return DefaultSecureRandom.getInstance();
			}
			
			
			@Override
			public HMACComputer getHMACComputer() {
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
			public @Nullable OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}
			
			
			@Deprecated
			@Override
			public @Nullable ClaimsSource getClaimsSource() {
			
				// Without an advanced claims source there is no legacy source either.
				if (claimsSource == null) {
					return null;
				}
				
				// Adapts the advanced source to the deprecated interface. The request context it
				// passes carries only the client and the issuer; every other detail is null.
				return new ClaimsSource() {
					@Override
					public UserInfo getClaims(final Subject subject,
								  final Set<String> requestedClaims,
								  final List<LangTag> langTags)
						throws Exception {
						
						return claimsSource.getClaims(
							subject,
							requestedClaims,
							langTags,
							new ClaimsSourceRequestContext() {
								@Override
								public @Nullable ClaimsTransport getClaimsTransport() {
									return null;
								}
				
								@Override
								public @Nullable JSONObject getClaimsData() {
									return null;
								}
				
								@Override
								public @Nullable ClientID getClientID() {
									// Client ID is null when no client information was given.
									if (clientInfo != null) {
										return clientInfo.getID();
									} else {
										return null;
									}
								}
				
				
								@Override
								public @Nullable OIDCClientInformation getOIDCClientInformation() {
									return clientInfo;
								}
				
								@Override
								public @Nullable OIDCClientInformation getOIDCClientInformation(final ClientID clientID) {
									// Always null, whatever client ID is asked for.
									return null;
								}
				
				
								@Override
								public @Nullable String getClientIPAddress() {
									return null;
								}
				
				
								@Override
								public @Nullable AccessToken getUserInfoAccessToken() {
									return null;
								}
				
				
								@Override
								public @Nullable SubjectSession getSubjectSession() {
									// Always null; the subject session supplier of the enclosing
									// context is not consulted here.
									return null;
								}
				
				
								@Override
								public Issuer getIssuer() {
									return tenantCtx.getIssuer();
								}
							}
						);
					}
					
					
					@Override
					public Set<String> supportedClaims() {
						return claimsSource.supportedClaims();
					}
				};
			}
			
			
			@Override
			public @Nullable CommonClaimsSource getCommonClaimsSource() {
				// Returned as is, since an AdvancedClaimsSource is itself a CommonClaimsSource;
				// null when none was given.
				return claimsSource;
			}
			
			
			@Override
			public ClaimNamesCompressor getClaimNamesCompressor() {
				return DefaultClaimNamesCompressor.from(tenantCtx);
			}
		};
	}
}
