package com.nimbusds.authzstore.expended;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation record SHA-256 compute utility.
 */
public final class AuthorizationRecordSHA256 {


	/**
	 * The UTF-8 character set.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;


	/**
	 * Computes a hash of an authorisation record.
	 *
	 * @param record The authorisation record. Must not be {@code null}.
	 * @param sidKey The hashed SSO session ID. If {@code null} the
	 *               hash will not contain it.
	 *
	 * @return The SHA-256 hash, encoded as Base64URL, of the subject
	 *         identifier, client ID, actor, audience list, scope, claim
	 *         names, the preset UserInfo claims and authorisation data of
	 *         the specified record, and the hashed SSO session ID.
	 */
	public static Base64URL compute(final AuthorizationRecord record,
					final @Nullable Base64URL sidKey) {

		final MessageDigest md;

		try {
			// SHA-256 is required on every Java platform, so this branch is not expected to run;
			// it is rethrown unchecked to keep the signature clean.
			md = MessageDigest.getInstance("SHA-256");

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		// The fields are hashed in a fixed order with no separators. Reordering or adding a field
		// changes every hash, so keys computed earlier would no longer match.
		md.update(record.getSubject().getValue().getBytes(CHARSET));
		md.update(record.getClientID().getValue().getBytes(CHARSET));

		if (record.getActor() != null) {
			md.update(record.getActor().getSubject().getValue().getBytes(CHARSET));
		}

		// A null optional field adds nothing to the digest rather than a placeholder.
		if (record.getAudienceList() != null) {
			md.update(record.getAudienceList().toString().getBytes(CHARSET));
		}

		if (record.getScope() != null) {
			md.update(record.getScope().toString().getBytes(CHARSET));
		}

		if (record.getClaimNames() != null) {
			md.update(record.getClaimNames().toString().getBytes(CHARSET));
		}

		if (record.getPresetUserInfoClaims() != null) {
			md.update(record.getPresetUserInfoClaims().toString().getBytes(CHARSET));
		}

		if (record.getData() != null) {
			md.update(record.getData().toString().getBytes(CHARSET));
		}

		if (sidKey != null) {
			// The session ID is hashed as its decoded bytes, not as its Base64URL text.
			md.update(sidKey.decode());
		}

		return Base64URL.encode(md.digest());
	}
}
