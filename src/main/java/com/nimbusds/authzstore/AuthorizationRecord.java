package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interface for an authorisation record that stores means to retrieve the
 * authorisation via a refresh token.
 */
public interface AuthorizationRecord extends ReadOnlyBaseAuthorization {

	/**
	 * Interface constants are implicitly public static final, so every implementer and caller
	 * shares these exact values.
	 */
	String RFT = "rft";

	String RTI = "rti";

	String UAT = "uat";
	
	/**
	 * Returns the optional associated refresh token.
	 *
	 * @return The refresh token, {@code null} if none.
	 */
	@Nullable RefreshToken getRefreshToken();
	
	
	/**
	 * Returns the optional associated refresh token issue date.
	 *
	 * @return The date, {@code null} if none.
	 */
	@Nullable Instant getRefreshTokenIssueDate();
	
	
	/**
	 * Returns the optional date of the last update to the authorisation.
	 *
	 * @return The date, {@code null} if none.
	 */
	@Nullable Instant getUpdateDate();
}
