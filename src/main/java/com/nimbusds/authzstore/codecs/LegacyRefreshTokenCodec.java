package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encoder / decoder for first-gen legacy refresh tokens.
 */
@Immutable
@Deprecated
public class LegacyRefreshTokenCodec {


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
		 * The secret.
		 */
		private final Secret secret;


		/**
		 * Creates a new refresh token parts.
		 *
		 * @param subject  The subject. Must not be {@code null}.
		 * @param actor    The actor, {@code null} if none.
		 * @param clientID The client ID. Must not be {@code null}.
		 * @param secret   The secret. Must not be {@code null}.
		 */
		public Parts(final Subject subject,
			     final @Nullable Actor actor,
			     final ClientID clientID,
			     final Secret secret) {

			// These checks throw regardless of the JVM assertion setting.
			if (subject == null) {
				throw new IllegalArgumentException("The subject must not be null");
			}

			this.subject = subject;

			this.actor = actor;

			if (clientID == null) {
				throw new IllegalArgumentException("The client identifier must not be null");
			}

			this.clientID = clientID;

			if (secret == null) {
				throw new IllegalArgumentException("The secret must not be null");
			}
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
		 * Gets the secret.
		 *
		 * @return The secret.
		 */
		public Secret getSecret() {

			return secret;
		}
	}


	/**
	 * The preferred UTF-8 charset.
	 */
	private static final Charset CHARSET = StandardCharsets.UTF_8;


	/**
	 * The length of the identifier token secret (16 bytes / 128 bits).
	 */
	public static final int SECRET_BYTE_LENGTH = 16;


	/**
	 * Creates an identifier refresh token encoding.
	 *
	 * @param subject  The authorised subject. Must not be
	 *                 {@code null}.
	 * @param actor    The acting party, {@code null} if none. If
	 *                 specified it must be a trusted part of the
	 *                 refresh token that is localised for each new
	 *                 access token.
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The identifier refresh token.
	 */
	public static RefreshToken generate(final Subject subject,
					    final @Nullable Actor actor,
					    final ClientID clientID) {

		// A fresh random 16-byte secret is created for each token.
		return encodeRefreshToken(subject, actor, clientID, new Secret(SECRET_BYTE_LENGTH));
	}


	/**
	 * Creates an identifier refresh token encoding.
	 *
	 * @param subject  The authorised subject. Must not be
	 *                 {@code null}.
	 * @param actor    The acting party, {@code null} if none. If
	 *                 specified it must be a trusted part of the
	 *                 refresh token that is localised for each new
	 *                 access token.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param secret   The secret. Must not be {@code null}.
	 *
	 * @return The identifier refresh token.
	 */
	public static RefreshToken encodeRefreshToken(final Subject subject,
						      final Actor actor,
						      final ClientID clientID,
						      final Secret secret) {

		// The layout is sub.client.secret[.actor]. The actor goes last so that tokens without one
		// have exactly 3 segments and tokens with one have 4.
		StringBuilder sb = new StringBuilder(Base64.encodeBase64URLSafeString(subject.getValue().getBytes(CHARSET)));
		sb.append('.');
		sb.append(Base64.encodeBase64URLSafeString(clientID.getValue().getBytes(CHARSET)));
		sb.append('.');
		sb.append(secret.getValue());

		if (actor != null) {
			sb.append('.');
			sb.append(Base64.encodeBase64URLSafeString(actor.getSubject().getValue().getBytes(CHARSET)));
		}

		return new RefreshToken(sb.toString());
	}


	/**
	 * Decodes an identifier refresh token.
	 *
	 * @param refreshToken The identifier refresh token. Must not be
	 *                     {@code null}.
	 *
	 * @return The refresh token parts.
	 *
	 * @throws CodecException If refresh token decoding failed.
	 */
	public static Parts decodeRefreshToken(final RefreshToken refreshToken)
		throws CodecException {

		String[] tokens = refreshToken.getValue().split("\\.");

		// Subject, client ID and secret are mandatory, so fewer than 3 segments cannot be a legacy
		// token.
		if (tokens.length < 3) {
			throw new CodecException("Invalid refresh token encoding: Too few delimiters");
		}

		if (StringUtils.isBlank(tokens[0])) {
			throw new CodecException("Invalid refresh token encoding: Blank subject");
		}

		Subject subject = new Subject(new String(Base64.decodeBase64(tokens[0]), CHARSET));

		if (StringUtils.isBlank(tokens[1])) {
			throw new CodecException("Invalid refresh token encoding: Blank client_id");
		}

		ClientID clientID = new ClientID(new String(Base64.decodeBase64(tokens[1]), CHARSET));

		// The secret segment is kept as the literal string and is not base64-decoded.
		Secret secret = new Secret(tokens[2]);
		if (secret.getValueBytes().length == 0) {
			throw new CodecException("Invalid refresh token encoding: Blank secret");
		}

		Actor actor = null;

		if (tokens.length > 3) {

			// Trailing empty segments are already dropped by split(), so this catches a
			// whitespace-only actor.
			if (StringUtils.isBlank(tokens[3])) {
				throw new CodecException("Invalid refresh token encoding: Blank actor");
			}

			actor = new Actor(new Subject(new String(Base64.decodeBase64(tokens[3]), CHARSET)));
		}

		return new Parts(subject, actor, clientID, secret);
	}
}
