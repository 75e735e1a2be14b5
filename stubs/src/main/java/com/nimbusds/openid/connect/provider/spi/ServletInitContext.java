/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi;


import java.util.Objects;

import jakarta.servlet.ServletContext;


/**
 * Plug-in initialisation context backed by the servlet context.
 */
public class ServletInitContext implements InitContext {
	
	
	/**
	 * Creates a new servlet initialisation context.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 */
	public ServletInitContext(final ServletContext servletContext) {
		Objects.requireNonNull(servletContext);
	}
}
