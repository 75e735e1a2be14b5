/*
 * Starts a cache manager from the web app's DynamoDB configuration, with a random table prefix,
 * and runs each cache's item transformer through a full cycle. reload() puts an entry with a
 * lifespan, evicts it from memory, loads it back through the store, checks the lifespan survived,
 * then removes it and checks nothing is left; expires() puts an entry with a 300 ms lifespan and
 * checks it is gone once that has passed. The tests cover long-lived authorisations, identifier
 * access tokens, pending codes of both grant types, revocation journal events and expended tokens.
 * AUTHZ_JSON supplies the common fields that each test completes.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.function.Function;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import org.infinispan.Cache;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The DynamoDB item transformers, run by the DynamoDB store on the caches
 * of WEB-INF/infinispan-dynamodb.xml (with a table prefix of their own):
 * each entry is written, loaded back from the store, deleted and, where the
 * transformer keeps a TTL, expires.
 */
class DynamoDBTransformersTest {


	/**
	 * Shared by every test: created once before them all and stopped once after.
	 */
	private static EmbeddedCacheManager cacheManager;


	/**
	 * A base authorisation with most of the fields the items hold.
	 */
	private static final String AUTHZ_JSON = "{\"sub\":\"" + UUID.randomUUID() + "\",\"cid\":\"c1\",\"act\":{\"sub\":\"a1\"}," +
		"\"scp\":[\"openid\",\"email\"],\"scs\":[\"openid\"],\"lng\":true,\"irt\":true,\"rtl\":3600,\"rtm\":600,\"rtr\":true," +
		"\"idr\":true,\"atl\":600,\"ate\":\"IDENTIFIER\",\"ata\":\"ES256\",\"atc\":true,\"ats\":\"PAIRWISE\"," +
		"\"iss\":\"https://c2id.com\",\"iat\":1700000000,\"aud\":[\"a\",\"b\"],\"clm\":[\"email\"],\"cls\":[\"name\"]," +
		"\"cll\":[\"en\",\"de\"],\"cld\":{\"x\":1},\"uip\":{\"y\":\"z\"},\"dat\":{\"d\":true}";


	/**
	 * Loads the configuration file from the source tree, so the tests run from the project root.
	 */
	@BeforeAll
	static void start()
		throws Exception {

		// Replaces the element text authz_ with test_, 32 hex digits and an underscore, so each
		// run writes to tables of its own.
		String xml = Files.readString(Path.of("src/main/webapp/WEB-INF/infinispan-dynamodb.xml"))
			.replace(">authz_<", ">test_" + UUID.randomUUID().toString().replace("-", "") + "_<");
		cacheManager = new DefaultCacheManager(new ByteArrayInputStream(xml.getBytes()));
	}


	@AfterAll
	static void stop() {

		// Stops the caches only; the prefixed tables are left in place.
		cacheManager.stop();
	}


	/**
	 * Puts an entry, drops it from memory, loads it back from the store,
	 * then removes it and checks the store has it no more.
	 *
	 * @return The entry loaded from the store.
	 */
	private static <K, V> CacheEntry<K, V> reload(final String map, final K key, final V value, final long lifespan) {

		// Caches are named "authzStore." plus the map name, e.g. "authzStore.codeMap".
		Cache<K, V> cache = cacheManager.getCache("authzStore." + map);
		cache.put(key, value, lifespan, MILLISECONDS);
		// Eviction drops only the in-memory copy, so the next read has to come from the store.
		cache.evict(key);
		// The full entry is read, not just the value, for its lifespan; -1 marks an entry without
		// expiry.
		CacheEntry<K, V> loaded = cache.getAdvancedCache().getCacheEntry(key);
		assertNotNull(loaded);
		assertEquals(lifespan, loaded.getLifespan());
		cache.remove(key);
		// A miss here shows the store deleted the item and not just the memory copy.
		assertNull(cache.get(key));
		return loaded;
	}


	/**
	 * Puts an entry with a short lifespan and checks that the store lets
	 * it expire (reload checks that the store keeps the lifespan).
	 */
	private static <K, V> void expires(final String map, final K key, final V value)
		throws InterruptedException {

		Cache<K, V> cache = cacheManager.getCache("authzStore." + map);
		// The entry is evicted at once, so only the store's own expiry can make the read 400 ms
		// later miss.
		cache.put(key, value, 300, MILLISECONDS);
		cache.evict(key);
		Thread.sleep(400);
		assertNull(cache.get(key));
	}


	@Test
	void longLivedAuthorization()
		throws Exception {

		// AUTHZ_JSON leaves its object open; each test appends its own fields and the closing
		// brace.
		ModifiableAuthorizationRecord record = ModifiableAuthorizationRecord.parse(JSONObjectUtils.parse(AUTHZ_JSON + ",\"rti\":1700000001,\"uat\":1700000002}"));
		// A legacy refresh token built from the record's subject, actor and client.
		record.setRefreshToken(LegacyRefreshTokenCodec.generate(record.getSubject(), record.getActor(), record.getClientID()));
		// Lifespan -1, as long-lived authorisations are stored without expiry.
		ModifiableAuthorizationRecord loaded = reload("longLivedAuthzMap", new AuthorizationKey(record, null), record, -1L).getValue();
		assertEquals(record, loaded);
	}


	@Test
	void identifierAccessToken()
		throws Exception {

		AccessTokenAuthorization authz = AccessTokenAuthorizationSupport.parse(AUTHZ_JSON + ",\"exp\":1800000000,\"jti\":\"j1\",\"sik\":\"s1\",\"oth\":{\"o\":1}}");
		// Access token authorisations are compared through their JSON strings.
		Function<AccessTokenAuthorization, String> json = a -> AccessTokenAuthorizationSupport.toJSONObject(a).toJSONString();
		AccessTokenKey key = new AccessTokenKey(new Identifier(UUID.randomUUID().toString()), null);
		assertEquals(json.apply(authz), json.apply(reload("idAccessTokenMap", key, authz, 60_000L).getValue()));
		expires("idAccessTokenMap", key, authz);
	}


	@Test
	void pendingCode()
		throws Exception {

		Authorization authz = Authorization.parse(AUTHZ_JSON + ",\"rur\":\"https://example.com/cb\",\"cch\":\"E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM\",\"ccm\":\"S256\"}");
		// The grant type is part of the key, so the same authorisation is stored once per grant
		// type.
		for (GrantType grantType: new GrantType[]{GrantType.AUTHORIZATION_CODE, GrantType.CIBA}) {
			AuthorizationCodeKey key = new AuthorizationCodeKey(new Base64URL(UUID.randomUUID().toString()), grantType, null);
			assertEquals(authz, reload("codeMap", key, authz, 60_000L).getValue());
			expires("codeMap", key, authz);
		}
	}


	@Test
	void revocationEvents() {

		// Whole seconds, so the instant read back can equal ts.
		Instant ts = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		Subject sub = new Subject(UUID.randomUUID().toString());
		// Events for a subject, an actor, a client and one with subject, actor and client, each
		// stored as key with ts as value.
		for (RevocationEvent event: new RevocationEvent[]{
			new RevocationEvent(sub, null), new RevocationEvent(new Actor(sub), null), new RevocationEvent(new ClientID(sub.getValue()), null),
			new RevocationEvent(sub, new Actor(new Subject("a1")), new ClientID("c1"), null)}) {
			CacheEntry<RevocationEvent, Instant> loaded = reload("revocationJournalMap", event, ts, -1L);
			// Both key and value have to survive the round trip.
			assertEquals(event, loaded.getKey());
			assertEquals(ts, loaded.getValue());
		}
	}


	@Test
	void expendedToken()
		throws Exception {

		ExpendedTokenKeyWithTID key = new ExpendedTokenKeyWithTID(new ExpendedTokenKey(UUID.randomUUID().toString()), null);
		// Instants with millisecond parts, so stored values must keep sub-second precision to
		// compare equal.
		ExpendedTokenValue value = new ExpendedTokenValue(ExpendedTokenType.REFRESH_TOKEN, Instant.ofEpochMilli(1700000000123L), Instant.ofEpochMilli(1700000000001L));
		assertEquals(value, reload("expendedTokenMap", key, value, 60_000L).getValue());
		expires("expendedTokenMap", key, value);
	}
}
