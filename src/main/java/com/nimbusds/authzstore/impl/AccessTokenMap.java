package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.codecs.JWTIDUtils;
import com.nimbusds.authzstore.codecs.PairwiseAccessTokenSubjectCodec;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Access token map (with hard-coded map name). This map is essential for
 * using identifier-based access tokens.
 *
 * <p>Map properties:
 *
 * <ul>
 *     <li>Entry expiration: yes.
 * </ul>
 */
@ThreadSafe
public class AccessTokenMap {


	/**
	 * The hard-coded map name.
	 */
	public static final String MAP_NAME = "authzStore.idAccessTokenMap";


	/**
	 * The encapsulated access token map, containing all identifier-based
	 * access tokens keyed by their identifier.
	 */
	private final Cache<AccessTokenKey,AccessTokenAuthorization> map;


	/**
	 * Work arounds to fix mysterious issues with caching in stateless clustered mode.
	 */
	private final CacheWorkArounds<AccessTokenKey,AccessTokenAuthorization> mapWorkArounds;


	/**
	 * Entry count resolver.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new identifier-based access token map.
	 *
	 * @param cacheManager The cache manager. Must not be {@code null}.
	 */
	public AccessTokenMap(final EmbeddedCacheManager cacheManager) {

		// Gets or creates the cache under the fixed map name. The work-arounds and the count
		// resolver both wrap this same cache instance.
		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);
		countResolver = new EntryCountResolver(map);

		// Logs which entry count strategy the resolver uses, since getTotalCount depends on it.
		Loggers.MAIN_LOG.info("[AS0235] Identifier-based access token map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Conditions the specified identifier-based access token authorisation
	 * for storing.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 *
	 * @return The conditioned access token authorisation.
	 */
	public static AccessTokenAuthorization condition(final AccessTokenAuthorization tokenAuthz) {

		// Expiration time and JWT ID are dropped before storing because recondition rebuilds both
		// on read: the expiration from the entry's create time and lifespan, and the JWT ID from
		// the storage key. Keep the two methods in step.
		return new MutableAccessTokenAuthorization(tokenAuthz).
			withExpirationTime(null).
			withJWTID(null);
	}


	/**
	 * Computes the access token lifetime in seconds.
	 *
	 * @param iat The issue time. Must not be {@code null}.
	 * @param exp The expiration time. Must not be {@code null}.
	 *
	 * @return The lifetime, in seconds.
	 */
	static long computeLifetimeSeconds(final Instant iat, final Instant exp) {

		// Both instants are cut to whole seconds before subtracting, so fractions are lost. Issued
		// at 10:00:00.900 and expiring at 10:10:00.100 gives 600, not 599.2.
		return exp.getEpochSecond() - iat.getEpochSecond();
	}


	/**
	 * Computes the expiration time.
	 *
	 * @param created  The create time in milliseconds.
	 * @param lifespan The entry lifespan in milliseconds.
	 *
	 * @return The expiration time.
	 */
	static Instant computeExpiration(final long created, final long lifespan) {

		// A create time of zero or less means the entry carries no create time, and the result
		// would not be a real expiration.
		assert (created > 0);

		// Example: created at 1700000000000 ms with a lifespan of 600000 ms gives 1700000600000
		// ms, ten minutes later.
		return Instant.ofEpochMilli(created).plusMillis(lifespan);
	}


	/**
	 * Re-conditions the specified identifier-based access authorisation.
	 *
	 * @param key          The storage key, containing the access token
	 *                     identifiers. Must not be {@code null}.
	 * @param tokenAuthz   The access authorisation. Must not be
	 *                     {@code null}.
	 * @param created      The create time, in milliseconds.
	 * @param lifespan     The entry lifespan, in milliseconds.
	 * @param pairwiseCodec  The pairwise access token subject codec. Must
	 *                       not be {@code null}.
	 *
	 * @return The re-conditioned access token authorisation.
	 */
	static AccessTokenAuthorization recondition(final AccessTokenKey key,
						    final AccessTokenAuthorization tokenAuthz,
						    final long created,
						    final long lifespan,
						    final PairwiseAccessTokenSubjectCodec pairwiseCodec) {

		MutableAccessTokenAuthorization authz = new MutableAccessTokenAuthorization(tokenAuthz);

		// Pairwise subjects are stored as issued. The local subject is restored from them with the
		// codec on each read.
		if (SubjectType.PAIRWISE.equals(authz.getSubjectType())) {
			authz.withLocalSubject(pairwiseCodec.extractLocalSubject(authz.getSubject()));
		}

		// The JWT ID comes from the storage key identifier, never from the stored value, which
		// holds none after condition.
		authz.withJWTID(JWTIDUtils.computeForIdentifierBasedAccessToken(key.getIdentifier()));

		authz.withExpirationTime(computeExpiration(created, lifespan));

		return authz;
	}


	/**
	 * Adds the specified identifier-based access token authorisation to
	 * the map.
	 *
	 * @param id          The access token identifier. Must not be
	 *                    {@code null}.
	 * @param tokenAuthz  The access token authorisation. Must not be
	 *                    {@code null}.
	 * @param tenantID    The tenant ID, {@code null} if none associated.
	 *
	 * @throws StoreException If access token key collision occurred.
	 */
	public void put(final Identifier id,
			final AccessTokenAuthorization tokenAuthz,
			final @Nullable TID tenantID) {

		try {
			// The map is keyed by the sha256FirstHalf form of identifier and tenant, so every
			// lookup must derive the key the same way.
			AccessTokenKey storageKey = new AccessTokenKey(id, tenantID).sha256FirstHalf();

			// A collision from putDirect is rethrown with the caller's own identifier in the
			// message, not the storage key's.
			putDirect(storageKey, tokenAuthz);

		} catch (StoreException e) {
			// Key exists (rare collision of access token IDs)
			throw new StoreException("Access token key collision, try another one: " + id, e);
		}
	}


	/**
	 * Adds the specified identifier-based access token authorisation to
	 * the map.
	 *
	 * @param storageKey  The storage key. Must not be {@code null}. See
	 *                    {@link AccessTokenKey#sha256FirstHalf}.
	 * @param tokenAuthz  The access token authorisation. Must not be
	 *                    {@code null}.
	 *
	 * @throws StoreException If access token key collision occurred.
	 */
	public void putDirect(final AccessTokenKey storageKey,
			      final AccessTokenAuthorization tokenAuthz) {

		// Called before the map is touched, as in get, getStoredAccessTokenKeys and getCount.
		mapWorkArounds.clearCacheIfStateless();
		// putIfAbsent never overwrites: an existing entry under the same storage key is left
		// intact and reported as a collision. The lifespan comes from the caller's authorisation,
		// because the conditioned copy has no expiration time. Issue and expiration times must
		// both be set.
		if (map.putIfAbsent(  // returns null if storageKey was absent
			storageKey,
			condition(tokenAuthz),
			computeLifetimeSeconds(tokenAuthz.getIssueTime(), tokenAuthz.getExpirationTime()),
			TimeUnit.SECONDS) != null) {

			// Key exists (rare collision of access token IDs)
			throw new StoreException("Access token key collision, try another one: " + storageKey.getIdentifier());
		}
	}


	/**
	 * Gets the specified identifier-based access token.
	 *
	 * @param id           The access token identifier. Must not be
	 *                     {@code null}.
	 * @param pairwiseCodec  The pairwise access token subject codec. Must
	 *                       not be {@code null}.
	 * @param tenantID       The tenant ID, {@code null} if none associated.
	 *
	 * @return The identifier-based access token, {@code null} if not
	 *         found.
	 */
	public @Nullable AccessTokenAuthorization get(final Identifier id,
						      final PairwiseAccessTokenSubjectCodec pairwiseCodec,
						      final @Nullable TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		AccessTokenKey key = new AccessTokenKey(id, tenantID);

		AccessTokenKey storageKey = key.sha256FirstHalf();

		// The whole cache entry is read, not just the value, because its create time and lifespan
		// are needed to rebuild the expiration time.
		final CacheEntry<AccessTokenKey,AccessTokenAuthorization> cacheEntry =
			map.getAdvancedCache().getCacheEntry(storageKey);

		if (cacheEntry == null) {
			// An absent entry gives null, and nothing is reconditioned.
			return null;
		}

		return recondition(cacheEntry.getKey(),
			cacheEntry.getValue(),
			cacheEntry.getCreated(),
			cacheEntry.getLifespan(),
			pairwiseCodec);
	}


	/**
	 * Removes the specified identifier-based access token.
	 *
	 * @param id              The access token identifier. Must not be
	 *                        {@code null}.
	 * @param removableCheck  An optional check to be passed before the
	 *                        access token can be removed, {@code null} if
	 *                        none.
	 * @param pairwiseCodec   The pairwise access token subject codec. Must
	 *                        not be {@code null}.
	 * @param tenantID        The tenant ID, {@code null} if none
	 *                        associated.
	 *
	 * @return The removed identifier-based access token, {@code null} if
	 *         not found or if the optional check failed.
	 */
	public @Nullable AccessTokenAuthorization remove(final Identifier id,
						         final @Nullable Predicate<AccessTokenAuthorization> removableCheck,
						         final PairwiseAccessTokenSubjectCodec pairwiseCodec,
						         final @Nullable TID tenantID) {

		// The entry is read first so the check can see it and the removed value can be returned.
		AccessTokenAuthorization authz = get(id, pairwiseCodec, tenantID);
		if (authz == null) {
			return null;
		}

		// With no check, the entry is always removable.
		boolean removable = removableCheck == null || removableCheck.test(authz);

		if (removable) {
			// The return value is ignored because the authorisation was already read above.
			map.getAdvancedCache().withFlags(Flag.IGNORE_RETURN_VALUES).
				remove(new AccessTokenKey(id, tenantID).sha256FirstHalf());
			return authz;
		} else {
			// A failed check and a missing entry both give null. On a failed check the entry stays
			// in the map.
			return null;
		}
	}


	/**
	 * Passes the identifiers of all stored access token keys to the
	 * specified consumer. Use with care if the {@link #getCount size} of
	 * the map is too large!
	 *
	 * @param consumer  The consumer for the stored identifier-based access
	 *                  token keys. Must not be {@code null}.
	 * @param tenantID  The tenant ID, {@code null} if not associated with a
	 *                  tenant.
	 */
	public void getStoredAccessTokenKeys(final Consumer<Identifier> consumer,
					     final @Nullable TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();
		// Try-with-resources closes the iterator even if the consumer throws.
		try (CloseableIterator<AccessTokenKey> iterator = map.keySet().iterator()) {

			while (iterator.hasNext()) {
				AccessTokenKey storedKey = iterator.next();

				// A null tenant ID passes the keys of every tenant, not only those without a
				// tenant.
				if (tenantID == null || tenantID.equals(storedKey.getTenantID())) {
					consumer.accept(storedKey.getIdentifier());
				}
			}
		}
	}


	/**
	 * Deletes the specified identifier-based access token asynchronously
	 * if present in the map.
	 *
	 * @param tokenID   The access token identifier. Must not be
	 *                  {@code null}.
	 * @param tenantID  The tenant ID, {@code null} if not associated with a
	 *                  tenant.
	 */
	public void deleteAsync(final Identifier tokenID,
				final @Nullable TID tenantID) {

		// Does not wait for the removal. A missing entry is no error.
		map.removeAsync(new AccessTokenKey(tokenID, tenantID).sha256FirstHalf());
	}


	/**
	 * Returns the count of identifier-based access tokens in the map for
	 * the specified tenant (if present). WARNING Use with care as it scans
	 * through all entries!
	 *
	 * @param tenantID  The tenant ID, {@code null} if not associated with a
	 *                  tenant.
	 */
	public int getCount(final @Nullable TID tenantID) {

		if (tenantID == null) {
			// A null tenant ID counts all entries of all tenants through the resolver, with no key
			// scan.
			return getTotalCount();
		}

		// AtomicInteger lets the lambda below update the count.
		final AtomicInteger counter = new AtomicInteger();

		mapWorkArounds.clearCacheIfStateless();
		// Scans every key in the map to count one tenant's entries.
		map.keySet().forEach(storedKey -> {
			if (tenantID.equals(storedKey.getTenantID())) {
				counter.incrementAndGet();
			}
		});

		return counter.get();
	}


	/**
	 * Returns the total count of identifier-based access tokens in the
	 * map.
	 */
	public int getTotalCount() {
		return countResolver.getCount();
	}


	/**
	 * Clears the authorisations of the specified tenant (if any) in the
	 * map.
	 *
	 * @param tenantID  The tenant ID, {@code null} if not associated with a
	 *                  tenant.
	 */
	public void clear(final @Nullable TID tenantID) {

		if (tenantID == null) {
			// A null tenant ID clears the whole map, for all tenants.
			map.clear();
			return;
		}

		// Each of the tenant's stored keys is removed without waiting, so some entries may still
		// be visible when this returns.
		getStoredAccessTokenKeys(
			storedKey -> map.removeAsync(new AccessTokenKey(storedKey, tenantID)),
			tenantID);
	}
}
