/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jwt.util;


import java.util.Date;


/**
 * Date utilities for JWT claims, which count seconds since the epoch.
 */
public final class DateUtils {


	/**
	 * Returns the current time, with the milliseconds cut off.
	 *
	 * @return The current time, to the second.
	 */
	public static Date nowWithSecondsPrecision() {
		return fromSecondsSinceEpoch(toSecondsSinceEpoch(new Date()));
	}


	/**
	 * Returns the seconds since the epoch of a date.
	 *
	 * @param date The date. Must not be {@code null}.
	 *
	 * @return The seconds since the epoch, rounded down.
	 */
	public static long toSecondsSinceEpoch(final Date date) {
		return Math.floorDiv(date.getTime(), 1000L);
	}


	/**
	 * Returns the date of some seconds since the epoch.
	 *
	 * @param seconds The seconds since the epoch.
	 *
	 * @return The date.
	 */
	public static Date fromSecondsSinceEpoch(final long seconds) {
		return new Date(seconds * 1000L);
	}


	private DateUtils() {
	}
}
