/*
 * Stand-in for the Nimbus Language Tags library: only the members that the authorisation store calls.
 */
package com.nimbusds.langtag;


/**
 * An invalid language tag.
 */
public class LangTagException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new language tag exception.
	 *
	 * @param message The message.
	 */
	public LangTagException(final String message) {
		super(message);
	}
}
