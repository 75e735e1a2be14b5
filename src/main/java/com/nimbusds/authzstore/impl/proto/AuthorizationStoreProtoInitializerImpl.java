/*
 * Supplies the authorization store's protobuf schema to a Protostream serialization context and
 * registers the twelve marshallers for its message types. The schema text comes from the classpath
 * resource /protostream/authz-store.proto, which is read again on each getProtoFile or
 * getProtoFileReader call. A context must receive the schema through registerSchema before it
 * receives the marshallers through registerMarshallers, because each marshaller is bound by its
 * type name to a message defined in that schema.
 */
package com.nimbusds.authzstore.impl.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

public class AuthorizationStoreProtoInitializerImpl implements AuthorizationStoreProtoInitializer {

    @Override
    public String getProtoFileName() {
        // Must match schemaFileName in the interface's annotation; registerSchema registers the
        // file under this name.
        return "authz-store.proto";
    }

    @Override
    public String getProtoFile() {
        // The path joins schemaFilePath and schemaFileName from the annotation.
        return ResourceUtils.getResourceAsString(getClass(), "/protostream/authz-store.proto");
    }

    @Override
    public Reader getProtoFileReader() {
        return ResourceUtils.getResourceAsReader(getClass(), "/protostream/authz-store.proto");
    }

    @Override
    public void registerSchema(SerializationContext serCtx) {
        // Parses the file text into descriptors, filed under the name from getProtoFileName.
        serCtx.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
    }

    @Override
    public void registerMarshallers(SerializationContext serCtx) {
        // Each adapter class listed in the interface's annotation gets one marshaller here, and
        // each marshaller converts one Java type.
        serCtx.registerMarshaller(new ModifiableAuthorizationRecordProtoAdapter$___Marshaller_691dfdb6dd3ed02735b30a0246b816715dbea19708d72d34f107da940a825982());
        serCtx.registerMarshaller(new MutableAccessTokenAuthorizationProtoAdapter$___Marshaller_2890486d4a005846579fecd5d6cb7e8799710c3357595a09c8ce7788251ac755());
        serCtx.registerMarshaller(new AccessTokenAuthorizationProtoAdapter$___Marshaller_73b9eef7aef0bc299830814521d91176fbf6f779981445e6cd597b41f8c69567());
        serCtx.registerMarshaller(new AuthorizationRecordProtoAdapter$___Marshaller_3b9cb486c5f6b916c6a2bdf4205a2bdd7aa09a6d08fbf31fc4f6a41520a3af3d());
        serCtx.registerMarshaller(new AuthorizationKeyProtoAdapter$___Marshaller_23245736f393de6f956d975745d0f59cca9c9ab1ad9a30b9d55361db95c1fab());
        serCtx.registerMarshaller(new AuthorizationProtoAdapter$___Marshaller_91fe77175b8c301cba8ef729ad42194f7a3d060d265fdf98bf531698b1e665ea());
        serCtx.registerMarshaller(new AccessTokenKeyProtoAdapter$___Marshaller_42f08f807d2f7e65d9ebefadbbb80eeff38cae8dce67cfa0299ed058a498a354());
        serCtx.registerMarshaller(new AuthorizationCodeKeyProtoAdapter$___Marshaller_a79a69dd5a21c4f42f0c842af3dfc34ec12df9363ea1df2ae82b57870da8b048());
        serCtx.registerMarshaller(new ReadOnlyAuthorizationProtoAdapter$___Marshaller_8dee1dff1d1359009032d1ee9333b412ef58190ff5a55d9219bb342c8573a734());
        serCtx.registerMarshaller(new ExpendedTokenKeyWithTIDProtoAdapter$___Marshaller_e0982b054912a137c17707333c57366e3c47c4cb01edd46b37ccf2b2ecd16c6d());
        serCtx.registerMarshaller(new ExpendedTokenValueProtoAdapter$___Marshaller_1bd58c6f721f0f59f58ece8c94e5d297881d600f1c70032246cc55b7751981fd());
        serCtx.registerMarshaller(new RevocationEventProtoAdapter$___Marshaller_e1b53b44dd13256af8261d195fd15baf818abe89a5411d471a26fff963ae459c());
}
}
