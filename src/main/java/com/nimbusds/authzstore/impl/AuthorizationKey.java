package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation key.
 */
@Immutable
public final class AuthorizationKey extends CompoundKeyWithTID {
	
	
	/**
	 * The subject (part A of the entire key).
	 */
	private final Subject subject;
	
	
	/**
	 * The optional actor (part B of the entire key).
	 */
	private final @Nullable Actor actor;
	
	
	/**
	 * The client ID (part C of the entire key).
	 */
	private final ClientID clientID;
	
	
	/**
	 * Creates a new authorisation key without actor.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 */
	public AuthorizationKey(final Subject subject, final ClientID clientID) {

		// Creates a key with no actor and no tenant.
		this(subject, null, clientID, null);
	}


	/**
	 * Creates a new authorisation key.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param actor    The optional actor, {@code null} if not specified.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none associated.
	 */
	public AuthorizationKey(final Subject subject, final @Nullable Actor actor, final ClientID clientID, final @Nullable TID tenantID) {

		super(tenantID);

		assert subject != null;
		this.subject = subject;
		this.actor = actor;

		assert clientID != null;
		this.clientID = clientID;
	}
	
	
	/**
	 * Creates a new authorisation key from the specified authorisation.
	 *
	 * @param authz             The authorisation. Must not be {@code null}.
	 */
	public AuthorizationKey(final ReadOnlyBaseAuthorization authz, final @Nullable TID tenantID) {
		
		// Key parts are taken from the authorisation. The tenant ID is supplied separately.
		this(authz.getSubject(), authz.getActor(), authz.getClientID(), tenantID);
	}
	
	
	/**
	 * Gets the subject.
	 *
	 * @return The subject, not {@code null}.
	 */
	public Subject getSubject() {

		return subject;
	}
	
	
	/**
	 * Gets the actor (delegation or impersonation).
	 *
	 * @return The actor, {@code null} if not specified.
	 */
	public @Nullable Actor getActor() {
		
		return actor;
	}
	
	
	/**
	 * Gets the client ID.
	 *
	 * @return The client ID, not {@code null}.
	 */
	public ClientID getClientID() {

		return clientID;
	}
	
	
	/**
	 * Returns a copy with the specified tenant ID instead.
	 *
	 * @param newTenantID The new tenant ID, {@code null} if none.
	 *
	 * @return The new authorisation key.
	 */
	public AuthorizationKey withTenantID(final @Nullable TID newTenantID) {
		// Returns a new key and leaves this one unchanged.
		return new AuthorizationKey(getSubject(), getActor(), getClientID(), newTenantID);
	}
	
	
	/**
	 * Returns a JSON array representation of this key.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(subject.getValue());
		// The actor slot is always filled, with an empty string when there is no actor, so the
		// client ID stays at index 2 and the tenant ID at index 3. Example without actor or
		// tenant: ["sub1","","client1"]. Only the actor's subject value is written.
		jsonArray.add(actor != null ? actor.getSubject().getValue() : "");
		jsonArray.add(clientID.getValue());

		// The tenant ID is appended only when set, giving three or four elements.
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}

		return jsonArray;
	}


	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONArray());
	}


	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		if (!(o instanceof AuthorizationKey)) {
			return false;
		}

		final AuthorizationKey key = (AuthorizationKey) o;
		// Subject and client ID are never null here, so only actor and tenant need a null-safe
		// comparison.
		return getSubject().equals(key.getSubject()) &&
			Objects.equals(getActor(), key.getActor()) &&
			getClientID().equals(key.getClientID()) &&
			Objects.equals(getTenantID(), key.getTenantID());
	}


	@Override
	public int hashCode() {

		return Objects.hash(getSubject(), getActor(), getClientID(), getTenantID());
	}


	/**
	 * Parses an authorisation key from the specified JSON array
	 * representation.
	 *
	 * @param jsonArray The JSON array representation. Must not be
	 *                  {@code null}.
	 *
	 * @return The authorisation key.
	 *
	 * @throws ParseException If the authorisation key couldn't be parsed.
	 */
	public static AuthorizationKey parse(final JSONArray jsonArray)
		throws ParseException {

		try {
			Subject subject = new Subject((String)jsonArray.get(0));

			Actor actor = null;
			// The actor slot may hold an empty string or a non-string such as JSON null. Both give
			// no actor.
			if (jsonArray.get(1) instanceof String) {
				String actorString = (String)jsonArray.get(1);
				if (StringUtils.isNotEmpty(actorString)) {
					actor = new Actor(new Subject(actorString));
				}
			}
			ClientID clientID = new ClientID((String)jsonArray.get(2));

			TID tenantID = null;

			// A fourth element, if present, is the tenant ID.
			if (jsonArray.size() > 3) {
				tenantID = new TID((String)jsonArray.get(3));
			}

			return new AuthorizationKey(subject, actor, clientID, tenantID);

		} catch (Exception e) {

			// Any failure, such as fewer than three elements or a non-string subject, is wrapped
			// as a ParseException.
			throw new ParseException("Couldn't parse authorization key: " + e.getMessage(), e);
		}
	}


	/**
	 * Parses an authorisation key from the specified JSON array string
	 * representation.
	 *
	 * @param jsonArrayString The JSON array representation. Must not be
	 *                        {@code null}.
	 *
	 * @return The authorisation key.
	 *
	 * @throws ParseException If the authorisation key couldn't be parsed.
	 */
	public static AuthorizationKey parse(final String jsonArrayString)
		throws ParseException {

		return parse(JSONArrayUtils.parse(jsonArrayString));
	}
}
