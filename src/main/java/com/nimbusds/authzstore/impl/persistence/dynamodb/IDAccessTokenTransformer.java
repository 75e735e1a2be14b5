/*
 * Converts between Infinispan entries that hold access token authorisations keyed by token
 * identifier and DynamoDB attribute maps. resolvePrimaryKey is the one place where key values are
 * derived, and resolveHashKey and toItem both go through it. toInfinispanEntry reads back the same
 * attribute names. The inherited isMultiTenant flag decides whether the tid range key is written
 * and read, so the tenant part of a key survives a round trip only when both directions run in the
 * same mode. Any failure while reading is logged with the whole item and rethrown as a
 * PersistenceException.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Translates identifier-based access token authorisations to/from
 * DynamoDB items in an Infinispan entry.
 *
 * <p>Table schema:
 *
 * <ul>
 *     <li>Primary key,
 *         partitioned by hash key {@code id [S]} (access token
 *         identifier) and range key {@code tid [S]} (tenant identifier,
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
public class IDAccessTokenTransformer extends AbstractTransformerWithTTL
	implements DynamoDBItemTransformer<AccessTokenKey, AccessTokenAuthorization> {
	
	
	@Override
	public String getTableName() {
	
		return "id_access_tokens";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "id";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		// Null means the table has a hash key only, and in that case toItem writes no tid
		// attribute.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String getTTLAttributeName() {
		
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final AccessTokenKey compoundKey) {
		
		// Delegates so that the hash value used for lookups is the same string that toItem writes.
		return resolvePrimaryKey(compoundKey).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final AccessTokenKey compoundKey) {
		
		// The tenant ID is dereferenced without a null check, so in multi-tenant mode every key
		// must carry one.
		if (isMultiTenant) {
			return new PrimaryKeyValue(compoundKey.getIdentifier().getValue(), compoundKey.getTenantID().getValue());
		}
		
		// In single-tenant mode any tenant on the key is ignored, and the null range value makes
		// toItem skip the tid attribute.
		return new PrimaryKeyValue(compoundKey.getIdentifier().getValue(), null);
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> infinispanEntry) {
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();
		
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());
		
		// This is true only in multi-tenant mode, which is also the only mode where
		// getRangeKeyAttributeName returns a non-null name.
		if (pk.rangeKeyValue() != null) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}
		
		// Stored from a JSON string
		b.putJson("authz", JSON.toJSON(AccessTokenAuthorizationSupport.toJSONObject(infinispanEntry.getValue())));
		
		// The map is built first because MetadataUtils.addMetadata adds entries to the map and not
		// to the builder.
		Map<String, AttributeValue> item = b.build().toMap();
		
		// Append expiry TTL metadata
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			// Mirrors resolvePrimaryKey: tid is read only in multi-tenant mode, and the tenant is
			// left null otherwise.
			AccessTokenKey key = new AccessTokenKey(
				new Identifier(d.getString(getHashKeyAttributeName())),
				isMultiTenant ? new TID(d.getString("tid")) : null
			);
			
			// Reverses the JSON serialisation done in toItem.
			AccessTokenAuthorization tokenAuthz = AccessTokenAuthorizationSupport.parse(d.getJson("authz"));
			
			// The metadata, including any expiry, comes from the raw item, where addMetadata
			// placed it.
			return new InfinispanEntry<>(key, tokenAuthz, MetadataUtils.parseMetadata(item));
			
		} catch (Exception e) {
			// The whole item is logged before the cause is wrapped, so a malformed row can be
			// found.
			Loggers.AUTHZ_STORE_LOG.error("[AS0291] Invalid access token authorization: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
