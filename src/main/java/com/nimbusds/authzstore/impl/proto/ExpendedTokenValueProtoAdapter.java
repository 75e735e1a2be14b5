/*
 * Gives the marshaller an ExpendedTokenValue's JSON string for field 1, and rebuilds the value
 * from that string with ExpendedTokenValue.parse.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(ExpendedTokenValue.class)
public class ExpendedTokenValueProtoAdapter {


	@ProtoFactory
	public ExpendedTokenValue create(final String value) {

		try {
			return ExpendedTokenValue.parse(value);

		} catch (ParseException e) {
			// Parse errors become a RuntimeException whose cause is the ParseException.
			throw new RuntimeException(e);
		}
	}


	@ProtoField(number = 1)
	public String getValue(final ExpendedTokenValue expendedTokenValue) {

		return expendedTokenValue.toJSONString();
	}

}
