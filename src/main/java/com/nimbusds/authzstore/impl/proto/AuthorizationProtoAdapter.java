/*
 * Converts Authorization to and from its JSON string for ProtoStream. getValue provides protobuf
 * field 1, and create parses it back.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Infinispan ProtoStream adapter for {@link Authorization}.
 */
@ProtoAdapter(Authorization.class)
public class AuthorizationProtoAdapter {
	
	
	/**
	 * Parses the stored JSON. Failures are rethrown as a RuntimeException that wraps the
	 * ParseException.
	 */
	@ProtoFactory
	public Authorization create(final String value) {
		
		try {
			return Authorization.parse(value);
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	/**
	 * The JSON text that create must be able to parse.
	 */
	@ProtoField(1)
	public String getValue(final Authorization authz) {
		
		return authz.toJSONString();
	}
}
