package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token with metadata.
 */
public final class AccessTokenWithMetadata extends AccessToken {
	
	
	/**
	 * The encoding type.
	 */
	private final TokenEncoding encoding;
	
	
	/**
	 * Returns the token authorisation when needed.
	 */
	private final Supplier<AccessTokenAuthorization> tokenAuthz;
	
	
	/**
	 * The access token identifier.
	 */
	private final @Nullable Identifier identifier;
	
	
	/**
	 * Creates a new access token with metadata. Use the
	 * {@link #forSelfContained} or {@link #forIdentifierBased} static
	 * methods instead.
	 *
	 * @param type         The access token type, {@code Bearer} or
	 *                     {@code DPoP}. Must not be {@code null}.
	 * @param value        The access token value. Must not be
	 *                     {@code null}.
	 * @param lifetime     The access token lifetime, in seconds, 0 if not
	 *                     specified.
	 * @param scope        The access token scope, {@code null} if not
	 *                     specified.
	 * @param encoding     The token encoding type. Must not be
	 *                     {@code null}.
	 * @param tokenAuthz   The token authorisation. Must not be
	 *                     {@code null}.
	 * @param identifier   The access token identifier. When not
	 *                     {@code null} implies identifier-based
	 *                     encoding.
	 */
	private AccessTokenWithMetadata(final AccessTokenType type,
					final String value,
					final long lifetime,
					final @Nullable Scope scope,
					final TokenEncoding encoding,
					final Supplier<AccessTokenAuthorization> tokenAuthz,
					final @Nullable Identifier identifier) {
		super(type, value, lifetime, scope);
		// Assertions run only when enabled with -ea. Otherwise a type other than Bearer or DPoP is
		// accepted without any check.
		assert type.equals(AccessTokenType.BEARER) || type.equals(AccessTokenType.DPOP);
		this.encoding = encoding;
		this.tokenAuthz = tokenAuthz;
		this.identifier = identifier;
	}
	
	
	@Override
	public String toAuthorizationHeader() {
		// This object carries token metadata and always refuses to build an Authorization header.
		// Callers must not treat it as a token ready to send.
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Returns the encoding type.
	 *
	 * @return The encoding type.
	 */
	public TokenEncoding getEncoding() {
		return encoding;
	}
	
	
	/**
	 * Returns the token authorisation.
	 *
	 * @return The token authorisation.
	 */
	public AccessTokenAuthorization getAuthorization() {
		// The supplier is called on every invocation and nothing is cached here, so repeated calls
		// may repeat the work.
		return tokenAuthz.get();
	}
	
	
	/**
	 * Returns the optional access token identifier.
	 *
	 * @return The access identifier, {@code null} if none.
	 */
	public @Nullable Identifier getIdentifier() {
		return identifier;
	}
	
	
	/**
	 * Creates and returns an access token with metadata for self-contained
	 * encoding.
	 *
	 * @param type        The access token type, {@code Bearer} or
	 *                    {@code DPoP}. Must not be {@code null}.
	 * @param value       The access token value. Must not be
	 *                    {@code null}.
	 * @param lifetime    The access token lifetime, in seconds, 0 if not
	 *                    specified.
	 * @param scope       The access token scope, {@code null} if not
	 *                    specified.
	 * @param tokenAuthz  The token authorisation. Must not be
	 *                    {@code null}.
	 *
	 * @return The access token with metadata.
	 */
	public static AccessTokenWithMetadata forSelfContained(final AccessTokenType type,
							       final String value,
							       final long lifetime,
							       final @Nullable Scope scope,
							       final Supplier<AccessTokenAuthorization> tokenAuthz) {
		// A null identifier goes with self-contained encoding, so getIdentifier() returns null for
		// these tokens.
		return new AccessTokenWithMetadata(type, value, lifetime, scope, TokenEncoding.SELF_CONTAINED, tokenAuthz, null);
	}
	
	
	/**
	 * Creates and returns an access token with metadata for
	 * identifier-based encoding.
	 *
	 * @param type        The access token type, {@code Bearer} or
	 *                    {@code DPoP}. Must not be {@code null}.
	 * @param value       The access token value. Must not be
	 *                    {@code null}.
	 * @param lifetime    The access token lifetime, in seconds, 0 if not
	 *                    specified.
	 * @param scope       The access token scope, {@code null} if not
	 *                    specified.
	 * @param tokenAuthz  The token authorisation. Must not be
	 *                    {@code null}.
	 * @param identifier  The access token identifier. Must not be
	 *                    {@code null}.
	 *
	 * @return The access token with metadata.
	 */
	public static AccessTokenWithMetadata forIdentifierBased(final AccessTokenType type,
								 final String value,
								 final long lifetime,
								 final @Nullable Scope scope,
								 final Supplier<AccessTokenAuthorization> tokenAuthz,
								 final Identifier identifier) {
		// This check is needed because the constructor accepts a null identifier. Without it, a
		// token would carry IDENTIFIER encoding but no identifier.
		if (identifier == null) {
			throw new IllegalArgumentException("The access token identifier must not be null");
		}
		return new AccessTokenWithMetadata(type, value, lifetime, scope, TokenEncoding.IDENTIFIER, tokenAuthz, identifier);
	}
}
