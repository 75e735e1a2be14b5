/*
 * Converts between Infinispan entries that map a revocation event to its revocation time and
 * DynamoDB attribute maps. The event itself, serialised as JSON, is the hash key, and the value is
 * stored as epoch seconds in ts. In multi-tenant mode the tenant is removed from the JSON and kept
 * only in the tid range key; on read it is put back with withTenantID. Items carry no entry
 * metadata, and the entries that are read back have null metadata.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Translates credential revocation records to/from DynamoDB items in an
 * Infinispan entry.
 *
 * <p>Table schema:
 *
 * <ul>
 *     <li>Primary key,
 *         partitioned by hash key {@code r [S]} (revocation event in JSON
 *         format), and range key {@code tid [S]} (tenant identifier,
 *         which may be undefined).
 *     </li>
 *     <li>Timestamp {@code ts [N]} as epoch seconds.
 *     </li>
 * </ul>
 */
@ThreadSafe
public class RevocationRecordTransformer extends AbstractTransformer
	implements DynamoDBItemTransformer<RevocationEvent, Instant> {
	
	
	@Override
	public String getTableName() {
	
		return "revocation_journal";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "r";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		// Null in single-tenant mode, which tells the caller the table has a hash key only.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String resolveHashKey(final RevocationEvent key) {
		
		return resolvePrimaryKey(key).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final RevocationEvent key) {
		
		if (isMultiTenant) {
			return new PrimaryKeyValue(
				key.withTenantID(null).toJSONString(),
				key.getTenantID().getValue()
			);
		}
		
		return new PrimaryKeyValue(
			key.toJSONString(),
			null
		);
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<RevocationEvent, Instant> infinispanEntry) {
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();
		
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());
		
		if (pk.rangeKeyValue() != null) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}
		
		// Only whole seconds are kept. For example, an instant at 10:00:00.750 is stored as the
		// second 10:00:00 and read back with a zero fraction.
		b.putNumber("ts", infinispanEntry.getValue().getEpochSecond());
		
		return b.build().toMap();
	}
	
	
	@Override
	public InfinispanEntry<RevocationEvent, Instant> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			// The hash string is the event JSON, so parsing it rebuilds the event without its
			// tenant.
			RevocationEvent revocationEvent = RevocationEvent.parse(d.getString(getHashKeyAttributeName()));
			
			if (isMultiTenant) {
				// Restores the tenant that resolvePrimaryKey removed from the JSON.
				revocationEvent = revocationEvent.withTenantID(new TID(d.getString("tid")));
			}
			
			Instant revocationTime = Instant.ofEpochSecond(d.getNumber("ts").longValue());
			
			// No metadata is stored for these items, so the entry is built with none.
			return new InfinispanEntry<>(revocationEvent, revocationTime, null);
			
		} catch (Exception e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0293] Invalid revocation event: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
