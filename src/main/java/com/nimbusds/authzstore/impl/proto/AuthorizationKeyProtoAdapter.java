/*
 * Maps AuthorizationKey to and from a JSON string for ProtoStream. The generated marshaller writes
 * getValue's result as field 1 and passes it back to create on read.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Infinispan ProtoStream adapter for {@link AuthorizationKey}.
 */
@ProtoAdapter(AuthorizationKey.class)
public class AuthorizationKeyProtoAdapter {
	
	
	/**
	 * Parses the key from JSON. Any ParseException is rethrown as a RuntimeException.
	 */
	@ProtoFactory
	public AuthorizationKey create(final String value) {
		
		try {
			return AuthorizationKey.parse(value);
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Produces the JSON text that create expects.
	 */
	@ProtoField(1)
	public String getValue(final AuthorizationKey key) {
		
		return key.toJSONString();
	}
}
