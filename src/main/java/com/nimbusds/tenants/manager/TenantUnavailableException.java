package com.nimbusds.tenants.manager;


/**
 * Tenant unavailable exception, thrown when no tenant matches a request.
 */
public class TenantUnavailableException extends Exception {


	/**
	 * Creates a new tenant unavailable exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public TenantUnavailableException(final String message) {
		super(message);
	}
}
