package com.nimbusds.authzstore.expended;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expended token (lookup) key.
 */
@Immutable
public final class ExpendedTokenKey extends Identifier {


        /**
         * Creates a new expended token key of a specific string.
         *
         * @param value The key string.
         */
        public ExpendedTokenKey(final String value) {
                super(value);
        }
        
        
        /**
         * Creates an expended token key from the specified refresh token.
         *
         * @param record  The authorisation record for a refresh token.
         *                Must not be {@code null}.
         * @param sidKey  The hashed SSO session ID. If {@code null} the
         *                key will not contain it.
         *
         * @return The expended token key.
         */
        public static ExpendedTokenKey ofRefreshToken(final AuthorizationRecord record,
                                                      final @Nullable Base64URL sidKey) {
                // The key is derived from the record contents and session ID, not from the token
                // string. Any change to those fields gives a different key.
                final Base64URL hash = AuthorizationRecordSHA256.compute(record, sidKey);
                return new ExpendedTokenKey(hash.toString());
        }
        
        
        /**
         * Creates an expended token key from the specified access token.
         *
         * @param token The access token. Must not be {@code null}.
         *
         * @return The expended token key.
         */
        public static ExpendedTokenKey ofAccessToken(final AccessToken token) {
                // RS256 here only selects SHA-256 for the hash; nothing is signed. Changing the
                // algorithm changes every access token key.
                final AccessTokenHash hash = AccessTokenHash.compute(token, JWSAlgorithm.RS256, null);
                return new ExpendedTokenKey(hash.getValue());
        }
        
        
        /**
         * Creates an expended token key from the specified client
         * assertion.
         *
         * @param jti      The JWT ID. Must not be {@code null}.
         * @param clientID The client ID. Must not be {@code null}.
         *
         * @return The expended token key.
         */
        public static ExpendedTokenKey ofClientAssertionJWT(final JWTID jti, final ClientID clientID) {
                final MessageDigest md;
                try {
                        md = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                }
                
                // Hashing the JWT ID together with the client ID scopes the key to the client, so
                // the same JWT ID from two clients gives two keys.
                md.update(jti.getValue().getBytes(StandardCharsets.UTF_8));
                md.update(clientID.getValue().getBytes(StandardCharsets.UTF_8));
                byte[] digestBytes = md.digest();
                // Keeps the first 16 of the 32 digest bytes. Unpadded Base64URL turns them into a
                // 22-character key.
                byte[] truncatedBytes = ByteUtils.subArray(digestBytes, 0, 16);
                
                return new ExpendedTokenKey(Base64URL.encode(truncatedBytes).toString());
        }
}
