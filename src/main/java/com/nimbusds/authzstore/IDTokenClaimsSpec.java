package com.nimbusds.authzstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID Token claims specification for the authorisation store.
 *
 * <p>JSON object representation:
 *
 * <pre>
 * {
 *     "rdy" : { ... },
 *     "clm" : [ "sub", "name", ...],
 *     "cll" : [ "en-AU", "en", "ja"],
 *     "cld" : { ... }
 * }
 * </pre>
 *
 * <p>Elements:
 *
 * <ul>
 *     <li>{@code rdy} The ready to use ID Token claims (in the
 *         standard {@code com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet}
 *         representation).
 *     <li>{@code clm} The claims to source for the ID Token from the
 *         UserInfo endpoint.
 *     <li>{@code cll} The language tags values to use when querying
 *         the UserInfo endpoint.
 *     <li>{@code cld} The claims from the UserInfo endpoint, to be
 *         included in the ID Token.
 * </ul>
 */
@Immutable
public class IDTokenClaimsSpec implements JSONAware {
	
	
	/**
	 * The ready to use ID Token claims.
	 */
	private final IDTokenClaimsSet readyClaims;


	/**
	 * The claims to source from the UserInfo endpoint, {@code null} if
	 * none.
	 */
	private final @Nullable Set<String> claimsToSource;


	/**
	 * The claims locales to use when querying the UserInfo endpoint,
	 * {@code null} if none.
	 */
	private final @Nullable List<LangTag> claimsToSourceLocales;


	/**
	 * The claims data, retrieved from the UserInfo endpoint, to merge
	 * with the ready ID Token claims, {@code null} if none.
	 */
	private final @Nullable JSONObject claimsData;


	/**
	 * Creates a new ID Token claims specification with the specified
	 * claims.
	 *
	 * @param readyClaims          The ready to use ID Token claims.
	 * @param claimsToSource       The claims to source from the UserInfo
	 *                             endpoint, {@code null} if none.
	 * @param claimsToSourceLocales The claims locales to use when querying
	 *                             the UserInfo endpoint, {@code null} if
	 *                             none.
	 * @param claimsData           The claims data, retrieved from the
	 *                             UserInfo endpoint, to merge with the
	 *                             ready ID Token claims, {@code null} if
	 *                             none.
	 */
	public IDTokenClaimsSpec(final IDTokenClaimsSet readyClaims,
				 final @Nullable Set<String> claimsToSource,
				 final @Nullable List<LangTag> claimsToSourceLocales,
				 final @Nullable JSONObject claimsData) {

		// The collections and JSON object are stored as given, not copied, so the caller must not
		// modify them afterwards.
		this.readyClaims = readyClaims;
		this.claimsToSource = claimsToSource;
		this.claimsToSourceLocales = claimsToSourceLocales;
		this.claimsData = claimsData;
	}


	/**
	 * Returns the ready to use ID Token claims.
	 *
	 * @return The ready to use ID Token claims.
	 */
	public IDTokenClaimsSet getReadyClaims() {

		return readyClaims;
	}


	/**
	 * Returns the claims to source from the UserInfo endpoint.
	 *
	 * @return The claims to source, {@code null} if none.
	 */
	public @Nullable Set<String> getClaimsToSource() {

		return claimsToSource;
	}


	/**
	 * Returns the claims locales to use when querying the UserInfo
	 * endpoint.
	 *
	 * @return The claims locales to use, {@code null} if none.
	 */
	public @Nullable List<LangTag> getClaimsToSourceLocales() {

		return claimsToSourceLocales;
	}


	/**
	 * Returns the claims data, retrieved from the UserInfo endpoint,
	 * to merge with the ready ID Token claims.
	 *
	 * @return The JSON object with the user claims or {@code null} if
	 *         not specified.
	 */
	public @Nullable JSONObject getClaimsData() {

		return claimsData;
	}


	/**
	 * Returns a JSON object representation of this ID Token claims
	 * specification.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		o.put("rdy", readyClaims.toJSONObject());

		// An empty set, list or object is left out of the JSON, just like null. After a round trip
		// through parse(), an empty value therefore comes back as null, which equals() treats as
		// different from the empty original.
		if (CollectionUtils.isNotEmpty(claimsToSource)) {
			o.put("clm", new ArrayList<>(claimsToSource));
		}

		if (CollectionUtils.isNotEmpty(claimsToSourceLocales)) {
			List<String> locList = new ArrayList<>(claimsToSourceLocales.size());
			for (LangTag loc: claimsToSourceLocales) {
				// Each tag is written in its string form, which parse() reads back with
				// LangTag.parse.
				locList.add(loc.toString());
			}
			o.put("cll", locList);
		}

		if (MapUtils.isNotEmpty(claimsData)) {
			o.put("cld", claimsData);
		}

		return o;
	}


	@Override
	public String toJSONString() {

		return JSON.toJSON(toJSONObject());
	}


	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}

		if (! (o instanceof IDTokenClaimsSpec)) {
			return false;
		}

		IDTokenClaimsSpec that = (IDTokenClaimsSpec) o;

		// The ready claims are compared by their JSON object form. hashCode() hashes that same
		// form, so the two stay consistent.
		return readyClaims.toJSONObject().equals(that.readyClaims.toJSONObject()) &&
			Objects.equals(claimsToSource, that.claimsToSource) &&
			Objects.equals(claimsToSourceLocales, that.claimsToSourceLocales) &&
			Objects.equals(claimsData, that.claimsData);
	}


	@Override
	public int hashCode() {

		// Hash the JSON form of the ready claims, consistent with equals
		return Objects.hash(readyClaims.toJSONObject(), claimsToSource, claimsToSourceLocales, claimsData);
	}


	/**
	 * Parses an ID Token claims specification from the specified JSON
	 * object representation.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The ID Token claims specification.
	 *
	 * @throws ParseException If the claims specification couldn't be
	 *                        parsed.
	 */
	public static IDTokenClaimsSpec parse(final JSONObject jsonObject)
		throws ParseException {

		// Only "rdy" is required. "clm", "cll" and "cld" are optional and become null when absent.
		if (! jsonObject.containsKey("rdy")) {
			throw new ParseException("Missing required \"rdy\" JSON object member");
		}

		IDTokenClaimsSet readyClaims = IDTokenClaimsSet.parse(JSONObjectUtils.getJSONObject(jsonObject, "rdy"));

		Set<String> claimsToSource = JSONObjectUtils.getStringSet(jsonObject, "clm", null);

		List<LangTag> claimsToSourceLocales = null;

		// When "cll" is present but empty, the result is an empty list, not null.
		if (jsonObject.containsKey("cll")) {
			String[] sArray = JSONObjectUtils.getStringArray(jsonObject, "cll");
			claimsToSourceLocales = new ArrayList<>(sArray.length);
			for (String langTagName: sArray) {
				try {
					claimsToSourceLocales.add(LangTag.parse(langTagName));

				} catch (LangTagException e) {
					// The first invalid language tag aborts the whole parse.
					throw new ParseException("Invalid language tag \"" + langTagName + "\": " + e.getMessage(), e);
				}
			}
		}

		JSONObject claimsData = JSONObjectUtils.getJSONObject(jsonObject, "cld", null);

		return new IDTokenClaimsSpec(readyClaims, claimsToSource, claimsToSourceLocales, claimsData);
	}
}
