/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jwt;


import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Token (JWT) claims set, immutable. The date claims "exp", "nbf"
 * and "iat" are held as dates and serialised as seconds since the epoch.
 */
public final class JWTClaimsSet {


	private static final Set<String> DATE_CLAIMS = Set.of("exp", "nbf", "iat");


	/**
	 * The claims, in order.
	 */
	private final Map<String, Object> claims;


	/**
	 * Builder of JWT claims sets.
	 */
	public static final class Builder {


		private final Map<String, Object> claims = new LinkedHashMap<>();


		/**
		 * Starts an empty claims set.
		 */
		public Builder() {
		}


		/**
		 * Starts with the claims of a claims set.
		 *
		 * @param claimsSet The claims set. Must not be {@code null}.
		 */
		public Builder(final JWTClaimsSet claimsSet) {
			claims.putAll(claimsSet.claims);
		}


		/**
		 * Sets the issuer ("iss").
		 *
		 * @param iss The issuer, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder issuer(final @Nullable String iss) {
			return claim("iss", iss);
		}


		/**
		 * Sets the subject ("sub").
		 *
		 * @param sub The subject, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder subject(final @Nullable String sub) {
			return claim("sub", sub);
		}


		/**
		 * Sets a single audience ("aud"), serialised as a string.
		 *
		 * @param aud The audience, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder audience(final @Nullable String aud) {
			return claim("aud", aud);
		}


		/**
		 * Sets the audience list ("aud").
		 *
		 * @param aud The audience list, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder audience(final @Nullable List<String> aud) {
			return claim("aud", aud != null ? List.copyOf(aud) : null);
		}


		/**
		 * Sets the expiration time ("exp").
		 *
		 * @param exp The expiration time, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder expirationTime(final @Nullable Date exp) {
			return claim("exp", exp);
		}


		/**
		 * Sets the issue time ("iat").
		 *
		 * @param iat The issue time, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder issueTime(final @Nullable Date iat) {
			return claim("iat", iat);
		}


		/**
		 * Sets the JWT ID ("jti").
		 *
		 * @param jti The JWT ID, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder jwtID(final @Nullable String jti) {
			return claim("jti", jti);
		}


		/**
		 * Sets a claim. Values must be JSON-compatible (strings,
		 * numbers, booleans, lists, maps, JSON-aware objects); "exp",
		 * "nbf" and "iat" take a date.
		 *
		 * @param name  The claim name. Must not be {@code null}.
		 * @param value The value, {@code null} to remove the claim.
		 *
		 * @return This builder.
		 */
		public Builder claim(final String name, final @Nullable Object value) {
			if (value == null) {
				claims.remove(name);
			} else {
				claims.put(name, value);
			}
			return this;
		}


		/**
		 * Builds the claims set.
		 *
		 * @return The claims set.
		 */
		public JWTClaimsSet build() {
			return new JWTClaimsSet(new LinkedHashMap<>(claims));
		}
	}


	private JWTClaimsSet(final Map<String, Object> claims) {
		this.claims = Collections.unmodifiableMap(claims);
	}


	/**
	 * Returns all claims.
	 *
	 * @return The claims, unmodifiable; "exp", "nbf" and "iat" as dates.
	 */
	public Map<String, Object> getClaims() {
		return claims;
	}


	/**
	 * Returns a claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The value, {@code null} if absent.
	 */
	public @Nullable Object getClaim(final String name) {
		return claims.get(name);
	}


	/**
	 * Returns a string claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The string, {@code null} if absent.
	 *
	 * @throws ParseException If the claim isn't a string.
	 */
	public @Nullable String getStringClaim(final String name)
		throws ParseException {
		Object v = claims.get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		throw new ParseException("The " + name + " claim is not a string", 0);
	}


	/**
	 * Returns a string list claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The string list, {@code null} if absent.
	 *
	 * @throws ParseException If the claim isn't a list of strings.
	 */
	public @Nullable List<String> getStringListClaim(final String name)
		throws ParseException {
		Object v = claims.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof List<?> list)) {
			throw new ParseException("The " + name + " claim is not a list", 0);
		}
		List<String> out = new ArrayList<>(list.size());
		for (Object item: list) {
			if (! (item instanceof String s)) {
				throw new ParseException("The " + name + " claim is not a list of strings", 0);
			}
			out.add(s);
		}
		return out;
	}


	/**
	 * Returns a JSON object claim.
	 *
	 * @param name The claim name. Must not be {@code null}.
	 *
	 * @return The JSON object, {@code null} if absent.
	 *
	 * @throws ParseException If the claim isn't a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public @Nullable Map<String, Object> getJSONObjectClaim(final String name)
		throws ParseException {
		Object v = claims.get(name);
		if (v == null || v instanceof Map) {
			return (Map<String, Object>) v;
		}
		throw new ParseException("The " + name + " claim is not a JSON object", 0);
	}


	/**
	 * Returns the expiration time ("exp").
	 *
	 * @return The expiration time, {@code null} if absent.
	 */
	public @Nullable Date getExpirationTime() {
		return getDate("exp");
	}


	/**
	 * Returns the not-before time ("nbf").
	 *
	 * @return The not-before time, {@code null} if absent.
	 */
	public @Nullable Date getNotBeforeTime() {
		return getDate("nbf");
	}


	/**
	 * Returns a date claim, held as a date, or as a number of seconds
	 * when a builder was given one.
	 */
	private @Nullable Date getDate(final String name) {
		Object v = claims.get(name);
		if (v instanceof Date date) {
			return date;
		} else if (v instanceof Number n) {
			return DateUtils.fromSecondsSinceEpoch(n.longValue());
		}
		return null;
	}


	/**
	 * Returns the JSON object of this claims set, with the dates as
	 * seconds since the epoch.
	 *
	 * @return The JSON object.
	 */
	public Map<String, Object> toJSONObject() {
		Map<String, Object> o = new LinkedHashMap<>();
		for (Map.Entry<String, Object> en: claims.entrySet()) {
			if (en.getValue() instanceof Date date) {
				o.put(en.getKey(), DateUtils.toSecondsSinceEpoch(date));
			} else {
				o.put(en.getKey(), en.getValue());
			}
		}
		return o;
	}


	/**
	 * Returns the JSON object string of this claims set.
	 */
	@Override
	public String toString() {
		return net.minidev.json.JSONObject.toJSONString(toJSONObject());
	}


	/**
	 * Parses a claims set from its JSON text.
	 *
	 * @param s The JSON text. Must not be {@code null}.
	 *
	 * @return The claims set.
	 *
	 * @throws ParseException If not a JSON object, or a date claim isn't
	 *                        a number.
	 */
	public static JWTClaimsSet parse(final String s)
		throws ParseException {
		Map<String, Object> json = JSONObjectUtils.parse(s);
		Map<String, Object> claims = new LinkedHashMap<>();
		for (Map.Entry<String, Object> en: json.entrySet()) {
			if (en.getValue() == null) {
				continue;
			}
			if (DATE_CLAIMS.contains(en.getKey())) {
				if (! (en.getValue() instanceof Number n)) {
					throw new ParseException("The " + en.getKey() + " claim is not a number", 0);
				}
				claims.put(en.getKey(), DateUtils.fromSecondsSinceEpoch(n.longValue()));
			} else {
				claims.put(en.getKey(), en.getValue());
			}
		}
		return new JWTClaimsSet(claims);
	}
}
