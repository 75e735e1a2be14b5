package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.device.DeviceCode;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generic code (for {@link AuthorizationCode authorization codes},
 * {@link com.nimbusds.oauth2.sdk.ciba.AuthRequestID CIBA auth_req_ids} and
 * {@link com.nimbusds.oauth2.sdk.device.DeviceCode device codes}).
 */
@Immutable
public record GenericCode(String value) {


	/**
	 * Decoded parts.
	 *
	 * @param key      The reference key.
	 * @param exp      The expiration time, {@code null} if not applied.
	 * @param clientID The client ID that sent the code request,
	 *                 {@code null} if not applied.
	 * @param hmac     The HMAC.
	 */
	public record Parts(Base64URL key, ClientID clientID, Instant exp, Base64URL hmac) {


		/**
		 * Creates a new instance.
		 *
		 * @param key      The reference key.
		 * @param exp      The expiration time, {@code null} if not applied.
		 * @param clientID The client ID that sent the code request,
		 *                 {@code null} if not applied.
		 * @param hmac     The HMAC.
		 */
		public Parts {
			Objects.requireNonNull(key);
			Objects.requireNonNull(hmac);
			// An expiry needs a client ID because decode() finds segments by position. In
			// key.clientID.exp.hmac the expiry is the third segment, so without a client ID it
			// would be read as one.
			if (exp != null) {
				Objects.requireNonNull(clientID);
			}
		}
	}
	
	
	/**
	 * Creates a new generic code for the specified value.
	 *
	 * @param value The code value. Must not be {@code null}.
	 */
	public GenericCode {
		
		Objects.requireNonNull(value);
	}
	
	
	/**
	 * Creates a new generic code for the specified authorization code.
	 *
	 * @param authorizationCode An authorization code. Must not be
	 *                          {@code null}.
	 */
	public GenericCode(final AuthorizationCode authorizationCode) {
		
		this(authorizationCode.getValue());
	}
	
	
	/**
	 * Creates a new generic code for the specified CIBA auth_req_id.
	 *
	 * @param authRequestID A CIBA auth_req_id. Must not be {@code null}.
	 */
	public GenericCode(final AuthRequestID authRequestID) {
		
		this(authRequestID.getValue());
	}
	
	
	/**
	 * Creates a new generic code for the specified device code.
	 *
	 * @param deviceCode A device code. Must not be {@code null}.
	 */
	public GenericCode(final DeviceCode deviceCode) {
		
		this(deviceCode.getValue());
	}
	
	
	/**
	 * Returns the string representation of the code.
	 *
	 * @return The string representation of the code.
	 */
	@Override
	public String toString() {
		
		return value;
	}
	
	
	/**
	 * Converts this generic code to an authorization code.
	 *
	 * @return The authorization code.
	 */
	public AuthorizationCode toAuthorizationCode() {
		
		return new AuthorizationCode(value);
	}
	
	
	/**
	 * Converts this generic code to a CIBA auth_req_id.
	 *
	 * @return The CIBA auth_req_id.
	 */
	public AuthRequestID toAuthRequestID() {
		
		return new AuthRequestID(value);
	}
	
	
	/**
	 * Converts this generic code to a device code.
	 *
	 * @return The device code.
	 */
	public DeviceCode toDeviceCode() {
		
		return new DeviceCode(value);
	}


	/**
	 * Converts the specified instant to a byte array.
	 *
	 * @param instant The instant.
	 *
	 * @return The byte array.
	 */
	public static byte[] toByteArray(final Instant instant) {

		// Minimal big-endian two's complement of the epoch seconds, which keeps the encoded code
		// short. For example, 256 becomes {0x01, 0x00}. Negative epochs keep their sign bit.
		return BigInteger.valueOf(instant.getEpochSecond()).toByteArray();
	}


	/**
	 * Converts the specified byte array to an instant.
	 *
	 * @param byteArray The byte array.
	 *
	 * @return The instant.
	 */
	public static Instant toInstant(final byte[] byteArray) {

		// An empty array makes BigInteger throw NumberFormatException, and an out-of-range second
		// makes Instant throw DateTimeException. decode() catches both. More than 8 bytes are
		// silently truncated by longValue().
		return Instant.ofEpochSecond(new BigInteger(byteArray).longValue());
	}


	/**
	 * Encodes the specified parts to a generic code.
	 *
	 * @param key      The key. Must not be {@code null}.
	 * @param clientID The encoded client ID, {@code null} if not
	 *                 applied/needed.
	 * @param exp      The encoded expiration time, {@code null} if not
	 *                 applied.
	 * @param hmac     The encoded HMAC. Must not be {@code null}.
	 *
	 * @return The generic code.
	 */
	public static GenericCode encode(final Base64URL key,
					 final @Nullable Base64URL clientID,
					 final @Nullable Base64URL exp,
					 final Base64URL hmac) {

		// The layout is key.[clientID.][exp.]hmac, which gives 2, 3 or 4 dot-separated segments.
		// decode() tells them apart only by the segment count.
		String s = key + ".";

		if (clientID != null) {
			s = s + clientID + ".";
		}

		if (exp != null) {
			Objects.requireNonNull(clientID);
			s = s + exp + ".";
		}

		s = s + hmac;
		return new GenericCode(s);
	}


	/**
	 * Decodes the parts of this generic code.
	 *
	 * @return The decoded parts.
	 *
	 * @throws InvalidGenericCodeException If the generic code couldn't
	 *                                     be decoded.
	 */
	public GenericCode.Parts decode()
		throws InvalidGenericCodeException {

		// split() drops trailing empty strings, so "key." gives a single segment and is rejected
		// below. With 2 segments the second is the HMAC, with 3 it is key.clientID.hmac, and with
		// 4 it is key.clientID.exp.hmac.
		String[] parts = value.split("\\.");

		if (parts.length < 2) {
			throw new InvalidGenericCodeException();
		}
		if (parts[0].trim().isEmpty()) {
			throw new InvalidGenericCodeException();
		}

		Base64URL key = new Base64URL(parts[0]);

		ClientID clientID = null;
		if (parts.length >= 3) {
			if (parts[1].trim().isEmpty()) {
				throw new InvalidGenericCodeException();
			}
			// The client ID segment is base64url of the UTF-8 client ID string.
			clientID = new ClientID(new String(
				new Base64URL(parts[1]).decode(),
				StandardCharsets.UTF_8
			));
		}

		Instant exp = null;
		if (parts.length >= 4) {
			if (parts[2].trim().isEmpty()) {
				throw new InvalidGenericCodeException();
			}
			Base64URL expEncoded = new Base64URL(parts[2]);
			try {
				exp = toInstant(expEncoded.decode());
			} catch (NumberFormatException | DateTimeException e) {
				throw new InvalidGenericCodeException();
			}
		}

		if (parts.length >= 3 && parts[parts.length - 1].trim().isEmpty()) {
			throw new InvalidGenericCodeException();
		}
		Base64URL hmac = new Base64URL(parts[parts.length - 1]);

		return new GenericCode.Parts(key, clientID, exp, hmac);
	}
}
