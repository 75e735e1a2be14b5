package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.common.json.JSON;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

/**
 * Revocation journal entry.
 */
@Immutable
public final class RevocationEntry implements JSONAware {
	
	
	/**
	 * The revocation event.
	 */
	private final RevocationEvent event;
	
	
	/**
	 * The revocation timestamp.
	 */
	private final Instant timestamp;
	
	
	/**
	 * Creates a new revocation entry.
	 *
	 * @param event     The revocation event.
	 * @param timestamp The revocation timestamp.
	 */
	public RevocationEntry(final RevocationEvent event, final Instant timestamp) {
		this.event = Objects.requireNonNull(event);
		this.timestamp = Objects.requireNonNull(timestamp);
	}
	
	
	/**
	 * Gets the revocation event.
	 *
	 * @return The revocation event.
	 */
	public RevocationEvent getEvent() {
		return event;
	}
	
	
	/**
	 * Gets the revocation timestamp.
	 *
	 * @return The revocation timestamp.
	 */
	public Instant getTimestamp() {
		return timestamp;
	}
	
	
	/**
	 * Returns a JSON object representation of this revocation entry.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		
		// Keys with a null event part are left out rather than written as "*" as in the event's
		// array form. The tenant ID is not written.
		JSONObject o = new JSONObject();
		
		if (event.getSubject() != null) {
			o.put("subject", event.getSubject().getValue());
		}
		
		if (event.getActor() != null) {
			o.put("actor", event.getActor().getSubject().getValue());
		}
		
		if (event.getClientID() != null) {
			o.put("client_id", event.getClientID().getValue());
		}
		
		// Epoch seconds, so any sub-second part of the timestamp is dropped here.
		o.put("ts", timestamp.getEpochSecond());
		
		return o;
	}
	
	
	/**
	 * Returns a JSON string representation of this entry.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}
	
	
	@Override
	public String toString() {
		return toJSONString();
	}
}
