package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Revocation journal.
 */
@ThreadSafe
public class RevocationJournal {


	/**
	 * The Infinispan cache name to use.
	 */
	public final static String MAP_NAME = "authzStore.revocationJournalMap";


	/**
	 * The cache for the recent revocation events. Maps an exact tuple of
	 * (subject, delegated, client, tenant) to a revocation timestamp.
	 */
	private final Cache<RevocationEvent, Instant> journal;


	private final CacheWorkArounds<RevocationEvent,Instant> journalWorkArounds;


	/**
	 * The entry count resolver for the journal map.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new revocation journal.
	 *
	 * @param cacheManager The Infinispan cache manager.
	 */
	public RevocationJournal(final EmbeddedCacheManager cacheManager) {

		journal = cacheManager.getCache(MAP_NAME);
		journalWorkArounds = new CacheWorkArounds<>(journal);
		countResolver = new EntryCountResolver(journal);

		Loggers.MAIN_LOG.info("[AS0237] Revocation journal map entry count strategy: {}", countResolver.getStrategy());
	}
	
	
	/**
	 * Adds a revocation event to the journal.
	 *
	 * @param revocationEvent The revocation event to add. Must not be
	 *                        {@code null}.
	 * @param timestamp       The timestamp to use for the revocation
	 *                        event, {@code null} to use the current time.
	 */
	public void putRevocationEvent(final RevocationEvent revocationEvent, @Nullable final Instant timestamp) {
		// One entry per exact event key. A later put replaces the earlier timestamp even when the
		// new one is older.
		journal.put(revocationEvent, timestamp != null ? timestamp : Instant.now());
	}
	
	
	
	/**
	 * Gets any existing revocation timestamp for the specified event.
	 *
	 * @param revocationEvent The revocation event. Must not be
	 *                        {@code null}.
	 *
	 * @return The revocation timestamp, {@code null} if none.
	 */
	@SuppressWarnings("nullness")
	@Nullable
	Instant getTimeStamp(final RevocationEvent revocationEvent) {

		// Any cache error is logged and treated as no revocation for this key, so the check can
		// still pass.
		try {
			// Calls Infinispan cluster
			return journal.get(revocationEvent);
		} catch (Exception e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0271] Error retrieving timestamp for revocation event, ignoring: {}", e.getMessage(), e);
			return null;
		}
	}
	
	
	/**
	 * Checks for token revocation.
	 *
	 * @param tokenAuthz     The access token authorisation. Must not be
	 *                       {@code null}.
	 * @param tenantId       The tenant ID to include in the journal
	 *                       lookup. May be {@code null} for tenant-less
	 *                       operation.
	 * @param checkBiasSec   If a timestamp comparison check is requested,
	 *                       the check bias in seconds. A check bias of 10
	 *                       will extend the most recent timestamp value
	 *                       with up to 10 seconds worth of revocation
	 *                       events.
	 *
	 * @return The token revocation check.
	 */
	public TokenRevocationCheck checkForRevocation(final AccessTokenAuthorization tokenAuthz,
						       @Nullable final TID tenantId,
						       final int checkBiasSec) {

		// For a pairwise subject type the journal is looked up by the local subject, not the
		// subject carried in the token.
		Subject localSubject = SubjectType.PAIRWISE.equals(tokenAuthz.getSubjectType()) ? tokenAuthz.getLocalSubject() : tokenAuthz.getSubject();

		return checkForRevocation(
			localSubject,
			tokenAuthz.getActor(),
			tokenAuthz.getClientID(),
			tokenAuthz.getIssueTime(),
			checkBiasSec,
			tenantId);
	}


	/**
	 * Checks for token revocation.
	 *
	 * @param localSubject  The local subject.
	 * @param actor         The actor.
	 * @param clientID      The client ID.
	 * @param issueTime     The issue/authentication time (of the OpenID
	 *                      Connect authorisation).
	 * @param checkBiasSec  If a timestamp comparison check is requested,
	 *                      the check bias in seconds. A check bias of 10
	 *                      will extend the most recent timestamp value
	 *                      with up to 10 seconds worth of revocation
	 *                      events.
	 * @param tenantId      The tenant ID to include in the journal
	 *                      lookup. May be {@code null} for tenant-less
	 *                      operation.
	 *
	 * @return The token revocation check.
	 */
	public TokenRevocationCheck checkForRevocation(@Nullable final Subject localSubject,
						       @Nullable final Actor actor,
						       @Nullable final ClientID clientID,
						       @Nullable final Instant issueTime,
						       final int checkBiasSec,
						       @Nullable final TID tenantId) {

		// The most recent timestamp builds up across the steps below, and each step compares the
		// running maximum. A step only fails when its own lookup pushes the biased maximum past
		// the issue time, because earlier values were already checked. A null issue time fails as
		// soon as any timestamp is found.
		MostRecentInstant mostRecentRevocationTs = new MostRecentInstant(checkBiasSec);

		journalWorkArounds.clearCacheIfStateless();

		// Whether a revocation event is after the token issue time, taking
		// into account the allowed error bias with respect to subject and
		// client ID recency

		if (localSubject != null) {
			mostRecentRevocationTs.update(getTimeStamp(new RevocationEvent(localSubject, tenantId)));
			if (mostRecentRevocationTs.isAfter(issueTime)) {
				// Reports the unbiased timestamp, not the biased one used in the comparison.
				return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.SUBJECT, mostRecentRevocationTs.getValue());
			}
		}

		if (actor != null) {
			mostRecentRevocationTs.update(getTimeStamp(new RevocationEvent(actor, tenantId)));
			if (mostRecentRevocationTs.isAfter(issueTime)) {
				return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.ACTOR, mostRecentRevocationTs.getValue());
			}
		}

		if (clientID != null) {
			mostRecentRevocationTs.update(getTimeStamp(new RevocationEvent(clientID, tenantId)));
			if (mostRecentRevocationTs.isAfter(issueTime)) {
				return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.CLIENT_ID, mostRecentRevocationTs.getValue());
			}
		}

		// The exact key is looked up only when both subject and client ID are known. The actor may
		// be null in that key.
		if (localSubject != null && clientID != null) {
			mostRecentRevocationTs.update(getTimeStamp(new RevocationEvent(localSubject, actor, clientID, tenantId)));
		}

		// Without the exact lookup the value is unchanged from the last step, so this check cannot
		// fail.
		if (mostRecentRevocationTs.isAfter(issueTime)) {
			// Revoked at precisely this subject + actor + client ID
			return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.EXACT_AUTHZ, mostRecentRevocationTs.getValue());
		}

		return TokenRevocationCheck.pass();
	}


	/**
	 * Gets all revocation events held in the journal for the specified
	 * tenant.
	 *
	 * @param consumer The consumer to accept the revocation events.
	 * @param tenantID The tenant ID to filter the revocation events.
	 *                 Use {@code null} for tenant-less operation.
	 */
	public void getAll(final Consumer<RevocationEntry> consumer, @Nullable final TID tenantID) {
		
		// Walks every entry in the cache. A null tenant matches only tenant-less events.
		journal.forEach((revocationEvent, instant) -> {
			if (Objects.equals(tenantID, revocationEvent.getTenantID())) {
				consumer.accept(new RevocationEntry(revocationEvent, instant));
			}
		});
	}
	
	
	/**
	 * Returns the count of the revocation events held in the journal for
	 * the specified tenant.
	 *
	 * <p>This operation iterates over the full set of retained revocation
	 * events.
	 *
	 * @param tenantID The tenant ID. Use {@code null} for tenant-less
	 *                 operation.
	 *
	 * @return The revocation event count.
	 */
	public int getCount(@Nullable final TID tenantID) {

		// Unlike getAll(), a null tenant here returns the count for all tenants, not only
		// tenant-less events.
		if (tenantID == null) {
			return getTotalCount();
		}

		// Atomic holder because the lambda cannot assign a local variable.
		AtomicInteger counter = new AtomicInteger();

		journalWorkArounds.clearCacheIfStateless();

		journal.keySet().forEach(event -> {
			if (tenantID.equals(event.getTenantID())) {
				counter.incrementAndGet();
			}
		});

		return counter.get();
	}
	
	
	/**
	 * Returns the total count of the revocation events held in the
	 * journal. For a distributed or clustered cache this count is an
	 * approximation.
	 *
	 * @return The revocation event count.
	 */
	public int getTotalCount() {
		return countResolver.getCount();
	}
	
	
	/**
	 * Clears the journal of all revocation events for the specified
	 * tenant.
	 *
	 * @param tenantID The tenant ID. Use {@code null} for tenant-less
	 *                 operation.
	 */
	public void clear(@Nullable final TID tenantID) {

		// A null tenant removes every event, including those of other tenants.
		if (tenantID == null) {
			// No tenant, clear all
			journal.clear();
			return;
		}

		// Removals are started asynchronously and not awaited, so entries may still be present
		// when this method returns.
		journal.forEach((event, instant) -> {
			if (tenantID.equals(event.getTenantID())) {
				journal.removeAsync(event);
			}
		});
	}
}
