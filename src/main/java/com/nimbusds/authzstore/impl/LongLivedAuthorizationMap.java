package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.impl.persistence.AuthorizationRecordMatchQuery;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InfinispanStore;
import com.nimbusds.infinispan.persistence.common.query.QueryExecutor;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.persistence.spi.PersistenceException;

/**
 * Map of long-lived authorisations.
 *
 * <ul>
 *     <li>The values may NOT be null.
 * </ul>
 */
@ThreadSafe
public class LongLivedAuthorizationMap {
	
	
	/**
	 * The long-lived authorization map name.
	 */
	public static final String MAP_NAME = "authzStore.longLivedAuthzMap";
	
	
	/**
	 * The long-lived authorisation map.
	 */
	private final Cache<AuthorizationKey, AuthorizationRecord> authzMap;
	
	
	/**
	 * Cache work-arounds.
	 */
	private final CacheWorkArounds<AuthorizationKey, AuthorizationRecord> authzMapWorkArounds;
	
	
	/**
	 * Optional cache store query executor.
	 */
	private final @Nullable QueryExecutor<AuthorizationKey, AuthorizationRecord> queryExecutor;


	/**
	 * Count strategy.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new long-lived authorisation map with the specified
	 * initialisation parameters.
	 *
	 * @param cacheManager The cache manager to use. Must not be
	 *                     {@code null}.
	 */
	public LongLivedAuthorizationMap(final EmbeddedCacheManager cacheManager) {
	
		authzMap = cacheManager.getCache(MAP_NAME);
		authzMapWorkArounds = new CacheWorkArounds<>(authzMap);
		
		// The query executor comes from the store registered under the same map name. Without it,
		// the getAll methods throw UnsupportedOperationException.
		InfinispanStore<?, ?> ispnStore = InfinispanStore.getInstances().get(MAP_NAME);
		if (ispnStore != null && ispnStore.getQueryExecutor() != null) {
			this.queryExecutor = ispnStore.getQueryExecutor();
		} else {
			this.queryExecutor = null;
			Loggers.MAIN_LOG.info("[AS0240] Long-lived authorization map without cache store query executor");
		}

		countResolver = new EntryCountResolver(authzMap);
		Loggers.MAIN_LOG.info("[AS0234] Long-lived authorization map entry count strategy: {}", countResolver.getStrategy());
	}
	
	
	/**
	 * Returns the optional cache store query executor.
	 *
	 * @return The query executor, {@code null} if not available.
	 */
	public @Nullable QueryExecutor<AuthorizationKey, AuthorizationRecord> getQueryExecutor() {
		return queryExecutor;
	}
	
	
	/**
	 * Gets the matching authorisation record.
	 *
	 * @param authzKey The authorisation key. Must not be {@code null}.
	 * @param haMode   {@code true} if the High Availability (HA) mode is
	 *                 on.
	 *
	 * @return The authorisation, {@code null} if not found.
	 */
	public @Nullable AuthorizationRecord get(final AuthorizationKey authzKey, final boolean haMode) {
		
		// A store value that fails to parse is wrapped in a PersistenceException with a
		// ParseException cause. That is handled apart from other store failures.
		try {
			authzMapWorkArounds.clearCacheIfStateless();
			return authzMap.get(authzKey);
		} catch (PersistenceException e) {
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0267]{} Get failed due to corrupted authorization, deleting {}: {}", LogUtils.log(authzKey.getTenantID()), authzKey, e.getMessage());
				// SKIP_CACHE_LOAD stops the removal from loading, and so re-parsing, the corrupt
				// stored value. The entry is then reported as not found.
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(authzKey);
				return null;
			} else if (haMode) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0221]{} Couldn't retrieve authorization {}: {}", LogUtils.log(authzKey.getTenantID()), authzKey, e);
				return null;
			} else {
				throw e;
			}
		}
	}
	
	
	/**
	 * Puts a new authorisation in the map.
	 *
	 * <p>Note: No persistent store HA support.
	 *
	 * @param record   The authorisation record. Must not be {@code null}.
	 * @param tenantID The ID of the tenant, {@code null} if not
	 *                 specified.
	 */
	public void putWithoutHASupport(final AuthorizationRecord record, @Nullable final TID tenantID) {

		// Only long-lived records belong here. The check runs only with assertions enabled.
		assert record.isLongLived();

		authzMap.put(new AuthorizationKey(record, tenantID), record);
	}


	/**
	 * Puts a new authorisation in the map supporting a possible persistent
	 * store.
	 *
	 * @param record   The authorisation record. Must not be {@code null}.
	 * @param haMode   {@code true} if the High Availability (HA) mode is
	 *                 on.
	 * @param tenantID The ID of the tenant, {@code null} if not
	 *                 specified.
	 *
	 * @return A completable future for the operation.
	 */
	public CompletableFuture<AuthorizationRecord> putAsync(final AuthorizationRecord record,
							       final boolean haMode,
							       @Nullable final TID tenantID) {

		assert record.isLongLived();

		// The original future is returned, so callers still see a failure. The handler below only
		// logs it and, in HA mode, keeps a copy in memory.
		CompletableFuture<AuthorizationRecord> future = authzMap.putAsync(new AuthorizationKey(record, tenantID), record);

		future.exceptionally(e -> {

			// Errors that are not Exceptions skip both the logging and the in-memory fallback.
			if (e instanceof Exception) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0223]{} Possible persistence exception on async authorization put: {}", LogUtils.log(tenantID), e);

				if (haMode) {
					// Save in local in-memory map if store fails
					authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE, Flag.SKIP_CACHE_LOAD).put(new AuthorizationKey(record, tenantID), record);
				}
			}
			// Only the derived future yields the record. It is discarded, so callers never get
			// this fallback value.
			return record;
		});

		return future;
	}


	/**
	 * Puts a new authorisation in the map if absent, supporting a possible
	 * persistent store.
	 *
	 * @param record   The authorisation record. Must not be {@code null}.
	 * @param haMode   {@code true} if the High Availability (HA) mode is
	 *                 on.
	 * @param tenantID The ID of the tenant, {@code null} if not
	 *                 specified.
	 *
	 * @return The current authorisation record if already present, else
	 *         {@code null}.
	 */
	public @Nullable AuthorizationRecord putIfAbsent(final AuthorizationRecord record,
							 final boolean haMode,
							 @Nullable final TID tenantID) {

		assert record.isLongLived();

		AuthorizationKey authzKey = new AuthorizationKey(record, tenantID);

		try {
			authzMapWorkArounds.clearCacheIfStateless();
			return authzMap.putIfAbsent(authzKey, record);
		} catch (PersistenceException e) {
			if (e.getCause() instanceof ParseException) {
				// A corrupt stored record is replaced by the new one. Returning null reports it as
				// absent, so the caller proceeds as if it inserted the record.
				Loggers.AUTHZ_STORE_LOG.error("[AS0272]{} Put if absent failed due to corrupted authorization, overwriting {}: {}", LogUtils.log(tenantID), authzKey, e.getMessage());
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(authzKey);
				authzMap.put(authzKey, record);
				return null;
			} else if (haMode) {
				// The fallback skips the store, so the record lives only in this member's memory
				// and its result reflects only memory contents.
				Loggers.AUTHZ_STORE_LOG.error("[AS0220]{} Couldn't persist authorization {}: {}", LogUtils.log(tenantID), authzKey, e);
				// Save in local in-memory map if store fails
				return authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE, Flag.SKIP_CACHE_LOAD).putIfAbsent(authzKey, record);
			} else {
				throw e;
			}
		}
	}
	
	
	/**
	 * Replaces the value of the matching key in the map, supporting a
	 * possible persistent store.
	 *
	 * @param record   The new authorisation record. Must not be
	 *                 {@code null}.
	 * @param haMode   {@code true} if the High Availability (HA) mode is
	 *                 on.
	 * @param tenantID The ID of the tenant, {@code null} if not
	 *                 specified.
	 *
	 * @return The previous authorization record, or {@code null} if not
	 *         previously present.
	 */
	public @Nullable AuthorizationRecord replace(final AuthorizationRecord record,
						     final boolean haMode,
						     @Nullable final TID tenantID) {

		assert record.isLongLived();

		AuthorizationKey authzKey = new AuthorizationKey(record, tenantID);

		try {
			authzMapWorkArounds.clearCacheIfStateless();
			return authzMap.replace(authzKey, record);
		} catch (PersistenceException e) {
			
			// For a corrupt entry the replace becomes a put, so the record is stored even though
			// nothing valid was present. It returns null as if nothing was previously present.
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0273]{} Replace failed due to corrupted authorization, putting {}: {}", LogUtils.log(authzKey.getTenantID()), authzKey, e.getMessage());
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(authzKey);
				authzMap.put(authzKey, record);
				return null;
			} else if (haMode) {
				// The in-memory replace stores nothing and returns null if the key is not already
				// held in memory.
				Loggers.AUTHZ_STORE_LOG.error("[AS0224]{} Couldn't replace authorization {}: {}", LogUtils.log(tenantID), authzKey, e);
				// Save in local in-memory map if store fails
				return authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE, Flag.SKIP_CACHE_LOAD).replace(authzKey, record);
			} else {
				throw e;
			}
		}
	}
	
	
	/**
	 * Removes the authorisation record from the map and back-end storage
	 * (if present).
	 *
	 * @param authzKey The authorisation key. Must not be {@code null}.
	 *
	 * @return The authorisation record, {@code null} if not found.
	 */
	@Nullable
	public AuthorizationRecord remove(final AuthorizationKey authzKey) {
		
		authzMapWorkArounds.clearCacheIfStateless();

		try {
			return authzMap.remove(authzKey);
		} catch (PersistenceException e) {
			// There is no HA fallback here: any store failure other than a parse error always
			// propagates.
			if (e.getCause() instanceof ParseException) {
				Loggers.AUTHZ_STORE_LOG.error("[AS0273]{} Remove failed due to corrupted authorization, deleting {}: {}", LogUtils.log(authzKey.getTenantID()), authzKey, e.getMessage());
				authzMap.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).remove(authzKey);
				return null;
			} else {
				throw e;
			}
		}
	}
	
	
	private static boolean tenantMatches(final @Nullable TID tenantID,
					     final InfinispanEntry<AuthorizationKey, AuthorizationRecord> ispnEntry) {
		
		// A null tenant ID matches every entry.
		return tenantID == null || tenantID.equals(ispnEntry.getKey().getTenantID());
	}
	
	
	/**
	 * Gets all authorisations for the specified subject.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param consumer The consumer to receive the matching authorisation
	 *                 records. Must not be {@code null}.
	 * @param tenantID The ID of the tenant to match. {@code null} if not specified.
	 */
	public void getAll(final Subject subject, final Consumer<AuthorizationRecord> consumer, @Nullable final TID tenantID) {
		
		if (queryExecutor != null) {
			queryExecutor.executeQuery(AuthorizationRecordMatchQuery.forSubject(subject, tenantID),
				ispnEntry -> {
					// Entries are filtered by tenant again on the key, on top of the tenant passed
					// to the query.
					if (tenantMatches(tenantID, ispnEntry)) {
						consumer.accept(ispnEntry.getValue());
					}
				}
			);
			
		} else {

			throw new UnsupportedOperationException();
		}
	}
	
	
	/**
	 * Gets all authorisations for the specified actor.
	 *
	 * @param actor    The actor. Must not be {@code null}.
	 * @param consumer The consumer to receive the matching authorisation
	 *                 records. Must not be {@code null}.
	 * @param tenantID The ID of the tenant to match. {@code null} if not specified.
	 */
	public void getAll(final Actor actor, final Consumer<AuthorizationRecord> consumer, @Nullable final TID tenantID) {
		
		if (queryExecutor != null) {
			queryExecutor.executeQuery(AuthorizationRecordMatchQuery.forActor(actor, tenantID),
				ispnEntry -> {
					if (tenantMatches(tenantID, ispnEntry)) {
						consumer.accept(ispnEntry.getValue());
					}
				}
			);
		} else {
			
			throw new UnsupportedOperationException();
		}
	}
	
	
	/**
	 * Gets all authorisations for the specified client ID.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param consumer The consumer to receive the matching authorisation
	 *                 records. Must not be {@code null}.
	 * @param tenantID The ID of the tenant to match. {@code null} if not specified.
	 */
	public void getAll(final ClientID clientID, final Consumer<AuthorizationRecord> consumer, @Nullable final TID tenantID) {
		
		if (queryExecutor != null) {
			queryExecutor.executeQuery(AuthorizationRecordMatchQuery.forClientID(clientID, tenantID),
				ispnEntry -> {
					if (tenantMatches(tenantID, ispnEntry)) {
						consumer.accept(ispnEntry.getValue());
					}
				}
			);
			
		} else {
			
			throw new UnsupportedOperationException();
		}
	}


	/**
	 * Returns authorisation entries for the specified tenant that match
	 * the specified value filter.
	 *
	 * @param valueFilter The value filter. Must not be {@code null}.
	 * @param tenantID    The ID of the tenant to match. {@code null} if
	 *                    not specified.
	 *
	 * @return A stream with the matching entries, empty stream if none.
	 */
	public Stream<Map.Entry<AuthorizationKey, AuthorizationRecord>> filter(
		final SerializablePredicate<Map.Entry<AuthorizationKey, AuthorizationRecord>> valueFilter,
		final @Nullable TID tenantID) {

		authzMapWorkArounds.clearCacheIfStateless();

		// The predicates must be serializable so the cache stream can send them to other cluster
		// members.
		if (tenantID == null) {
			return authzMap
					.entrySet()
					.stream()
					.filter(valueFilter);
		} else {
			SerializablePredicate<Map.Entry<AuthorizationKey, AuthorizationRecord>> keyFilter =
					en -> (tenantID.equals(en.getKey().getTenantID()) && valueFilter.test(en));
			return authzMap
					.entrySet()
					.stream()
					.filter(keyFilter);
		}
	}


	/**
	 * Return the number of long-lived authorisation entries registered
	 * for the specified tenant.
	 *
	 * @param tenantID The ID of the tenant, {@code null} if not
	 *                 specified.
	 *
	 * @return The resolved entry count (single-member) or all-count
	 *         (cluster) for the tenant.
	 */
	public int getCount(@Nullable final TID tenantID) {

		if (tenantID == null) {
			return getTotalCount();
		}

		// The lambda cannot change a local int, so the tally is kept in a mutable holder. This
		// path scans every key in the map.
		AtomicInteger count = new AtomicInteger();

		authzMapWorkArounds.clearCacheIfStateless();

		authzMap
			.keySet()
			.forEach(key -> {
				if (tenantID.equals(key.getTenantID())) {
					count.incrementAndGet();
				}
			});

		return count.get();
	}


	/**
	 * Return the total number of long-lived authorisation entries
	 * registered for all tenants.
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
	 * @param tenantID The ID of the tenant, {@code null} if not
	 *                 specified.
	 */
	public void clear(@Nullable final TID tenantID) {

		if (tenantID == null) {
			authzMap.clear();
			return;
		}

		// Removals are started without waiting, so the method may return before the entries are
		// gone.
		filter(en -> true, tenantID).forEach(en -> authzMap.removeAsync(en.getKey()));
	}
}
