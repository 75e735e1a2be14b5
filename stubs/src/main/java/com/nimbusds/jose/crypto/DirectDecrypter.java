/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.impl.DirectCryptoProvider;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Direct ("dir") JWE decrypter with a shared symmetric key.
 */
public class DirectDecrypter extends DirectCryptoProvider implements JWEDecrypter {


	/**
	 * Creates a new direct decrypter.
	 *
	 * @param key The symmetric key. Must not be {@code null}.
	 *
	 * @throws KeyLengthException If no encryption method fits its length.
	 */
	public DirectDecrypter(final SecretKey key)
		throws KeyLengthException {
		super(key);
	}


	/**
	 * Creates a new direct decrypter.
	 *
	 * @param octJWK The symmetric JWK. Must not be {@code null}.
	 *
	 * @throws KeyLengthException If no encryption method fits its length.
	 */
	public DirectDecrypter(final OctetSequenceKey octJWK)
		throws KeyLengthException {
		super(new SecretKeySpec(octJWK.toByteArray(), "AES"));
	}


	@Override
	public byte[] decrypt(final JWEHeader header,
			      final @Nullable Base64URL encryptedKey,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag,
			      final byte[] aad)
		throws JOSEException {
		return decryptContent(header, encryptedKey, iv, cipherText, authTag, aad);
	}
}
