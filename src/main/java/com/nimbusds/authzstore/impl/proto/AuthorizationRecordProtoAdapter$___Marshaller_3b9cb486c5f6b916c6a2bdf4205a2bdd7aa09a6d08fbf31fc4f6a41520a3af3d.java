/*
 * Encodes an AuthorizationRecord as a protobuf message whose only field, number 1, carries the
 * record's JSON text, and decodes it back through the adapter's create method.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.AuthorizationRecord;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class AuthorizationRecordProtoAdapter$___Marshaller_3b9cb486c5f6b916c6a2bdf4205a2bdd7aa09a6d08fbf31fc4f6a41520a3af3d extends GeneratedMarshallerBase implements ProtobufTagMarshaller<AuthorizationRecord> {

	private final AuthorizationRecordProtoAdapter adapter = new AuthorizationRecordProtoAdapter();

	@Override
	public Class<AuthorizationRecord> getJavaClass() {
		return AuthorizationRecord.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.AuthorizationRecordProtoAdapter";
	}

	@Override
	public AuthorizationRecord read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		TagReader in = ctx.getReader();

		String r1 = null;
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			// Tag 10 is field 1 with length-delimited wire type 2, since (1 << 3) | 2 = 10; tag 0
			// marks the end of input, and a repeated field 1 keeps its last value.
			switch (tag) {
				case 0:
					done = true;
					break;
				case 10:
					r1 = in.readString();
					break;
				default:
					// Unrecognised fields are skipped; a false result from skipField stops the
					// loop.
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		return adapter.create(r1);
	}

	@Override
	public void write(ProtobufTagMarshaller.WriteContext ctx, AuthorizationRecord t) throws IOException {
		TagWriter out = ctx.getWriter();
		AuthorizationRecord _t = (AuthorizationRecord) t;
		String r1 = adapter.getValue(_t);
		// A null string leaves field 1 out.
		if (r1 != null) {
			out.writeString(1,  r1);
		}
	}
}
