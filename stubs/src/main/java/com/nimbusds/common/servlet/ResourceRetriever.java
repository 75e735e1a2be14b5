/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.servlet;


import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jakarta.servlet.ServletContext;

import org.apache.logging.log4j.Logger;


/**
 * Reads web application resources named by servlet context parameters.
 */
public final class ResourceRetriever {


	/**
	 * Reads a required properties file from the web application, its
	 * path given by the named servlet context parameter.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 * @param paramName      The name of the servlet context parameter
	 *                       with the path (e.g.
	 *                       {@code /WEB-INF/authzStore.properties}).
	 *                       Must not be {@code null}.
	 * @param log            The log. Must not be {@code null}.
	 *
	 * @return The properties.
	 *
	 * @throws IOException If the parameter or the file is missing, or
	 *                     the file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext servletContext,
					       final String paramName,
					       final Logger log)
		throws IOException {

		return getProperties(servletContext, paramName, false, log);
	}


	/**
	 * Reads a properties file from the web application, its path given
	 * by the named servlet context parameter.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 * @param paramName      The name of the servlet context parameter
	 *                       with the path. Must not be {@code null}.
	 * @param allowMissing   {@code true} to return empty properties if
	 *                       the parameter or the file is missing.
	 * @param log            The log. Must not be {@code null}.
	 *
	 * @return The properties.
	 *
	 * @throws IOException If the parameter or the file is missing and
	 *                     that isn't allowed, or the file couldn't be
	 *                     read.
	 */
	public static Properties getProperties(final ServletContext servletContext,
					       final String paramName,
					       final boolean allowMissing,
					       final Logger log)
		throws IOException {

		String path = servletContext.getInitParameter(paramName);

		InputStream is = path != null && ! path.isBlank() ? servletContext.getResourceAsStream(path.trim()) : null;

		if (is == null) {
			String msg = path == null || path.isBlank() ?
				"Missing servlet context parameter " + paramName :
				"Missing file " + path + " (servlet context parameter " + paramName + ")";
			if (! allowMissing) {
				throw new IOException(msg);
			}
			log.info("{}, using empty properties", msg);
			return new Properties();
		}

		Properties props = new Properties();
		try (InputStream in = is) {
			props.load(in);
		}
		log.info("Loaded {} properties from {}", props.size(), path);
		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private ResourceRetriever() { }
}
