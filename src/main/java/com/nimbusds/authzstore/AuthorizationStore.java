package com.nimbusds.authzstore;

import com.nimbusds.authzstore.codecs.GenericCodeGenerator;
import com.nimbusds.authzstore.codecs.IdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.SelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.Store;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation grant store.
 *
 * <p>Allows creating new authorisation grants with associated short-lived
 * authorisation codes and long-lived access and refresh tokens, retrieving
 * grants by access or refresh token, and removing them.
 */
public interface AuthorizationStore extends Store {


	/**
	 * Returns the authorisation server configuration.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The authorisation server configuration, {@code null} if
	 *         none is currently set.
	 */
	Configuration getConfiguration(final TenantContext tenantCtx);


	/**
	 * Returns the generic code generator.
	 *
	 * @return The generic code generator.
	 */
	GenericCodeGenerator getGenericCodeGenerator();


	/**
	 * Returns the self-contained access token facility.
	 *
	 * @return The self-contained access token facility.
	 */
	SelfContainedAccessTokenFacility getSelfContainedAccessTokenFacility();


	/**
	 * Returns the identifier access token facility.
	 *
	 * @return The identifier access token facility.
	 */
	IdentifierAccessTokenFacility getIdentifierAccessTokenFacility();


	/**
	 * Returns the expended token registry.
	 *
	 * @return The expended token registry.
	 */
	ExpendedTokenRegistry getExpendedTokenRegistry();


	/**
	 * Creates a new access token for the specified authorisation.
	 *
	 * @param authorization   The authorisation. Not {@code null}.
	 * @param tokenBinding    The token binding. Not {@code null}.
	 * @param tokenSPICtx     The SPI context. Not {@code null}.
	 * @param tenantCtx       The tenant context. Not {@code null}.
	 *
	 * @return The new access token.
	 */
	AccessTokenWithMetadata createAccessToken(final ReadOnlyBaseAuthorization authorization,
						  final TokenBinding tokenBinding,
						  final TokenEncoderSPIContext tokenSPICtx,
						  final TenantContext tenantCtx);


	/**
	 * Stores a new authorisation and returns a short-lived authorisation
	 * code for a code grant.
	 *
	 * @param authorization The authorisation. Must contain the client ID.
	 *                      Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 *
	 * @return The short-lived authorisation code.
	 */
	AuthorizationCode putAndGetAuthorizationCode(final ReadOnlyAuthorization authorization, final TenantContext tenantCtx);


	/**
	 * Stores a new authorisation and associates it with the specified
	 * authorisation code.
	 *
	 * @param authorizationCode The authorisation code. Not {@code null}.
	 * @param authorization     The authorisation. Must contain the client ID.
	 *                          Must not be {@code null}.
	 * @param tenantCtx         The tenant context. Not {@code null}.
	 */
	void put(final AuthorizationCode authorizationCode, final ReadOnlyAuthorization authorization, final TenantContext tenantCtx);


	/**
	 * Stores a new authorisation and associates it with the specified
	 * authorisation request identifier.
	 *
	 * @param authRequestID The authorisation request identifier. Not
	 *                      {@code null}.
	 * @param authorization The authorisation. Must contain the client ID.
	 *                      Must not be {@code null}.
	 * @param lifetime      The lifetime.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 */
	void put(final AuthRequestID authRequestID, final ReadOnlyAuthorization authorization, final long lifetime, final TenantContext tenantCtx);


	/**
	 * Exchanges the specified authorisation code for tokens.
	 *
	 * @param clientID     The client ID of the client associated with the
	 *                     authorisation code. Not {@code null}.
	 * @param codeGrant    The authorisation code grant. Not {@code null}.
	 * @param tokenBinding The token binding before the exchange. Not
	 *                     {@code null}.
	 * @param tokenSPICtx  The SPI context. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The tokens, or {@code null} if the authorisation code is
	 *         invalid or expired.
	 */
	default @Nullable Tokens exchange(final ClientID clientID,
					  final AuthorizationCodeGrant codeGrant,
					  final TokenBinding tokenBinding,
					  final TokenEncoderSPIContext tokenSPICtx,
					  final TenantContext tenantCtx) {
		// The null stands for "no override": the six-argument overload must then derive the
		// subject session key itself. Implementations must accept a null function, because every
		// call through this overload passes one. The untyped null still resolves to a single
		// method, because the second argument's type (AuthorizationCodeGrant, not CIBAGrant) rules
		// out the CIBA overload of the same arity.
		return exchange(clientID, codeGrant, tokenBinding, null, tokenSPICtx, tenantCtx);
	}


	/**
	 * Exchanges the specified authorisation code for tokens.
	 *
	 * @param clientID             The client ID of the client
	 *                             associated with the authorisation
	 *                             code. Not {@code null}.
	 * @param codeGrant            The authorisation code grant. Not
	 *                             {@code null}.
	 * @param tokenBinding         The token binding before the
	 *                             exchange. Not {@code null}.
	 * @param sidKeyOverride       A function that generates the subject
	 *                             session key (as a Base64URL) from the
	 *                             authorisation, {@code null} if not
	 *                             specified.
	 * @param tokenSPICtx          The SPI context. Not {@code null}.
	 * @param tenantCtx            The tenant context. Not {@code null}.
	 *
	 * @return The tokens, or {@code null} if the authorisation code is
	 *         invalid or expired.
	 */
	@Nullable
	Tokens exchange(final ClientID clientID,
			final AuthorizationCodeGrant codeGrant,
			final TokenBinding tokenBinding,
			@Nullable final Function<ReadOnlyAuthorization,Base64URL> sidKeyOverride,
			final TokenEncoderSPIContext tokenSPICtx,
			final TenantContext tenantCtx);


	/**
	 * Exchanges the CIBA grant for tokens.
	 *
	 * @param clientID     The client ID of the client associated with the
	 *                     authorisation request. Not {@code null}.
	 * @param cibaGrant    The CIBA grant. Not {@code null}.
	 * @param errorRef     Reference to a variable to be set to the
	 *                     appropriate error object.
	 * @param tokenBinding The token binding before the exchange. Not
	 *                     {@code null}.
	 * @param tokenSPICtx  The SPI context. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The tokens, {@code null} if the grant can't be exchanged,
	 *         with the error reference set.
	 */
	@Nullable
	Tokens exchange(final ClientID clientID,
			final CIBAGrant cibaGrant,
			final AtomicReference<ErrorObject> errorRef,
			final TokenBinding tokenBinding,
			final TokenEncoderSPIContext tokenSPICtx,
			final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation and returns the tokens.
	 *
	 * @param authorization The authorisation. Must contain the client ID.
	 *                      Must not be {@code null}.
	 * @param tokenBinding  The token binding. Not {@code null}.
	 * @param tokenSPICtx   The SPI context. Not {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 *
	 * @return The tokens.
	 */
	Tokens putAndGetTokens(final ReadOnlyAuthorization authorization,
			       final TokenBinding tokenBinding,
			       final TokenEncoderSPIContext tokenSPICtx,
			       final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation and returns the tokens.
	 *
	 * <p>The client ID, subject, scope and lifetime must be the same as
	 * prescribed for the specified access token.
	 *
	 * @param accessToken   The access token. Not {@code null}.
	 * @param authorization The authorisation. Must contain the client ID.
	 *                      Must not be {@code null}.
	 * @param tokenBinding  The token binding. Not {@code null}.
	 * @param tokenSPICtx   The SPI context. Not {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 *
	 * @return The tokens.
	 */
	Tokens put(final AccessTokenWithMetadata accessToken,
		   final ReadOnlyAuthorization authorization,
		   final TokenBinding tokenBinding,
		   final TokenEncoderSPIContext tokenSPICtx,
		   final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation without tokens.
	 *
	 * @param authorization The authorisation. Must contain the client ID.
	 *                      Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 */
	void put(final ReadOnlyAuthorization authorization, final TenantContext tenantCtx);


	/**
	 * Inspects the specified access token.
	 *
	 * @param accessToken           The access token to inspect. Not
	 *                              {@code null}.
	 * @param revokeToken           If {@code true} the access token
	 *                              will be revoked upon inspection.
	 * @param aud                   The audience, {@code null} if not
	 *                              specified.
	 * @param tenantCtx             The tenant context. Not {@code null}.
	 *
	 * @return The access token authorisation.
	 */
	@Nullable
	AccessTokenAuthorization inspect(final AccessToken accessToken,
					 final boolean revokeToken,
					 final @Nullable Audience aud,
					 final TenantContext tenantCtx);


	/**
	 * Gets the authorisation by the specified refresh token.
	 *
	 * @param refreshToken          The refresh token. Not {@code null}.
	 * @param tokenBindingRef       Reference to the token binding, unset
	 *                              if not retrieved.
	 * @param forRefresh            {@code true} if the authorisation is
	 *                              retrieved for a token refresh.
	 * @param tenantCtx             The tenant context. Not {@code null}.
	 *
	 * @return The authorisation record, {@code null} if not found, if
	 *         the original authorisation code hasn't been obtained yet,
	 *         or if the refresh token has expired.
	 */
	@Nullable
	AuthorizationRecord get(final RefreshToken refreshToken,
				final AtomicReference<TokenBinding> tokenBindingRef,
				final boolean forRefresh,
				final TenantContext tenantCtx);


	/**
	 * Gets the authorisation by the specified refresh token, other than
	 * for a token refresh.
	 *
	 * @param refreshToken The refresh token. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The authorisation record, {@code null} if not found or if
	 *         the original authorisation code hasn't been obtained yet.
	 */
	default @Nullable AuthorizationRecord get(final RefreshToken refreshToken,
				   final TenantContext tenantCtx) {
		// A fresh binding reference is created and then dropped, so any token binding the lookup
		// sets is never seen by the caller. Callers that need the binding must use the
		// four-argument overload and keep their own reference. Passing false for forRefresh
		// matches this overload's contract of a lookup made other than for a token refresh.
		return get(refreshToken, new AtomicReference<>(), false, tenantCtx);
	}


	/**
	 * Gets the authorisation by the specified subject and client ID.
	 *
	 * @param subject The subject. Not {@code null}.
	 * @param clientID The client ID. Not {@code null}.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, {@code null} if none was found.
	 */
	@Nullable
	AuthorizationRecord get(final Subject subject, final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Gets the authorisation by the specified subject, actor and client
	 * ID.
	 *
	 * @param subject The subject. Not {@code null}.
	 * @param actor   The actor, {@code null} if not specified.
	 * @param clientID The client ID. Not {@code null}.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, {@code null} if none was found.
	 */
	@Nullable
	AuthorizationRecord get(final Subject subject,
				@Nullable final Actor actor,
				final ClientID clientID,
				final TenantContext tenantCtx);


	/**
	 * Gets all authorisations by the specified subject.
	 *
	 * @param subject       The subject. Not {@code null}.
	 * @param recordHandler Callback to consume the authorisation records.
	 *                      Not {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 */
	void getAll(final Subject subject,
		    final Consumer<AuthorizationRecord> recordHandler,
		    final TenantContext tenantCtx);


	/**
	 * Gets all authorisations by the specified actor.
	 *
	 * @param actor         The actor. Not {@code null}.
	 * @param recordHandler Callback to consume the authorisation records.
	 *                      Not {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 */
	void getAll(final Actor actor,
		    final Consumer<AuthorizationRecord> recordHandler,
		    final TenantContext tenantCtx);


	/**
	 * Gets all authorisations by the specified client.
	 *
	 * @param clientID      The client ID. Not {@code null}.
	 * @param recordHandler Callback to consume the authorisation records.
	 *                      Not {@code null}.
	 * @param tenantCtx     The tenant context. Not {@code null}.
	 */
	void getAll(final ClientID clientID,
		    final Consumer<AuthorizationRecord> recordHandler,
		    final TenantContext tenantCtx);


	/**
	 * Exchanges the specified refresh token for an access token.
	 *
	 * @param clientID            The client ID of the client
	 *                            associated with the refresh token.
	 *                            {@code null} for a public client.
	 * @param refreshToken        The refresh token. Not {@code null}.
	 * @param tokenBinding        The existing token binding. Not
	 *                            {@code null}.
	 * @param refreshAuthVerifier The refresh authorisation verifier,
	 *                            {@code null} if not specified.
	 * @param tokenSPICtx         The SPI context. Not {@code null}.
	 * @param tenantCtx           The tenant context. Not {@code null}.
	 *
	 * @return The access token and optional new refresh token, {@code
	 *         null} if the refresh token is invalid, expired or the
	 *         authorisation violates prior authorisation before the
	 *         token expiration.
	 */
	@Nullable
	Tokens refresh(final @Nullable ClientID clientID,
		       final RefreshToken refreshToken,
		       final TokenBinding tokenBinding,
		       @Nullable final RefreshPredicate refreshAuthVerifier,
		       final TokenEncoderSPIContext tokenSPICtx,
		       final TenantContext tenantCtx) ;


	/**
	 * Exchanges the specified refresh token for an access token.
	 *
	 * @param clientID     The client ID of the client associated with
	 *                     the refresh token. {@code null} for a public
	 *                     client.
	 * @param refreshToken The refresh token. Not {@code null}.
	 * @param tokenBinding The existing token binding. Not {@code null}.
	 * @param tokenSPICtx  The SPI context. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The access token and optional new refresh token, {@code
	 *         null} if the refresh token is invalid, expired or the
	 *         authorisation violates prior authorisation before the
	 *         token expiration.
	 */
	default @Nullable Tokens refresh(final @Nullable ClientID clientID,
		       final RefreshToken refreshToken,
		       final TokenBinding tokenBinding,
		       final TokenEncoderSPIContext tokenSPICtx,
		       final TenantContext tenantCtx) {
		// Passing null as the refresh verifier means this overload adds no extra refresh predicate
		// of its own. The client ID is forwarded unchanged, so it may still be null for a public
		// client, as the six-argument overload allows.
		return refresh(clientID, refreshToken, tokenBinding, null, tokenSPICtx, tenantCtx);
	}


	/**
	 * Stores the specified authorisation record, replacing a prior
	 * existing record with an identical authorisation ID.
	 *
	 * @param authorizationRecord The authorisation record. Not null.
	 * @param tenantCtx           The tenant context. Not {@code null}.
	 *
	 * @return {@code true} if an existing authorisation was replaced,
	 *         {@code false} if no replacement executed.
	 */
	boolean replace(final AuthorizationRecord authorizationRecord, final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation record, overwriting a prior
	 * existing record with an identical authorisation ID. Designed to
	 * support testing and importing authorisation records from another
	 * instance of the Token Store.
	 *
	 * <p><strong>Intended for testing purposes only</strong>, not for
	 * use in production code.
	 *
	 * @param authorizationRecord The authorisation record. Not null.
	 * @param tenantCtx           The tenant context. Not {@code null}.
	 */
	void doImport(final AuthorizationRecord authorizationRecord, final TenantContext tenantCtx);


	/**
	 * Revokes the specified authorisation code.
	 *
	 * @param authorizationCode The authorisation code to revoke. Not
	 *                          {@code null}.
	 * @param tenantCtx         The tenant context. Not {@code null}.
	 *
	 * @return The associated authorisation, or {@code null} if the
	 *         authorisation code has expired or has been revoked prior.
	 */
	@Nullable
	ReadOnlyAuthorization revokeAuthorizationCode(final AuthorizationCode authorizationCode, final TenantContext tenantCtx);


	/**
	 * Deletes the specified refresh token for a long-lived
	 * authorisation, together with any associated access token. The
	 * long-lived authorisation is preserved and can be later used to
	 * issue a new refresh token.
	 *
	 * @param refreshToken The refresh token. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The authorisation without the refresh token, or
	 *         {@code null} if the authorisation associated with the
	 *         refresh token is not long-lived, or if no such
	 *         authorisation was found, or if the refresh token had
	 *         been revoked.
	 */
	@Nullable
	AuthorizationRecord deleteRefreshTokenForLongLivedAuthorization(final RefreshToken refreshToken, final TenantContext tenantCtx);


	/**
	 * Revokes the refresh token only, leaving the associated access
	 * token valid.
	 *
	 * @param refreshToken The refresh token. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The authorisation without the refresh token, or
	 *         {@code null} if no such authorisation was found or if the
	 *         refresh token had been revoked.
	 */
	@Nullable
	AuthorizationRecord revokeRefreshTokenOnly(final RefreshToken refreshToken, final TenantContext tenantCtx);


	/**
	 * Revokes the specified access token if the client ID matches the
	 * one associated with the token, or if the client ID is either
	 * {@code null} or the authorisation is long-lived.
	 *
	 * @param clientID    The client ID, or {@code null}.
	 * @param accessToken The access token to revoke. Not {@code null}.
	 * @param tenantCtx   The tenant context. Not {@code null}.
	 *
	 * @return The revoked authorisation, empty if no such authorisation
	 *         was found, or {@code null} if there is a client ID
	 *         mismatch.
	 */
	@Nullable
	OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final AccessToken accessToken, final TenantContext tenantCtx);


	/**
	 * Revokes the specified refresh token.
	 *
	 * @param refreshToken The refresh token. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The revoked authorisation, {@code present} value if found,
	 *         empty value if not found, or {@code null} if the refresh
	 *         token had been previously revoked.
	 */
	@Nullable
	OptionalAuthorizationRecord revoke(final RefreshToken refreshToken, final TenantContext tenantCtx);


	/**
	 * Revokes the specified refresh token if the client ID matches the
	 * one associated with the authorisation, or if the client ID is
	 * {@code null}.
	 *
	 * @param clientID     The client ID identifying the client that
	 *                     claims to be the owner of an active token, or
	 *                     {@code null}. If the refresh token is
	 *                     associated with a different client ID no token
	 *                     will be revoked.
	 * @param refreshToken The refresh token. Not {@code null}.
	 * @param tenantCtx    The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, empty if no such authorisation was
	 *         found, {@code null} if revoked prior to this method
	 *         invocation.
	 */
	@Nullable
	OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final RefreshToken refreshToken, final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified subject and client
	 * ID.
	 *
	 * @param subject  The subject. Not {@code null}.
	 * @param clientID The client ID. Not {@code null}.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, with the {@code value} reference set to
	 *         the revoked authorisation, or set to {@code null} if no
	 *         such authorisation was found.
	 */
	default OptionalAuthorizationRecord revoke(final Subject subject, final ClientID clientID, final TenantContext tenantCtx) {
		// Both the actor and the timestamp are null, so only the subject and client ID select what
		// is revoked, with no time cut-off. The result is passed straight back from the
		// five-argument overload: an empty record when nothing matched. The bare nulls compile
		// only while a single five-argument revoke exists. Adding another overload of that arity
		// whose second or fourth parameter is a reference type would make this call ambiguous.
		return revoke(subject, null, clientID, null, tenantCtx);
	}


	/**
	 * Revokes all authorisations for the specified subject and client
	 * ID, or for the specified subject authorised prior to a timestamp.
	 *
	 * @param subject   The subject. Not {@code null}.
	 * @param clientID  The client ID. Not {@code null}.
	 * @param timestamp Consider only authorisations up to this
	 *                  timestamp for revocation, {@code null} if not
	 *                  specified.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, with the {@code value} reference set to
	 *         the revoked authorisation, or set to {@code null} if no
	 *         such authorisation was found.
	 */
	default OptionalAuthorizationRecord revoke(final Subject subject,
						   final ClientID clientID,
						   @Nullable final Instant timestamp,
						   final TenantContext tenantCtx) {
		// The actor is null, so matching is by subject and client ID alone, limited by the given
		// timestamp. The timestamp may itself be null, in which case no time limit applies.
		return revoke(subject, null, clientID, timestamp, tenantCtx);
	}


	/**
	 * Revokes all authorisations for the specified subject, actor and
	 * client ID.
	 *
	 * @param subject  The subject. Not {@code null}.
	 * @param actor    The actor, {@code null} if not specified.
	 * @param clientID The client ID. Not {@code null}.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, with the {@code value} reference set to
	 *         the revoked authorisation, or set to {@code null} if no
	 *         such authorisation was found.
	 */
	default OptionalAuthorizationRecord revoke(final Subject subject, @Nullable final Actor actor, final ClientID clientID, final TenantContext tenantCtx) {
		// The timestamp is null, so every authorisation matching the subject, the client ID and,
		// if given, the actor is considered, however old. Per the five-argument contract, when an
		// actor is given, both it and the subject must match.
		return revoke(subject, actor, clientID, null, tenantCtx);
	}


	/**
	 * Revokes all authorisations for the specified subject, actor and
	 * client ID, or for the specified subject or actor authorised prior
	 * to a timestamp.
	 *
	 * @param subject   The subject. Not {@code null}.
	 * @param actor     The actor, {@code null} if not specified. If a
	 *                  subject is specified as well, both need to match
	 *                  for an authorisation to be considered for
	 *                  revocation.
	 * @param clientID  The client ID. Not {@code null}.
	 * @param timestamp Consider only authorisation up to this
	 *                  timestamp for revocation, {@code null} if not
	 *                  specified.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The authorisation, empty if no such authorisation was
	 *         found.
	 */
	OptionalAuthorizationRecord revoke(final Subject subject,
					   @Nullable final Actor actor,
					   final ClientID clientID,
					   final Instant timestamp,
					   final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified subject.
	 *
	 * @param subject          The subject. Not {@code null}.
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx        The tenant context. Not {@code null}.
	 */
	default void revokeAll(final Subject subject, final Consumer<AuthorizationRecord> revocationHandler, final TenantContext tenantCtx) {
		// A null timestamp removes the time limit, so every authorisation for the subject is
		// revoked. Each revoked record is handed to the callback. The untyped null resolves only
		// because a single four-argument revokeAll takes a Subject first. A second such overload
		// with a reference type in the second position would stop this from compiling.
		revokeAll(subject, null, revocationHandler, tenantCtx);
	}


	/**
	 * Revokes all authorisations for the specified subject authorised
	 * prior to a timestamp.
	 *
	 * @param subject           The subject. Not {@code null}.
	 * @param timestamp         Consider only authorisations up to this
	 *                          timestamp for revocation, {@code null} if
	 *                          not specified.
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx         The tenant context. Not {@code null}.
	 */
	void revokeAll(final Subject subject,
		       @Nullable final Instant timestamp,
		       final Consumer<AuthorizationRecord> revocationHandler,
		       final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified actor.
	 *
	 * @param actor            The actor. Not {@code null}.
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx        The tenant context. Not {@code null}.
	 */
	default void revokeAll(final Actor actor, final Consumer<AuthorizationRecord> revocationHandler, final TenantContext tenantCtx) {
		// With a null timestamp, every authorisation for the actor is revoked and each revoked
		// record is passed to the callback. Overload resolution relies on the Actor type of the
		// first argument; the null alone does not choose the method.
		revokeAll(actor, null, revocationHandler, tenantCtx);
	}


	/**
	 * Revokes all authorisations for the specified actor authorised
	 * prior to a timestamp.
	 *
	 * @param actor             The actor. Not {@code null}.
	 * @param timestamp         Consider only authorisations up to this
	 *                          timestamp for revocation, {@code null} if
	 *                          not specified.
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx         The tenant context. Not {@code null}.
	 */
	void revokeAll(final Actor actor,
		       @Nullable final Instant timestamp,
		       final Consumer<AuthorizationRecord> revocationHandler,
		       final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified client.
	 *
	 * @param clientID         The client ID. Not {@code null}.
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx        The tenant context. Not {@code null}.
	 */
	default void revokeAll(final ClientID clientID, final Consumer<AuthorizationRecord> revocationHandler, final TenantContext tenantCtx) {
		// With a null timestamp, every authorisation for the client is revoked regardless of when
		// it was granted, and each revoked record reaches the callback. The ClientID type of the
		// first argument is what separates this call from the Subject and Actor forms of the same
		// arity.
		revokeAll(clientID, null, revocationHandler, tenantCtx);
	}


	/**
	 * Revokes all authorisations for the specified client authorised
	 * prior to a timestamp.
	 *
	 * @param clientID          The client ID. Not {@code null}.
	 * @param timestamp         Consider only authorisations up to this
	 *                          timestamp for revocation, {@code null} if
	 *                          not specified.
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx         The tenant context. Not {@code null}.
	 */
	void revokeAll(final ClientID clientID,
		       @Nullable final Instant timestamp,
		       final Consumer<AuthorizationRecord> revocationHandler,
		       final TenantContext tenantCtx);

	
	/**
	 * Revokes all authorisations.
	 *
	 * @param revocationHandler Callback to consume the revoked
	 *                          authorisation records. Not {@code null}.
	 * @param tenantCtx         The tenant context. Not {@code null}.
	 */
	void revokeAll(final Consumer<AuthorizationRecord> revocationHandler, final TenantContext tenantCtx);


	/**
	 * Checks for whether tokens had been revoked based on identifiers
	 * (user subject, actor subject and client ID) and revocation
	 * timestamp of non-identifier tokens.
	 *
	 * @param subject   The subject, {@code null} if not specified.
	 * @param actor     The actor subject, {@code null} if not specified.
	 * @param clientID  The client ID, {@code null} if not specified.
	 * @param timestamp The revocation timestamp, {@code null} if not
	 *                  specified.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The revocation check.
	 */
	TokenRevocationCheck checkForRevocation(@Nullable Subject subject,
						@Nullable Actor actor,
						@Nullable ClientID clientID,
						@Nullable Instant timestamp,
						TenantContext tenantCtx);


	/**
	 * Clears any data, except the persisted configurations.
	 *
	 * <p><strong>Intended for testing purposes only</strong>, not for
	 * use in production code.
	 *
	 * @param tenantID The tenant ID, {@code null} to clear data for all
	 *                 cached tenants.
	 */
	void clearData(@Nullable final TID tenantID);
}
