/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.config;


import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;


/**
 * Filter of strings by the names that a property lists (comma or space
 * separated), {@code *} to match all.
 */
public class MatchingStringFilter {


	/**
	 * The names to match.
	 */
	private final List<String> names;


	/**
	 * Creates a new matching string filter.
	 *
	 * @param propName The name of the property listing the names to
	 *                 match. Must not be {@code null}.
	 * @param props    The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException If the property couldn't be parsed.
	 */
	public MatchingStringFilter(final String propName, final Properties props)
		throws PropertyParseException {

		names = new PropertyRetriever(props).getOptStringList(propName, List.of());
	}


	/**
	 * Returns the strings that match the filter.
	 *
	 * @param strings The strings to filter. Must not be {@code null}.
	 *
	 * @return The matching strings, in their iteration order.
	 */
	public List<String> filter(final Collection<String> strings) {

		List<String> out = new ArrayList<>();
		for (String s: strings) {
			if (names.contains("*") || names.contains(s)) {
				out.add(s);
			}
		}
		return out;
	}
}
