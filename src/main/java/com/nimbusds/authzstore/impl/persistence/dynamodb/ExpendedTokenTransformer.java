/*
 * Maps expended-token records to and from items of the "expended_tokens" DynamoDB table. The token
 * key value is the hash key, and in multi-tenant mode the tenant ID is the "tid" range key; the
 * token type and timestamps are stored beside them. Infinispan metadata is written and restored
 * through MetadataUtils, and the TTL flag set by init is passed to it. Both the multi-tenant and
 * TTL flags are set by init, so it must run before items are converted.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Expended token transformer for use with DynamoDB.
 */
@ThreadSafe
public class ExpendedTokenTransformer extends AbstractTransformerWithTTL
	implements DynamoDBItemTransformer<ExpendedTokenKeyWithTID, ExpendedTokenValue> {
	
	
	@Override
	public String getTableName() {
		return "expended_tokens";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "k";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		if (isMultiTenant) {
			return "tid";
		} else {
			return null;
		}
	}
	
	
	@Override
	public String getTTLAttributeName() {
		// Names the "ttl" attribute used for table expiry when TTL is enabled.
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final ExpendedTokenKeyWithTID compoundKey) {
		
		return resolvePrimaryKey(compoundKey).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final ExpendedTokenKeyWithTID compoundKey) {
		
		if (isMultiTenant) {
			// In multi-tenant mode the compound key must carry a tenant ID, which becomes the
			// range key value.
			return new PrimaryKeyValue(compoundKey.getKey().getValue(), compoundKey.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(compoundKey.getKey().getValue(), null);
		}
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> infinispanEntry) {
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());
		
		// A range key value exists only in multi-tenant mode, so the "tid" attribute is written
		// only then.
		if (pk.rangeKeyValue() != null) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}
		
		b.putString("type", infinispanEntry.getValue().getType().toString());
		
		// Timestamps are stored in epoch milliseconds, unlike the epoch seconds used for
		// authorization records, so an instant of 1.5 s is stored as 1500 and comes back exact.
		b.putNumber("iat", infinispanEntry.getValue().getTimestamp().toEpochMilli());
		
		if (infinispanEntry.getValue().getPreviousTimestamp() != null) {
			// The previous timestamp is optional; without it no "tsp" attribute is written and the
			// value reads back as null.
			b.putNumber("tsp", infinispanEntry.getValue().getPreviousTimestamp().toEpochMilli());
		}
		
		InternalMetadata metadata = infinispanEntry.getMetadata();
		
		Map<String, AttributeValue> item = b.build().toMap();
		
		// The metadata is added to the finished map, and the TTL flag is passed to MetadataUtils
		// along with it.
		MetadataUtils.addMetadata(item, metadata, ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			ExpendedTokenKeyWithTID key = new ExpendedTokenKeyWithTID(
				new ExpendedTokenKey(d.getString(getHashKeyAttributeName())),
				isMultiTenant ? new TID(d.getString("tid")) : null);
			
			ExpendedTokenValue value = new ExpendedTokenValue(
				ExpendedTokenType.parse(d.getString("type")),
				Instant.ofEpochMilli(d.getNumber("iat").longValue()),
				d.isPresent("tsp") ? Instant.ofEpochMilli(d.getNumber("tsp").longValue()) : null);
			
			// The metadata written by toItem is parsed back from the same item.
			return new InfinispanEntry<>(key, value, MetadataUtils.parseMetadata(item));
			
		} catch (Exception e) {
			// Any parse failure, such as a missing "iat" or an unknown type, is logged with the
			// whole item and rethrown as a PersistenceException.
			Loggers.AUTHZ_STORE_LOG.error("[AS0295] Invalid expended token: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
