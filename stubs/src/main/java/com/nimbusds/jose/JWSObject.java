/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Signature (JWS) object, compact serialisation.
 */
public class JWSObject extends JOSEObject {


	private final JWSHeader header;

	/**
	 * The signing input: the Base64URL-encoded header, a dot and the
	 * Base64URL-encoded payload.
	 */
	private final String signingInput;

	/**
	 * The signature, {@code null} if not signed yet.
	 */
	private @Nullable Base64URL signature;


	/**
	 * Creates a new unsigned JWS object.
	 *
	 * @param header  The JWS header. Must not be {@code null}.
	 * @param payload The payload. Must not be {@code null}.
	 */
	public JWSObject(final JWSHeader header, final Payload payload) {
		super(payload);
		this.header = header;
		this.signingInput = header.toBase64URL() + "." + payload.toBase64URL();
	}


	/**
	 * Creates a signed JWS object from its parsed parts.
	 *
	 * @param firstPart  The encoded header. Must not be {@code null}.
	 * @param secondPart The encoded payload. Must not be {@code null}.
	 * @param thirdPart  The encoded signature. Must not be {@code null}.
	 *
	 * @throws ParseException If the header is invalid.
	 */
	protected JWSObject(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart)
		throws ParseException {
		super(new Payload(secondPart.decode()));
		this.header = JWSHeader.parse(firstPart);
		this.signingInput = firstPart + "." + secondPart;
		this.signature = thirdPart;
	}


	/**
	 * Returns the header.
	 *
	 * @return The header.
	 */
	public JWSHeader getHeader() {
		return header;
	}


	/**
	 * Signs this JWS object.
	 *
	 * @param signer The signer. Must not be {@code null}.
	 *
	 * @throws JOSEException If signing failed.
	 */
	public synchronized void sign(final JWSSigner signer)
		throws JOSEException {
		if (signature != null) {
			throw new IllegalStateException("The JWS object is already signed");
		}
		signature = signer.sign(header, signingInput.getBytes(StandardCharsets.US_ASCII));
	}


	/**
	 * Verifies the signature of this JWS object.
	 *
	 * @param verifier The verifier. Must not be {@code null}.
	 *
	 * @return {@code true} if the signature is valid.
	 *
	 * @throws JOSEException If the verification couldn't be done.
	 */
	public synchronized boolean verify(final JWSVerifier verifier)
		throws JOSEException {
		if (signature == null) {
			throw new IllegalStateException("The JWS object is not signed");
		}
		return verifier.verify(header, signingInput.getBytes(StandardCharsets.US_ASCII), signature);
	}


	/**
	 * Serialises this object to its compact form.
	 *
	 * @return The compact serialisation.
	 *
	 * @throws IllegalStateException If not signed yet.
	 */
	public String serialize() {
		if (signature == null) {
			throw new IllegalStateException("The JWS object must be signed first");
		}
		return signingInput + "." + signature;
	}
}
