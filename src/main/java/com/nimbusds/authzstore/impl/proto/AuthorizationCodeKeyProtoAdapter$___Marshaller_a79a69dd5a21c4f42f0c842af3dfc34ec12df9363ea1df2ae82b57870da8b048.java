/*
 * Marshals AuthorizationCodeKey through a one-field protobuf message whose field 1 carries the
 * key's JSON text. Encoding and decoding of that text are left to
 * AuthorizationCodeKeyProtoAdapter. read loops over tags until end of input, keeping the last
 * field-1 value, and write emits field 1 only when the adapter returns a string.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AuthorizationCodeKey;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Provides Infinispan ProtoStream marshalling support for
 * {@link AuthorizationCodeKey}.
 */
public final class AuthorizationCodeKeyProtoAdapter$___Marshaller_a79a69dd5a21c4f42f0c842af3dfc34ec12df9363ea1df2ae82b57870da8b048 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<AuthorizationCodeKey> {
	
	
	/**
	 * A single adapter instance handles conversions in both directions.
	 */
	private final AuthorizationCodeKeyProtoAdapter adapter = new AuthorizationCodeKeyProtoAdapter();
	
	@Override
	public Class<AuthorizationCodeKey> getJavaClass() {
		
		return AuthorizationCodeKey.class;
	}
	
	@Override
	public String getTypeName() {
		
		// The protobuf message name this marshaller handles.
		return "com.nimbusds.protostream.authz_store.AuthorizationCodeKey";
	}
	
	@Override
	public AuthorizationCodeKey read(ReadContext readContext)
		throws IOException {
		
		TagReader reader = readContext.getReader();
		
		String _value = null;
		for (boolean done = false; ! done; ) {
			final int tag = reader.readTag();
			switch (tag) {
				// Tag 0 means the input is exhausted.
				case 0:
					done = true;
					break;
				// 10 is field 1 with wire type 2 (length-delimited), since (1 << 3) | 2 = 10.
				case 10: // 1:.org.infinispan.protostream.STRING
					_value = reader.readString();
					break;
				default:
					// Other fields are skipped. A false result from skipField ends reading.
					if (! reader.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		
		// Gets null if field 1 was absent.
		return adapter.create(_value);
	}
	
	@Override
	public void write(WriteContext writeContext, AuthorizationCodeKey instance)
		throws IOException {
		
		TagWriter writer = writeContext.getWriter();
		
		AuthorizationCodeKey key = instance;
		String c1 = adapter.getValue(key);
		if (c1 != null) {
			writer.writeString(1, c1);
		}
	}
}
