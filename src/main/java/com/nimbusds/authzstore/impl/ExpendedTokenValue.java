package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expended (one-time use authorisation code, refresh token, etc.) value.
 */
@Immutable
public final class ExpendedTokenValue implements JSONAware {


	/**
	 * The token type.
	 */
	private final ExpendedTokenType type;


	/**
	 * The timestamp of the token redemption with precision to a
	 * second.
	 */
	private final Instant timestamp;


	/**
	 * The previous timestamp of the token redemption with precision to a
	 * second, {@code null} if not set.
	 */
	private final @Nullable Instant previousTimestamp;


	/**
	 * Creates a new expended token value.
	 *
	 * @param type              The token type. Must not be {@code null}.
	 * @param timestamp         The timestamp of the redemption with
	 *                          precision to a second. Must not be
	 *                          {@code null}.
	 * @param previousTimestamp The previous timestamp of the redemption
	 *                          with precision to a second. May be
	 *                          {@code null}.
	 */
	public ExpendedTokenValue(final ExpendedTokenType type, final Instant timestamp,
				  @Nullable final Instant previousTimestamp) {
		// Both checks run only with assertions enabled. Otherwise a null type or timestamp is
		// accepted and fails later, when it is serialised or compared.
		assert type != null;
		this.type = type;

		assert timestamp != null;
		this.timestamp = timestamp;

		this.previousTimestamp = previousTimestamp;
	}


	/**
	 * Returns the type.
	 *
	 * @return The type.
	 */
	public ExpendedTokenType getType() {
		return type;
	}


	/**
	 * Returns the timestamp.
	 *
	 * @return The timestamp.
	 */
	public Instant getTimestamp() {
		return timestamp;
	}


	/**
	 * Returns the previous timestamp.
	 *
	 * @return The previous timestamp, {@code null} if not set.
	 */
	@Nullable
	public Instant getPreviousTimestamp() {
		return previousTimestamp;
	}


	/**
	 * Returns a JSON object representation of this expended token value.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		o.put("type", type.toString());
		// Stored as epoch seconds, so any fraction of a second is lost. A value equals its parsed
		// copy only if its timestamps were already whole seconds.
		o.put("ts", timestamp.getEpochSecond());

		// The "tsp" member is left out when there is no previous timestamp, rather than written as
		// null.
		if (previousTimestamp != null) {
			o.put("tsp", previousTimestamp.getEpochSecond());
		}

		return o;
	}


	@Override
	public String toJSONString() {
		return toJSONObject().toJSONString();
	}


	@Override
	public String toString() {
		return toJSONString();
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof ExpendedTokenValue)) return false;
		ExpendedTokenValue that = (ExpendedTokenValue) o;
		return type == that.type &&
			Objects.equals(timestamp, that.timestamp) &&
			Objects.equals(previousTimestamp, that.previousTimestamp);
	}


	@Override
	public int hashCode() {
		return Objects.hash(type, timestamp, previousTimestamp);
	}


	/**
	 * Parses an expended token value from the specified JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The expended token value.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to an
	 *                        expended token value.
	 */
	public static ExpendedTokenValue parse(final JSONObject jsonObject)
		throws ParseException {

		ExpendedTokenType type = ExpendedTokenType.parse(JSONObjectUtils.getString(jsonObject, "type"));

		Instant timestamp = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "ts"));

		Instant previousTimestamp = null;

		// A missing "tsp" reads as 0.
		long prevTs = JSONObjectUtils.getLong(jsonObject, "tsp", 0L);

		// Only positive seconds give a previous timestamp. A stored 0 or negative value is read
		// back as null, so such timestamps do not survive a round trip.
		if (prevTs > 0) {
			previousTimestamp = Instant.ofEpochSecond(prevTs);
		}

		return new ExpendedTokenValue(type, timestamp, previousTimestamp);
	}


	/**
	 * Parses an expended token value from the specified JSON object
	 * string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The expended token value.
	 *
	 * @throws ParseException If the JSON object string couldn't be parsed
	 *                        to an expended token.
	 */
	public static ExpendedTokenValue parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
