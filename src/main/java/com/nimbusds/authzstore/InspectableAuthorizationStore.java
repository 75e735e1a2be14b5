package com.nimbusds.authzstore;

import com.nimbusds.authzstore.impl.revocation.RevocationEntry;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Inspectable authorisation store. Allows reading and enumerating the
 * stored authorisation records.
 */
public interface InspectableAuthorizationStore extends AuthorizationStore {


	/**
	 * Gets the read-only authorisation record associated with the
	 * specified authorization code.
	 *
	 * <p>No validity or revocation checks are made on the
	 * authorisation code or authorization.
	 *
	 * @param code          The authorization code. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 *
	 * @return The authorization record or a read-only view,
	 *         {@code null} if not found.
	 */
	@Nullable ReadOnlyAuthorization get(final AuthorizationCode code, final TenantContext tenantCtx);


	/**
	 * Gets the read-only authorisation record associated with the
	 * specified CIBA authorization request ID.
	 *
	 * <p>No validity or revocation checks are made on the
	 * authorisation request ID or authorization.
	 *
	 * @param id            The CIBA authorisation request ID. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 *
	 * @return The authorization record or a read-only view,
	 *         {@code null} if not found.
	 */
	@Nullable ReadOnlyAuthorization get(final AuthRequestID id, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all authorisation codes in the store.
	 *
	 * @param code          The consumer for the codes as they get
	 *                      found in the store. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getAuthorizationCodes(final Consumer<AuthorizationCode> code, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all CIBA authorisation request IDs in the
	 * store.
	 *
	 * @param id            The consumer for the CIBA authorisation
	 *                      request IDs as they get found in the
	 *                      store. Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getAuthRequestIDs(final Consumer<AuthRequestID> id, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all refresh tokens in the store.
	 *
	 * @param refreshToken  The consumer for the tokens as they get
	 *                      found in the store. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getRefreshTokens(final Consumer<RefreshToken> refreshToken, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all entries in the authorisation store.
	 *
	 * @param entry         The consumer for the authorisation entries
	 *                      as they get found in the store. Must not
	 *                      be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getAll(final Consumer<AuthorizationRecord> entry, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all subjects in the authorisation store.
	 *
	 * @param subject       The consumer for the subjects as they get
	 *                      found in the store. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getSubjects(final Consumer<Subject> subject, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all actors in the authorisation store.
	 *
	 * @param actor      The consumer for the actors as they get found
	 *                   in the store. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be
	 *                   {@code null}.
	 */
	void getActors(final Consumer<Actor> actor, final TenantContext tenantCtx);


	/**
	 * Serially enumerates all clients in the authorisation store.
	 *
	 * @param client        The consumer for the clients as they get
	 *                      found in the store. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getClients(final Consumer<ClientID> client, final TenantContext tenantCtx);


	/**
	 * Enumerates the stored revocation entries.
	 *
	 * @param entry         The consumer of the revocation entries.
	 *                      Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 */
	void getRevocations(final Consumer<RevocationEntry> entry, final TenantContext tenantCtx);


	/**
	 * Sets the optional access token issue event listener.
	 *
	 * @param listener The listener, {@code null} if unspecified.
	 */
	void setAccessTokenIssueEventListener(final @Nullable AccessTokenIssueEventListener listener);
}
