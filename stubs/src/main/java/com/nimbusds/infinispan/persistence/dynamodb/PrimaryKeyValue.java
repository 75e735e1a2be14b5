/*
 * Stand-in for the Nimbus Infinispan DynamoDB cache store library: only the members that the authorisation store calls.
 */
package com.nimbusds.infinispan.persistence.dynamodb;


import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The value of a DynamoDB primary key: a hash key value and an optional
 * range key value.
 *
 * @param hashKeyValue  The hash key value. Must not be {@code null}.
 * @param rangeKeyValue The range key value, {@code null} if the table has
 *                      no range key.
 */
public record PrimaryKeyValue(String hashKeyValue, @Nullable String rangeKeyValue) {
}
