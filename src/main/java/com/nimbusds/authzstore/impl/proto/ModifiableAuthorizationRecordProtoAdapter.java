/*
 * Converts a ModifiableAuthorizationRecord to JSON text for field 1 and parses such text back into
 * a record.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(ModifiableAuthorizationRecord.class)
public class ModifiableAuthorizationRecordProtoAdapter {


	@ProtoFactory
	public ModifiableAuthorizationRecord create(final String value) {

		try {
			return ModifiableAuthorizationRecord.parse(value);

		} catch (ParseException e) {
			// Wraps the checked ParseException, so a bad stored string aborts decoding with an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}


	@ProtoField(number = 1)
	public String getValue(final ModifiableAuthorizationRecord record) {

		return record.toJSONString();
	}
}
