/*
 * Marshals AccessTokenKey as a protobuf message with one string field, number 1, holding the key's
 * JSON text. On write, AccessTokenKeyProtoAdapter supplies that string. On read, the loop gathers
 * field 1 until the end of input and the adapter parses it back into a key.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AccessTokenKey;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Provides Infinispan ProtoStream marshalling support for {@link AccessTokenKey}.
 */
public final class AccessTokenKeyProtoAdapter$___Marshaller_42f08f807d2f7e65d9ebefadbbb80eeff38cae8dce67cfa0299ed058a498a354
	extends GeneratedMarshallerBase
	implements ProtobufTagMarshaller<AccessTokenKey> {


	/**
	 * The same adapter instance is reused for both directions.
	 */
	private final AccessTokenKeyProtoAdapter adapter = new AccessTokenKeyProtoAdapter();


	@Override
	public Class<AccessTokenKey> getJavaClass() {

		return AccessTokenKey.class;
	}


	@Override
	public String getTypeName() {

		return "com.nimbusds.protostream.authz_store.AccessTokenKey";
	}


	@Override
	public AccessTokenKey read(ReadContext ctx)
		throws IOException {

		TagReader reader = ctx.getReader();

		String _value = null;
		for (boolean done = false; ! done;) {
			final int tag = reader.readTag();
			switch (tag) {
			// Tag 0 signals the end of input.
			case 0:
				done = true;
				break;
			// Tag 10 encodes field number 1 as length-delimited: (1 << 3) | 2.
			case 10: // 1:.org.infinispan.protostream.STRING
				_value = reader.readString();
				break;
			default:
				// Unrecognised fields are skipped. If skipField returns false, reading stops.
				if (! reader.skipField(tag)) {
					done = true;
				}
				break;
			}
		}

		// A missing field 1 leaves _value null when it reaches the adapter.
		return adapter.create(_value);
	}


	@Override
	public void write(WriteContext ctx, AccessTokenKey instance)
		throws IOException {

		TagWriter writer = ctx.getWriter();

		AccessTokenKey key = instance;
		String c1 = adapter.getValue(key);
		// Field 1 is written only for a non-null string.
		if (c1 != null) {
			writer.writeString(1, c1);
		}
	}
}
