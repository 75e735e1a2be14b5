package com.nimbusds.authzstore;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Optional authorization record.
 */
@Immutable
public final class OptionalAuthorizationRecord {


	/**
	 * Authorization record, {@code null} if none.
	 */
	private final @Nullable AuthorizationRecord authorizationRecord;


	/**
	 * Constant for empty optional authorization record.
	 */
	public static final OptionalAuthorizationRecord NONE = new OptionalAuthorizationRecord(null);


	/**
	 * Creates a new optional authorization record.
	 *
	 * @param authorizationRecord The authorization record to store,
	 *                            {@code null} if none.
	 */
	public OptionalAuthorizationRecord(@Nullable final AuthorizationRecord authorizationRecord) {

		// The record is held by reference and not copied. The immutability covers this wrapper,
		// not the record's own state.
		this.authorizationRecord = authorizationRecord;
	}


	/**
	 * Returns {@code true} if there is no authorization record.
	 *
	 * @return {@code true} if there is no authorization record,
	 *         {@code false} if available.
	 */
	public boolean isNone() {

		// NONE and any instance built with null both return true, so test with isNone() rather
		// than comparing against NONE.
		return authorizationRecord == null;
	}


	/**
	 * Returns the authorization record.
	 *
	 * @return The authorization record, {@code null} if none.
	 */
	public @Nullable AuthorizationRecord get() {

		return authorizationRecord;
	}
}
