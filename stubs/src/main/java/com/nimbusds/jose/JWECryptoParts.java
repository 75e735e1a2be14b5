/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The parts that a JWE encrypter outputs.
 *
 * @param encryptedKey         The encrypted key, {@code null} if none
 *                             (direct encryption).
 * @param initializationVector The initialisation vector.
 * @param cipherText           The cipher text.
 * @param authenticationTag    The authentication tag.
 */
public record JWECryptoParts(@Nullable Base64URL encryptedKey,
			     Base64URL initializationVector,
			     Base64URL cipherText,
			     Base64URL authenticationTag) {
}
