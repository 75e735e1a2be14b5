package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * SQL authorisation code transformer for pending authorisations.
 *
 * <p>Table schema for H2:
 *
 * <pre>
 * CREATE TABLE pending_codes (
 *    code        VARCHAR(80) NOT NULL,
 *    tid         VARCHAR(50) NOT NULL, -- optional field for multi-tenancy
 *    authz       VARCHAR(30000) NOT NULL,
 *    acl         BIGINT NOT NULL DEFAULT -1,
 *
 *    PRIMARY KEY (code, tid)
 * )
 * </pre>
 *
 * <p>Table schema for PostgreSQL:
 *
 * <pre>
 * CREATE TABLE pending_codes (
 *    code        TEXT NOT NULL,
 *    tid         TEXT NOT NULL, -- optional field for multi-tenancy
 *    authz       JSON NOT NULL,
 *    acl         BIGINT NOT NULL DEFAULT -1,
 *
 *    CONSTRAINT pk_pending_codes PRIMARY KEY (code, tid)
 * )
 * </pre>
 *
 * <p>Table schema for MS SQL Server 2016:
 *
 * <pre>
 * IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='pending_codes' and xtype='U')
 *     CREATE TABLE pending_codes (
 *          code        VARCHAR(80) NOT NULL,
 *          tid         VARCHAR(50) NOT NULL,
 *          authz       NVARCHAR(MAX) NOT NULL,
 *          acl         BIGINT NOT NULL DEFAULT -1,
 *          CONSTRAINT pk_pending_codes PRIMARY KEY (code, tid)
 *     )
 * </pre>
 *
 * <p>Table schema for Oracle 18c:
 *
 * <pre>
 * CREATE TABLE pending_codes (
 *    code        VARCHAR2(80) NOT NULL,
 *    tid         VARCHAR2(50) NOT NULL, -- optional field for multi-tenancy
 *    authz       NCLOB NOT NULL,
 *    acl         NUMBER(12,0) DEFAULT -1 NOT NULL,
 *
 *    PRIMARY KEY (code, tid)
 * )
 * </pre>
 */
public class PendingAuthorizationCodeTransformer extends AbstractTransformer implements SQLRecordTransformer<AuthorizationCodeKey, ReadOnlyAuthorization> {


	/**
	 * The name of the pending codes table.
	 */
	public static final String TABLE_NAME = "pending_codes";


	/**
	 * The name of the key field.
	 */
	public static final String KEY_FIELD_NAME = "code";


	@Override
	public void init(final InitParameters initParams) {

		super.init(initParams.sqlDialect());
	}


	@Override
	public String getCreateTableStatement() {

		// The authz column type differs by dialect, and toSQLRecord binds the value to match. tid
		// and its primary key part exist only in multi-tenant mode.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(80) NOT NULL, " + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"authz VARCHAR(30000) NOT NULL, " +
				"acl BIGINT NOT NULL DEFAULT -1, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(80) NOT NULL, " + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"authz TEXT NOT NULL, " +
				"acl BIGINT NOT NULL DEFAULT -1, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET = utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " TEXT NOT NULL, " + (isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"authz JSON NOT NULL, " +
				"acl BIGINT NOT NULL DEFAULT -1, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(80) NOT NULL, " + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"authz NVARCHAR(MAX) NOT NULL, " +
				"acl BIGINT NOT NULL DEFAULT -1, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			// This Oracle statement does not check for an existing table. authz is an NCLOB here.
			return "CREATE TABLE " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR2(80) NOT NULL, " + (isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"authz NCLOB NOT NULL, " +
				"acl NUMBER(12,0) DEFAULT -1 NOT NULL, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";
		}

		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final AuthorizationCodeKey key) {

		Set<Condition> conditions = new HashSet<>();

		// The key column holds the code key encoded together with the grant type, so the same code
		// key under another grant type is a different row.
		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(key.getEncodedCodeKeyAndGrantType()));

		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}

		return conditions;
	}


	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {

		if (isMultiTenant) {
			return List.of(DSL.field(KEY_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(KEY_FIELD_NAME));
		}
	}


	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final AuthorizationCodeKey compoundKey) {

		if (isMultiTenant) {
			// In multi-tenant mode the key must carry a tenant ID.
			return List.of(compoundKey.getEncodedCodeKeyAndGrantType(), compoundKey.getTenantID().getValue());
		} else {
			return List.of(compoundKey.getEncodedCodeKeyAndGrantType());
		}
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> infinispanEntry) {

		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field(KEY_FIELD_NAME));

		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}

		Map<Field<?>, Object> fields = new HashMap<>();

		fields.put(DSL.field(KEY_FIELD_NAME), infinispanEntry.getKey().getEncodedCodeKeyAndGrantType());

		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}

		ReadOnlyAuthorization authz = infinispanEntry.getValue();

		// authz is bound to fit each column type: NVARCHAR for SQL Server, JSON for the PostgreSQL
		// JSON column, CLOB for Oracle, and a plain string elsewhere.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {

			fields.put(DSL.field("authz", CustomSQLDataTypes.SQLSERVER_NVARCHAR), authz.toJSONString());

		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {

			fields.put(DSL.field("authz"), JSON.json(authz.toJSONString()));

		} else if ("ORACLE".equals(sqlDialect.family().name())) {

			fields.put(DSL.field("authz", SQLDataType.CLOB), DSL.val(authz.toJSONString(), SQLDataType.CLOB));

		} else {

			fields.put(DSL.field("authz"), authz.toJSONString());
		}

		InternalMetadata meta = infinispanEntry.getMetadata();
		// Unlike a lifespan, acl holds the absolute expiry time, truncated to epoch seconds. For
		// example, 90500 ms becomes 90. With no expiry, acl is left out of the record.
		if (meta != null && meta.expiryTime() > -1) {
			fields.put(DSL.field("acl"), TimeUnit.MILLISECONDS.toSeconds(meta.expiryTime()));
		}

		return new ImmutableSQLRecord(keyCols, fields);
	}


	@Override
	public InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		// Splits the stored key back into the code key and the grant type encoded with it.
		Pair<Base64URL, GrantType> pair = AuthorizationCodeKey.decodeCodeKeyAndGrantType(sqlRecord.get(KEY_FIELD_NAME, String.class));

		Base64URL codeKey = pair.getLeft();
		GrantType grantType = pair.getRight();

		TID tenantID = null;

		if (isMultiTenant) {
			tenantID = new TID(sqlRecord.get("tid", String.class));
		}

		ReadOnlyAuthorization authz;
		try {
			authz = Authorization.parse(sqlRecord.get("authz", String.class));
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		Instant created = authz.getIssueDate();

		Long acl = sqlRecord.get("acl", Long.class);

		// Ensure the expires field and expiration times are not null
		if (acl == null || acl <= 0) {
			// A missing or non-positive acl, including the default -1, sets expiry equal to a
			// creation time one second ago. The lifetime then works out to zero seconds.
			created = DateUtils.nowWithSecondsPrecision().toInstant().minusSeconds(1);
			acl = created.getEpochSecond();
		} else if (created == null) {
			// With no issue date, the lifetime is counted from one second ago up to acl.
			created = DateUtils.nowWithSecondsPrecision().toInstant().minusSeconds(1);
		}

		Instant exp = Instant.ofEpochSecond(acl);

		// Clamped at zero when acl is already before the creation time. For example, created 100
		// and acl 160 give 60 seconds, while acl 90 gives 0.
		long lifetimeSeconds = Math.max(0, Duration.between(created, exp).getSeconds());

		// Using created as the creation time makes created + lifetime equal acl, up to second
		// truncation.
		InternalMetadata metadata = new InternalMetadataImpl(
			new EmbeddedMetadata.Builder().lifespan(lifetimeSeconds, TimeUnit.SECONDS).build(),
			created.toEpochMilli(),
			-1L);

		return new InfinispanEntry<>(new AuthorizationCodeKey(codeKey, grantType, tenantID), authz, metadata);
	}
}
