package com.nimbusds.authzstore.impl.persistence;

import com.nimbusds.infinispan.persistence.common.query.MultiMatchQuery;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import java.util.HashMap;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Multi-match query for an authorization record.
 */
@Immutable
public final class AuthorizationRecordMatchQuery extends MultiMatchQuery<String, String> {
    
    
    /**
     * Private constructor.
     *
     * @param key  The key to match. Must not be {@code null}.
     * @param value  The value to match, not {@code null}.
     * @param tid    The tenant ID, {@code null} if not specified.
     */
    private AuthorizationRecordMatchQuery(final String key, final String value, @Nullable final TID tid) {
    
        // The match map holds the searched field and, when a tenant is given, a "tid" entry, so a
        // record must match both. Without a tenant only the single field is matched. The field
        // names are the item attribute names used by the DynamoDB transformers.
        super(new HashMap<>() {{
            put(key, value);
            if (tid != null) {
                put("tid", tid.getValue());
            }
        }});
    }
    
    
    /**
     * Creates a new multi-match query for subject.
     *
     * @param subject The subject. Must not be {@code null}.
     * @param tid     The tenant ID, {@code null} if not specified.
     *
     * @return The multi-match query.
     */
    public static AuthorizationRecordMatchQuery forSubject(final Subject subject,
                                                           @Nullable final TID tid) {
        
        // Matches the "sub" attribute, which holds the plain subject value.
        return new AuthorizationRecordMatchQuery("sub", subject.getValue(), tid);
    }
    
    
    /**
     * Creates a new multi-match query for actor.
     *
     * @param actor The actor. Must not be {@code null}.
     * @param tid   The tenant ID, {@code null} if not specified.
     *
     * @return The multi-match query.
     */
    public static AuthorizationRecordMatchQuery forActor(final Actor actor,
                                                         @Nullable final TID tid) {
        
        // An actor is matched by its subject value, the same value stored under "act".
        return new AuthorizationRecordMatchQuery("act", actor.getSubject().getValue(), tid);
    }
    
    
    /**
     * Creates a new multi-match query for client identifier.
     *
     * @param clientID The client identifier. Must not be {@code null}.
     * @param tid      The tenant ID, {@code null} if not specified.
     *
     * @return The multi-match query.
     */
    public static AuthorizationRecordMatchQuery forClientID(final ClientID clientID,
                                                            @Nullable final TID tid) {
        
        return new AuthorizationRecordMatchQuery("cid", clientID.getValue(), tid);
    }
}
