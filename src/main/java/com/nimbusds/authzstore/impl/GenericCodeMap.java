package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.tenants.manager.TID;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Authorisation code map.
 */
@ThreadSafe
public class GenericCodeMap {


	/**
	 * The authorization code map name.
	 */
	public static final String MAP_NAME = "authzStore.codeMap";


	/**
	 * The authorization code map (single-use).
	 */
	private final Cache<AuthorizationCodeKey,ReadOnlyAuthorization> map;


	/**
	 * Cache work-arounds.
	 */
	private final CacheWorkArounds<AuthorizationCodeKey,ReadOnlyAuthorization> mapWorkArounds;


	/**
	 * Count strategy.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new authorisation code map with the specified
	 * initialisation parameters.
	 *
	 * @param cacheManager The cache manager to use. Must not be
	 *                     {@code null}.
	 */
	public GenericCodeMap(final EmbeddedCacheManager cacheManager) {

		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);
		countResolver = new EntryCountResolver(map);
		Loggers.MAIN_LOG.info("[AS0236] Code map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Puts a new authorisation code in the map.
	 *
	 * @param codeKey       The code key. Must not be {@code null}.
	 * @param grantType     The authorisation grant type. Must not be
	 *                      {@code null}.
	 * @param authorization The corresponding authorisation. Must not be
	 *                      {@code null}.
	 * @param codeLifetime  The code lifetime (seconds).
	 * @param tenantID      The ID of the tenant, {@code null} if not
	 *                      specified.
	 */
	public void put(final Base64URL codeKey,
			final GrantType grantType,
			final ReadOnlyAuthorization authorization,
			final long codeLifetime,
			@Nullable final TID tenantID) {

		// Codes are keyed by code, grant type and tenant. The same code under another grant type
		// or tenant is a separate entry.
		AuthorizationCodeKey key = new AuthorizationCodeKey(
			codeKey,
			grantType,
			tenantID);

		mapWorkArounds.clearCacheIfStateless();
		// putIfAbsent keeps any existing entry untouched. A non-null result means the code is
		// already taken and the caller must generate a new one. The lifetime applies only to the
		// newly stored entry.
		if (map.putIfAbsent(key, authorization, codeLifetime, TimeUnit.SECONDS) != null) {
			throw new StoreException("Key collision, try another one: " + codeKey);
		}
	}


	/**
	 * Gets the matching authorisation record.
	 *
	 * @param codeKey   The code key. Must not be {@code null}.
	 * @param grantType The authorisation grant type. Must not be
	 *                  {@code null}.
	 * @param tenantID  The ID of the tenant, {@code null} if not
	 *                  specified.
	 *
	 * @return The authorisation, {@code null} if not found or no longer
	 *         valid.
	 */
	@Nullable
	public ReadOnlyAuthorization get(final Base64URL codeKey,
					 final GrantType grantType,
					 @Nullable final TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		return map.get(new AuthorizationCodeKey(codeKey, grantType, tenantID));
	}


	/**
	 * Removes and returns the authorisation record from the map.
	 *
	 * @param codeKey   The code key. Must not be {@code null}.
	 * @param grantType The authorisation grant type. Must not be
	 *                  {@code null}.
	 * @param tenantID  The ID of the tenant, {@code null} if not
	 *                  specified.
	 *
	 * @return The authorisation, {@code null} if not found or no longer
	 *         valid.
	 */
	public ReadOnlyAuthorization remove(final Base64URL codeKey,
					     final GrantType grantType,
					     @Nullable final TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		// Removing and returning in one step is what makes the code single-use. Of concurrent
		// removers of the same key, only one gets the authorisation.
		return map.remove(new AuthorizationCodeKey(codeKey, grantType, tenantID));
	}


	/**
	 * Gets all authorisation code keys for the specified grant type and
	 * tenant.
	 *
	 * @param consumer  The consumer to receive the matching authorisation
	 *                  code keys. Must not be {@code null}.
	 * @param grantType The authorisation grant type. Must not be
	 *                  {@code null}.
	 * @param tenantID  The ID of the tenant, {@code null} if not
	 *                  specified.
	 */
	public void getAuthorizationCodeKeys(final Consumer<AuthorizationCodeKey> consumer,
					     final GrantType grantType,
					     @Nullable final TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		try (CloseableIterator<AuthorizationCodeKey> iterator = map.keySet().iterator()) {

			while (iterator.hasNext()) {

				AuthorizationCodeKey key = iterator.next();

				// A null tenant matches codes of every tenant, but the grant type must always
				// match.
				if (grantType.equals(key.getGrantType()) &&
				    (tenantID == null || tenantID.equals(key.getTenantID()))) {

					consumer.accept(key);
				}
			}
		}
	}


	/**
	 * Return the total number of authorisation code entries registered
	 * for all tenants.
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
			map.clear();
			return;
		}

		// Only these three grant types are swept for a tenant. Entries of that tenant under any
		// other grant type stay in the map.
		for (GrantType grantType: new GrantType[]{GrantType.AUTHORIZATION_CODE, GrantType.CIBA, GrantType.DEVICE_CODE}) {
			// Removals are started without waiting, so the method can return before they finish.
			getAuthorizationCodeKeys(map::removeAsync, grantType, tenantID);
		}
	}
}
