package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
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
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * SQL read / write transformer for expended tokens.
 *
 * <p>Table schema for H2:
 *
 * <pre>
 * CREATE TABLE expended_tokens (
 *    t_key        VARCHAR(100) NOT NULL,
 *    tid          VARCHAR(50)  NOT NULL,      optional field for multi-tenancy
 *    type         CHAR(2)      NOT NULL,
 *    ts           TIMESTAMP    NOT NULL,
 *    tsp          TIMESTAMP,
 *    dat          VARCHAR(4000),
 *    etl          BIGINT,
 *
 *    PRIMARY KEY (t_key, tid)
 * )
 * </pre>
 *
 * <p>Table schema for PostgreSQL:
 *
 * <pre>
 * CREATE TABLE expended_tokens (
 *    t_key        TEXT         NOT NULL,
 *    tid          TEXT         NOT NULL,      optional field for multi-tenancy
 *    type         TEXT         NOT NULL,
 *    ts           TIMESTAMP    NOT NULL,
 *    tsp          TIMESTAMP,
 *    dat          TEXT,
 *    etl          BIGINT,
 *
 *    CONSTRAINT pk_expended_tokens PRIMARY KEY (t_key, tid)
 * )
 * </pre>
 *
 * <p>Table schema for MS SQL Server 2016:
 *
 * <pre>
 * IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='expended_tokens' and xtype='U')
 *     CREATE TABLE expended_tokens (
 *        t_key        VARCHAR(100) NOT NULL,
 *        tid          VARCHAR(50)  NOT NULL,      optional field for multi-tenancy
 *        type         CHAR(2)      NOT NULL,
 *        ts           DATETIME     NOT NULL,
 *        tsp          DATETIME,
 *        dat          VARCHAR(2000),
 *        etl          BIGINT,
 *
 *        CONSTRAINT pk_expended_tokens PRIMARY KEY (t_key, tid)
 *    )
 * </pre>
 *
 * <p>Table schema for Oracle 18c:
 *
 * <pre>
 * CREATE TABLE expended_tokens (
 *    t_key        VARCHAR2(100) NOT NULL,
 *    tid          VARCHAR2(50)  NOT NULL,      optional field for multi-tenancy
 *    type         CHAR(2)       NOT NULL,
 *    ts           TIMESTAMP(0)  NOT NULL,
 *    tsp          TIMESTAMP(0),
 *    dat          VARCHAR2(2000),
 *    etl          NUMBER(12,0),
 *
 *    PRIMARY KEY (t_key, tid)
 * )
 * </pre>
 */
public class ExpendedTokenTransformer extends AbstractTransformer implements SQLRecordTransformer<ExpendedTokenKeyWithTID, ExpendedTokenValue>,
	                                                               SQLTableTransformer {


	/**
	 * The name of the expended tokens table.
	 */
	public static final String TABLE_NAME = "expended_tokens";


	/**
	 * The name of the key field.
	 */
	public static final String KEY_FIELD_NAME = "t_key";
	

	@Override
	public void init(final InitParameters initParams) {

		super.init(initParams.sqlDialect());
	}


	@Override
	public String getCreateTableStatement() {

		// Each dialect branch adds the tid column and puts it in the primary key only in
		// multi-tenant mode. The column names must stay in step with toSQLRecord,
		// toInfinispanEntry and the expiry condition.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"type CHAR(2) NOT NULL," +
				"ts TIMESTAMP NOT NULL," +
				"tsp TIMESTAMP," +
				"dat VARCHAR(4000)," +
				"etl BIGINT, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			// MySQL alone declares dat as JSON, and the table uses the utf8 character set.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"type CHAR(2) NOT NULL," +
				"ts TIMESTAMP NOT NULL," +
				"tsp TIMESTAMP," +
				"dat JSON," +
				"etl BIGINT, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " TEXT NOT NULL," + (isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"type TEXT NOT NULL," +
				"ts TIMESTAMP NOT NULL," +
				"tsp TIMESTAMP," +
				"dat TEXT," +
				"etl BIGINT, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// This dialect is matched by name and has no CREATE TABLE IF NOT EXISTS, so the
			// statement first looks for a user table ('U') of this name in sysobjects.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"type CHAR(2) NOT NULL," +
				"ts DATETIME NOT NULL," +
				"tsp DATETIME," +
				"dat VARCHAR(2000)," +
				"etl BIGINT, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			// Unlike the other branches, this statement does not check for an existing table, so
			// running it a second time fails.
			return "CREATE TABLE " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR2(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"type CHAR(2) NOT NULL," +
				"ts TIMESTAMP(0) NOT NULL," +
				"tsp TIMESTAMP(0)," +
				"dat VARCHAR2(2000)," +
				"etl NUMBER(12,0), " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";
		}

		// Any other dialect makes table creation fail.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		// No transformations needed
		return Collections.emptyList();
	}


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final ExpendedTokenKeyWithTID compoundKey) {

		// The tid condition is added only when the key carries a tenant ID, so a key without one
		// matches on t_key alone.
		Set<Condition> conditions = new HashSet<>();

		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(compoundKey.getKey().getValue()));

		if (compoundKey.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(compoundKey.getTenantID().getValue()));
		}

		return conditions;
	}


	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {

		// The column order here must match the value order in getKeyValuesForExpiredEntryReaper.
		if (isMultiTenant) {
			return List.of(DSL.field(KEY_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(KEY_FIELD_NAME));
		}
	}


	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final ExpendedTokenKeyWithTID compoundKey) {

		if (isMultiTenant) {
			// In multi-tenant mode the key must carry a tenant ID.
			return List.of(compoundKey.getKey().getValue(), compoundKey.getTenantID().getValue());
		} else {
			return List.of(compoundKey.getKey().getValue());
		}
	}


	@Override
	public Condition getExpiredCondition(long now) {

		// A row is expired once ts plus etl seconds is at or before now. For example, ts 12:00:00
		// with etl 300 expires from 12:05:00. A NULL etl makes the sum NULL, so that row never
		// matches.
		return DSL.timestampAdd(DSL.field("ts", Timestamp.class), DSL.field("etl", Long.class), DatePart.SECOND)
			.lessOrEqual(new Timestamp(now));
	}


	/**
	 * Returns -1 when there is no metadata or no lifespan is set.
	 */
	private static long getLifespan(final InternalMetadata metadata) {

		if (metadata == null) {
			return -1L;
		}

		try {
			return metadata.lifespan();
		} catch (NullPointerException e) {
			return -1L; // internal Infinispan exception due to no lifespan set
		}
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> infinispanEntry) {


		ExpendedTokenKeyWithTID compoundKey = infinispanEntry.getKey();

		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field(KEY_FIELD_NAME));

		// tid becomes a key column only when the key has a tenant ID, which mirrors
		// resolveSelectionConditions.
		if (compoundKey.getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}

		Map<Field<?>, Object> fields = new HashMap<>();
		fields.put(DSL.field(KEY_FIELD_NAME), compoundKey.getKey().getValue());

		if (compoundKey.getTenantID() != null) {
			fields.put(DSL.field("tid"), compoundKey.getTenantID().getValue());
		}

		fields.put(DSL.field("type"), infinispanEntry.getValue().getType().toString());

		fields.put(DSL.field("ts"), new Timestamp(infinispanEntry.getValue().getTimestamp().toEpochMilli()));

		if (infinispanEntry.getValue().getPreviousTimestamp() != null) {
			fields.put(DSL.field("tsp"), new Timestamp(infinispanEntry.getValue().getPreviousTimestamp().toEpochMilli()));
		} else {
			fields.put(DSL.field("tsp"), null);
		}

		// The lifespan is stored in whole seconds and truncated, so 90500 ms becomes 90. With no
		// lifespan, etl is left out and the row is never selected as expired.
		long lifespan = getLifespan(infinispanEntry.getMetadata());

		if (lifespan > -1L) {
			fields.put(DSL.field("etl"), TimeUnit.MILLISECONDS.toSeconds(lifespan));
		}

		return new ImmutableSQLRecord(keyCols, fields);
	}


	@Override
	public InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> toInfinispanEntry(final RetrievedSQLRecord sqlRecord)  {

		// Key
		ExpendedTokenKey key = new ExpendedTokenKey(sqlRecord.get(KEY_FIELD_NAME, String.class));

		// tid is read only in multi-tenant mode; otherwise the key gets a null tenant ID.
		TID tenantID = null;
		if (isMultiTenant) {
			tenantID = new TID(sqlRecord.get("tid", String.class));
		}

		ExpendedTokenKeyWithTID compoundKey = new ExpendedTokenKeyWithTID(key, tenantID);

		// The value

		ExpendedTokenType type;
		try {
			type = ExpendedTokenType.parse(sqlRecord.get("type", String.class));
		} catch (ParseException e) {
			// An unparseable type code fails the whole read.
			throw new PersistenceException(e);
		}

		Instant ts = ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("ts", Timestamp.class));

		Instant tsPrevious = ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("tsp", Timestamp.class));

		ExpendedTokenValue value = new ExpendedTokenValue(type, ts, tsPrevious);

		// A NULL etl maps back to a lifespan of -1, which is Infinispan's value for no lifespan.
		long lifespanSeconds = -1L;

		if (sqlRecord.get("etl") != null) {
			lifespanSeconds = sqlRecord.get("etl", Long.class);
		}

		// The creation time is set to ts, so the in-memory expiry lands at ts + etl, matching the
		// SQL expiry condition. Last-used is -1.
		InternalMetadata metadata = new InternalMetadataImpl(
			new EmbeddedMetadata.Builder().lifespan(lifespanSeconds, TimeUnit.SECONDS).build(),
			ts.toEpochMilli(),
			-1L
		);

		return new InfinispanEntry<>(compoundKey, value, metadata);
	}
}
