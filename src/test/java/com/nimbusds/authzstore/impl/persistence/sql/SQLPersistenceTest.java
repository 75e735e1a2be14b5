package com.nimbusds.authzstore.impl.persistence.sql;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.DefaultIdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.DefaultSelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.InfinispanAuthorizationStore;
import com.nimbusds.authzstore.impl.StoreFixtures;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.TenantContext;
import org.infinispan.configuration.parsing.ParserRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The store's five caches persisted through their SQL record transformers
 * (and the authorisation query executor), as the web app's infinispan.xml
 * configures them: on H2, and on PostgreSQL and MariaDB where the build
 * names their JDBC URLs (system properties authzStore.test.postgresUrl and
 * authzStore.test.mariadbUrl, see .ci/run).
 */
class SQLPersistenceTest {


	private EmbeddedCacheManager manager;


	private String url;


	@AfterEach
	void stopManager() {

		if (manager != null) {
			manager.stop();
			manager = null;
		}
	}


	/**
	 * The test stores took over the store registry and the metrics, which
	 * the JVM shares: a restarted web app takes them back.
	 */
	@AfterAll
	static void restartWebApp()
		throws Exception {

		TestWebApp.stop();
		TestWebApp.start();
	}


	/**
	 * Stops the running cache manager and starts a store on a new one
	 * from WEB-INF/infinispan.xml, pointed at the database.
	 */
	private InspectableAuthorizationStore restart(final String db)
		throws Exception {

		stopManager();
		url = switch (db) {
			case "H2" -> "jdbc:h2:mem:sql-persistence-test;DB_CLOSE_DELAY=-1";
			case "POSTGRES" -> System.getProperty("authzStore.test.postgresUrl");
			default -> System.getProperty("authzStore.test.mariadbUrl");
		};
		assumeTrue(url != null, "No JDBC URL for " + db);
		SPIInitContext spiCtx = new SPIInitContext(TestWebApp.start().getServletContext());
		Properties props = new Properties();
		props.setProperty("authzStore.sql.dialect", "MARIADB".equals(db) ? "MYSQL" : db);
		props.setProperty("authzStore.sql.url", url);
		manager = new DefaultCacheManager(new ParserRegistry(getClass().getClassLoader(), false, props).parse(Path.of("src/main/webapp/WEB-INF/infinispan.xml")), true);
		return new InfinispanAuthorizationStore(new DefaultSelfContainedAccessTokenFacility(spiCtx), new DefaultIdentifierAccessTokenFacility(spiCtx), manager);
	}


	private static Authorization authz(final Subject sub, final ClientID cid, final String extraJSON)
		throws Exception {

		return Authorization.parse(JSONObjectUtils.parse("{\"sub\":\"" + sub + "\",\"cid\":\"" + cid + "\",\"scp\":[\"openid\"],\"ate\":\"IDENTIFIER\"" + extraJSON + "}"));
	}


	private static AccessToken issue(final InspectableAuthorizationStore store, final Authorization authz)
		throws Exception {

		return StoreFixtures.at(store.putAndGetTokens(authz, TokenBinding.NONE, new TokenEncoderSPIContext(), TestWebApp.tenant()));
	}


	private long rows(final String table)
		throws Exception {

		try (Connection con = DriverManager.getConnection(url); ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getLong(1);
		}
	}


	@ParameterizedTest
	@ValueSource(strings = {"H2", "POSTGRES", "MARIADB"})
	void entriesLoadMatchAndDeleteAfterRestart(final String db)
		throws Exception {

		TenantContext tenant = TestWebApp.tenant();
		String id = UUID.randomUUID().toString();
		Subject sub = new Subject("alice-" + id), carol = new Subject("carol-" + id);
		ClientID cid = new ClientID("client-" + id);
		Actor act = new Actor(new Subject("admin-" + id));
		ExpendedTokenKey expended = new ExpendedTokenKey(id);

		InspectableAuthorizationStore store = restart(db);
		AccessToken accessToken = issue(store, authz(sub, cid, ",\"act\":{\"sub\":\"" + act.getSubject() + "\"},\"lng\":true,\"irt\":true"));
		AuthorizationCode code = store.putAndGetAuthorizationCode(authz(carol, cid, ""), tenant);
		store.revokeAll(carol, r -> {}, tenant);
		store.getExpendedTokenRegistry().put(expended, ExpendedTokenType.REFRESH_TOKEN, Instant.now().plusSeconds(600), null, null);

		store = restart(db);
		AuthorizationRecord record = store.get(sub, act, cid, tenant);
		assertEquals(List.of("openid"), record.getScope().toStringList());
		assertNotNull(record.getRefreshToken());
		List<AuthorizationRecord> matches = new ArrayList<>();
		store.getAll(sub, matches::add, tenant);
		store.getAll(act, matches::add, tenant);
		store.getAll(cid, matches::add, tenant);
		assertEquals(3, matches.size());
		matches.forEach(m -> assertEquals(sub, m.getSubject()));
		assertEquals(sub, store.inspect(accessToken, false, null, tenant).getSubject());
		assertEquals(carol, store.get(code, tenant).getSubject());
		List<Subject> revoked = new ArrayList<>();
		store.getRevocations(e -> revoked.add(e.getEvent().getSubject()), tenant);
		assertTrue(revoked.contains(carol));
		assertTrue(store.getExpendedTokenRegistry().isExpended(expended, ExpendedTokenType.REFRESH_TOKEN, null, null));

		// Removed entries stay away: the next read misses the cache and goes to the table
		store.inspect(accessToken, true, null, tenant);
		assertNull(store.inspect(accessToken, false, null, tenant));
		store.revokeAuthorizationCode(code, tenant);
		assertNull(store.get(code, tenant));
		store.revoke(sub, act, cid, tenant);
		assertNull(store.get(sub, act, cid, tenant));
	}


	@ParameterizedTest
	@ValueSource(strings = {"H2", "POSTGRES", "MARIADB"})
	void expiredEntriesAreNotLoadedAndArePurged(final String db)
		throws Exception {

		TenantContext tenant = TestWebApp.tenant();
		String id = UUID.randomUUID().toString();
		ClientID cid = new ClientID("client-" + id);
		ExpendedTokenKey expended = new ExpendedTokenKey(id);

		InspectableAuthorizationStore store = restart(db);
		AuthRequestID authReqID = store.getGenericCodeGenerator().generateAuthRequestID(cid, Instant.now().plusSeconds(1), tenant);
		store.put(authReqID, authz(new Subject("bob-" + id), cid, ""), 1, tenant);
		AccessToken accessToken = issue(store, authz(new Subject("dave-" + id), cid, ",\"atl\":1"));
		store.getExpendedTokenRegistry().put(expended, ExpendedTokenType.REFRESH_TOKEN, Instant.now().plusSeconds(1), null, null);
		List<String> tables = List.of(PendingAuthorizationCodeTransformer.TABLE_NAME, IDAccessTokenTransformer.TABLE_NAME, ExpendedTokenTransformer.TABLE_NAME);
		List<Long> before = new ArrayList<>();
		for (String table: tables) {
			before.add(rows(table));
		}
		Thread.sleep(3000);

		store = restart(db);
		assertNull(store.get(authReqID, tenant));
		assertNull(store.inspect(accessToken, false, null, tenant));
		assertFalse(store.getExpendedTokenRegistry().isExpended(expended, ExpendedTokenType.REFRESH_TOKEN, null, null));

		for (String cache: List.of("authzStore.codeMap", "authzStore.idAccessTokenMap", "authzStore.expendedTokenMap")) {
			manager.getCache(cache).getAdvancedCache().getExpirationManager().processExpiration();
		}
		for (int i = 0; i < tables.size(); i++) {
			assertTrue(rows(tables.get(i)) < before.get(i), tables.get(i));
		}
	}
}
