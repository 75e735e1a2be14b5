package com.nimbusds.authzstore.expended;

import com.nimbusds.oauth2.sdk.ParseException;

/**
 * Expended token type.
 */
public enum ExpendedTokenType {
	
	
	/**
	 * Refresh token (issued by us).
	 */
	REFRESH_TOKEN("RT"),
	
	
	/**
	 * Access token.
	 */
	ACCESS_TOKEN("AT"),
	
	
	/**
	 * Client secret JWT assertion.
	 */
	CLIENT_SECRET_JWT("CS"),
	
	
	/**
	 * Private key JWT assertion.
	 */
	PRIVATE_KEY_JWT("PK");
	
	
	/**
	 * The identifier.
	 */
	private final String value;
	
	
	/**
	 * Creates a new expended token type.
	 *
	 * @param value The identifier.
	 */
	ExpendedTokenType(final String value) {
		assert value != null;
		this.value = value;
	}
	
	
	/**
	 * Returns the two-letter code, which parse accepts back, so the two round-trip.
	 */
	@Override
	public String toString() {
		return value;
	}
	
	
	/**
	 * Matching is exact and case-sensitive. Null or any unknown code throws ParseException.
	 */
	public static ExpendedTokenType parse(final String value)
		throws ParseException {
		
		if (REFRESH_TOKEN.value.equals(value)) {
			return REFRESH_TOKEN;
			
		} else if (ACCESS_TOKEN.value.equals(value)) {
			return ACCESS_TOKEN;
			
		} else if (CLIENT_SECRET_JWT.value.equals(value)) {
			return CLIENT_SECRET_JWT;
			
		} else if (PRIVATE_KEY_JWT.value.equals(value)) {
			return PRIVATE_KEY_JWT;
			
		} else {
			throw new ParseException("Invalid type");
		}
	}
}
