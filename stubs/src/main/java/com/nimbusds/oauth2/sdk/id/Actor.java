/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk.id;


import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import net.minidev.json.JSONObject;
import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * Actor in a delegation, represented as a JSON object with a "sub" member
 * and an optional nested "act" member for the prior actor in the chain.
 */
public final class Actor implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The actor subject.
	 */
	private final Subject subject;


	/**
	 * The prior actor in the chain, {@code null} if none.
	 */
	private final @Nullable Actor parent;


	/**
	 * Creates a new actor.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 */
	public Actor(final Subject subject) {
		this(subject, null);
	}


	/**
	 * Creates a new actor with a prior actor.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param parent  The prior actor, {@code null} if none.
	 */
	private Actor(final Subject subject, final @Nullable Actor parent) {
		this.subject = Objects.requireNonNull(subject);
		this.parent = parent;
	}


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the JSON object representation, with the prior actors
	 * nested under "act".
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		if (parent != null) {
			o.put("act", parent.toJSONObject());
		}
		return o;
	}


	/**
	 * Parses an actor from the specified JSON object (with "sub" and
	 * an optional nested "act").
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @return The actor.
	 *
	 * @throws ParseException If parsing failed.
	 */
	private static Actor parse(final Map<?, ?> json)
		throws ParseException {

		if (! (json.get("sub") instanceof String sub) || sub.isBlank()) {
			throw new ParseException("Missing or invalid actor sub");
		}
		return new Actor(new Subject(sub), parseTopLevel(json));
	}


	/**
	 * Parses an actor from the "act" member of the specified JSON
	 * object.
	 *
	 * @param json The JSON object. Must not be {@code null}.
	 *
	 * @return The actor, {@code null} if there is no "act" member.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static @Nullable Actor parseTopLevel(final Map<?, ?> json)
		throws ParseException {

		Object act = json.get("act");
		if (act == null) {
			return null;
		}
		if (! (act instanceof Map<?, ?> actObject)) {
			throw new ParseException("The act member must be a JSON object");
		}
		return parse(actObject);
	}


	/**
	 * Returns the JSON object string.
	 *
	 * @return The JSON object string.
	 */
	@Override
	public String toString() {
		return toJSONObject().toJSONString();
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof Actor that && subject.equals(that.subject) && Objects.equals(parent, that.parent);
	}


	@Override
	public int hashCode() {
		return Objects.hash(subject, parent);
	}
}
