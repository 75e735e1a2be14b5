package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.AdditionalExpendedCheck;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.tenants.manager.TID;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Ephemeral map of credentials that've been expended after one-time use, such
 * as authorization codes and refresh tokens.
 *
 * <ul>
 *     <li>The values may NOT be null.
 * </ul>
 */
@ThreadSafe
public class ExpendedTokenMap implements ExpendedTokenRegistry {


	/**
	 * The expended token map name.
	 */
	public static final String MAP_NAME = "authzStore.expendedTokenMap";


	/**
	 * The expended token map (one-time use authorization codes,
	 * OAuth 2.0 refresh tokens, etc.). Values normally have a max
	 * lifetime.
	 */
	private final Cache<ExpendedTokenKeyWithTID, ExpendedTokenValue> map;


	/**
	 * Cache work-arounds.
	 */
	private final CacheWorkArounds<ExpendedTokenKeyWithTID, ExpendedTokenValue> mapWorkArounds;


	/**
	 * Count strategy.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new ephemeral expended token map.
	 *
	 * @param cacheManager The cache manager to use. Must not be
	 *                     {@code null}.
	 */
	public ExpendedTokenMap(final EmbeddedCacheManager cacheManager) {

		// Every map here is looked up by MAP_NAME, so the name must match the cache configuration.
		// A missing definition leaves the map unconfigured.
		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);
		countResolver = new EntryCountResolver(map);
		Loggers.MAIN_LOG.info("[AS0330] Expended token map entry count strategy: {}", countResolver.getStrategy());
	}


	@Override
	public void put(final ExpendedTokenKey tokenKey,
			final ExpendedTokenType expendedTokenType,
			final Instant tokenExp,
			@Nullable final Instant tokenTsp,
			@Nullable final TID tid) {

		// Truncated to whole seconds, so the stored redemption time matches the second precision
		// that isExpended hands to the additional check.
		Instant now = DateUtils.nowWithSecondsPrecision().toInstant();

		ExpendedTokenKeyWithTID key = new ExpendedTokenKeyWithTID(tokenKey, tid);
		ExpendedTokenValue value = new ExpendedTokenValue(expendedTokenType, now, tokenTsp);

		// Whole seconds only; the fraction of a second is dropped. Example: now 10:00:00 and
		// tokenExp 10:05:30.7 give 330 seconds, so the entry expires up to a second before the
		// token.
		long lifespan = Duration.between(now, tokenExp).get(ChronoUnit.SECONDS);
		// The token expiry must not be before now. This check only runs with assertions enabled,
		// so a past expiry still reaches the cache as a negative lifespan.
		assert lifespan >= 0L;

		// A put for the same key and tenant overwrites the earlier value, including its redemption
		// time.
		map.put(key, value, lifespan, TimeUnit.SECONDS);
	}


	@Override
	public boolean isExpended(final ExpendedTokenKey tokenKey,
				  final ExpendedTokenType expendedTokenType,
				  @Nullable final AdditionalExpendedCheck additionalCheck,
				  @Nullable final TID tid) {

		// Runs before the read so a stateless setup does not answer from stale local entries.
		mapWorkArounds.clearCacheIfStateless();

		ExpendedTokenKeyWithTID key = new ExpendedTokenKeyWithTID(tokenKey, tid);
		ExpendedTokenValue value = map.get(key);

		if (value == null) {
			// Unknown token
			return false;
		}

		// The same key recorded under a different token type counts as not expended.
		if (! expendedTokenType.equals(value.getType())) {
			return false;
		}

		if (additionalCheck == null) {
			// Passed all checks
			return true;
		}

		// run additional check if implemented
		return additionalCheck.isExpended(
			Utils.withSecondPrecision(value.getTimestamp()),
			Utils.withSecondPrecision(value.getPreviousTimestamp()));
	}


	/**
	 * Gets all stored expended token keys for the specified tenant.
	 *
	 * @param consumer Consumer to receive all matching expended token
	 *                 keys.
	 * @param tid      The tenant ID, {@code null} if not specified.
	 */
	public void getStoredExpendedTokenKeys(final Consumer<ExpendedTokenKey> consumer,
					       @Nullable final TID tid) {

		mapWorkArounds.clearCacheIfStateless();

		// The key-set iterator must be closed, which try-with-resources does even when the
		// consumer throws.
		try (CloseableIterator<ExpendedTokenKeyWithTID> iterator = map.keySet().iterator()) {

			while (iterator.hasNext()) {

				ExpendedTokenKeyWithTID key = iterator.next();

				// A null tid passes keys of every tenant. The tenant is dropped from what the
				// consumer receives, so same-named keys of different tenants look alike.
				if (tid != null && ! tid.equals(key.getTenantID())) {

					// Belongs to another tenant
					continue;
				}

				consumer.accept(key.getKey());
			}
		}
	}


	/**
	 * Return the number of expended tokens registered for the
	 * specified tenant.
	 *
	 * @param tid The tenant ID, {@code null} if not specified.
	 *
	 * @return The matching expended tokens.
	 */
	public int getCount(@Nullable final TID tid) {

		// With no tenant, the count comes from the resolver instead of scanning keys.
		if (tid == null) {
			return getTotalCount();
		}

		// The lambda cannot change a local int, so the tally is kept in a mutable holder. This
		// path scans every key in the map.
		AtomicInteger count = new AtomicInteger();

		mapWorkArounds.clearCacheIfStateless();

		map
			.keySet()
			.forEach(key -> {
				if (tid.equals(key.getTenantID())) {
					count.incrementAndGet();
				}
			});

		return count.get();
	}


	/**
	 * Return the total number of expended tokens registered for all
	 * tenants.
	 *
	 * @return The resolved entry count (single-member) or all-count
	 *         (cluster).
	 */
	public int getTotalCount() {
		return countResolver.getCount();
	}


	/**
	 * Clears all entries (potentially for all tenants), including from
	 * the back-end store if present.
	 *
	 * @param tid The tenant ID, {@code null} if not specified.
	 */
	public void clear(@Nullable final TID tid) {

		if (tid == null) {
			map.clear();
			return;
		}

		// Removals are started without waiting. The method may return before the entries are gone,
		// so a count taken right after can still include them.
		getStoredExpendedTokenKeys(
			key -> map.removeAsync(
				new ExpendedTokenKeyWithTID(key, tid)),
			tid);
	}
}
