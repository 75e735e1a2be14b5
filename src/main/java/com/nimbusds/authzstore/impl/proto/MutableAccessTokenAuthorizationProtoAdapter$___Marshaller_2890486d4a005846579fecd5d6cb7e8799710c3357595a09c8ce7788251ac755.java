/*
 * Marshals MutableAccessTokenAuthorization values as protobuf messages holding one JSON string in
 * field 1. On write the adapter builds that JSON; on read it parses the string and casts the
 * result.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class MutableAccessTokenAuthorizationProtoAdapter$___Marshaller_2890486d4a005846579fecd5d6cb7e8799710c3357595a09c8ce7788251ac755 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<MutableAccessTokenAuthorization> {

	private final MutableAccessTokenAuthorizationProtoAdapter adapter = new MutableAccessTokenAuthorizationProtoAdapter();

	@Override
	public Class<MutableAccessTokenAuthorization> getJavaClass() {
		return MutableAccessTokenAuthorization.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.MutableAccessTokenAuthorization";
	}

	@Override
	public MutableAccessTokenAuthorization read(ProtobufTagMarshaller.ReadContext ctx) throws IOException {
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
					// Tag 10 decodes as field 1 (10 >> 3 = 1) with wire type 2 (10 & 7 = 2), the
					// length-delimited form used for strings.
					r1 = in.readString();
					break;
				default:
					// Unknown fields are passed over; a false skipField result ends reading.
					if (!in.skipField(tag)) {
						done = true;
					}
					break;
			}
		}
		// An absent field 1 leaves r1 null, and create receives that null.
		return adapter.create(r1);
	}

	@Override
	public void write(ProtobufTagMarshaller.WriteContext ctx, MutableAccessTokenAuthorization t) throws IOException {
		TagWriter out = ctx.getWriter();
		MutableAccessTokenAuthorization _t = (MutableAccessTokenAuthorization) t;
		String r1 = adapter.getValue(_t);
		if (r1 != null) {
			out.writeString(1,  r1);
		}
	}
}
