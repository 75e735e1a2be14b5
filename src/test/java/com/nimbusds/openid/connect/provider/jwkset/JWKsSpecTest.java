/*
 * Checks that the OP key specs in JWKsSpec.OP pick keys from a JWK set by key ID, use and size.
 * Each set is loaded through CachingJWKSetLoader.loadForOP from a test tenant. The first test uses
 * the default test tenant's keys; the second builds sets with keys of a chosen length to check the
 * size rules.
 */
package com.nimbusds.openid.connect.provider.jwkset;

import java.util.List;

import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class JWKsSpecTest {

	/**
	 * Loads an OP key set from a test tenant whose keys all have the given length in bytes and
	 * carry the given key IDs.
	 */
	private static JWKSet keys(final int bytes, final String... kids) throws Exception {
		return CachingJWKSetLoader.loadForOP(TestWebApp.tenantWithKeys(bytes, kids));
	}

	@Test
	public void shippedKeysPickedByKidUseAndSize() throws Exception {
		JWKSet set = CachingJWKSetLoader.loadForOP(TestWebApp.tenant());
		// The loaded key must hold exactly the bytes of the octet key with the matching key ID.
		assertArrayEquals(((OctetSequenceKey) set.getKeyByKeyId("hmac")).toByteArray(), JWKsSpec.OP.HMAC.loadKey(set).getEncoded());
		assertArrayEquals(((OctetSequenceKey) set.getKeyByKeyId("refresh-token-encrypt")).toByteArray(), JWKsSpec.OP.RefreshTokenEncryption.loadKey(set).getEncoded());
		assertArrayEquals(((OctetSequenceKey) set.getKeyByKeyId("subject-encrypt")).toByteArray(), JWKsSpec.OP.SubjectEncryption.loadKey(set).getEncoded());
		// For A128GCM only the "access-token-encrypt" key is returned, as a one-element list.
		assertEquals(List.of(set.getKeyByKeyId("access-token-encrypt")), JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(set, EncryptionMethod.A128GCM));
		// the 256-bit keys without use "enc" are not taken
		assertEquals(List.of(), JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(set, EncryptionMethod.A256GCM));
	}

	@Test
	public void absentOrWrongSizeKeyRefused() throws Exception {
		// 16 bytes is 128 bits, which all three single-key specs refuse.
		JWKSet short128 = keys(16, "hmac", "refresh-token-encrypt", "subject-encrypt");
		assertThrows(JOSEException.class, () -> JWKsSpec.OP.HMAC.loadKey(short128));
		assertThrows(JOSEException.class, () -> JWKsSpec.OP.RefreshTokenEncryption.loadKey(short128));
		assertThrows(JOSEException.class, () -> JWKsSpec.OP.SubjectEncryption.loadKey(short128));
		// With 64 bytes (512 bits) HMAC takes the whole key, refresh token encryption refuses the
		// size, and subject encryption fails because no "subject-encrypt" key is in this set.
		JWKSet long512 = keys(64, "hmac", "refresh-token-encrypt");
		assertEquals(64, JWKsSpec.OP.HMAC.loadKey(long512).getEncoded().length);
		assertThrows(JOSEException.class, () -> JWKsSpec.OP.RefreshTokenEncryption.loadKey(long512));
		assertThrows(JOSEException.class, () -> JWKsSpec.OP.SubjectEncryption.loadKey(long512));
	}
}
