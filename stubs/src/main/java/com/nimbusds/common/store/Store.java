/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.store;


/**
 * Marker interface for a store.
 */
public interface Store {
}
