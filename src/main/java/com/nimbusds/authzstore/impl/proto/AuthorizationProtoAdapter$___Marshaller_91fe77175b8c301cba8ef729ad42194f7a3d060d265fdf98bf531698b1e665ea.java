/*
 * Marshals Authorization through a protobuf message with one string field, number 1, holding its
 * JSON text. AuthorizationProtoAdapter supplies the text on write and parses it on read. The read
 * loop stops at tag 0 or when skipField returns false.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.Authorization;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Provides Infinispan ProtoStream marshalling support for {@link Authorization}.
 */
public final class AuthorizationProtoAdapter$___Marshaller_91fe77175b8c301cba8ef729ad42194f7a3d060d265fdf98bf531698b1e665ea
	extends GeneratedMarshallerBase
	implements ProtobufTagMarshaller<Authorization> {


	/**
	 * One adapter instance serves both directions.
	 */
	private final AuthorizationProtoAdapter adapter = new AuthorizationProtoAdapter();


	@Override
	public Class<Authorization> getJavaClass() {

		return Authorization.class;
	}


	@Override
	public String getTypeName() {

		return "com.nimbusds.protostream.authz_store.Authorization";
	}


	@Override
	public Authorization read(ReadContext ctx)
		throws IOException {

		TagReader reader = ctx.getReader();

		String _value = null;
		for (boolean done = false; ! done; ) {
			final int tag = reader.readTag();
			switch (tag) {
			case 0:
				done = true;
				break;
			// 10 is field 1 with the length-delimited wire type: (1 << 3) | 2.
			case 10: // 1:.org.infinispan.protostream.STRING
				_value = reader.readString();
				break;
			default:
				// Other fields are skipped. A false result from skipField ends the loop.
				if (! reader.skipField(tag)) {
					done = true;
				}
				break;
			}
		}

		// Receives null when field 1 was absent.
		return adapter.create(_value);
	}


	@Override
	public void write(WriteContext ctx, Authorization instance)
		throws IOException {

		TagWriter writer = ctx.getWriter();

		Authorization authz = instance;
		String c1 = adapter.getValue(authz);
		// Field 1 is omitted when the adapter returns null.
		if (c1 != null) {
			writer.writeString(1, c1);
		}
	}
}
