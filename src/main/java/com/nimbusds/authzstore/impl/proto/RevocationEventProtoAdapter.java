/*
 * Maps a revocation event to a single string field, its JSON array text, and back. The marshaller
 * calls getValue when writing and create when reading.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Revocation event Protocol Buffer adapter.
 */
@ProtoAdapter(RevocationEvent.class)
public class RevocationEventProtoAdapter {

	
	@ProtoFactory
	public RevocationEvent create(final String value) {
		try {
			return RevocationEvent.parse(value);
		} catch (ParseException e) {
			// The checked ParseException is rethrown unchecked because create declares no checked
			// exception, so a malformed stored string fails the read.
			throw new RuntimeException(e);
		}
	}
	
	
	@ProtoField(1)
	public String getValue(final RevocationEvent revocationEvent) {
		return revocationEvent.toJSONString();
	}
}
