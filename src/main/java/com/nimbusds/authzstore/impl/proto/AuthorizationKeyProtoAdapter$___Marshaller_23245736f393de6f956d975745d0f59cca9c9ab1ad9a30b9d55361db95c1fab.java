/*
 * Marshals AuthorizationKey as a protobuf message whose only field, number 1, is the key's JSON
 * string. AuthorizationKeyProtoAdapter produces the string on write and parses it on read. Reading
 * stops at tag 0 or when skipField returns false. A repeated field 1 keeps its last value.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AuthorizationKey;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Provides Infinispan ProtoStream marshalling support for
 * {@link AuthorizationKey}.
 */
public final class AuthorizationKeyProtoAdapter$___Marshaller_23245736f393de6f956d975745d0f59cca9c9ab1ad9a30b9d55361db95c1fab extends GeneratedMarshallerBase implements ProtobufTagMarshaller<AuthorizationKey> {
	
	
	/**
	 * Shared by read and write.
	 */
	private final AuthorizationKeyProtoAdapter adapter = new AuthorizationKeyProtoAdapter();
	
	@Override
	public Class<AuthorizationKey> getJavaClass() {
		
		return AuthorizationKey.class;
	}
	
	@Override
	public String getTypeName() {
		
		return "com.nimbusds.protostream.authz_store.AuthorizationKey";
	}
	
	@Override
	public AuthorizationKey read(ReadContext readContext)
		throws IOException {
		
		TagReader reader = readContext.getReader();
		
		String _value = null;
		for (boolean done = false; ! done; ) {
			final int tag = reader.readTag();
			switch (tag) {
				// End of input is signalled by tag 0.
				case 0:
					done = true;
					break;
				// Field 1, length-delimited: (1 << 3) | 2 = 10.
				case 10: // 1:.org.infinispan.protostream.STRING
					_value = reader.readString();
					break;
				default:
					// Skips any field other than 1. A false return stops the loop.
					if (! reader.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		
		// _value is still null here if no field 1 was read.
		return adapter.create(_value);
	}
	
	@Override
	public void write(WriteContext writeContext, AuthorizationKey instance)
		throws IOException {
		
		TagWriter writer = writeContext.getWriter();
		
		AuthorizationKey key = instance;
		String c1 = adapter.getValue(key);
		// A null string results in an empty message.
		if (c1 != null) {
			writer.writeString(1, c1);
		}
	}
}
