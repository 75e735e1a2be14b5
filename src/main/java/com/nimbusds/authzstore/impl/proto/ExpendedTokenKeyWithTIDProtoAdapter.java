/*
 * Converts ExpendedTokenKeyWithTID keys to their JSON string for field 1 and parses that string
 * back into a key.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(ExpendedTokenKeyWithTID.class)
public class ExpendedTokenKeyWithTIDProtoAdapter {


	@ProtoFactory
	public ExpendedTokenKeyWithTID create(final String value) {

		try {
			return ExpendedTokenKeyWithTID.parse(value);

		} catch (ParseException e) {
			// A malformed string fails the read with an unchecked exception that wraps the
			// ParseException.
			throw new RuntimeException(e);
		}
	}


	@ProtoField(number = 1)
	public String getValue(final ExpendedTokenKeyWithTID key) {

		return key.toJSONString();
	}
}
