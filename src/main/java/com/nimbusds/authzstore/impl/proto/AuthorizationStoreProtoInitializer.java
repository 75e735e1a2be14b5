/*
 * Declares the protobuf schema for the authorization store: the annotation lists the twelve
 * adapter classes whose annotated methods define the messages, and names the schema file
 * authz-store.proto under /protostream in package com.nimbusds.protostream.authz_store. The
 * implementing class reads that file from the classpath and registers one marshaller for each
 * listed adapter.
 */
package com.nimbusds.authzstore.impl.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

@AutoProtoSchemaBuilder(
        includeClasses = {
                AuthorizationCodeKeyProtoAdapter.class,
                ReadOnlyAuthorizationProtoAdapter.class,
                AuthorizationProtoAdapter.class,
                AuthorizationKeyProtoAdapter.class,
                AuthorizationRecordProtoAdapter.class,
                ModifiableAuthorizationRecordProtoAdapter.class,
                AccessTokenKeyProtoAdapter.class,
                AccessTokenAuthorizationProtoAdapter.class,
                MutableAccessTokenAuthorizationProtoAdapter.class,
                RevocationEventProtoAdapter.class,
                ExpendedTokenKeyWithTIDProtoAdapter.class,
                ExpendedTokenValueProtoAdapter.class},
        schemaFileName = "authz-store.proto",
        schemaFilePath = "/protostream",
        schemaPackageName = "com.nimbusds.protostream.authz_store")
public interface AuthorizationStoreProtoInitializer extends GeneratedSchema {
}
