package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.cryptomator.siv.SivMode;

/**
 * Encoder / decoder of identifier refresh tokens.
 */
@Immutable
public class IdentifierRefreshTokenCodec {


	/**
	 * Refresh token parts.
	 */
	@Immutable
	public static final class Parts {


		/**
		 * The subject.
		 */
		private final Subject subject;


		/**
		 * The actor, {@code null} if none.
		 */
		private final @Nullable Actor actor;


		/**
		 * The client identifier.
		 */
		private final ClientID clientID;


		/**
		 * The X.509 certificate confirmation (RFC 8705).
		 */
		private final @Nullable X509CertificateConfirmation x5t;


		/**
		 * The JWK thumbprint confirmation (DPoP, RFC 9449).
		 */
		private final @Nullable JWKThumbprintConfirmation jkt;


		/**
		 * The reference for the associated session ID encryption
		 * key for session revocation.
		 */
		private final @Nullable Base64URL sidKey;


		/**
		 * The secret.
		 */
		private final Secret secret;


		/**
		 * Creates new refresh token parts.
		 *
		 * @param subject  The subject. Must not be {@code null}.
		 * @param actor    The actor, {@code null} if none.
		 * @param clientID The client ID. Must not be {@code null}.
		 * @param x5t      The X.509 certificate confirmation
		 *                 (RFC 8705), {@code null} if none.
		 * @param jkt      The JWK thumbprint confirmation (DPoP,
		 *                 RFC 9449), {@code null} if none.
		 * @param sidKey   The reference for the associated session ID
		 *                 encryption key for session revocation.
		 * @param secret   The secret. Must not be {@code null}.
		 */
		public Parts(final Subject subject,
			     final @Nullable Actor actor,
			     final ClientID clientID,
			     final @Nullable X509CertificateConfirmation x5t,
			     final @Nullable JWKThumbprintConfirmation jkt,
			     final @Nullable Base64URL sidKey,
			     final Secret secret) {
			// These are asserts, so the null checks run only when assertions are enabled.
			assert subject != null;
			this.subject = subject;
			this.actor = actor;
			assert clientID != null;
			this.clientID = clientID;
			this.x5t = x5t;
			this.jkt = jkt;
			this.sidKey = sidKey;
			assert secret != null;
			this.secret = secret;
		}


		/**
		 * Gets the subject.
		 *
		 * @return The subject.
		 */
		public Subject getSubject() {

			return subject;
		}


		/**
		 * Gets the actor.
		 *
		 * @return The actor, {@code null} if none.
		 */
		public @Nullable Actor getActor() {

			return actor;
		}


		/**
		 * Gets the client ID.
		 *
		 * @return The client ID.
		 */
		public ClientID getClientID() {

			return clientID;
		}


		/**
		 * Gets the X.509 certificate confirmation (RFC 8705).
		 *
		 * @return The X.509 certificate confirmation,
		 *         {@code null} if none.
		 */
		public @Nullable X509CertificateConfirmation getX509CertificateConfirmation() {

			return x5t;
		}


		/**
		 * Gets the JWK thumbprint confirmation (DPoP, RFC 9449).
		 *
		 * @return The JWK thumbprint confirmation, {@code null} if
		 *         none.
		 */
		public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmation() {

			return jkt;
		}


		/**
		 * Gets the reference for the associated session ID
		 * encryption key for session revocation.
		 *
		 * @return The reference for the associated session ID
		 *         encryption key for session revocation,
		 *         {@code null} if none.
		 */
		public @Nullable Base64URL getSIDKey() {

			return sidKey;
		}


		/**
		 * Gets the secret.
		 *
		 * @return The secret.
		 */
		public Secret getSecret() {

			return secret;
		}


		@Override
		public boolean equals(final Object o) {
			if (this == o) return true;
			if (!(o instanceof Parts)) return false;
			final Parts parts = (Parts) o;
			return getSubject().equals(parts.getSubject())
				&& Objects.equals(getActor(), parts.getActor())
				&& getClientID().equals(parts.getClientID())
				&& Objects.equals(getX509CertificateConfirmation(), parts.getX509CertificateConfirmation())
				&& Objects.equals(getJWKThumbprintConfirmation(), parts.getJWKThumbprintConfirmation())
				&& Objects.equals(getSIDKey(), parts.getSIDKey())
				&& getSecret().equals(parts.getSecret());
		}


		@Override
		public int hashCode() {
			return Objects.hash(
				getSubject(),
				getActor(),
				getClientID(),
				getX509CertificateConfirmation(),
				getJWKThumbprintConfirmation(),
				getSIDKey(),
				getSecret()
			);
		}
	}


	/**
	 * The preferred UTF-8 charset.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;


	/**
	 * The length of the secret (16 bytes / 128 bits).
	 */
	public static final int SECRET_BYTE_LENGTH = 16;


	/**
	 * The AES-SIV encoding mode (RFC 5297):
	 *
	 * <ul>
	 *     <li>32 bytes / 256 bits key length.
	 *     <li>16 bytes / 128 bits auth tag length.
	 * </ul>
	 */
	private static final SivMode AES_SIV = new SivMode();


	/**
	 * Generates a new identifier refresh token.
	 *
	 * @param subject      The authorised subject. Must not be
	 *                     {@code null}.
	 * @param actor        The acting party, {@code null} if none. If
	 *                     specified it must be a trusted part of the
	 *                     refresh token that is localised for each new
	 *                     access token.
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param tokenBinding The token binding. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. May be {@code null}.
	 *
	 * @return The identifier refresh token.
	 */
	public static RefreshToken generate(final Subject subject,
					    final @Nullable Actor actor,
					    final ClientID clientID,
					    final TokenBinding tokenBinding,
					    final TenantContext tenantCtx) {

		// Each token gets a fresh random 16-byte secret. It becomes both the AAD and the second
		// segment of the token.
		return generate(subject, actor, clientID, tokenBinding, new Secret(SECRET_BYTE_LENGTH), tenantCtx);
	}


	/**
	 * Generates a new identifier refresh token.
	 *
	 * @param subject      The authorised subject. Must not be
	 *                     {@code null}.
	 * @param actor        The acting party, {@code null} if none. If
	 *                     specified it must be a trusted part of the
	 *                     refresh token that is localised for each new
	 *                     access token.
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param tokenBinding The token binding. Must not be {@code null}.
	 * @param secret       The secret. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. May be {@code null}.
	 *
	 * @return The identifier refresh token.
	 */
	public static RefreshToken generate(final Subject subject,
					    final @Nullable Actor actor,
					    final ClientID clientID,
					    final TokenBinding tokenBinding,
					    final Secret secret,
					    final TenantContext tenantCtx) {
		
		return encrypt(
			encodePlainText(subject, actor, clientID, tokenBinding),
			secret,
			CachingJWKSetLoader.loadForOP(tenantCtx)
		);
	}


	/**
	 * Encodes a plain text.
	 *
	 * @param subject      The subject. Must not be {@code null}.
	 * @param actor        The actor, {@code null} if none.
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param tokenBinding The token binding. Must not be {@code null}.
	 *
	 * @return The plain text.
	 */
	public static String encodePlainText(final Subject subject,
					     final @Nullable Actor actor,
					     final ClientID clientID,
					     final TokenBinding tokenBinding) {

		// The plain text is sub.client.actor.jkt.x5t.sidKey, and an absent optional field leaves
		// an empty slot. Base64url never contains '.', so the dots are the only delimiters. For
		// example, subject "s1" and client "c" with nothing else give "czE.Yw....".
		// decodePlainText() reads jkt at index 3 and x5t at index 4, so the two must keep the same
		// order.
		StringBuilder sb = new StringBuilder(Base64.encodeBase64URLSafeString(subject.getValue().getBytes(CHARSET)));
		sb.append('.');
		sb.append(Base64.encodeBase64URLSafeString(clientID.getValue().getBytes(CHARSET)));
		sb.append('.');
		if (actor != null) {
			sb.append(Base64.encodeBase64URLSafeString(actor.getSubject().getValue().getBytes(CHARSET)));
		}
		sb.append('.');
		if (tokenBinding.getJWKThumbprintConfirmationForRefreshToken() != null) {
			sb.append(tokenBinding.getJWKThumbprintConfirmationForRefreshToken().getValue());
		}
		sb.append('.');
		if (tokenBinding.getClientX509CertificateConfirmationForRefreshToken() != null) {
			sb.append(tokenBinding.getClientX509CertificateConfirmationForRefreshToken().getValue());
		}
		sb.append('.');
		if (tokenBinding.getSIDKey() != null) {
			sb.append(tokenBinding.getSIDKey());
		}
		return sb.toString();
	}


	/**
	 * Decodes a plain text.
	 *
	 * @param plainText The plain text.
	 * @param aad       additional authenticated data
	 *
	 * @return The refresh token parts.
	 */
	public static Parts decodePlainText(final String plainText, final String aad)
		throws CodecException {

		// Trailing empty slots are dropped by split(), so 2 to 6 tokens arrive. That is why each
		// optional field is guarded by a length check.
		String[] tokens = plainText.split("\\.");

		if (tokens.length < 2) {
			throw new CodecException("Invalid refresh token plain text: Too few delimiters");
		}

		if (StringUtils.isBlank(tokens[0])) {
			throw new CodecException("Invalid refresh token plain text: Blank subject");
		}

		Subject subject = new Subject(new String(Base64.decodeBase64(tokens[0]), CHARSET));

		if (StringUtils.isBlank(tokens[1])) {
			throw new CodecException("Invalid refresh token plain text: Blank client ID");
		}

		ClientID clientID = new ClientID(new String(Base64.decodeBase64(tokens[1]), CHARSET));

		Actor actor = null;
		if (tokens.length > 2 && StringUtils.isNotBlank(tokens[2])) {
			actor = new Actor(new Subject(new String(Base64.decodeBase64(tokens[2]), CHARSET)));
		}

		JWKThumbprintConfirmation jkt = null;
		if (tokens.length > 3 && StringUtils.isNotBlank(tokens[3])) {
			jkt = new JWKThumbprintConfirmation(new Base64URL(tokens[3]));
		}

		X509CertificateConfirmation x5t = null;
		if (tokens.length > 4 && StringUtils.isNotBlank(tokens[4])) {
			x5t = new X509CertificateConfirmation(new Base64URL(tokens[4]));
		}

		Base64URL sidKey = null;
		if (tokens.length > 5 && StringUtils.isNotBlank(tokens[5])) {
			sidKey = new Base64URL(tokens[5]);
		}

		// The secret is not in the plain text. It is the outer second segment, which AES-SIV
		// authenticated as AAD during decryption.
		Secret secret = new Secret(aad);
		if (secret.getValueBytes().length == 0) {
			throw new CodecException("Invalid refresh token encoding: Blank secret");
		}

		return new Parts(subject, actor, clientID, x5t, jkt, sidKey, secret);
	}


	/**
	 * Encrypts a refresh token plain text.
	 *
	 * @param plainText The refresh token plain text.
	 * @param secret    The secret.
	 * @param opJWKSet  The identity provider JWK set.
	 *
	 * @return The identifier refresh token.
	 */
	static RefreshToken encrypt(final String plainText, final Secret secret, final JWKSet opJWKSet) {

		final byte[] secretKey;
		try {
			secretKey = JWKsSpec.OP.RefreshTokenEncryption.loadKey(opJWKSet).getEncoded();
		} catch (JOSEException e) {
			// A key loading failure is a store error, not a bad token, so it is not reported as
			// CodecException.
			throw new StoreException(e.getMessage(), e);
		}
		// The 32-byte key is split into two halves: bytes 0 to 15 for CTR and bytes 16 to 31 for
		// the MAC. A shorter key would not fill both halves.
		byte[] aesCtrKey = ByteUtils.subArray(secretKey, 0, 16);
		byte[] macKey = ByteUtils.subArray(secretKey, 16, 16);

		// The decoded secret is bound as AAD, so replacing the outer secret segment makes
		// decryption fail. SIV is deterministic, so the per-token secret is what makes equal plain
		// texts encrypt differently.
		byte[] cipherText = AES_SIV.encrypt(aesCtrKey, macKey, plainText.getBytes(CHARSET),
			new byte[][]{new Base64URL(secret.getValue()).decode()}); // Additional Authenticated Data (AAD)

		// The result is base64url(ciphertext).secret, with exactly one dot.
		// decryptWithLegacySupport() and decodeSecret() depend on that dot count.
		return new RefreshToken(Base64URL.encode(cipherText) + "." + secret.getValue());
	}

	
	/**
	 * Decodes an identifier refresh token.
	 *
	 * @param refreshToken The identifier refresh token. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. May be {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException If refresh token decoding failed.
	 */
	public static Parts decrypt(final RefreshToken refreshToken, final TenantContext tenantCtx)
		throws CodecException {

		return decrypt(refreshToken, CachingJWKSetLoader.loadForOP(tenantCtx));
	}


	/**
	 * Decodes an identifier refresh token.
	 *
	 * @param refreshToken The identifier refresh token. Must not be
	 *                     {@code null}.
	 * @param opJWKSet     The identity provider JWK set.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException If refresh token decoding failed.
	 */
	public static Parts decrypt(final RefreshToken refreshToken, final JWKSet opJWKSet)
		throws CodecException {

		String[] topLevelParts = refreshToken.getValue().split("\\.");
		// Exactly two non-blank segments are accepted here. Legacy 3- or 4-segment tokens must go
		// through decryptWithLegacySupport().
		if (topLevelParts.length != 2 || StringUtils.isBlank(topLevelParts[0]) || StringUtils.isBlank(topLevelParts[1])) {
			throw new CodecException("Invalid refresh token encoding");
		}
		byte[] cipherText = new Base64URL(topLevelParts[0]).decode();
		byte[] aad = new Base64URL(topLevelParts[1]).decode(); // Additional Authenticated Data (AAD)

		final byte[] secretKey;
		try {
			secretKey = JWKsSpec.OP.RefreshTokenEncryption.loadKey(opJWKSet).getEncoded();
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}
		byte[] aesCtrKey = ByteUtils.subArray(secretKey, 0, 16);
		byte[] macKey = ByteUtils.subArray(secretKey, 16, 16);

		final byte[] plainText;
		try {
			// A wrong key, a changed ciphertext or a changed AAD all fail the SIV tag check and
			// are reported alike.
			plainText = AES_SIV.decrypt(aesCtrKey, macKey, cipherText, new byte[][]{aad});
		} catch (Exception e) {
			throw new CodecException("Refresh token decryption failed: " + e.getMessage());
		}

		// The raw secret segment is passed, not the decoded bytes, matching the secret.getValue()
		// string that encrypt() appended.
		return decodePlainText(new String(plainText, CHARSET), topLevelParts[1]);
	}


	/**
	 * Decodes an identifier refresh token with legacy support.
	 *
	 * @param refreshToken The identifier refresh token. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. May be {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException If refresh token decoding failed.
	 */
	public static Parts decryptWithLegacySupport(final RefreshToken refreshToken, final TenantContext tenantCtx)
		throws CodecException {

		return decryptWithLegacySupport(refreshToken, CachingJWKSetLoader.loadForOP(tenantCtx));
	}


	/**
	 * Decodes an identifier refresh token with legacy support.
	 *
	 * @param refreshToken The identifier refresh token. Must not be
	 *                     {@code null}.
	 * @param opJWKSet     The identity provider JWK set.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException If refresh token decoding failed.
	 */
	public static Parts decryptWithLegacySupport(final RefreshToken refreshToken, final JWKSet opJWKSet)
		throws CodecException {

		// One dot marks the current format, while legacy tokens have two or three. Any other count
		// falls to the legacy decoder, which rejects fewer than three segments.
		int numDelimiters = StringUtils.countMatches(refreshToken.getValue(), ".");
		if (numDelimiters == 1) {
			return decrypt(refreshToken, opJWKSet);
		}

		// Process first-gen legacy
		LegacyRefreshTokenCodec.Parts legacyParts = LegacyRefreshTokenCodec.decodeRefreshToken(refreshToken);

		// Legacy tokens carry no confirmation or session key, so those parts are null.
		return new Parts(
			legacyParts.getSubject(),
			legacyParts.getActor(),
			legacyParts.getClientID(),
			null,
			null,
			null,
			legacyParts.getSecret());
	}


	/**
	 * Decodes the secret from an identifier refresh token.
	 *
	 * @param refreshToken The identifier refresh token. Must not be
	 *                     {@code null}.
	 *
	 * @return The secret.
	 *
	 * @throws CodecException If refresh token decoding failed.
	 */
	public static Secret decodeSecret(final RefreshToken refreshToken)
		throws CodecException {

		// The secret can be read without the encryption key. In the current format it is the AAD
		// segment, and in the legacy format it is the third segment.
		String[] topLevelParts = refreshToken.getValue().split("\\.");

		if (topLevelParts.length == 2) {
			// New implementation
			return new Secret(topLevelParts[1]); // aad
		} else if (topLevelParts.length == 3 || topLevelParts.length == 4) {
			// Legacy implementation
			return new Secret(topLevelParts[2]);
		} else {
			throw new CodecException("Invalid refresh token encoding");
		}
	}
}
