/*
 * Converts the fields shared by all authorizations between a ReadOnlyBaseAuthorization and a
 * DynamoDB attribute map with short attribute names. toItem always writes the subject, client ID,
 * the refresh-token and encryption flags and both lifetimes, and leaves out absent or empty
 * optional values; toBaseAuthorization reverses this, treating a missing attribute as a value that
 * was never set. Refresh token settings other than the flag and lifetime are written and read only
 * when the authorization issues refresh tokens. AuthorizationRecordTransformer calls both methods
 * and puts its own attributes on top of the result.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import software.amazon.awssdk.enhanced.dynamodb.EnhancedType;
import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Base authorization transformer for use with DynamoDB.
 */
class BaseAuthorizationTransformer {

	
	/**
	 * Converts an authorization record to the equivalent DynamoDB item.
	 *
	 * @param baseAuthorization The read-only base authorization record. Must not be {@code null}.
	 *
	 * @return The DynamoDB item.
	 */
	static Map<String, AttributeValue> toItem(final ReadOnlyBaseAuthorization baseAuthorization) {
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();
		
		b.putString("sub", baseAuthorization.getSubject().getValue());
		b.putString("cid", baseAuthorization.getClientID().getValue());
		
		if (baseAuthorization.getActor() != null) {
			b.putString("act", baseAuthorization.getActor().getSubject().getValue());
		}
		
		// Null or empty scopes are left out rather than stored as an empty list; the same holds
		// for the saved scope, audience, claim names and locales below.
		if (CollectionUtils.isNotEmpty(baseAuthorization.getScope())) {
			b.putList("scp", baseAuthorization.getScope().toStringList(), EnhancedType.of(String.class));
		}
		
		if (CollectionUtils.isNotEmpty(baseAuthorization.getSavedScope())) {
			b.putList("scs", baseAuthorization.getSavedScope().toStringList(), EnhancedType.of(String.class));
		}
		
		b.putBoolean("irt", baseAuthorization.issuesRefreshToken());
		
		// The refresh token lifetime is always written, with an absent lifetime stored as -1; on
		// read it is restored only when "irt" is true.
		b.putNumber("rtl", baseAuthorization.getRefreshTokenLifetime().orElse(-1L));
		
		if (baseAuthorization.issuesRefreshToken()) {
			
			// Written only when positive, so a zero or negative maximum idle time is not stored
			// and is left unset on read.
			if (baseAuthorization.getRefreshTokenMaxIdleTime() > 0) {
				b.putNumber("rtm", baseAuthorization.getRefreshTokenMaxIdleTime());
			}
			
			// Only a true rotation flag is stored; the reader turns a missing "rtr" into
			// Optional.of(false), so an empty Optional written here reads back as false.
			if (baseAuthorization.rotatesRefreshToken().orElse(false)) {
				b.putBoolean("rtr", true);
			}
			
			if (baseAuthorization.allowsIDTokenRefresh()) {
				b.putBoolean("idr", true);
			}
		}
		
		// The access token lifetime must be present, since Optional.get throws
		// NoSuchElementException when it is empty.
		b.putNumber("atl", baseAuthorization.getAccessTokenLifetime().get());
		
		// The encoding is stored as "S" or "I"; any other value, including null, writes no "ate"
		// attribute and leaves the encoding unset on read.
		if (TokenEncoding.SELF_CONTAINED.equals(baseAuthorization.getAccessTokenEncoding())) {
			b.putString("ate", "S");
		} else if (TokenEncoding.IDENTIFIER.equals(baseAuthorization.getAccessTokenEncoding())) {
			b.putString("ate", "I");
		}
		
		if (baseAuthorization.getAccessTokenJWSAlg() != null) {
			b.putString("ata", baseAuthorization.getAccessTokenJWSAlg().getName());
		}
		
		// The encryption flag is always written and read back with getBoolean.
		b.putBoolean("atc", baseAuthorization.issuesEncryptedAccessToken());
		
		// Only the pairwise subject type is recorded, as "PW"; any other type is not stored and is
		// left unset on read.
		if (SubjectType.PAIRWISE.equals(baseAuthorization.getAccessTokenSubjectType())) {
			b.putString("ats", "PW");
		}
		
		if (baseAuthorization.getIssuer() != null) {
			b.putString("iss", baseAuthorization.getIssuer().getValue());
		}
		
		if (baseAuthorization.getIssueDate() != null) {
			// Stored as whole epoch seconds, so the fraction of a second is lost on the round
			// trip.
			b.putNumber("iat", baseAuthorization.getIssueDate().getEpochSecond());
		}
		
		if (CollectionUtils.isNotEmpty(baseAuthorization.getAudienceList())) {
			b.putList("aud", Audience.toStringList(baseAuthorization.getAudienceList()), EnhancedType.of(String.class));
		}
		
		if (CollectionUtils.isNotEmpty(baseAuthorization.getClaimNames())) {
			// The claim name sets are copied into lists in their iteration order; toSet restores
			// them into a LinkedHashSet, which keeps that order.
			b.putList("clm", List.copyOf(baseAuthorization.getClaimNames()), EnhancedType.of(String.class));
		}
		
		if (CollectionUtils.isNotEmpty(baseAuthorization.getSavedClaimNames())) {
			b.putList("cls", List.copyOf(baseAuthorization.getSavedClaimNames()), EnhancedType.of(String.class));
		}
		
		if (CollectionUtils.isNotEmpty(baseAuthorization.getClaimsLocales())) {
			b.putList("cll", LangTagUtils.toStringList(baseAuthorization.getClaimsLocales()), EnhancedType.of(String.class));
		}
		
		if (baseAuthorization.getClaimsData() != null) {
			// JSON objects are stored as DynamoDB JSON documents and parsed back with
			// JSONObjectUtils.
			b.putJson("cld", baseAuthorization.getClaimsData().toJSONString());
		}
		
		if (baseAuthorization.getPresetUserInfoClaims() != null) {
			b.putJson("uip", baseAuthorization.getPresetUserInfoClaims().toJSONString());
		}
		
		if (baseAuthorization.getData() != null) {
			b.putJson("dat", baseAuthorization.getData().toJSONString());
		}
		
		return b.build().toMap();
	}
	
	
	static ReadOnlyBaseAuthorization toBaseAuthorization(final Map<String, AttributeValue> item)
		throws ParseException {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			BaseAuthorization baseAuthorization =
				new BaseAuthorization(
					new Subject(d.getString("sub")),
					new ClientID(d.getString("cid"))
				);
			
			if (d.isPresent("act")) {
				baseAuthorization.setActor(new Actor(new Subject(d.getString("act"))));
			}
			
			baseAuthorization.setScope(Scope.parse(d.getList("scp", EnhancedType.of(String.class))));
			
			baseAuthorization.setSavedScope(Scope.parse(d.getList("scs", EnhancedType.of(String.class))));
			
			// Records read through this class are always marked long-lived.
			baseAuthorization.setLongLived(true);
			
			// "irt" decides whether the refresh token attributes are read at all; when it is
			// false, any stored "rtl", "rtm", "rtr" or "idr" is ignored.
			baseAuthorization.setIssuesRefreshToken(d.getBoolean("irt"));
			
			if (baseAuthorization.issuesRefreshToken()) {
				
				if (d.isPresent("rtl")) {
					// A stored -1, written for an absent lifetime, is passed on here as -1.
					baseAuthorization.setRefreshTokenLifetime(d.getNumber("rtl").longValue());
				}
				
				if (d.isPresent("rtm")) {
					baseAuthorization.setRefreshTokenMaxIdle(d.getNumber("rtm").longValue());
				}
				
				if (d.isPresent("rtr")) {
					baseAuthorization.setRotatesRefreshToken(Optional.of(d.getBoolean("rtr")));
				} else {
					baseAuthorization.setRotatesRefreshToken(Optional.of(false));
				}
				
				if (d.isPresent("idr")) {
					baseAuthorization.setAllowsIDTokenRefresh(d.getBoolean("idr"));
				}
			}
			
			if (d.isPresent("atl")) {
				baseAuthorization.setAccessTokenLifetime(d.getNumber("atl").longValue());
			}
			
			String tokenEncodingKeyword = d.getString("ate");
			// Matched case-insensitively; a keyword other than "S" or "I" leaves the access token
			// encoding unset.
			if ("S".equalsIgnoreCase(tokenEncodingKeyword)) {
				baseAuthorization.setAccessTokenEncoding(TokenEncoding.SELF_CONTAINED);
			} else if ("I".equalsIgnoreCase(tokenEncodingKeyword)) {
				baseAuthorization.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
			}
			
			if (d.isPresent("ata")) {
				baseAuthorization.setAccessTokenJWSAlg(JWSAlgorithm.parse(d.getString("ata")));
			}
			
			baseAuthorization.setIssuesEncryptedAccessToken(d.getBoolean("atc"));
			
			String subjectTypeKeyword = null;
			// Guarded by isPresent, so a missing "ats" leaves the keyword null and the subject
			// type unset.
			if (d.isPresent("ats")) {
				subjectTypeKeyword = d.getString("ats");
			}
			if ("PW".equalsIgnoreCase(subjectTypeKeyword)) {
				baseAuthorization.setAccessTokenSubjectType(SubjectType.PAIRWISE);
			}
			
			if (d.isPresent("iss")) {
				baseAuthorization.setIssuer(new Issuer(d.getString("iss")));
			}
			
			if (d.isPresent("iat")) {
				baseAuthorization.setIssueDate(Instant.ofEpochSecond(d.getNumber("iat").longValue()));
			}
			
			baseAuthorization.setAudienceList(Audience.create(d.getList("aud", EnhancedType.of(String.class))));
			
			baseAuthorization.setClaimNames(toSet(d.getList("clm", EnhancedType.of(String.class))));
			
			baseAuthorization.setSavedClaimNames(toSet(d.getList("cls", EnhancedType.of(String.class))));
			
			// The list attributes are passed on as read, so absent attributes reach the setters
			// and toSet as null, not as empty collections.
			baseAuthorization.setClaimsLocales(LangTagUtils.parseLangTagList(d.getList("cll", EnhancedType.of(String.class))));
			
			if (d.isPresent("cld")) {
				baseAuthorization.setClaimsData(JSONObjectUtils.parse(d.getJson("cld")));
			}
			
			if (d.isPresent("uip")) {
				baseAuthorization.setPresetUserInfoClaims(JSONObjectUtils.parse(d.getJson("uip")));
			}
			
			if (d.isPresent("dat")) {
				baseAuthorization.setData(JSONObjectUtils.parse(d.getJson("dat")));
			}
			
			return baseAuthorization;
			
		} catch (ParseException e) {
			// A ParseException is rethrown unchanged, and any other exception is wrapped below, so
			// callers see only ParseException.
			throw e;
		} catch (Exception e) {
			throw new ParseException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Converts a list to a set. A {@code null} list results in a
	 * {@code null} set, an empty list in an empty set.
	 *
	 * @param list The list to convert. May be {@code null}.
	 * @param <T>  The type of items in the list.
	 *
	 * @return The corresponding set, {@code null} if the list is
	 *         {@code null}.
	 */
	static <T> Set<T> toSet(final List<T> list) {
		
		// A null list maps to null, keeping "not set" distinct from an empty set.
		if (list == null) {
			return null;
		}
		
		if (list.isEmpty()) {
			return Collections.emptySet();
		}
		
		// A LinkedHashSet keeps the list order and drops repeats, so [a, b, a] becomes {a, b}.
		return new LinkedHashSet<>(list);
	}
}
