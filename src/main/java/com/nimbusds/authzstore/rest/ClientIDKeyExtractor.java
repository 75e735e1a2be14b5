/*
 * Supplies an authorization record's client ID string as its key, so records can be grouped or
 * deduplicated by client.
 */
package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.common.json.KeyExtractor;

/**
 * Authorization record client ID key extractor.
 */
public class ClientIDKeyExtractor implements KeyExtractor<AuthorizationRecord> {


	@Override
	public String extractKey(final AuthorizationRecord authzRec) {

		return authzRec.getClientID().getValue();
	}
}
