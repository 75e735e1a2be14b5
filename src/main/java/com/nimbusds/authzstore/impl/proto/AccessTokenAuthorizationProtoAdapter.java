/*
 * Adapts AccessTokenAuthorization to a single JSON string for ProtoStream: getValue serialises it,
 * and create parses that string back. The generated marshaller calls both methods.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Infinispan ProtoStream adapter for {@link AccessTokenAuthorization}.
 */
@ProtoAdapter(AccessTokenAuthorization.class)
public class AccessTokenAuthorizationProtoAdapter {
	
	
	/**
	 * Parses the JSON text stored in field 1. ParseException is rethrown unchecked, so malformed
	 * stored data fails the read.
	 */
	@ProtoFactory
	public AccessTokenAuthorization create(final String value) {
		
		try {
			return AccessTokenAuthorizationSupport.parse(value);
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Serialises to a JSON object string, which create must be able to parse back.
	 */
	@ProtoField(1)
	public String getValue(final AccessTokenAuthorization tokenAuthz) {
		
		return AccessTokenAuthorizationSupport.toJSONObject(tokenAuthz).toJSONString();
	}
}
