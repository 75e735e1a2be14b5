/*
 * Converts revocation events to and from their Protocol Buffer wire form through the adapter. On
 * write, the adapter supplies the event's JSON string, which is emitted as field 1. On read, field
 * 1 is collected from the tag stream and the string is handed to the adapter's factory.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

/**
 * Revocation event Protocol Buffer marshaller.
 */
public final class RevocationEventProtoAdapter$___Marshaller_e1b53b44dd13256af8261d195fd15baf818abe89a5411d471a26fff963ae459c extends GeneratedMarshallerBase implements ProtobufTagMarshaller<RevocationEvent> {
	
	
	private final RevocationEventProtoAdapter adapter = new RevocationEventProtoAdapter();
	
	
	@Override
	public Class<RevocationEvent> getJavaClass() {
		return RevocationEvent.class;
	}
	
	
	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.RevocationEvent";
	}
	
	
	@Override
	public RevocationEvent read(final ReadContext context) throws IOException {
		
		TagReader in = context.getReader();
		
		String value = null;
		
		boolean done = false;
		
		while (! done) {
			int tag = in.readTag();
			switch (tag) {
				// Tag 0 marks the end of the message.
				case 0:
					done = true;
					break;
				// Tag 10 is field 1 with wire type 2 (length-delimited), since (1 << 3) | 2 = 10;
				// this matches the field number used by write.
				case 10:
					value = in.readString();
					break;
				default:
					if (! in.skipField(tag)) {
						done = true; // end group, stop
					}
			}
		}
		
		// If no field 1 arrived, value is still null and goes to the factory as null.
		return adapter.create(value);
	}
	
	
	@Override
	public void write(final WriteContext context, final RevocationEvent revocationEvent) throws IOException {
		
		TagWriter out = context.getWriter();
		
		RevocationEvent o = revocationEvent;
		
		String value = adapter.getValue(o);
		// A null value writes nothing, so a later read sees no field 1.
		if (value != null) {
			out.writeString(1, value);
		}
	}
}
