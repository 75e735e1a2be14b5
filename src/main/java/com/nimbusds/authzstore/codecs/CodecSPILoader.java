package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.spi.SPIInitContext;
import com.nimbusds.common.spi.ServiceLoaderUtility;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Static helper choosing between a service-loaded codec and a built-in default.
 */
public class CodecSPILoader {
	
	
	/**
	 * Attempts to load, initialise and enable the specified service
	 * interface. If no service is found or it isn't enabled, the default
	 * implementation is returned instead.
	 *
	 * @param tClass     The service interface. Not {@code null}.
	 * @param defaultImpl The default service implementation to use if the
	 *                   discovered service instance couldn't be loaded or
	 *                   isn't enabled. Not {@code null}.
	 * @param spiInitCtx The SPI initialisation context. Not {@code null}.
	 *
	 * @return The discovered and enabled service implementation, or the
	 *         default implementation.
	 *
	 * @throws StoreException If initialisation of the discovered service
	 *                        failed.
	 */
	public static <T extends Lifecycle> T load(final Class<T> tClass,
						   final T defaultImpl,
						   final SPIInitContext spiInitCtx) {
		
		T codec = ServiceLoaderUtility.loadSingle(tClass, null);
		
		if (codec != null) {
			try {
				// Initialised before isEnabled is asked, so a custom codec that reports itself
				// disabled is still initialised. An init failure aborts instead of falling back to
				// the default.
				codec.init(spiInitCtx);
				
			} catch (Exception e) {
				throw new StoreException(e.getMessage(), e);
			}
		}
		
		// The default is returned as passed in; this method never initialises it.
		if (codec != null && codec.isEnabled()) {
			// Use custom
			return codec;
		}
		
		// Use default implementation
		return defaultImpl;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private CodecSPILoader() { }
}
