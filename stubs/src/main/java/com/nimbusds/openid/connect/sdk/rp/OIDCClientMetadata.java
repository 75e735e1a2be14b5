/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.sdk.rp;


import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * OpenID Connect client metadata: here only the custom (non-standard)
 * fields, such as {@code data}.
 */
public class OIDCClientMetadata {


	/**
	 * The custom fields.
	 */
	private final JSONObject customFields = new JSONObject();


	/**
	 * Returns the custom metadata field with the specified name.
	 *
	 * @param name The field name. Must not be {@code null}.
	 *
	 * @return The field value, {@code null} if not set.
	 */
	public @Nullable Object getCustomField(final String name) {

		return customFields.get(name);
	}


	/**
	 * Sets a custom metadata field.
	 *
	 * @param name  The field name. Must not be {@code null}.
	 * @param value The value, {@code null} to remove the field.
	 */
	public void setCustomField(final String name, final @Nullable Object value) {

		if (value == null) {
			customFields.remove(name);
		} else {
			customFields.put(name, value);
		}
	}
}
