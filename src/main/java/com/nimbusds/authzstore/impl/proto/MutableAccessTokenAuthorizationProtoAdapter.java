/*
 * Bridges MutableAccessTokenAuthorization and its JSON string for field 1, using
 * AccessTokenAuthorizationSupport both to parse and to build the JSON object.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(MutableAccessTokenAuthorization.class)
public class MutableAccessTokenAuthorizationProtoAdapter {


	@ProtoFactory
	public MutableAccessTokenAuthorization create(final String value) {

		try {
			// If parse returns an object that is not a MutableAccessTokenAuthorization, the cast
			// throws ClassCastException, which this catch does not wrap.
			return (MutableAccessTokenAuthorization) AccessTokenAuthorizationSupport.parse(value);

		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}


	@ProtoField(number = 1)
	public String getValue(final MutableAccessTokenAuthorization tokenAuthz) {

		return AccessTokenAuthorizationSupport.toJSONObject(tokenAuthz).toJSONString();
	}
}
