/*
 * Checks how the rotated signing specs choose keys from a JWK set: by key type, by use sig, and
 * for EC by the curve that fits the JWS algorithm, keeping the set's order. One test reads the JWK
 * set that the web app's tenant properties hold; the other builds EC public keys generated on the
 * fly.
 */
package com.nimbusds.openid.connect.provider.jwkset;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.List;

import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class CommonSigningSpecTest {

	/**
	 * Generates a key pair on the named JCA curve and writes only the public point as a JWK, with
	 * the given kid, use and JOSE curve name.
	 */
	private static String ec(final String kid, final String use, final String jcaCurve, final String crv) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(new ECGenParameterSpec(jcaCurve));
		ECPoint w = ((ECPublicKey) gen.generateKeyPair().getPublic()).getW();
		return "{\"kty\":\"EC\",\"kid\":\"" + kid + "\",\"use\":\"" + use + "\",\"crv\":\"" + crv + "\",\"x\":\"" + b64(w.getAffineX()) + "\",\"y\":\"" + b64(w.getAffineY()) + "\"}";
	}

	private static String b64(final BigInteger i) {
		// BigInteger.toByteArray gives the big-endian two's-complement bytes of the coordinate.
		return Base64URL.encode(i.toByteArray()).toString();
	}

	private static List<String> kids(final List<? extends JWK> keys) {
		// Returns the key IDs in list order, so the assertions check order as well as membership.
		return keys.stream().map(JWK::getKeyID).toList();
	}

	@Test
	public void shippedRSAKeyPickedByTypeAndUse() throws Exception {
		String json = TestWebApp.tenant().getTenantProperties().getProperty("file:/WEB-INF/jwkSet.json");
		JWKSet set = JWKSet.parse(json);
		// The shipped set yields a single RSA key. Changing its use from sig to enc yields none,
		// so only sig keys are chosen.
		assertEquals(List.of("rsa-sign-1"), kids(CommonSigningSpec.RotatedRSASigning.loadKeys(set, JWSAlgorithm.RS256)));
		assertEquals(List.of(), CommonSigningSpec.RotatedECSigning.loadKeys(set, JWSAlgorithm.ES256));
		assertEquals(List.of(), CommonSigningSpec.RotatedEdDSASigning.loadKeys(set));
		assertEquals(List.of(), CommonSigningSpec.RotatedRSASigning.loadKeys(JWKSet.parse(json.replace("\"use\":\"sig\"", "\"use\":\"enc\"")), JWSAlgorithm.RS256));
	}

	@Test
	public void ecKeysPickedByUseAndCurveInOrder() throws Exception {
		JWKSet set = JWKSet.parse("{\"keys\":[" + ec("a", "sig", "secp256r1", "P-256") + "," + ec("b", "sig", "secp384r1", "P-384") + ","
			+ ec("c", "enc", "secp256r1", "P-256") + "," + ec("d", "sig", "secp256r1", "P-256") + "]}");
		// Of the P-256 keys, a and d are chosen in set order and c is left out for its enc use. b,
		// on P-384, fits only ES384, and with no P-521 key ES512 finds nothing.
		assertEquals(List.of("a", "d"), kids(CommonSigningSpec.RotatedECSigning.loadKeys(set, JWSAlgorithm.ES256)));
		assertEquals(List.of("b"), kids(CommonSigningSpec.RotatedECSigning.loadKeys(set, JWSAlgorithm.ES384)));
		assertEquals(List.of(), CommonSigningSpec.RotatedECSigning.loadKeys(set, JWSAlgorithm.ES512));
	}
}
