/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.util;


import java.util.Arrays;


/**
 * Byte array utilities.
 */
public final class ByteUtils {


	/**
	 * Returns a part of a byte array.
	 *
	 * @param byteArray  The array. Must not be {@code null}.
	 * @param beginIndex The index of the first byte.
	 * @param length     The number of bytes.
	 *
	 * @return A copy of the part.
	 */
	public static byte[] subArray(final byte[] byteArray, final int beginIndex, final int length) {
		if (beginIndex < 0 || length < 0 || beginIndex + length > byteArray.length) {
			throw new ArrayIndexOutOfBoundsException("Sub-array out of bounds");
		}
		return Arrays.copyOfRange(byteArray, beginIndex, beginIndex + length);
	}


	/**
	 * Returns the byte length of a bit length.
	 *
	 * @param bitLength The bit length, a multiple of 8.
	 *
	 * @return The byte length.
	 */
	public static int byteLength(final int bitLength) {
		return bitLength / 8;
	}


	/**
	 * Returns the bit length of a byte length.
	 *
	 * @param byteLength The byte length.
	 *
	 * @return The bit length.
	 */
	public static int bitLength(final int byteLength) {
		return byteLength * 8;
	}


	/**
	 * Concatenates byte arrays.
	 *
	 * @param arrays The arrays.
	 *
	 * @return The concatenation.
	 */
	public static byte[] concat(final byte[]... arrays) {
		int length = 0;
		for (byte[] a: arrays) {
			length += a.length;
		}
		byte[] out = new byte[length];
		int pos = 0;
		for (byte[] a: arrays) {
			System.arraycopy(a, 0, out, pos, a.length);
			pos += a.length;
		}
		return out;
	}


	private ByteUtils() {
	}
}
