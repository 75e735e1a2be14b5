package com.nimbusds.authzstore.spi;

import com.nimbusds.openid.connect.provider.spi.ServletInitContext;

import jakarta.servlet.ServletContext;

import net.jcip.annotations.ThreadSafe;

/**
 * SPI context for the servlet init / start event handlers.
 */
@ThreadSafe
public class SPIInitContext extends ServletInitContext {
	
	/**
	 * Creates a new SPI context for the servlet init context.
	 *
	 * @param servletContext The servlet context.
	 */
	public SPIInitContext(final ServletContext servletContext) {
		// Passes the servlet context straight to the parent; this class adds no state or behaviour
		// of its own.
		super(servletContext);
	}
}
