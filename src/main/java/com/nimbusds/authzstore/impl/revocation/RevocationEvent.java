package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable revocation event.
 */
@Immutable
public final class RevocationEvent extends CompoundKeyWithTID {
	
	
	/**
	 * The subject.
	 */
	private final @Nullable Subject subject;
	
	
	/**
	 * The actor.
	 */
	private final @Nullable Actor actor;
	
	
	/**
	 * The client ID.
	 */
	private final @Nullable ClientID clientID;
	
	
	/**
	 * Creates a new subject revocation event.
	 *
	 * @param subject  The subject to revoke. Must not be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final Subject subject, @Nullable final TID tenantID) {
		super(tenantID);
		this.subject = Objects.requireNonNull(subject);
		actor = null;
		clientID = null;
	}
	
	
	/**
	 * Creates a new actor revocation event.
	 *
	 * @param actor    The actor to revoke. Must not be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final Actor actor, @Nullable final TID tenantID) {
		super(tenantID);
		subject = null;
		this.actor = Objects.requireNonNull(actor);
		clientID = null;
	}
	
	
	/**
	 * Creates a new client ID revocation event.
	 *
	 * @param clientID The client ID to revoke. Must not be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final ClientID clientID, @Nullable final TID tenantID) {
		super(tenantID);
		subject = null;
		actor = null;
		this.clientID = Objects.requireNonNull(clientID);
	}
	
	
	/**
	 * Creates a new exact authorisation revocation event.
	 *
	 * @param subject  The subject to revoke. Must not be {@code null}.
	 * @param actor    The actor to revoke. May be {@code null}.
	 * @param clientID The client ID to revoke. Must not be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final Subject subject, @Nullable final Actor actor, final ClientID clientID, @Nullable final TID tenantID) {
		// The journal uses this form as its exact-authorisation key. The actor may be null; a null
		// client ID is rejected.
		super(tenantID);
		
		// The assert only runs with assertions enabled. Without it a null subject is stored as
		// given.
		assert subject != null;
		
		this.subject = subject;
		this.actor = actor;
		this.clientID = Objects.requireNonNull(clientID);
	}
	
	
	/**
	 * Returns the subject to revoke.
	 *
	 * @return The subject, {@code null} if it doesn't apply.
	 */
	public @Nullable Subject getSubject() {
		return subject;
	}
	
	
	/**
	 * Gets the actor to revoke (for a delegation).
	 *
	 * @return The actor, {@code null} if it doesn't apply.
	 */
	public @Nullable Actor getActor() {
		return actor;
	}
	
	
	/**
	 * Gets the client ID to revoke.
	 *
	 * @return The client ID, {@code null} if it doesn't apply.
	 */
	public @Nullable ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns a tenant ID copy of this revocation event.
	 *
	 * @param tenantID The tenant ID. May be {@code null}.
	 *
	 * @return The new revocation event.
	 */
	public RevocationEvent withTenantID(@Nullable final TID tenantID) {
		// Follows the same dispatch as parse(List), so a single-part event keeps its own
		// constructor and its null check.
		if (getSubject() != null && getActor() == null && getClientID() == null) {
			return new RevocationEvent(subject, tenantID);
		} else if (getSubject() == null && getActor() != null && getClientID() == null) {
			return new RevocationEvent(actor, tenantID);
		} else if (getSubject() == null && getActor() == null && getClientID() != null) {
			return new RevocationEvent(clientID, tenantID);
		}
		return new RevocationEvent(subject, actor, clientID, tenantID);
	}
	
	
	/**
	 * Returns this revocation event as a JSON array.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {
		
		JSONArray jsonArray = new JSONArray();
		
		if (subject != null) {
			jsonArray.add(subject.getValue());
		} else {
			// "*" stands for an absent part. Positions 0 to 2 are always filled, so parse(List)
			// can read them by index.
			jsonArray.add("*");
		}
		
		if (actor != null) {
			jsonArray.add(actor.getSubject().getValue());
		} else {
			jsonArray.add("*");
		}
		
		if (clientID != null) {
			jsonArray.add(clientID.getValue());
		} else {
			jsonArray.add("*");
		}
		
		// The tenant ID is appended only when present, giving 3 or 4 elements. Example:
		// ["alice","*","*"] is a subject event with no tenant.
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		
		return jsonArray;
	}
	
	
	/**
	 * Returns this revocation event as a JSON array string.
	 *
	 * @return The JSON array string.
	 */
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONArray());
	}


	/**
	 * Events are the journal cache keys, so equality covers all three parts plus the tenant ID.
	 * The same subject under two tenants makes two journal entries.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RevocationEvent)) return false;
		RevocationEvent that = (RevocationEvent) o;
		return Objects.equals(subject, that.subject) &&
			Objects.equals(actor, that.actor) &&
			Objects.equals(clientID, that.clientID) &&
			Objects.equals(getTenantID(), that.getTenantID());
	}


	@Override
	public int hashCode() {
		return Objects.hash(subject, actor, clientID, getTenantID());
	}
	
	
	/**
	 * Parses a revocation event from the specified JSON array.
	 *
	 * @param jsonArray The JSON array.
	 *
	 * @return The revocation event.
	 */
	public static RevocationEvent parse(final List<String> jsonArray) {
		
		// Requires at least 3 elements. Any element equal to "*" reads as absent, so a real value
		// of "*" does not survive a round trip.
		Subject subject = null;
		
		if (! jsonArray.get(0).equals("*")) {
			subject = new Subject(jsonArray.get(0));
		}
		
		Actor actor = null;
		
		if (! jsonArray.get(1).equals("*")) {
			actor = new Actor(new Subject(jsonArray.get(1)));
		}
		
		ClientID clientID = null;
		
		if (! jsonArray.get(2).equals("*")) {
			clientID = new ClientID(jsonArray.get(2));
		}
		
		TID tenantID = null;
		
		// Elements after index 3 are ignored.
		if (jsonArray.size() > 3) {
			tenantID = new TID(jsonArray.get(3));
		}
		
		if (subject != null && actor == null && clientID == null) {
			// Subject revocation
			return new RevocationEvent(subject, tenantID);
		} else if (subject == null && actor != null && clientID == null) {
			// Actor revocation
			return new RevocationEvent(actor, tenantID);
		} else if (subject == null && actor == null && clientID != null) {
			// Client revocation
			return new RevocationEvent(clientID, tenantID);
		}
		
		// Mixed combinations land here. If subject and client ID are both absent, for example
		// ["*","*","*"], the client ID null check throws.
		return new RevocationEvent(subject, actor, clientID, tenantID);
	}
	
	
	/**
	 * Parses a revocation event from the specified JSON array string.
	 *
	 * @param json The JSON array string.
	 *
	 * @return The revocation event.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RevocationEvent parse(final String json)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(json);
			
			List<String> stringList = new LinkedList<>();
			
			// Non-string elements are dropped, so later strings move into earlier positions.
			for (Object item: jsonArray) {
				if (item instanceof String) {
					stringList.add((String)item);
				}
			}
			
			return parse(stringList);

		} catch (Exception e) {
			throw new ParseException("Couldn't parse revocation event: " + e.getMessage() + ": Input: " + json, e);
		}
	}
}
