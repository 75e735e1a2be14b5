/*
 * Checks that the ProtoStream marshallers in the web app's cache manager can write each sample
 * value to bytes and read it back unchanged, judged by the JSON form of the value before and
 * after. The samples come from samples(), and each is named by a short type name that is appended
 * to a fixed package prefix to look up its marshaller. A second test starts two cache managers
 * from the replicated Infinispan config in this JVM. It puts an authorization code entry on one
 * and reads it from the other, after pointing the JGroups bind port at a free port pair through a
 * system property.
 */
package com.nimbusds.authzstore.impl.proto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.authzstore.impl.GenericCodeMap;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.authzstore.rest.CacheManagerLauncher;
import com.nimbusds.authzstore.rest.TestWebApp;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;
import net.minidev.json.JSONAware;
import org.infinispan.Cache;
import org.infinispan.factories.GlobalComponentRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.marshall.protostream.impl.SerializationContextRegistry;
import org.infinispan.protostream.ImmutableSerializationContext;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.impl.TagReaderImpl;
import org.infinispan.protostream.impl.TagWriterImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/**
 * The ProtoStream marshallers that AuthorizationStoreProtoInitializerImpl
 * registers (found through META-INF/services) in the cache manager, and the
 * replicated Infinispan setting of two clustered nodes.
 */
class AuthorizationStoreProtoInitializerTest {


	/**
	 * Tenant ID given to every key and revocation event sample, so the tenant part of each key
	 * goes through the marshaller too.
	 */
	private static final TID TENANT = new TID("t1");


	/**
	 * Every value is fixed, including the whole-second issue date, so two calls give equal JSON.
	 * The replicated test relies on this when it compares a fresh authz() with the entry read
	 * back.
	 */
	private static Authorization authz() {

		Authorization a = new Authorization(new Subject("alice"), new ClientID("123"));
		a.setActor(new Actor(new Subject("bob")));
		a.setScope(new Scope("openid", "email"));
		a.setIssueDate(Instant.ofEpochSecond(1700000000));
		return a;
	}


	/**
	 * Each argument pair is a type name and a sample. The same object is used under two names, for
	 * example Authorization and ReadOnlyAuthorizationProtoAdapter, so the adapter marshaller is
	 * run against the concrete class as well.
	 */
	static Stream<Arguments> samples() {

		Authorization a = authz();
		ModifiableAuthorizationRecord record = new ModifiableAuthorizationRecord(a);
		// Subject, client and scope are copied from the authorization, and the token expires 600
		// seconds after issue (1700000600 - 1700000000).
		MutableAccessTokenAuthorization at = new MutableAccessTokenAuthorization()
			.withSubject(a.getSubject()).withClientID(a.getClientID()).withScope(a.getScope())
			.withIssueTime(Instant.ofEpochSecond(1700000000)).withExpirationTime(Instant.ofEpochSecond(1700000600));
		return Stream.of(
			arguments("Authorization", a),
			arguments("ReadOnlyAuthorizationProtoAdapter", a),
			arguments("ModifiableAuthorizationRecord", record),
			arguments("AuthorizationRecordProtoAdapter", record),
			arguments("MutableAccessTokenAuthorization", at),
			arguments("AccessTokenAuthorizationProtoAdapter", at),
			arguments("AuthorizationKey", new AuthorizationKey(a, TENANT)),
			arguments("AuthorizationCodeKey", new AuthorizationCodeKey(Base64URL.encode("code"), GrantType.AUTHORIZATION_CODE, TENANT)),
			arguments("AccessTokenKey", new AccessTokenKey(new Identifier("token"), TENANT)),
			arguments("ExpendedTokenKeyWithTID", new ExpendedTokenKeyWithTID(new ExpendedTokenKey("hash"), TENANT)),
			arguments("ExpendedTokenValue", new ExpendedTokenValue(ExpendedTokenType.REFRESH_TOKEN, Instant.ofEpochSecond(1700000000), Instant.ofEpochSecond(1690000000))),
			arguments("RevocationEvent", new RevocationEvent(a.getSubject(), a.getActor(), a.getClientID(), TENANT)));
	}


	@ParameterizedTest
	@MethodSource("samples")
	void roundTripsThroughTheCacheManagersContext(final String typeName, final Object sample)
		throws Exception {

		// TestWebApp.start() starts the embedded web app only once per JVM, so every parameterized
		// run shares one cache manager, read from the servlet context under the launcher's
		// attribute name.
		EmbeddedCacheManager cm = (EmbeddedCacheManager) TestWebApp.start().getServletContext()
			.getAttribute(CacheManagerLauncher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		ImmutableSerializationContext ctx = GlobalComponentRegistry.componentOf(cm, SerializationContextRegistry.class).getUserCtx();
		// Marshallers are looked up by their full Protobuf type name, which is the fixed prefix
		// plus the sample's type name, for example "...authz_store.AccessTokenKey".
		ProtobufTagMarshaller<Object> m = (ProtobufTagMarshaller<Object>) ctx.getMarshaller("com.nimbusds.protostream.authz_store." + typeName);

		// The sample is encoded with the marshaller and decoded by the same marshaller through a
		// tag reader over the same context, so both directions are tested together.
		Object back = m.read(TagReaderImpl.newInstance(ctx, write(ctx, m, sample)));
		// Fails if a marshaller reads into an object that is not an instance of the Java class it
		// declares.
		assertInstanceOf(m.getJavaClass(), back);
		// JSON forms are compared instead of using equals, so every field carried in the JSON form
		// must survive the round trip.
		assertEquals(json(sample), json(back));
	}


	private static String json(final Object o) {

		// Access token authorizations go through the support class's JSON conversion, and every
		// other sample is cast to JSONAware. A new sample type must be one of the two, or the cast
		// throws ClassCastException.
		return o instanceof AccessTokenAuthorization a ? AccessTokenAuthorizationSupport.toJSONObject(a).toJSONString() : ((JSONAware) o).toJSONString();
	}


	private static byte[] write(final ImmutableSerializationContext ctx, final ProtobufTagMarshaller<Object> m, final Object o)
		throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TagWriterImpl writer = TagWriterImpl.newInstance(ctx, out);
		m.write(writer, o);
		// Flushing pushes any bytes the writer still holds into the stream before the array is
		// taken; without it the encoded bytes could be cut short.
		writer.flush();
		return out.toByteArray();
	}


	@Test
	void codePutOnOneReplicatedNodeIsReadOnTheOther()
		throws Exception {

		// The pair is picked before either node starts, so the two nodes started below have a free
		// range to bind in.
		System.setProperty("jgroups.bind.port", String.valueOf(freePortPair()));
		// Try-with-resources closes both managers, in reverse order, before the finally block
		// clears the property.
		try (EmbeddedCacheManager one = replicatedNode(); EmbeddedCacheManager two = replicatedNode()) {
			// The key carries a null tenant ID.
			AuthorizationCodeKey key = new AuthorizationCodeKey(Base64URL.encode("code"), GrantType.AUTHORIZATION_CODE, null);
			// The put goes to node one only, so node two can see the entry only through
			// replication.
			one.<AuthorizationCodeKey, ReadOnlyAuthorization>getCache(GenericCodeMap.MAP_NAME).put(key, authz());
			Cache<AuthorizationCodeKey, ReadOnlyAuthorization> other = two.getCache(GenericCodeMap.MAP_NAME);
			// Two members prove the nodes formed one cluster, so the read below crosses the
			// cluster and does not hit a lone node.
			assertEquals(2, two.getMembers().size());
			assertEquals(authz().toJSONString(), other.get(key).toJSONString());
		} finally {
			// Clearing the property keeps the chosen port from leaking into later tests in the
			// same JVM.
			System.clearProperty("jgroups.bind.port");
		}
	}


	private static EmbeddedCacheManager replicatedNode()
		throws IOException {

		// Each call builds an independent manager from the same config file, whose path is
		// relative to the working directory.
		return new DefaultCacheManager("src/main/webapp/WEB-INF/infinispan-replicated.xml");
	}


	/**
	 * A port P such that P and P + 1 are free on 127.0.0.1, away from the
	 * nodes that README's commands start (7800, 7801).
	 */
	private static int freePortPair() {

		InetAddress lo = InetAddress.getLoopbackAddress();
		while (true) {
			// The upper bound is exclusive, so P is at most 14999 and P + 1 at most 15000.
			int port = ThreadLocalRandom.current().nextInt(7900, 15000);
			// Binding both sockets on loopback shows that P and P + 1 are both free. Leaving the
			// try block closes them again, so the nodes can bind those ports.
			try (ServerSocket s1 = new ServerSocket(port, 1, lo); ServerSocket s2 = new ServerSocket(port + 1, 1, lo)) {
				return port;
			} catch (IOException e) {
				// taken, try another
			}
		}
	}
}
