/*
 * Turns a ReadOnlyAuthorization into JSON for field 1 and rebuilds one with Authorization.parse,
 * whose result is returned as a ReadOnlyAuthorization.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(ReadOnlyAuthorization.class)
public class ReadOnlyAuthorizationProtoAdapter {


	@ProtoFactory
	public ReadOnlyAuthorization create(final String value) {

		try {
			return Authorization.parse(value);

		} catch (ParseException e) {
			// A malformed string makes decoding fail with a RuntimeException that wraps the
			// ParseException.
			throw new RuntimeException(e);
		}
	}


	@ProtoField(number = 1)
	public String getValue(final ReadOnlyAuthorization authz) {

		return authz.toJSONString();
	}
}
