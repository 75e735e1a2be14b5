/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.id;


/**
 * Subject session identifier (SID).
 */
public final class SID extends BaseIdentifier {


	/**
	 * Creates a new subject session identifier.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public SID(final String value) {

		super(value);
	}
}
