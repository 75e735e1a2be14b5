/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose.util;


/**
 * An immutable pair of values.
 *
 * @param <L> The left value type.
 * @param <R> The right value type.
 */
public final class Pair<L, R> {


	private final L left;

	private final R right;


	private Pair(final L left, final R right) {
		this.left = left;
		this.right = right;
	}


	/**
	 * Creates a new pair.
	 *
	 * @param left  The left value.
	 * @param right The right value.
	 * @param <L>   The left value type.
	 * @param <R>   The right value type.
	 *
	 * @return The pair.
	 */
	public static <L, R> Pair<L, R> of(final L left, final R right) {
		return new Pair<>(left, right);
	}


	/**
	 * Returns the left value.
	 *
	 * @return The left value.
	 */
	public L getLeft() {
		return left;
	}


	/**
	 * Returns the right value.
	 *
	 * @return The right value.
	 */
	public R getRight() {
		return right;
	}
}
