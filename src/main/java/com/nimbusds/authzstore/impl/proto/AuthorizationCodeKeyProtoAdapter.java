/*
 * Converts AuthorizationCodeKey to and from its JSON string for ProtoStream. getValue supplies
 * field 1 on write, and create parses it on read.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Infinispan ProtoStream adapter for {@link AuthorizationCodeKey}.
 */
@ProtoAdapter(AuthorizationCodeKey.class)
public class AuthorizationCodeKeyProtoAdapter {
	
	
	/**
	 * Parses the stored JSON back into a key. A parse failure surfaces as a RuntimeException that
	 * wraps the ParseException.
	 */
	@ProtoFactory
	public AuthorizationCodeKey create(final String value) {
		
		try {
			return AuthorizationCodeKey.parse(value);
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Returns the key's JSON text for protobuf field 1.
	 */
	@ProtoField(1)
	public String getValue(final AuthorizationCodeKey key) {
		
		return key.toJSONString();
	}
}
