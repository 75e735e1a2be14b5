/*
 * Supplies an authorization record's subject string as its key, so records can be grouped or
 * deduplicated by subject.
 */
package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.common.json.KeyExtractor;

/**
 * Authorization record subject key extractor.
 */
public class SubjectKeyExtractor implements KeyExtractor<AuthorizationRecord> {


	@Override
	public String extractKey(final AuthorizationRecord authzRecord) {

		return authzRecord.getSubject().getValue();
	}
}
