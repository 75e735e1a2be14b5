/*
 * Issues access tokens through the StoreFixtures helpers and reads them back with inspect,
 * covering the identifier and self-contained encodings. The JWT profile property is switched with
 * TestWebApp.withProperty, which scopes the change to the lambda, so a token issued inside can be
 * inspected again outside. Tests that pass a TokenEncoderSPIContext feed claims from a stub claims
 * source and check where each claim lands after inspection.
 */
package com.nimbusds.authzstore.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import net.minidev.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.nimbusds.authzstore.impl.StoreFixtures.*;
import static com.nimbusds.oauth2.sdk.token.TokenEncoding.IDENTIFIER;
import static com.nimbusds.oauth2.sdk.token.TokenEncoding.SELF_CONTAINED;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Access tokens minted and read by the web app's store: identifier and
 * self-contained, encrypted, JWT claim profiles, claim-name compression,
 * pairwise subjects and claims from a claims source.
 */
public class InfinispanAuthorizationStoreAccessTokenTest {


	/**
	 * Property that selects the JWT claim profile of self-contained access tokens.
	 */
	private static final String PROFILE = "authzStore.accessToken.codec.jwt.profile";


	/**
	 * The fixture's record for the given encoding, with both of the fixture's flags false.
	 */
	private static Authorization authz(final TokenEncoding enc) {
		return StoreFixtures.authz(enc, false, false);
	}


	/**
	 * Parses the token as a signed JWT, so it works only for unencrypted self-contained tokens.
	 */
	private static JWTClaimsSet jwtClaims(final AccessToken at)
		throws Exception {
		return SignedJWT.parse(at.getValue()).getJWTClaimsSet();
	}


	/**
	 * Stub claims source: enabled as given, advertises no supported claims, and answers each
	 * request by applying the function to the requested names. A test can therefore record the
	 * names, return null or throw.
	 */
	private static AdvancedClaimsSource claimsSource(final boolean enabled, final Function<Set<String>, UserInfo> claims) {
		return new AdvancedClaimsSource() {
			@Override
			public UserInfo getClaims(final Subject sub, final Set<String> names, final List<LangTag> langTags, final ClaimsSourceRequestContext ctx) {
				return claims.apply(names);
			}

			@Override
			public Set<String> supportedClaims() {
				return Set.of();
			}

			@Override
			public boolean isEnabled() {
				return enabled;
			}
		};
	}


	@Test
	public void identifierAccessTokenLookedUpByKeyWithHMAC() throws Exception {
		Authorization a = authz(IDENTIFIER);
		AccessToken at = at(issue(a));
		AccessTokenAuthorization found = inspect(at);
		assertEquals(a.getSubject(), found.getSubject());
		assertEquals(a.getClientID(), found.getClientID());
		assertEquals(a.getScope(), found.getScope());
		// The part before the first dot is the token's key; repeating it in place of the second
		// part gives a token whose HMAC does not match, which inspect must reject with null.
		String key = at.getValue().split("\\.")[0];
		assertNull(inspect(new TypelessAccessToken(key + "." + key)));
	}


	@Test
	public void selfContainedAccessTokenSignedAndVerified() throws Exception {
		Authorization a = authz(SELF_CONTAINED);
		AccessToken at = at(issue(a));
		SignedJWT jwt = SignedJWT.parse(at.getValue());
		assertEquals(new JOSEObjectType("at+jwt"), jwt.getHeader().getType());
		assertEquals(a.getSubject().getValue(), jwt.getJWTClaimsSet().getStringClaim("sub"));
		assertEquals(a.getClientID().getValue(), jwt.getJWTClaimsSet().getStringClaim("cid"));
		assertEquals(List.of("openid", "email"), jwt.getJWTClaimsSet().getStringListClaim("scp"));
		assertEquals(a.getScope(), inspect(at).getScope());
		// Pasting the signature of a second token onto the first token's header and payload must
		// fail verification.
		String other = at(issue(a)).getValue();
		String spliced = at.getValue().substring(0, at.getValue().lastIndexOf('.')) + other.substring(other.lastIndexOf('.'));
		assertNull(inspect(new TypelessAccessToken(spliced)));
	}


	@Test
	public void encryptedAccessTokenIsDirectJWE() throws Exception {
		Authorization a = authz(SELF_CONTAINED);
		a.setIssuesEncryptedAccessToken(true);
		AccessToken at = at(issue(a));
		JWEObject jwe = JWEObject.parse(at.getValue());
		// Direct encryption with a shared key (alg dir) and A128GCM content encryption, with no
		// key wrapping.
		assertEquals(JWEAlgorithm.DIR, jwe.getHeader().getAlgorithm());
		assertEquals(EncryptionMethod.A128GCM, jwe.getHeader().getEncryptionMethod());
		assertEquals(a.getSubject(), inspect(at).getSubject());
	}


	@Test
	public void c2id10ProfileUntypedAndRefusedUnderAnother() throws Throwable {
		AtomicReference<AccessToken> at = new AtomicReference<>();
		TestWebApp.withProperty(PROFILE, "c2id-1.0", () -> {
			Authorization a = authz(SELF_CONTAINED);
			at.set(at(issue(a)));
			// The c2id-1.0 profile sets no typ header but keeps the cid claim.
			assertNull(SignedJWT.parse(at.get().getValue()).getHeader().getType());
			assertEquals(a.getClientID().getValue(), jwtClaims(at.get()).getStringClaim("cid"));
			assertEquals(a.getClientID(), inspect(at.get()).getClientID());
		});
		// Outside the block the default profile is back, and the c2id-1.0 token is no longer
		// accepted.
		assertNull(inspect(at.get()));
	}


	@Test
	public void oauthProfileClientIdScopeAndIssuerAudience() throws Throwable {
		TestWebApp.withProperty(PROFILE, "oauth-1.0", () -> {
			Authorization a = authz(SELF_CONTAINED);
			AccessToken at = at(issue(a));
			JWTClaimsSet claims = jwtClaims(at);
			assertEquals(a.getClientID().getValue(), claims.getStringClaim("client_id"));
			assertEquals("openid email", claims.getStringClaim("scope"));
			// Under oauth-1.0 the client goes in client_id, scope is a space-separated string and
			// aud is the tenant's issuer, whereas the default profile uses cid and scp.
			assertEquals(tenant().getIssuer().getValue(), claims.getClaim("aud"));
			assertNull(claims.getClaim("cid"));
			assertEquals(a.getClientID(), inspect(at).getClientID());
			assertEquals(a.getScope(), inspect(at).getScope());
		});
	}


	@Test
	public void claimNamesCompressedWithDictionary() throws Exception {
		Authorization a = authz(SELF_CONTAINED);
		a.setClaimNames(Set.of("email", "name", "address"));
		AccessToken at = at(issue(a));
		// email = 0, name = 2 in WEB-INF/claimsCompression.properties
		assertEquals(List.of("address", "!BQ"), jwtClaims(at).getStringListClaim("clm"));
		// Inspection expands the compressed names back to the original set.
		assertEquals(a.getClaimNames(), inspect(at).getClaimNames());
	}


	@Test
	public void pairwiseSubjectPerSectorLocalSubjectOnInspection() throws Exception {
		for (TokenEncoding enc: TokenEncoding.values()) {
			Authorization a = authz(enc);
			a.setAccessTokenSubjectType(SubjectType.PAIRWISE);
			// A pairwise subject needs an audience to pick the sector, so issuing without one
			// throws.
			assertThrows(IllegalArgumentException.class, () -> issue(a), "no audience for the sector");
			List<Subject> subjects = new ArrayList<>();
			// rs1 twice, then rs2: the same audience must yield the same pairwise subject and
			// another audience a different one, and none may equal the local subject.
			for (String rs: List.of("https://rs1.example.com", "https://rs1.example.com", "https://rs2.example.com")) {
				a.setAudienceList(List.of(new Audience(rs)));
				AccessTokenAuthorization found = inspect(at(issue(a)));
				assertEquals(SubjectType.PAIRWISE, found.getSubjectType());
				assertEquals(a.getSubject(), found.getLocalSubject());
				subjects.add(found.getSubject());
			}
			assertEquals(subjects.get(0), subjects.get(1));
			assertNotEquals(subjects.get(0), subjects.get(2));
			assertFalse(subjects.contains(a.getSubject()));
		}
	}


	@Test
	public void sourcedClaimsFedIntoTopLevelUipAndDat() throws Exception {
		JSONObject claims = new JSONObject(Map.of("sub", "x", "ext", "e", "name", "Alice", "grp", "admins", "email", "a@example.com"));
		for (TokenEncoding enc: TokenEncoding.values()) {
			Authorization a = authz(enc);
			// The access_token: prefix puts a claim at the token's top level, access_token:uip:
			// puts it into preset claims and access_token:dat: puts it into data; the plain
			// "email" stays in the claim names.
			a.setClaimNames(Set.of("email", "access_token:ext", "access_token:uip:name", "access_token:dat:grp"));
			a.setData(new JSONObject(Map.of("k", "v")));
			List<Set<String>> requested = new ArrayList<>();
			AccessToken at = at(issue(a, new TokenEncoderSPIContext(null, claimsSource(true, names -> {
				requested.add(names);
				return new UserInfo(claims);
			}))));
			// The source is called once, with the prefixes stripped; the sub and email it returns
			// are not placed in the token.
			assertEquals(List.of(Set.of("ext", "name", "grp")), requested);
			AccessTokenAuthorization found = inspect(at);
			assertEquals(Map.of("ext", "e"), found.getOtherTopLevelParameters());
			assertEquals(Map.of("name", "Alice"), found.getPresetClaims());
			// The sourced grp is merged with the data already on the record.
			assertEquals(Map.of("k", "v", "grp", "admins"), found.getData());
			assertEquals(Set.of("email"), found.getClaimNames());
		}
	}


	@Test
	public void sourcedClaimsDoNotOverwriteJWTClaims() throws Exception {
		Authorization a = authz(SELF_CONTAINED);
		// The sourced claims try to replace the token's own sub and cid; issuing must keep the
		// record's values.
		a.setClaimNames(Set.of("access_token:sub", "access_token:cid"));
		JSONObject forged = new JSONObject(Map.of("sub", "mallory", "cid", "mallory"));
		JWTClaimsSet claims = jwtClaims(at(issue(a, new TokenEncoderSPIContext(null, claimsSource(true, n -> new UserInfo(forged))))));
		assertEquals(a.getSubject().getValue(), claims.getStringClaim("sub"));
		assertEquals(a.getClientID().getValue(), claims.getStringClaim("cid"));
	}


	@Test
	public void disabledEmptyOrFailingClaimsSource() throws Exception {
		Authorization a = authz(IDENTIFIER);
		a.setClaimNames(Set.of("access_token:ext"));
		List<Set<String>> requested = new ArrayList<>();
		UserInfo claims = new UserInfo(new JSONObject(Map.of("sub", "x", "ext", "e")));
		// requested.add returns true, so an enabled source would return claims; a disabled one
		// must not be called at all.
		AccessToken at = at(issue(a, new TokenEncoderSPIContext(null, claimsSource(false, n -> requested.add(n) ? claims : null))));
		assertTrue(requested.isEmpty());
		assertNull(inspect(at).getOtherTopLevelParameters());
		// A source that returns null leaves no top-level parameters.
		assertNull(inspect(at(issue(a, new TokenEncoderSPIContext(null, claimsSource(true, n -> null))))).getOtherTopLevelParameters());
		// An exception from the source makes the issue fail with a StoreException.
		assertThrows(StoreException.class, () -> issue(a, new TokenEncoderSPIContext(null, claimsSource(true, n -> {
			throw new IllegalStateException("claims source down");
		}))));
	}
}
