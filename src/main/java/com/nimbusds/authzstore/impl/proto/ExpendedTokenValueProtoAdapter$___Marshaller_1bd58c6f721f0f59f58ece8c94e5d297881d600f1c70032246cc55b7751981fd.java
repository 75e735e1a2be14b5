/*
 * Turns an ExpendedTokenValue into a single-field protobuf message carrying its JSON text, and
 * back: write fetches the JSON from the adapter, and read collects field 1 and lets the adapter
 * parse it.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.ExpendedTokenValue;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class ExpendedTokenValueProtoAdapter$___Marshaller_1bd58c6f721f0f59f58ece8c94e5d297881d600f1c70032246cc55b7751981fd extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ExpendedTokenValue> {

	private final ExpendedTokenValueProtoAdapter adapter = new ExpendedTokenValueProtoAdapter();

	@Override
	public Class<ExpendedTokenValue> getJavaClass() {
		return ExpendedTokenValue.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.ExpendedTokenValue";
	}

	@Override
	public ExpendedTokenValue read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		TagReader in = ctx.getReader();

		String r1 = null;
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			switch (tag) {
				// A tag of 0 means the input is exhausted.
				case 0:
					done = true;
					break;
				case 10:
					r1 = in.readString();
					break;
				default:
					// Fields other than 1 are skipped rather than rejected; the loop also ends
					// when skipField returns false.
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		// Parse failures surface here as the RuntimeException thrown by the adapter's create
		// method.
		return adapter.create(r1);
	}

	@Override
	public void write(ProtobufTagMarshaller.WriteContext ctx, ExpendedTokenValue t) throws IOException {
		TagWriter out = ctx.getWriter();
		ExpendedTokenValue _t = (ExpendedTokenValue) t;
		String r1 = adapter.getValue(_t);
		if (r1 != null) {
			out.writeString(1,  r1);
		}
	}
}
