/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.impl.DirectCryptoProvider;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;


/**
 * Direct ("dir") JWE encrypter with a shared symmetric key.
 */
public class DirectEncrypter extends DirectCryptoProvider implements JWEEncrypter {


	/**
	 * Creates a new direct encrypter.
	 *
	 * @param key The symmetric key. Must not be {@code null}.
	 *
	 * @throws KeyLengthException If no encryption method fits its length.
	 */
	public DirectEncrypter(final SecretKey key)
		throws KeyLengthException {
		super(key);
	}


	/**
	 * Creates a new direct encrypter.
	 *
	 * @param octJWK The symmetric JWK. Must not be {@code null}.
	 *
	 * @throws KeyLengthException If no encryption method fits its length.
	 */
	public DirectEncrypter(final OctetSequenceKey octJWK)
		throws KeyLengthException {
		super(new SecretKeySpec(octJWK.toByteArray(), "AES"));
	}


	@Override
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException {
		return encryptContent(header, clearText, aad);
	}
}
