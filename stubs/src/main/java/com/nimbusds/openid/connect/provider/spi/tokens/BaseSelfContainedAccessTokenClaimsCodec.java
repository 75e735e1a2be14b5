/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.tokens;


import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base self-contained access token claims codec. Encodes and decodes the
 * registered JWT claims of an access token authorisation: "sub", "act",
 * "exp", "iat", "iss", "aud", "jti" and the "cnf" confirmations (mTLS
 * "x5t#S256", DPoP "jkt"). Subclasses add the other claims.
 */
public abstract class BaseSelfContainedAccessTokenClaimsCodec implements SelfContainedAccessTokenClaimsCodec {
	
	
	/**
	 * The names of the JWT claims that this base codec handles.
	 */
	public static final Set<String> SUPPORTED_CLAIM_NAMES = Set.of(
		"sub", "act", "exp", "iat", "iss", "aud", "jti", "cnf");
	
	
	/**
	 * Encodes the supported claims of an access token authorisation. The
	 * JWT has no "typ" header.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 * @param context    The encoder context. Must not be {@code null}.
	 *
	 * @return The JWT details.
	 */
	@Override
	public JWTDetails advancedEncode(final AccessTokenAuthorization tokenAuthz,
					 final TokenEncoderContext context) {
		
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();
		
		if (tokenAuthz.getSubject() != null) {
			builder.subject(tokenAuthz.getSubject().getValue());
		}
		if (tokenAuthz.getActor() != null) {
			builder.claim("act", tokenAuthz.getActor().toJSONObject());
		}
		if (tokenAuthz.getExpirationTime() != null) {
			builder.expirationTime(Date.from(tokenAuthz.getExpirationTime()));
		}
		if (tokenAuthz.getIssueTime() != null) {
			builder.issueTime(Date.from(tokenAuthz.getIssueTime()));
		}
		if (tokenAuthz.getIssuer() != null) {
			builder.issuer(tokenAuthz.getIssuer().getValue());
		}
		if (tokenAuthz.getAudienceList() != null && ! tokenAuthz.getAudienceList().isEmpty()) {
			builder.audience(Audience.toStringList(tokenAuthz.getAudienceList()));
		}
		if (tokenAuthz.getJWTID() != null) {
			builder.jwtID(tokenAuthz.getJWTID().getValue());
		}
		
		JSONObject cnf = new JSONObject();
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			cnf.putAll(tokenAuthz.getClientCertificateConfirmation().toJWTClaim().getValue());
		}
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			cnf.putAll(tokenAuthz.getJWKThumbprintConfirmation().toJWTClaim().getValue());
		}
		if (! cnf.isEmpty()) {
			builder.claim("cnf", cnf);
		}
		
		JWTClaimsSet claimsSet = builder.build();
		
		return new JWTDetails() {
			@Override
			public @Nullable JOSEObjectType getType() {
				return null;
			}
			
			
			@Override
			public JWTClaimsSet getJWTClaimsSet() {
				return claimsSet;
			}
		};
	}
	
	
	/**
	 * Decodes the supported claims of a JWT into an access token
	 * authorisation. Other claims are ignored.
	 *
	 * @param claimsSet The JWT claims set. Must not be {@code null}.
	 * @param context   The codec context. Must not be {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws TokenDecodeException If a claim is invalid.
	 */
	public AccessTokenAuthorization decode(final JWTClaimsSet claimsSet,
					       final TokenCodecContext context)
		throws TokenDecodeException {
		
		MutableAccessTokenAuthorization authz = new MutableAccessTokenAuthorization();
		
		try {
			String sub = claimsSet.getStringClaim("sub");
			if (sub != null) {
				authz.withSubject(new Subject(sub));
			}
			
			authz.withActor(Actor.parseTopLevel(claimsSet.getClaims()));
			authz.withExpirationTime(toInstant("exp", claimsSet.getClaim("exp")));
			authz.withIssueTime(toInstant("iat", claimsSet.getClaim("iat")));
			
			String iss = claimsSet.getStringClaim("iss");
			if (iss != null) {
				authz.withIssuer(new Issuer(iss));
			}
			
			List<String> aud = toStringList(claimsSet.getClaim("aud"));
			if (aud != null && ! aud.isEmpty()) {
				authz.withAudienceList(Audience.create(aud));
			}
			
			String jti = claimsSet.getStringClaim("jti");
			if (jti != null) {
				authz.withJWTID(new JWTID(jti));
			}
			
			Map<String, Object> cnf = claimsSet.getJSONObjectClaim("cnf");
			if (cnf != null) {
				JSONObject cnfObject = new JSONObject(cnf);
				authz.withClientCertificateConfirmation(X509CertificateConfirmation.parseFromConfirmationJSONObject(cnfObject));
				authz.withJWKThumbprintConfirmation(JWKThumbprintConfirmation.parseFromConfirmationJSONObject(cnfObject));
			}
			
		} catch (java.text.ParseException | ParseException e) {
			throw new TokenDecodeException("Couldn't decode JWT claim: " + e.getMessage(), e);
		}
		
		return authz;
	}
	
	
	/**
	 * Decodes the claims of JWT details with {@link #decode}.
	 *
	 * @param jwtDetails The JWT details. Must not be {@code null}.
	 * @param context    The codec context. Must not be {@code null}.
	 *
	 * @return The access token authorisation.
	 *
	 * @throws TokenDecodeException If a claim is invalid.
	 */
	@Override
	public AccessTokenAuthorization advancedDecode(final JWTDetails jwtDetails,
						       final TokenCodecContext context)
		throws TokenDecodeException {
		
		return decode(jwtDetails.getJWTClaimsSet(), context);
	}
	
	
	/**
	 * Converts a date claim value, a {@link Date} or a number of seconds
	 * since the epoch, to an instant.
	 */
	private static @Nullable Instant toInstant(final String name, final @Nullable Object value)
		throws ParseException {
		
		if (value == null) {
			return null;
		}
		if (value instanceof Date date) {
			return date.toInstant();
		}
		if (value instanceof Number number) {
			return Instant.ofEpochSecond(number.longValue());
		}
		throw new ParseException("Invalid " + name + " claim");
	}
	
	
	/**
	 * Converts an audience claim value, a string or a list of strings, to
	 * a string list.
	 */
	private static @Nullable List<String> toStringList(final @Nullable Object value)
		throws ParseException {
		
		if (value == null) {
			return null;
		}
		if (value instanceof String s) {
			return List.of(s);
		}
		if (value instanceof List<?> list) {
			List<String> strings = new ArrayList<>(list.size());
			for (Object item: list) {
				if (! (item instanceof String s)) {
					throw new ParseException("Invalid aud claim");
				}
				strings.add(s);
			}
			return strings;
		}
		throw new ParseException("Invalid aud claim");
	}
}
