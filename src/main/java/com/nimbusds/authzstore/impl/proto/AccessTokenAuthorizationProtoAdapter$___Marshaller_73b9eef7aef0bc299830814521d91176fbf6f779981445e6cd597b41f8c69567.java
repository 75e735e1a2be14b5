/*
 * Converts AccessTokenAuthorization to and from a protobuf message with a single string field,
 * number 1. The text in that field comes from, and is parsed by, an
 * AccessTokenAuthorizationProtoAdapter. write asks the adapter for the string and writes it. read
 * scans tags until the end of input, keeps the last field-1 string and passes it to the adapter.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Provides Infinispan ProtoStream marshalling support for
 * {@link AccessTokenAuthorization}.
 */
public final class AccessTokenAuthorizationProtoAdapter$___Marshaller_73b9eef7aef0bc299830814521d91176fbf6f779981445e6cd597b41f8c69567 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<AccessTokenAuthorization> {


	/**
	 * The adapter has no fields in the shown code, so one instance serves every read and write.
	 */
	private final AccessTokenAuthorizationProtoAdapter adapter = new AccessTokenAuthorizationProtoAdapter();


	@Override
	public Class<AccessTokenAuthorization> getJavaClass() {

		return AccessTokenAuthorization.class;
	}


	@Override
	public String getTypeName() {

		return "com.nimbusds.protostream.authz_store.AccessTokenAuthorizationProtoAdapter";
	}


	@Override
	public AccessTokenAuthorization read(ReadContext readContext)
		throws IOException {

		TagReader reader = readContext.getReader();

		String _value = null;
		for (boolean done = false; !done; ) {
			final int tag = reader.readTag();
			switch (tag) {
			// A tag of 0 marks the end of the message input and stops the loop.
			case 0:
				done = true;
				break;
			// 10 is field 1 with the length-delimited wire type: (1 << 3) | 2.
			case 10: // 1:.org.infinispan.protostream.STRING
				_value = reader.readString();
				break;
			default:
				// Any other field is skipped. A false result from skipField also ends the loop.
				if (!reader.skipField(tag)) {
					done = true;
				}
				break;
			}
		}

		// If field 1 never appeared, null is handed to the adapter.
		return adapter.create(_value);
	}


	@Override
	public void write(WriteContext writeContext, AccessTokenAuthorization instance)
		throws IOException {

		TagWriter writer = writeContext.getWriter();

		AccessTokenAuthorization tokenAuthz = instance;
		String c1 = adapter.getValue(tokenAuthz);
		// A null string leaves field 1 out of the message entirely.
		if (c1 != null) {
			writer.writeString(1, c1);
		}
	}
}
