/*
 * Maps long-lived authorization records to and from items of the "long_lived_authorizations"
 * DynamoDB table. BaseAuthorizationTransformer writes and reads the shared authorization fields,
 * and this class adds the refresh token secret, its issue date and the update date, then the
 * primary key. The hash key is the JSON form of the authorization key; when the multi-tenant flag
 * set by init is on, the tenant ID is taken out of that JSON and stored as the "tid" range key
 * instead. Items that can't be parsed are logged and reported as a PersistenceException.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Authorization record transformer for use with DynamoDB.
 */
@ThreadSafe
public class AuthorizationRecordTransformer extends AbstractTransformer
	implements DynamoDBItemTransformer<AuthorizationKey, AuthorizationRecord> {
	
	
	@Override
	public String getTableName() {
		return "long_lived_authorizations";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "k";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		// Only multi-tenant tables have a range key; in single-tenant mode null is returned and
		// items are keyed by "k" alone.
		if (isMultiTenant) {
			return "tid";
		} else {
			return null;
		}
	}
	
	
	@Override
	public String resolveHashKey(final AuthorizationKey key) {
		
		return resolvePrimaryKey(key).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final AuthorizationKey key) {
		
		if (isMultiTenant) {
			// The tenant ID is cleared before serialising, so the hash key holds the same JSON for
			// every tenant and the tenant appears only in the range key; the key must carry a
			// non-null tenant ID here.
			return new PrimaryKeyValue(key.withTenantID(null).toJSONString(), key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.toJSONString(), null);
		}
	}
	
	
	/**
	 * Starts from the base authorization attributes and appends the record-only ones; both dates
	 * are stored as whole epoch seconds, so an update at 1000.9 s is stored as 1000.
	 */
	private static Map<String, AttributeValue> toItem(final AuthorizationRecord ar) {
		
		EnhancedDocument.Builder b = EnhancedDocument.fromAttributeValueMap(BaseAuthorizationTransformer.toItem(ar))
			.toBuilder()
			.addAttributeConverterProvider(DynamoDBItemTransformer.DEFAULT_ATTRIBUTE_CONVERTER);
		
		if (ar.getRefreshToken() != null) {
			try {
				// Only the decoded secret of the refresh token is stored under "rts"; a token the
				// identifier codec can't decode aborts the write with a PersistenceException.
				b.putString("rts", IdentifierRefreshTokenCodec.decodeSecret(ar.getRefreshToken()).getValue());
			} catch (CodecException e) {
				throw new PersistenceException("Invalid refresh token encoding: " + e.getMessage());
			}
		}
		if (ar.getRefreshTokenIssueDate() != null) {
			b.putNumber("rti", ar.getRefreshTokenIssueDate().getEpochSecond());
		}
		
		if (ar.getUpdateDate() != null) {
			b.putNumber("uat", ar.getUpdateDate().getEpochSecond());
		}
		
		return b.build().toMap();
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {
		
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		AuthorizationRecord ar = infinispanEntry.getValue();
		
		// The record attributes are wrapped in a fresh builder so the key attributes can be
		// appended to them.
		EnhancedDocument.Builder b = EnhancedDocument.fromAttributeValueMap(toItem(ar))
			.toBuilder()
			.addAttributeConverterProvider(DynamoDBItemTransformer.DEFAULT_ATTRIBUTE_CONVERTER);
		
		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());
		
		if (isMultiTenant) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}
		
		return b.build().toMap();
	}
	
	
	private static AuthorizationRecord toAuthorizationRecord(final Map<String, AttributeValue> item)
		throws ParseException {
		
		ReadOnlyBaseAuthorization baseAuthz = BaseAuthorizationTransformer.toBaseAuthorization(item);
		
		ModifiableAuthorizationRecord ar = new ModifiableAuthorizationRecord(baseAuthz);
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			// Every record read from this table is marked long-lived, whatever the stored
			// attributes say.
			ar.setLongLived(true);
			
			if (d.isPresent("rts")) {
				// The token is rebuilt from the stored secret with the legacy codec, using the
				// subject, actor and client ID already restored from the base attributes.
				ar.setRefreshToken(LegacyRefreshTokenCodec.encodeRefreshToken(
					ar.getSubject(),
					ar.getActor(),
					ar.getClientID(),
					new Secret(d.getString("rts"))));
			}
			if (d.isPresent("rti")) {
				ar.setRefreshTokenIssueDate(Instant.ofEpochSecond(d.getNumber("rti").longValue()));
			}
			
			if (d.isPresent("uat")) {
				ar.setUpdateDate(Instant.ofEpochSecond(d.getNumber("uat").longValue()));
			}
			
		} catch (Exception e) {
			// Any failure here, such as a non-numeric date attribute, is rethrown as a
			// ParseException.
			throw new ParseException(e.getMessage(), e);
		}
		
		return ar;
	}
	
	
	@Override
	public InfinispanEntry<AuthorizationKey, AuthorizationRecord> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			AuthorizationKey key = AuthorizationKey
				.parse(d.getString(getHashKeyAttributeName()))
				.withTenantID(isMultiTenant ? new TID(item.get("tid").s()) : null);
			// The entry is built with null metadata, since these items carry none.
			return new InfinispanEntry<>(key, toAuthorizationRecord(item), null);
			
		} catch (Exception e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0292] Couldn't parse authorization record: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
