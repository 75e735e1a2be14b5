/*
 * Writes a ModifiableAuthorizationRecord as a protobuf message with its JSON text in field 1, and
 * reads it back by looping over tags, keeping the field 1 string and passing it to the adapter for
 * parsing.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.ModifiableAuthorizationRecord;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class ModifiableAuthorizationRecordProtoAdapter$___Marshaller_691dfdb6dd3ed02735b30a0246b816715dbea19708d72d34f107da940a825982 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ModifiableAuthorizationRecord> {

	private final ModifiableAuthorizationRecordProtoAdapter adapter = new ModifiableAuthorizationRecordProtoAdapter();

	@Override
	public Class<ModifiableAuthorizationRecord> getJavaClass() {
		return ModifiableAuthorizationRecord.class;
	}

	@Override
	public String getTypeName() {
		// The serialization context looks up this name in the registered schema to pair the
		// marshaller with its message, so it must name a message there.
		return "com.nimbusds.protostream.authz_store.ModifiableAuthorizationRecord";
	}

	@Override
	public ModifiableAuthorizationRecord read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		TagReader in = ctx.getReader();

		String r1 = null;
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				case 10:
					// Each occurrence of field 1 overwrites r1, so the last one wins.
					r1 = in.readString();
					break;
				default:
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		return adapter.create(r1);
	}

	@Override
	public void write(ProtobufTagMarshaller.WriteContext ctx, ModifiableAuthorizationRecord t) throws IOException {
		TagWriter out = ctx.getWriter();
		ModifiableAuthorizationRecord _t = (ModifiableAuthorizationRecord) t;
		String r1 = adapter.getValue(_t);
		// Skipping a null string leaves field 1 absent.
		if (r1 != null) {
			out.writeString(1,  r1);
		}
	}
}
