package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.codecs.IdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.SelfContainedAccessTokenFacility;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract authorisation store with common functionality.
 */
public abstract class AbstractAuthorizationStore implements AuthorizationStore {
	
	
	/**
	 * The self-contained access token facility.
	 */
	private final SelfContainedAccessTokenFacility jwtCodec;
	
	
	/**
	 * The identifier access token facility.
	 */
	private final IdentifierAccessTokenFacility idCodec;
	
	
	/**
	 * Creates a new abstract authorisation store.
	 *
	 * @param jwtCodec            The self-contained access token facility.
	 *                            Must not be {@code null}.
	 * @param idCodec             The identifier access token facility.
	 *                            Must not be {@code null}.
	 */
	protected AbstractAuthorizationStore(final SelfContainedAccessTokenFacility jwtCodec,
					     final IdentifierAccessTokenFacility idCodec) {
		
		// Fails at construction with a NullPointerException rather than at first use.
		this.jwtCodec = Objects.requireNonNull(jwtCodec);
		this.idCodec = Objects.requireNonNull(idCodec);
	}
	
	
	@Override
	public SelfContainedAccessTokenFacility getSelfContainedAccessTokenFacility() {
		return jwtCodec;
	}
	
	
	@Override
	public IdentifierAccessTokenFacility getIdentifierAccessTokenFacility() {
		return idCodec;
	}
	
	
	@Override
	public @Nullable AuthorizationRecord get(final Subject subject,
						 final ClientID clientID,
						 final TenantContext tenantCtx) {
		
		// Delegates to the four-argument overload with null as the second argument. That overload
		// decides what null means.
		return get(subject, null, clientID, tenantCtx);
	}
	
	
	@Override
	public @Nullable OptionalAuthorizationRecord revoke(final RefreshToken refreshToken,
							    final TenantContext tenantCtx) {
		
		// Delegates to the three-argument revoke with null as the first argument.
		return revoke(null, refreshToken, tenantCtx);
	}
	
	
	@Override
	public OptionalAuthorizationRecord revoke(final Subject subject,
						  final ClientID clientID,
						  final TenantContext tenantCtx) {
		
		// Delegates to the four-argument revoke with null as the second argument.
		return revoke(subject, null, clientID, tenantCtx);
	}
}
