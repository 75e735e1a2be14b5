/*
 * Bridges AccessTokenKey and its JSON string form for ProtoStream. The generated marshaller stores
 * getValue's output and feeds it back to create.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Infinispan ProtoStream adapter for {@link AccessTokenKey}.
 */
@ProtoAdapter(AccessTokenKey.class)
public class AccessTokenKeyProtoAdapter {
	
	
	/**
	 * Rebuilds the key by parsing its JSON. A ParseException is wrapped in a RuntimeException.
	 */
	@ProtoFactory
	public AccessTokenKey create(final String value) {
		
		try {
			return AccessTokenKey.parse(value);
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * The key's own JSON text is the only stored field.
	 */
	@ProtoField(1)
	public String getValue(final AccessTokenKey key) {
		
		return key.toJSONString();
	}
}
