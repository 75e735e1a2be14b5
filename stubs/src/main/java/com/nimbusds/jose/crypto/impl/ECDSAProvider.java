/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.crypto.impl;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.interfaces.ECKey;
import java.util.Arrays;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base of the ECDSA signers and verifiers: ES256 (P-256), ES256K
 * (secp256k1), ES384 (P-384) and ES512 (P-521). The JCA works with DER
 * signatures, JOSE with the R||S form; this base converts between them.
 */
public abstract class ECDSAProvider extends JCAProvider {


	/**
	 * The supported JWS algorithms.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = JWSAlgorithm.Family.EC.getAlgorithms();


	/**
	 * Creates a new ECDSA provider base.
	 */
	protected ECDSAProvider() {
		super(SUPPORTED_ALGORITHMS);
	}


	/**
	 * Returns the curve of an ECDSA algorithm.
	 *
	 * @param alg The JWS algorithm. Must be supported.
	 *
	 * @return The curve.
	 */
	protected static Curve curveFor(final JWSAlgorithm alg) {
		if (JWSAlgorithm.ES256K.equals(alg)) {
			return Curve.SECP256K1;
		} else if (JWSAlgorithm.ES384.equals(alg)) {
			return Curve.P_384;
		} else if (JWSAlgorithm.ES512.equals(alg)) {
			return Curve.P_521;
		}
		return Curve.P_256;
	}


	/**
	 * Returns the JCA signature name of an ECDSA algorithm (DER form).
	 *
	 * @param alg The JWS algorithm. Must be supported.
	 *
	 * @return The JCA name.
	 */
	protected static String jcaName(final JWSAlgorithm alg) {
		if (JWSAlgorithm.ES384.equals(alg)) {
			return "SHA384withECDSA";
		} else if (JWSAlgorithm.ES512.equals(alg)) {
			return "SHA512withECDSA";
		}
		return "SHA256withECDSA";
	}


	/**
	 * Checks that a JCA EC key is on the curve of an algorithm.
	 *
	 * @param key The key. Must not be {@code null}.
	 * @param alg The JWS algorithm. Must be supported.
	 *
	 * @throws JOSEException If the curve differs.
	 */
	protected static void ensureCurve(final ECKey key, final JWSAlgorithm alg)
		throws JOSEException {
		Curve curve = curveFor(alg);
		java.security.spec.ECParameterSpec spec = curve.toECParameterSpec();
		if (! spec.getOrder().equals(key.getParams().getOrder()) ||
		    ! spec.getCurve().equals(key.getParams().getCurve())) {
			throw new JOSEException("The EC key is not on curve " + curve + " as " + alg + " requires");
		}
	}


	/**
	 * Returns the byte length of each of R and S for an algorithm.
	 *
	 * @param alg The JWS algorithm. Must be supported.
	 *
	 * @return The length of one coordinate.
	 */
	private static int coordinateLength(final JWSAlgorithm alg) {
		return (curveFor(alg).toECParameterSpec().getOrder().bitLength() + 7) / 8;
	}


	/**
	 * Converts a DER ECDSA signature to the JOSE R||S form.
	 *
	 * @param der The DER signature. Must not be {@code null}.
	 * @param alg The JWS algorithm. Must be supported.
	 *
	 * @return The R||S signature.
	 *
	 * @throws JOSEException If the DER is invalid.
	 */
	protected static byte[] derToConcat(final byte[] der, final JWSAlgorithm alg)
		throws JOSEException {
		int len = coordinateLength(alg);
		try {
			int[] pos = {0};
			expect(der, pos, 0x30);
			int seqLen = readLength(der, pos);
			if (pos[0] + seqLen != der.length) {
				throw new JOSEException("Invalid DER ECDSA signature: bad length");
			}
			BigInteger r = readInteger(der, pos);
			BigInteger s = readInteger(der, pos);
			byte[] out = new byte[2 * len];
			putUnsigned(r, out, 0, len);
			putUnsigned(s, out, len, len);
			return out;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new JOSEException("Invalid DER ECDSA signature: truncated", e);
		}
	}


	/**
	 * Converts a JOSE R||S ECDSA signature to DER.
	 *
	 * @param concat The R||S signature. Must not be {@code null}.
	 * @param alg    The JWS algorithm. Must be supported.
	 *
	 * @return The DER signature, {@code null} if the length doesn't fit
	 *         the algorithm.
	 */
	protected static byte @Nullable [] concatToDer(final byte[] concat, final JWSAlgorithm alg) {
		int len = coordinateLength(alg);
		if (concat.length != 2 * len) {
			return null;
		}
		byte[] r = new BigInteger(1, Arrays.copyOfRange(concat, 0, len)).toByteArray();
		byte[] s = new BigInteger(1, Arrays.copyOfRange(concat, len, 2 * len)).toByteArray();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeTLV(body, 0x02, r);
		writeTLV(body, 0x02, s);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTLV(out, 0x30, body.toByteArray());
		return out.toByteArray();
	}


	private static void expect(final byte[] der, final int[] pos, final int tag)
		throws JOSEException {
		if ((der[pos[0]++] & 0xff) != tag) {
			throw new JOSEException("Invalid DER ECDSA signature: unexpected tag");
		}
	}


	private static int readLength(final byte[] der, final int[] pos)
		throws JOSEException {
		int b = der[pos[0]++] & 0xff;
		if (b < 0x80) {
			return b;
		}
		if (b != 0x81) {
			// The JCA's signatures here are under 256 bytes
			throw new JOSEException("Invalid DER ECDSA signature: bad length");
		}
		return der[pos[0]++] & 0xff;
	}


	private static BigInteger readInteger(final byte[] der, final int[] pos)
		throws JOSEException {
		expect(der, pos, 0x02);
		int length = readLength(der, pos);
		BigInteger value = new BigInteger(1, Arrays.copyOfRange(der, pos[0], pos[0] + length));
		pos[0] += length;
		return value;
	}


	private static void putUnsigned(final BigInteger value, final byte[] out, final int offset, final int len)
		throws JOSEException {
		byte[] bytes = value.toByteArray();
		int start = bytes.length > len ? bytes.length - len : 0;
		for (int i = 0; i < start; i++) {
			if (bytes[i] != 0) {
				throw new JOSEException("Invalid DER ECDSA signature: integer too long");
			}
		}
		int n = bytes.length - start;
		System.arraycopy(bytes, start, out, offset + len - n, n);
	}


	private static void writeTLV(final ByteArrayOutputStream out, final int tag, final byte[] value) {
		out.write(tag);
		if (value.length >= 0x80) {
			// At most 138 bytes, for P-521
			out.write(0x81);
		}
		out.write(value.length);
		out.writeBytes(value);
	}
}
