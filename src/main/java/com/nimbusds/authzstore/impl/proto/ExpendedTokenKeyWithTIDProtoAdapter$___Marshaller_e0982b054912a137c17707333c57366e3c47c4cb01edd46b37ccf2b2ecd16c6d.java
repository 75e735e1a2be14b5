/*
 * Serialises an ExpendedTokenKeyWithTID to protobuf as one string field holding its JSON form;
 * reading scans the tags and rebuilds the key through the adapter's create method.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class ExpendedTokenKeyWithTIDProtoAdapter$___Marshaller_e0982b054912a137c17707333c57366e3c47c4cb01edd46b37ccf2b2ecd16c6d extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ExpendedTokenKeyWithTID> {

	/**
	 * One adapter instance serves every read and write of this marshaller.
	 */
	private final ExpendedTokenKeyWithTIDProtoAdapter adapter = new ExpendedTokenKeyWithTIDProtoAdapter();

	@Override
	public Class<ExpendedTokenKeyWithTID> getJavaClass() {
		return ExpendedTokenKeyWithTID.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.ExpendedTokenKeyWithTID";
	}

	@Override
	public ExpendedTokenKeyWithTID read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		TagReader in = ctx.getReader();

		String r1 = null;
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 is field 1 (1 << 3 = 8) combined with wire type 2 for a length-delimited
				// string.
				case 10:
					r1 = in.readString();
					break;
				default:
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		// r1 stays null when field 1 is absent, and that null goes to create unchanged.
		return adapter.create(r1);
	}

	@Override
	public void write(ProtobufTagMarshaller.WriteContext ctx, ExpendedTokenKeyWithTID t) throws IOException {
		TagWriter out = ctx.getWriter();
		ExpendedTokenKeyWithTID _t = (ExpendedTokenKeyWithTID) t;
		String r1 = adapter.getValue(_t);
		// Field 1 is written only for a non-null JSON string.
		if (r1 != null) {
			out.writeString(1,  r1);
		}
	}
}
