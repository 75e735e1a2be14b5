/*
 * Converts between Infinispan entries that hold pending authorisation codes and DynamoDB attribute
 * maps. The hash key is a single string that encodes both the code key and the grant type, and
 * toInfinispanEntry splits it back into those two parts. On the write side, resolvePrimaryKey
 * takes the range value from the key's tenant ID whenever one is present. On the read side, tid is
 * read only when the inherited isMultiTenant flag is set. The authorisation is stored as JSON, and
 * entry metadata is appended to the item and parsed back from it.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.tenants.manager.TID;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Translates pending authorisation codes to/from DynamoDB items in an
 * Infinispan entry.
 *
 * <p>Table schema:
 *
 * <ul>
 *     <li>Primary key,
 *         partitioned by hash key {@code code [S]} (encoded code key and
 *         grant type) and range key {@code tid [S]} (tenant identifier,
 *         which may be undefined).
 *     </li>
 *     <li>TTL attribute {@code ttl}.
 *     </li>
 *     <li>Authorisation {@code authz} as JSON.
 *     </li>
 *     <li>Metadata added from the Infinispan entry.
 *     </li>
 * </ul>
 */
@ThreadSafe
public class PendingAuthorizationCodeTransformer extends AbstractTransformerWithTTL
	implements DynamoDBItemTransformer<AuthorizationCodeKey, ReadOnlyAuthorization> {
	
	
	@Override
	public String getTableName() {
	
		return "pending_codes";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "code";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		// Null in single-tenant mode, which tells the caller the table has a hash key only.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String getTTLAttributeName() {
		
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final AuthorizationCodeKey key) {
		
		// Delegates so that lookups use exactly the hash string that toItem writes.
		return resolvePrimaryKey(key).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final AuthorizationCodeKey key) {
		
		// Unlike the other transformers, this chooses the tenant by whether the key has one, not
		// by isMultiTenant; a key without a tenant yields a null range value, so no tid attribute
		// is written.
		return new PrimaryKeyValue(
			key.getEncodedCodeKeyAndGrantType(),
			key.getTenantID() != null ? key.getTenantID().getValue() : null
		);
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> infinispanEntry) {
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();
		
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());
		
		if (pk.rangeKeyValue() != null) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}
		
		// Stored from a JSON string
		b.putJson("authz", infinispanEntry.getValue().toJSONString());
		
		// The map is built first because MetadataUtils.addMetadata adds to the map and not to the
		// builder.
		Map<String, AttributeValue> item = b.build().toMap();
		
		// Append expiry TTL metadata
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			// Decodes the combined hash string that getEncodedCodeKeyAndGrantType produced when
			// the item was written.
			Pair<Base64URL, GrantType> pair = AuthorizationCodeKey.decodeCodeKeyAndGrantType(d.getString(getHashKeyAttributeName()));
			
			Base64URL codeKey = pair.getLeft();
			GrantType grantType = pair.getRight();
			// The tenant comes from tid only in multi-tenant mode; otherwise the rebuilt key has
			// no tenant.
			TID tenantID = isMultiTenant ? new TID(d.getString("tid")) : null;
			
			String authzJSON = d.getJson("authz");
			return new InfinispanEntry<>(
				new AuthorizationCodeKey(codeKey, grantType, tenantID),
				Authorization.parse(authzJSON),
				MetadataUtils.parseMetadata(item));
			
		} catch (Exception e) {
			// The whole item is logged, then the cause is wrapped for Infinispan.
			Loggers.AUTHZ_STORE_LOG.error("[AS0290] Invalid pending authorization: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
