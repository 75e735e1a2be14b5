/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.spi;


import java.util.Iterator;
import java.util.ServiceLoader;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Loads a single service implementation with {@link ServiceLoader}.
 */
public final class ServiceLoaderUtility {


	/**
	 * Loads the single registered implementation of the specified
	 * service.
	 *
	 * @param tClass      The service interface. Must not be {@code null}.
	 * @param defaultImpl The implementation to return if none is
	 *                    registered, {@code null} if none.
	 * @param <T>         The service type.
	 *
	 * @return The registered implementation, else the default.
	 *
	 * @throws IllegalStateException If more than one implementation is
	 *                               registered.
	 */
	public static <T> @Nullable T loadSingle(final Class<T> tClass, final @Nullable T defaultImpl) {

		Iterator<T> it = ServiceLoader.load(tClass).iterator();

		if (! it.hasNext()) {
			return defaultImpl;
		}

		T impl = it.next();

		if (it.hasNext()) {
			throw new IllegalStateException("More than one " + tClass.getName() + " service implementation found");
		}

		return impl;
	}


	/**
	 * Prevents instantiation.
	 */
	private ServiceLoaderUtility() { }
}
