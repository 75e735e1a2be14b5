/*
 * Restarts the web app on a chosen database through system properties and checks that its caches
 * persist through the SQL record transformers. Each test writes entries in one run, restarts, and
 * reads them back from the tables; the first also matches records by subject, actor and client and
 * deletes them, and the second checks that entries past their expiry don't load and are purged.
 * Tests for PostgreSQL and MariaDB are skipped unless their JDBC URLs are set, and the web app is
 * put back on the build's database after all tests.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.StoreFixtures;
import com.nimbusds.authzstore.rest.CacheManagerLauncher;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.TenantContext;
import org.infinispan.manager.EmbeddedCacheManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The store's five caches persisted through their SQL record transformers
 * (and the authorisation query executor), as the web app starts them from
 * its infinispan.xml, pointed at the database by the system properties that
 * the README names: on H2, and on PostgreSQL and MariaDB where the build
 * names their JDBC URLs (system properties authzStore.test.postgresUrl and
 * authzStore.test.mariadbUrl, see .ci/run).
 */
class SQLPersistenceTest {


	/**
	 * The properties that point the web app at a database and name its SQL dialect.
	 */
	private static final String URL = "authzStore.sql.url", DIALECT = "authzStore.sql.dialect";


	/**
	 * Read at class load, before any test changes it, so restoreWebApp can put it back.
	 */
	private static final String BUILD_URL = System.getProperty(URL);


	/**
	 * The JDBC URL in use, for rows() to count table rows directly.
	 */
	private String url;


	/**
	 * Restarts the web app on the build's database.
	 */
	@AfterAll
	static void restoreWebApp()
		throws Exception {

		// Without a build URL the property is cleared, not left on the last tested database.
		if (BUILD_URL != null) {
			System.setProperty(URL, BUILD_URL);
		} else {
			System.clearProperty(URL);
		}
		System.clearProperty(DIALECT);
		TestWebApp.stop();
		TestWebApp.start();
	}


	/**
	 * Restarts the web app, pointed at the database, and returns its
	 * store.
	 */
	private InspectableAuthorizationStore restart(final String db)
		throws Exception {

		url = switch (db) {
			// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive with no open connection, so
			// its data outlives a restart.
			case "H2" -> "jdbc:h2:mem:sql-persistence-test;DB_CLOSE_DELAY=-1";
			case "POSTGRES" -> System.getProperty("authzStore.test.postgresUrl");
			default -> System.getProperty("authzStore.test.mariadbUrl");
		};
		// Aborts the test as skipped, not failed, when no URL is set; H2 always has one.
		assumeTrue(url != null, "No JDBC URL for " + db);
		// MariaDB runs with the MYSQL dialect; H2 and POSTGRES name their own.
		System.setProperty(DIALECT, "MARIADB".equals(db) ? "MYSQL" : db);
		System.setProperty(URL, url);
		// The caches go down with the web app, so after a restart every read comes from the
		// tables.
		TestWebApp.stop();
		return TestWebApp.store();
	}


	/**
	 * extraJSON, when not empty, starts with a comma and adds fields to the object.
	 */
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

		// COUNT(*) returns exactly one row, read by its first column.
		try (Connection con = DriverManager.getConnection(url); ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getLong(1);
		}
	}


	@ParameterizedTest
	@ValueSource(strings = {"H2", "POSTGRES", "MARIADB"})
	void entriesLoadMatchAndDeleteAfterRestart(final String db)
		throws Exception {

		// A fresh suffix on every name, so rows left in a shared database by other runs don't
		// match.
		String id = UUID.randomUUID().toString();
		Subject sub = new Subject("alice-" + id), carol = new Subject("carol-" + id);
		ClientID cid = new ClientID("client-" + id);
		Actor act = new Actor(new Subject("admin-" + id));
		ExpendedTokenKey expended = new ExpendedTokenKey(id);

		InspectableAuthorizationStore store = restart(db);
		TenantContext tenant = TestWebApp.tenant();
		// Long-lived with an actor and a refresh token, so the record is matchable by subject,
		// actor and client.
		AccessToken accessToken = issue(store, authz(sub, cid, ",\"act\":{\"sub\":\"" + act.getSubject() + "\"},\"lng\":true,\"irt\":true"));
		AuthorizationCode code = store.putAndGetAuthorizationCode(authz(carol, cid, ""), tenant);
		// Revoking all of carol's records writes a journal entry to check after the restart.
		store.revokeAll(carol, r -> {}, tenant);
		store.getExpendedTokenRegistry().put(expended, ExpendedTokenType.REFRESH_TOKEN, Instant.now().plusSeconds(600), null, null);

		store = restart(db);
		tenant = TestWebApp.tenant();
		AuthorizationRecord record = store.get(sub, act, cid, tenant);
		assertEquals(List.of("openid"), record.getScope().toStringList());
		assertNotNull(record.getRefreshToken());
		List<AuthorizationRecord> matches = new ArrayList<>();
		// Each of the three queries should find alice's single record, giving three matches.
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
		// The access token, code and authorisation must each read as absent after removal.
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

		String id = UUID.randomUUID().toString();
		ClientID cid = new ClientID("client-" + id);
		ExpendedTokenKey expended = new ExpendedTokenKey(id);

		InspectableAuthorizationStore store = restart(db);
		TenantContext tenant = TestWebApp.tenant();
		// The auth request ID, the access token ("atl" of 1) and the expended token all expire
		// after about a second.
		AuthRequestID authReqID = store.getGenericCodeGenerator().generateAuthRequestID(cid, Instant.now().plusSeconds(1), tenant);
		store.put(authReqID, authz(new Subject("bob-" + id), cid, ""), 1, tenant);
		AccessToken accessToken = issue(store, authz(new Subject("dave-" + id), cid, ",\"atl\":1"));
		store.getExpendedTokenRegistry().put(expended, ExpendedTokenType.REFRESH_TOKEN, Instant.now().plusSeconds(1), null, null);
		// Tables whose row counts must fall once expired entries are purged.
		List<String> tables = List.of(PendingAuthorizationCodeTransformer.TABLE_NAME, IDAccessTokenTransformer.TABLE_NAME, ExpendedTokenTransformer.TABLE_NAME);
		List<Long> before = new ArrayList<>();
		for (String table: tables) {
			before.add(rows(table));
		}
		// Three seconds, well past every one-second expiry.
		Thread.sleep(3000);

		store = restart(db);
		tenant = TestWebApp.tenant();
		// Expired entries must not load even though their rows are still in the tables.
		assertNull(store.get(authReqID, tenant));
		assertNull(store.inspect(accessToken, false, null, tenant));
		assertFalse(store.getExpendedTokenRegistry().isExpended(expended, ExpendedTokenType.REFRESH_TOKEN, null, null));

		// A fresh start, to reach the running cache manager through the servlet context.
		EmbeddedCacheManager manager = (EmbeddedCacheManager) TestWebApp.start().getServletContext().getAttribute(CacheManagerLauncher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		for (String cache: List.of("authzStore.codeMap", "authzStore.idAccessTokenMap", "authzStore.expendedTokenMap")) {
			// Runs expiration at once instead of waiting for the scheduled reaper, so expired rows
			// are deleted now.
			manager.getCache(cache).getAdvancedCache().getExpirationManager().processExpiration();
		}
		for (int i = 0; i < tables.size(); i++) {
			// Each table must have fewer rows than before the wait; the table name is the failure
			// message.
			assertTrue(rows(tables.get(i)) < before.get(i), tables.get(i));
		}
	}
}
