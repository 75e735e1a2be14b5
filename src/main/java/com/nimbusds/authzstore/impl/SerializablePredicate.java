package com.nimbusds.authzstore.impl;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Serializable predicate interface.
 */
@FunctionalInterface
public interface SerializablePredicate<T> extends Predicate<T>, Serializable {
}
