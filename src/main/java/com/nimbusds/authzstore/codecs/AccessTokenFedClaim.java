package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Immutable combo of ID token / access token claim name and destination /
 * source.
 */
@Immutable
public class AccessTokenFedClaim {
	
	
	/**
	 * The ID token or access token claim target.
	 */
	public enum Target {
		
		
		/**
		 * Top-level (regular claim, not 'uip' or 'dat').
		 */
		TOP_LEVEL("access_token:"),
		
		
		/**
		 * user info preset claim, source for OIDC UserInfo or access token
		 * 'uip' claim.
		 */
		UIP("access_token:uip:"),
		
		
		/**
		 * data claim, source for access token 'dat' claim.
		 */
		DAT("access_token:dat:");
		
		
		/**
		 * The claim name prefix.
		 */
		private final String prefix;
		
		
		/**
		 * Creates a new claim name target.
		 * 
		 * @param prefix The claim name prefix. Not {@code null}.
		 */
		Target(final String prefix) {
			this.prefix = prefix;
		}
		
		
		/**
		 * Returns the claim name prefix.
		 *
		 * @return The prefix.
		 */
		public String getPrefix() {
			return prefix;
		}
	}
	
	
	/**
	 * Filters out the claim names with an access token target prefix.
	 *
	 * @param claimNames The claim names. May be {@code null}.
	 *
	 * @return The regular claim names, {@code null} if none specified.
	 */
	public static @Nullable Set<String> filterRegularClaims(@Nullable final Set<String> claimNames) {
		
		// Null in gives null out, keeping "none specified" apart from an empty result set.
		if (claimNames == null) {
			return null;
		}
		
		Set<String> filtered = new HashSet<>();
		
		for (String claimName: claimNames) {
			// Null elements are skipped, not copied.
			if (claimName == null) {
				continue;
			}
			
			// "access_token:" is itself a prefix of the uip and dat prefixes, so any name starting
			// with those already fails the first test.
			if (! claimName.startsWith(Target.TOP_LEVEL.getPrefix()) &&
				! claimName.startsWith(Target.UIP.getPrefix()) &&
				! claimName.startsWith(Target.DAT.getPrefix())) {
				filtered.add(claimName);
			}
		}
		
		return filtered;
	}
	
	
	/**
	 * The ID token or access token claim, without 'uip' or 'dat' prefix.
	 */
	private final String name;
	
	
	/**
	 * The ID token 'uip' or 'dat' access token claim target.
	 */
	private final Target target;
	
	
	/**
	 * Creates a new ID token or access token claim and destination
	 * combo.
	 *
	 * @param name   The ID token or access token claim. Not
	 *               {@code null}. Must not include a
	 *               {@link Target#getPrefix() prefix}.
	 * @param target The ID token or access token claim target. Not
	 *               {@code null}.
	 */
	public AccessTokenFedClaim(final String name, final Target target) {
		
		// Checked only with assertions enabled; otherwise a null is stored as given.
		assert name != null;
		this.name = name;
		
		assert target != null;
		this.target = target;
	}
	
	
	/**
	 * Returns the ID token or access token claim name, without 'uip' or 'dat'
	 * prefix.
	 *
	 * @return The claim name.
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * Returns the ID token or access token claim target.
	 *
	 * @return The target.
	 */
	public Target getTarget() {
		return target;
	}
	
	
	@Override
	public String toString() {
		// Rebuilds the spec string, e.g. UIP with "full_name" gives "access_token:uip:full_name",
		// which parse maps back to the same name and target.
		return getTarget().getPrefix() + getName();
	}
	
	
	/**
	 * Parses a new immutable ID token or access token claim source spec from
	 * the specified string.
	 *
	 * <p>Example for adding a custom 'full_name' claim, prefixed with
	 * 'access_token:uip:' (user info preset / source), to a new built access
	 * token:
	 *
	 * <pre>
	 * client = new Client(...);
	 * client.setAccessTokenType(AccessTokenType.JWT);
	 * client.setAccessTokenJWSAlg(JWSAlgorithm.RS384);
	 * client.setTokenClaims(Set.of("access_token:uip:full_name", "access_token:uip:apps", "access_token:dat:registered_user"));
	 * </pre>
	 *
	 * @param spec The string specification. May be {@code null}.
	 *
	 * @return The access token claim source specification or {@code null} if
	 *         the string didn't match the expected format.
	 */
	public static @Nullable AccessTokenFedClaim parse(@Nullable final String spec) {
		
		if (StringUtils.isBlank(spec)) {
			return null;
		}
		
		// UIP and DAT must be tested before TOP_LEVEL. "access_token:" also matches
		// "access_token:uip:x", which would otherwise parse as the top-level claim "uip:x".
		if (spec.startsWith(Target.UIP.getPrefix())) {
			// cut off the prefix
			String claimName =  spec.substring(Target.UIP.getPrefix().length());
			
			// A blank remainder falls through to the next prefix test instead of returning null.
			if (StringUtils.isNotBlank(claimName)) {
				return new AccessTokenFedClaim(claimName, Target.UIP);
			}
		}
		
		if (spec.startsWith(Target.DAT.getPrefix())) {
			// cut off the prefix
			String claimName =  spec.substring(Target.DAT.getPrefix().length());
			
			if (StringUtils.isNotBlank(claimName)) {
				return new AccessTokenFedClaim(claimName, Target.DAT);
			}
		}
		
		if (spec.startsWith(Target.TOP_LEVEL.getPrefix())) {
			// cut off the prefix
			String claimName =  spec.substring(Target.TOP_LEVEL.getPrefix().length());
			
			if (StringUtils.isNotBlank(claimName)) {
				return new AccessTokenFedClaim(claimName, Target.TOP_LEVEL);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Parses a set of ID token or access token claim source specs from the
	 * specified set of strings.
	 *
	 * @param claimNames The claim names to process. May be {@code null} or
	 *                   empty.
	 *
	 * @return The ID token or access token claim source specifications.
	 */
	public static Set<AccessTokenFedClaim> filter(final @Nullable Set<String> claimNames) {
		
		// Null or empty input yields an immutable empty set.
		if (CollectionUtils.isEmpty(claimNames)) {
			return Collections.emptySet();
		}
		
		Set<AccessTokenFedClaim> filtered = new HashSet<>();
		
		// Strings without a recognised prefix, or with a blank name after it, are dropped. The
		// class keeps Object identity equality, so duplicate strings give separate instances in
		// the set.
		for (String claimName: claimNames) {
			AccessTokenFedClaim atClaim = parse(claimName);
			if (atClaim != null) {
				filtered.add(atClaim);
			}
		}
		
		return filtered;
	}
	
	
	/**
	 * Returns the claim names of the specified claim source specs.
	 *
	 * @param atClaims The access token claim source specs. Not
	 *                  {@code null}.
	 *
	 * @return The claim names.
	 */
	public static Set<String> getClaimNames(final Set<AccessTokenFedClaim> atClaims) {
		
		// Collected into a set, so the same name under several targets yields one entry.
		Set<String> names = new HashSet<>();
		
		for (AccessTokenFedClaim spec: atClaims) {
			names.add(spec.getName());
		}
		
		return names;
	}
}
