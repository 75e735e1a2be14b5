/*
 * Stand-in for the Nimbus OAuth 2.0 SDK with OpenID Connect extensions: only the members that the authorisation store calls.
 */
package com.nimbusds.oauth2.sdk;


import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Ordered set of scope values, with a space-separated string form.
 */
public class Scope extends LinkedHashSet<Scope.Value> {


	private static final long serialVersionUID = 1L;


	/**
	 * Scope value. Scope values are equal when their string values are
	 * equal.
	 */
	public static class Value extends Identifier {


		private static final long serialVersionUID = 1L;


		/**
		 * Creates a new scope value.
		 *
		 * @param value The value. Must not be {@code null} or blank.
		 */
		public Value(final String value) {
			super(value);
		}


		@Override
		public boolean equals(final Object o) {
			return o instanceof Value v && getValue().equals(v.getValue());
		}


		@Override
		public int hashCode() {
			return getValue().hashCode();
		}
	}


	/**
	 * Creates a new empty scope.
	 */
	public Scope() {
	}


	/**
	 * Creates a new scope with the specified string values.
	 *
	 * @param values The values.
	 */
	public Scope(final String ... values) {
		for (String v: values) {
			add(new Value(v));
		}
	}


	/**
	 * Returns the string values of this scope.
	 *
	 * @return The string values, in order.
	 */
	public List<String> toStringList() {
		List<String> list = new ArrayList<>(size());
		for (Value v: this) {
			list.add(v.getValue());
		}
		return list;
	}


	/**
	 * Returns the space-separated string form of this scope.
	 *
	 * @return The scope string.
	 */
	@Override
	public String toString() {
		return String.join(" ", toStringList());
	}


	/**
	 * Parses a scope from the specified string values.
	 *
	 * @param values The string values, {@code null} if none.
	 *
	 * @return The scope, {@code null} if the values are {@code null}.
	 */
	public static @Nullable Scope parse(final @Nullable Collection<String> values) {
		if (values == null) {
			return null;
		}
		Scope scope = new Scope();
		for (String v: values) {
			scope.add(new Value(v));
		}
		return scope;
	}


	/**
	 * Parses a scope from the specified space-separated string.
	 *
	 * @param s The scope string, {@code null} if none.
	 *
	 * @return The scope, {@code null} if the string is {@code null}.
	 */
	public static @Nullable Scope parse(final @Nullable String s) {
		if (s == null) {
			return null;
		}
		Scope scope = new Scope();
		for (String v: s.trim().split("\\s+")) {
			if (! v.isEmpty()) {
				scope.add(new Value(v));
			}
		}
		return scope;
	}
}
