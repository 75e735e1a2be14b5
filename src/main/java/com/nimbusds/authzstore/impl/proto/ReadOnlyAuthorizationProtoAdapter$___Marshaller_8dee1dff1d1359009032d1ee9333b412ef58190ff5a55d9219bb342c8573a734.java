/*
 * Converts a ReadOnlyAuthorization to a protobuf message carrying its JSON text in field 1 and
 * back, with the adapter doing the JSON work on both sides.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.ReadOnlyAuthorization;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class ReadOnlyAuthorizationProtoAdapter$___Marshaller_8dee1dff1d1359009032d1ee9333b412ef58190ff5a55d9219bb342c8573a734 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<ReadOnlyAuthorization> {

	private final ReadOnlyAuthorizationProtoAdapter adapter = new ReadOnlyAuthorizationProtoAdapter();

	@Override
	public Class<ReadOnlyAuthorization> getJavaClass() {
		return ReadOnlyAuthorization.class;
	}

	@Override
	public String getTypeName() {
		// The package prefix here matches schemaPackageName in the initializer's annotation.
		return "com.nimbusds.protostream.authz_store.ReadOnlyAuthorizationProtoAdapter";
	}

	@Override
	public ReadOnlyAuthorization read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
		TagReader in = ctx.getReader();

		String r1 = null;
		boolean done = false;
		while (!done) {
			int tag = in.readTag();
			switch (tag) {
				// Tag 0 is the end-of-input signal from readTag.
				case 0:
					done = true;
					break;
				case 10:
					r1 = in.readString();
					break;
				default:
					// Any other field is skipped; if skipField reports false, reading stops with
					// whatever r1 holds.
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		return adapter.create(r1);
	}

	@Override
	public void write(ProtobufTagMarshaller.WriteContext ctx, ReadOnlyAuthorization t) throws IOException {
		TagWriter out = ctx.getWriter();
		ReadOnlyAuthorization _t = (ReadOnlyAuthorization) t;
		String r1 = adapter.getValue(_t);
		if (r1 != null) {
			// Field 1 is omitted when the JSON string is null.
			out.writeString(1,  r1);
		}
	}
}
