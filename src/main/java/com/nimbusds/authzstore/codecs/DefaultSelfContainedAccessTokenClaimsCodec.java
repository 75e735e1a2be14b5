/*
 * Converts an access token authorization to and from a JWT claims set, adding to the standard
 * claims written and read by the base codec. A codec property picks one of three profiles. The
 * profile fixes the expected "typ" header, whether client ID and scope go in "cid"/"scp" or
 * "client_id"/"scope", and which claim names count as built-in. Encoding adds the profile's
 * claims, copies filtered client metadata, moves filtered authorization data to the top level,
 * appends other top-level parameters whose names are not built-in, and then compresses "clm".
 * Decoding checks "typ", reverses these mappings, decompresses "clm" and gathers every claim
 * outside the profile as another top-level parameter.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.config.MatchingStringFilter;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.BaseSelfContainedAccessTokenClaimsCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.ClaimNamesCompressor;
import com.nimbusds.openid.connect.provider.spi.tokens.JWTDetails;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenCodecContext;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.thetransactioncompany.util.PropertyParseException;

import java.security.ProviderException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default self-contained access token claims codec implementation.
 */
@ThreadSafe
public class DefaultSelfContainedAccessTokenClaimsCodec extends BaseSelfContainedAccessTokenClaimsCodec {
	

	/** JWT claims profile */
	static class Profile {
	
		static final Profile C2ID_V1_1;
		static final Profile C2ID_V1_0;
		static final Profile OAUTH;
		
		static {
			// Built-in names shared by all profiles: the base codec's supported names plus the
			// custom claims this codec writes. Encoding refuses to let other parameters overwrite
			// these names, and decoding does not treat them as other parameters.
			Set<String> commonClaimNames = new HashSet<>(BaseSelfContainedAccessTokenClaimsCodec.SUPPORTED_CLAIM_NAMES);
			commonClaimNames.addAll(Set.of("ats", "clm", "cll", "cld", "uip", "sik", "dat"));
			
			// Both c2id profiles share one name set and differ only in their "typ" header.
			Set<String> c2idProfileClaimNames = new HashSet<>(commonClaimNames);
			c2idProfileClaimNames.add("cid");
			c2idProfileClaimNames.add("scp");
			
			C2ID_V1_1 = new Profile(
				"c2id-1.1",
				new JOSEObjectType("at+jwt"),
				Collections.unmodifiableSet(c2idProfileClaimNames));
			
			
			// A null type means encoding sets no "typ" header, and decoding rejects any token that
			// carries one.
			C2ID_V1_0 = new Profile(
				"c2id-1.0",
				null,
				Collections.unmodifiableSet(c2idProfileClaimNames));
			
			Set<String> oauthProfileClaimNames = new HashSet<>(commonClaimNames);
			oauthProfileClaimNames.add("client_id");
			oauthProfileClaimNames.add("scope");
			
			OAUTH = new Profile(
				"oauth-1.0",
				new JOSEObjectType("at+jwt"),
				Collections.unmodifiableSet(oauthProfileClaimNames));
		}
		
		
		/**
		 * Matches the configured name ignoring case, so "OAUTH-1.0" selects OAUTH. An unset or
		 * unrecognised value such as "foo" falls back to c2id-1.1.
		 */
		static Profile from(final Properties codecProps) {
			
			String name = codecProps.getProperty("authzStore.accessToken.codec.jwt.profile");
			
			if (C2ID_V1_1.getName().equalsIgnoreCase(name)) {
				return C2ID_V1_1;
			}
			
			if (C2ID_V1_0.getName().equalsIgnoreCase(name)) {
				return C2ID_V1_0;
			}
			
			if (OAUTH.getName().equalsIgnoreCase(name)) {
				return OAUTH;
			}
			
			// Default profile
			return C2ID_V1_1;
		}
		
		
		private final String name;
		private final JOSEObjectType typ;
		private final Set<String> claimNames;
		
		Profile(final String name,
			final JOSEObjectType typ,
			final Set<String> claimNames) {
			this.name = Objects.requireNonNull(name);
			this.typ = typ;
			this.claimNames = Objects.requireNonNull(claimNames);
		}
		
		String getName() {
			return name;
		}
		
		JOSEObjectType getJWTType() {
			return typ;
		}
		
		Set<String> getClaimNames() {
			return claimNames;
		}

		/**
		 * Equality uses only the name, so comparisons with the constants in encode and decode work
		 * by profile name.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;

			if (o instanceof Profile) {
				Profile profile = (Profile) o;
				return getName().equals(profile.getName());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(getName());
		}
	}
	
	
	/**
	 * Data transform abstract class.
	 */
	abstract static class DataTransform {
		
		
		/** The matching string values filter */
		protected final MatchingStringFilter filter;
		
		
		/**
		 * Creates a new data transform.
		 *
		 * @param propName  The name of the codec properties that define
		 *                  the filter.
		 * @param codecProps The codec properties.
		 */
		DataTransform(final String propName, final Properties codecProps) {
			
			// A parse error in the filter properties becomes an unchecked ProviderException.
			// Because the transforms are built on each encode, a bad filter makes every encode
			// that reaches them fail.
			try {
				filter = new MatchingStringFilter(propName, codecProps);
				
			} catch (PropertyParseException e) {
				throw new ProviderException(e.getMessage(), e);
			}
		}
		
		
		/**
		 * Applies the transform to the specified data object.
		 *
		 * @param builder The builder of the JWT claims set to transform.
		 *                Must not be {@code null}.
		 * @param data    The data, {@code null} if none.
		 */
		abstract void apply(final JWTClaimsSet.Builder builder, final @Nullable JSONObject data);
	}
	
	
	/**
	 * Copy client data transform.
	 */
	static class ClientDataCopy extends DataTransform {
		
		
		/**
		 * Creates a new copy client data transform.
		 *
		 * @param codecProps The codec properties.
		 */
		public ClientDataCopy(final Properties codecProps) {
			super("authzStore.accessToken.codec.jwt.copyClientData", codecProps);
		}
		
		
		@Override
		void apply(final JWTClaimsSet.Builder builder, final @Nullable JSONObject data) {
			
			if (data == null) {
				return;
			}
			
			// Only the members selected by the configured filter are copied, each as a top-level
			// claim under the same name. The data object itself is left unchanged.
			List<String> memberNames = filter.filter(data.keySet());
			
			for (String memberName: memberNames) {
				builder.claim(memberName, data.get(memberName));
			}
		}
	}
	
	
	/**
	 * Move authorisation data transform.
	 */
	static class AuthzDataMove extends DataTransform {
		
		
		/**
		 * Creates a new move authorisation data transform.
		 *
		 * @param codecProps The codec properties.
		 */
		public AuthzDataMove(final Properties codecProps) {
			super("authzStore.accessToken.codec.jwt.moveAuthzData", codecProps);
		}
		
		
		@Override
		void apply(final JWTClaimsSet.Builder builder, final @Nullable JSONObject data) {
			
			if (data == null) {
				return;
			}
			
			// Matched members become top-level claims and are then removed from the given object.
			// For data {a:1,b:2} with a filter matching "a", the claim a=1 is set and the object
			// is left as {b:2}.
			List<String> memberNames = filter.filter(data.keySet());
			
			for (String memberName: memberNames) {
				builder.claim(memberName, data.get(memberName));
			}
			
			for (String key: memberNames) {
				data.remove(key);
			}
		}
	}
	
	
	public @Nullable JWTClaimsSet compressClaimNamesField(final JWTClaimsSet claimsSet,
							      final ClaimNamesCompressor compressor) {
		
		return processClaimNamesField(claimsSet, compressor, true);
	}
	
	
	public @Nullable JWTClaimsSet decompressClaimNamesField(final JWTClaimsSet claimsSet,
								final ClaimNamesCompressor compressor) {
		
		return processClaimNamesField(claimsSet, compressor, false);
	}
	
	
	/**
	 * Rewrites only the "clm" string list through the compressor and keeps every other claim. A
	 * claim set without "clm" is returned as it is. A "clm" that is not a string list throws
	 * StoreException.
	 */
	private JWTClaimsSet processClaimNamesField(final JWTClaimsSet claimsSet,
						    final ClaimNamesCompressor compressor,
						    final boolean compress) {
		
		if (claimsSet.getClaim("clm") == null) {
			// Nothing to do
			return claimsSet;
		}
		
		List<String> claimNames;
		
		try {
			claimNames = claimsSet.getStringListClaim("clm");
			
		} catch (ParseException e) {
			throw new StoreException(e.getMessage(), e);
		}
		
		return new JWTClaimsSet.Builder(claimsSet)
			.claim("clm", compress ? compressor.compress(claimNames) : compressor.decompress(claimNames))
			.build();
	}
	
	
	@Override
	public JWTDetails advancedEncode(final AccessTokenAuthorization tokenAuthz,
					 final TokenEncoderContext context) {
		
		Profile profile = Profile.from(context.getCodecProperties());
		
		// Starts from the base codec's claims and builds on top of them. Later claim() calls
		// replace any earlier value with the same name.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder(super.advancedEncode(tokenAuthz, context).getJWTClaimsSet());
		
		// Only the OAuth profile adds a default audience: if the authorization has no audience,
		// the issuer becomes "aud".
		if (profile.equals(Profile.OAUTH) && CollectionUtils.isEmpty(tokenAuthz.getAudienceList())) {
			// Set the JWT issuer as the default audience
			builder.audience(context.getIssuer().getValue());
		}
		
		if (tokenAuthz.getClientID() != null) {
			if (profile.equals(Profile.OAUTH)) {
				builder.claim("client_id", tokenAuthz.getClientID().getValue());
			} else {
				builder.claim("cid", tokenAuthz.getClientID().getValue());
			}
		}
		
		// OAuth writes scope as one space-delimited string, while the c2id profiles write a JSON
		// array of values. Decode parses each form to match.
		if (CollectionUtils.isNotEmpty(tokenAuthz.getScope())) {
		
			if (profile.equals(Profile.OAUTH)) {
				builder.claim("scope", tokenAuthz.getScope().toString());
			} else {
				builder.claim("scp", tokenAuthz.getScope().toStringList());
			}
		}
		
		if (SubjectType.PAIRWISE.equals(tokenAuthz.getSubjectType())) {
			// Stores the upper-cased pairwise type name. Decode compares it ignoring case and
			// treats its absence as public.
			builder.claim("ats", SubjectType.PAIRWISE.toString().toUpperCase());
		}
		
		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimNames())) {
			// Copied into a list so it serialises as a JSON array and can be compressed after the
			// build.
			builder.claim("clm", new ArrayList<>(tokenAuthz.getClaimNames()));
		}
		
		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimsLocales())) {
			// Locales are written as their language tag strings, which decode parses back with
			// LangTagUtils.
			List<String> localeValues = new ArrayList<>(tokenAuthz.getClaimsLocales().size());
			for (LangTag locale: tokenAuthz.getClaimsLocales()) {
				localeValues.add(locale.toString());
			}
			builder.claim("cll", localeValues);
		}
		
		if (tokenAuthz.getClaimsData() != null) {
			builder.claim("cld", tokenAuthz.getClaimsData());
		}
		
		if (tokenAuthz.getPresetClaims() != null) {
			builder.claim("uip", tokenAuthz.getPresetClaims());
		}
		
		if (tokenAuthz.getSubjectSessionKey() != null) {
			builder.claim("sik", tokenAuthz.getSubjectSessionKey());
		}
		
		if (context.getOIDCClientInformation() != null) {
			
			// Reads the client's custom "data" metadata field, which must be a JSON object for
			// this cast.
			JSONObject clientData = (JSONObject)context.getOIDCClientInformation().getMetadata().getCustomField("data");
			
			if (MapUtils.isNotEmpty(clientData)) {
				new ClientDataCopy(context.getCodecProperties()).apply(builder, clientData);
			}
		}
		
		if (tokenAuthz.getData() != null) {
			// Copies the data first so the move removes members from the copy and not from the
			// authorization. "dat" then holds only what was not moved, as an empty object if
			// everything was moved.
			JSONObject authzData = new JSONObject(tokenAuthz.getData());
			new AuthzDataMove(context.getCodecProperties()).apply(builder, authzData);
			builder.claim("dat", authzData);
		}
		
		if (tokenAuthz.getActor() != null) {
			builder.claim("act", tokenAuthz.getActor().toJSONObject());
		}
		
		// Other parameters are added last. Names in the profile's built-in set are skipped with a
		// warning, but names that match copied client data or moved authorization data replace
		// those claims.
		if (tokenAuthz.getOtherTopLevelParameters() != null) {
			for (Map.Entry<String, Object> en: tokenAuthz.getOtherTopLevelParameters().entrySet()) {
				if (profile.getClaimNames().contains(en.getKey())) {
					Loggers.AUTHZ_STORE_LOG.warn("[AS0550] Self-contained access token codec: Prevented overwrite of '{}' JWT claim", en.getKey());
					// Must not override built-in JWT claims
					continue;
				}
				builder.claim(en.getKey(), en.getValue());
			}
		}
		
		JWTClaimsSet claimsSet = builder.build();
		
		// Compression runs on the finished claim set, so only the emitted "clm" is compressed.
		claimsSet = compressClaimNamesField(claimsSet, context.getClaimNamesCompressor());
		
		JWTClaimsSet finalClaimsSet = claimsSet;
		
		// The JWT type comes from the profile and is null for c2id-1.0, which means no "typ"
		// header.
		return new JWTDetails() {
			@Override
			public JOSEObjectType getType() {
				return profile.getJWTType();
			}
			
			@Override
			public JWTClaimsSet getJWTClaimsSet() {
				return finalClaimsSet;
			}
		};
		
	}
	
	
	public AccessTokenAuthorization advancedDecode(final JWTDetails jwtDetails,
						       final TokenCodecContext context)
		throws TokenDecodeException {
		
		// The profile is resolved again from the codec properties, so encode and decode must be
		// configured with the same profile for tokens to round-trip.
		Profile profile = Profile.from(context.getCodecProperties());
		
		// Check "typ" header if a specific type is expected
		if (
			profile.getJWTType() != null &&
			! profile.getJWTType().equals(jwtDetails.getType())) {
			
			throw new TokenDecodeException("Invalid JWT 'typ' header: expected=" + profile.getJWTType() + " received=" + jwtDetails.getType());
		}
		
		// A profile with no type (c2id-1.0) rejects any token that carries a "typ" header.
		if (profile.getJWTType() == null && jwtDetails.getType() != null) {
			throw new TokenDecodeException("Invalid JWT 'typ' header: expected=null received=" + jwtDetails.getType());
		}
		
		JWTClaimsSet claimsSet = jwtDetails.getJWTClaimsSet();
		
		// The base codec decodes the standard claims. This codec then layers its own fields onto a
		// mutable copy.
		MutableAccessTokenAuthorization authz = new MutableAccessTokenAuthorization(super.decode(claimsSet, context));
		
		try {
			String cid;
			
			if (profile.equals(Profile.OAUTH)) {
				cid = claimsSet.getStringClaim("client_id");
			} else {
				cid = claimsSet.getStringClaim("cid");
			}
			
			if (cid != null) {
				authz.withClientID(new ClientID(cid));
			}
			
			Scope scope;
			if (profile.equals(Profile.OAUTH)) {
				scope = Scope.parse(claimsSet.getStringClaim("scope"));
			} else {
				scope = Scope.parse(claimsSet.getStringListClaim("scp"));
			}
			
			authz.withScope(scope);
			
			// Defaults to public, and switches to pairwise only when "ats" matches the pairwise
			// name ignoring case.
			SubjectType subjectType = SubjectType.PUBLIC;
			
			if (SubjectType.PAIRWISE.toString().equalsIgnoreCase(claimsSet.getStringClaim("ats"))) {
				subjectType = SubjectType.PAIRWISE;
			}
			
			authz.withSubjectType(subjectType);
			
			// Decompression produces a new claim set used only to read "clm". The other claims are
			// still read from the original set.
			List<String> clm = decompressClaimNamesField(claimsSet, context.getClaimNamesCompressor()).getStringListClaim("clm");
			
			if (CollectionUtils.isNotEmpty(clm)) {
				authz.withClaimNames(new HashSet<>(clm));
			}
			
			List<String> cll = claimsSet.getStringListClaim("cll");
			
			if (CollectionUtils.isNotEmpty(cll)) {
				authz.withClaimsLocales(LangTagUtils.parseLangTagList(cll));
			}
			
			// An absent or empty "cld", "uip" or "dat" object leaves the field unset.
			Map<String, Object> cld = claimsSet.getJSONObjectClaim("cld");
			
			if (MapUtils.isNotEmpty(cld)) {
				authz.withClaimsData(new JSONObject(cld));
			}
			
			Map<String, Object> uip = claimsSet.getJSONObjectClaim("uip");
			
			if (MapUtils.isNotEmpty(uip)) {
				authz.withPresetClaims(new JSONObject(uip));
			}
			
			String sidKeyString = claimsSet.getStringClaim("sik");
			
			if (StringUtils.isNotBlank(sidKeyString)) {
				authz.withSubjectSessionkey(sidKeyString);
			}
			
			Map<String, Object> dat = claimsSet.getJSONObjectClaim("dat");
			
			if (MapUtils.isNotEmpty(dat)) {
				authz.withData(new JSONObject(dat));
			}
			
			// Every claim outside the profile's built-in set becomes another top-level parameter.
			// This includes members moved out of authorization data or copied from client data
			// during encode, so a moved member "a" returns here and not inside "dat".
			Map<String, Object> otherTopLevelClaims = new HashMap<>();
			
			for (String claimName: claimsSet.getClaims().keySet()) {
				if (! profile.getClaimNames().contains(claimName)) {
					// Not a claim of the profile
					otherTopLevelClaims.put(claimName, claimsSet.getClaim(claimName));
				}
			}
			
			if (! otherTopLevelClaims.isEmpty()) {
				authz.withOtherTopLevelParameters(otherTopLevelClaims);
			}
		
		} catch (ParseException | LangTagException e) {
			throw new TokenDecodeException("Couldn't decode JWT claim: " + e.getMessage(), e);
		}
		
		return authz;
	}
}
