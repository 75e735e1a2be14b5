/*
 * Converts access token authorisations, keyed by a token identifier and an optional tenant ID, to
 * and from rows of one SQL table for an Infinispan SQL store. It also produces the per-dialect
 * CREATE TABLE and ALTER TABLE statements for that table. init must run first, since it sets the
 * dialect and builds the field transformer that the record conversions use. toSQLRecord and
 * toInfinispanEntry are inverses over the same columns, and both branch on the inherited
 * sqlDialect and isMultiTenant values. The key, reaper and expiry methods give the store the
 * conditions it needs to find single rows and expired rows.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Identifier-based access token authorisation SQL transformer.
 */
public class IDAccessTokenTransformer
	extends AbstractTransformer
	implements SQLRecordTransformer<AccessTokenKey, AccessTokenAuthorization>, SQLTableTransformer {
	
	
	/**
	 * The SQL table name.
	 */
	public static final String TABLE_NAME = "id_access_tokens";
	
	
	/**
	 * The name of the SQL table column that stores the access token 
	 * identifier.
	 */
	public static final String KEY_FIELD_NAME = "id";
	
	
	/**
	 * The SQL transformer.
	 */
	private @MonotonicNonNull ExtendedSQLFieldTransformer sqlTransformer;
	
	
	/**
	 * Passes the dialect to the superclass, which sets the sqlDialect used by every method below,
	 * then builds the field transformer from that dialect; toSQLRecord and toInfinispanEntry
	 * dereference sqlTransformer, so calling them before init fails with a NullPointerException.
	 */
	@Override
	public void init(final InitParameters initParams) {
		
		super.init(initParams.sqlDialect());
		
		sqlTransformer = new ExtendedSQLFieldTransformer(sqlDialect);
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// The schema is chosen per dialect; in each branch the tid column and the composite
		// primary key (id, tid) appear only in multi-tenant mode, so the key layout must match
		// what resolveSelectionConditions and the reaper methods expect.
		if (SQLDialect.H2.equals(sqlDialect)) {
			
			// H2 keeps scp, aud, clm and cll as native VARCHAR ARRAY columns and stores the JSON
			// object columns as VARCHAR(4000) text.
			return
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"id VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250), " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp VARCHAR(500) ARRAY, " +
				"atl BIGINT DEFAULT -1, " +
				"ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL, " +
				"iss VARCHAR(250), " +
				"iat TIMESTAMP NULL, " +
				"aud VARCHAR(250) ARRAY, " +
				"clm VARCHAR(100) ARRAY, " +
				"cll VARCHAR(100) ARRAY, " +
				"cld VARCHAR(4000), " +
				"uip VARCHAR(4000), " +
				"sik VARCHAR(80), " +
				"dat VARCHAR(4000), " +
				"oth VARCHAR(4000), " +
				"cnf VARCHAR(150), " +
				"PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
			
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			
			// MySQL stores both collections and JSON objects in JSON columns, and the table uses
			// the utf8 character set.
			return
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("  +
				"id VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250), " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp JSON, " +
				"atl BIGINT DEFAULT -1, " +
				"ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(250), " +
				"iat TIMESTAMP NULL, " +
				"aud JSON, " +
				"clm JSON, " +
				"cll JSON, " +
				"cld JSON, " +
				"uip JSON, " +
				"sik VARCHAR(80), " +
				"dat JSON, " +
				"oth JSON, " +
				"cnf JSON, " +
				"PRIMARY KEY (id"  + (isMultiTenant ? ", tid" : "") + ")" +
				") CHARACTER SET = utf8";
			
		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			
			// PostgreSQL uses TEXT[] arrays for collections and JSON for objects; ats is a
			// VARCHAR(10) here rather than an ENUM, so its values are not checked by the database.
			return
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("  +
				"id TEXT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"sub TEXT NOT NULL, " +
				"act TEXT, " +
				"cid TEXT NOT NULL, " +
				"scp TEXT[], " +
				"atl BIGINT DEFAULT -1, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss TEXT, " +
				"iat TIMESTAMP NULL, " +
				"aud TEXT[], " +
				"clm TEXT[], " +
				"cll TEXT[], " +
				"cld JSON, " +
				"uip JSON, " +
				"sik TEXT, " +
				"dat JSON, " +
				"oth JSON, " +
				"cnf JSON, " +
				"CONSTRAINT pk_id_access_tokens PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
			
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			
			// SQL Server has no CREATE TABLE IF NOT EXISTS in this form, so the statement first
			// checks sysobjects for a user table (xtype 'U') with this name; lists and JSON
			// objects are stored as plain strings.
			return
				"IF NOT EXISTS (" +
				"SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U'" +
				") CREATE TABLE " + TABLE_NAME + " (" +
				"id VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250), " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp VARCHAR(2000), " + // for multiple scope
				"atl BIGINT DEFAULT -1, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(250), " +
				"iat DATETIME NULL, " +
				"aud VARCHAR(250), " + // for multiple audience
				"clm NVARCHAR(2000), " + // for multiple claim names
				"cll VARCHAR(100), " + // for multiple locales
				"cld NVARCHAR(2000), " + // stores JSON object
				"uip NVARCHAR(2000), " + // stores JSON object
				"sik VARCHAR(80), " +
				"dat NVARCHAR(2000), " + // stores JSON object
				"oth NVARCHAR(2000), " + // stores JSON object
				"cnf VARCHAR(150), " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
			
		} else if ("ORACLE18C".equals(sqlDialect.name())) {
			
			// Unlike the other branches, the Oracle statement has no existence guard; lists go
			// into VARCHAR2 strings and JSON objects into NCLOB columns.
			return
				"CREATE TABLE " + TABLE_NAME + " ("  +
				"id VARCHAR2(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"sub VARCHAR2(250) NOT NULL, " +
				"act VARCHAR2(250), " +
				"cid VARCHAR2(100) NOT NULL, " +
				"scp VARCHAR2(2000), " + // stores a list as string
				"atl NUMBER(10,0) DEFAULT -1, " +
				"ats VARCHAR2(10) DEFAULT 'PUBLIC', " +
				"iss VARCHAR2(250), " +
				"iat TIMESTAMP(0) NULL, " +
				"aud VARCHAR2(250), " + // stores a list as string
				"clm NVARCHAR2(2000), " + // stores a list as string, uses Unicode charset
				"cll VARCHAR2(100), " + // stores a list as string
				"cld NCLOB, " + // Stores JSON string
				"uip NCLOB, " + // Stores JSON string
				"sik VARCHAR2(80), " +
				"dat NCLOB, " + // Stores JSON string
				"oth NCLOB, " + // Stores JSON string
				"cnf VARCHAR2(150), " + // Stores JSON string
				"PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		}
		
		// Reached for any dialect not matched above, including other members of a supported
		// dialect's family that have a different name.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	/**
	 * Returns one ALTER statement for each of oth, cnf, cld, ats and sik that is absent from
	 * columnNames, matched by exact, case-sensitive name; for example, a PostgreSQL table lacking
	 * cnf and sik gets "ADD COLUMN cnf JSON" followed by "ADD COLUMN sik TEXT". Oracle gets no
	 * statements, and an empty list means nothing to migrate.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		List<String> alterStatements = new LinkedList<>();

		// oth is checked before cnf because the H2 and MySQL cnf statements place cnf AFTER oth,
		// so when both are missing, oth must be added first.
		if (! columnNames.contains("oth")) {

			if (SQLDialect.H2.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS oth VARCHAR(10000) AFTER dat");

			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE  " + TABLE_NAME + " ADD COLUMN oth JSON AFTER dat");

			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN oth JSON");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

				alterStatements.add(
					"ALTER TABLE " + TABLE_NAME + " ADD oth NVARCHAR(2000)");

			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				// No column migration for Oracle
			} else {
				// The dialect is only checked when a column is missing, so an unsupported dialect
				// with a complete table returns an empty list instead of throwing.
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		if (! columnNames.contains("cnf")) {

			if (SQLDialect.H2.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS cnf VARCHAR(100) AFTER oth");

			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE  " + TABLE_NAME + " ADD COLUMN cnf JSON AFTER oth");

			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN cnf JSON");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

				alterStatements.add(
					"ALTER TABLE " + TABLE_NAME + " ADD cnf VARCHAR(100)");

			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				// No column migration for Oracle
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		// cld is placed after cll, a column present in every created schema, so this statement
		// does not depend on the ones before it.
		if (! columnNames.contains("cld")) {

			if (SQLDialect.H2.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS cld VARCHAR(10000) AFTER cll");

			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE  " + TABLE_NAME + " ADD COLUMN cld JSON AFTER cll");

			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN cld JSON");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

				alterStatements.add(
					"ALTER TABLE " + TABLE_NAME + " ADD cld NVARCHAR(2000)");

			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				// No column migration for Oracle
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Because ats is added as NOT NULL with default 'PUBLIC', existing rows read back
		// afterwards as the PUBLIC subject type.
		if (! columnNames.contains("ats")) {
			
			if (SQLDialect.H2.equals(sqlDialect)) {
				
				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL AFTER atl");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				
				alterStatements.add(
					"ALTER TABLE  " + TABLE_NAME + " ADD COLUMN ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC' AFTER atl");
				
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				
				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

				alterStatements.add(
					"ALTER TABLE " + TABLE_NAME + " ADD ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");

			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				// No column migration for Oracle
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		if (! columnNames.contains("sik")) {
			
			if (SQLDialect.H2.equals(sqlDialect)) {
				
				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS sik VARCHAR(80) AFTER uip");
				
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				
				alterStatements.add(
					"ALTER TABLE  " + TABLE_NAME + " ADD COLUMN sik VARCHAR(80) AFTER uip");
				
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				
				alterStatements.add(
					"ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN sik TEXT");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

				alterStatements.add(
					"ALTER TABLE " + TABLE_NAME + " ADD sik NVARCHAR(80)");

			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				// No column migration for Oracle
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		return alterStatements;
	}
	
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	
	/**
	 * Always matches the id column on the identifier value, and adds a tid condition only when the
	 * key carries a tenant ID; a key without one matches on id alone.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final AccessTokenKey compoundKey) {
		
		Set<Condition> conditions = new HashSet<>();
		
		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(compoundKey.getIdentifier().getValue()));
		
		if (compoundKey.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(compoundKey.getTenantID().getValue()));
		}
		
		return conditions;
	}
	
	
	/**
	 * Column order here must equal the value order in getKeyValuesForExpiredEntryReaper, since
	 * each value is taken to belong to the column at the same index.
	 */
	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		
		if (isMultiTenant) {
			return List.of(DSL.field(KEY_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(KEY_FIELD_NAME));
		}
	}
	
	
	/**
	 * In multi-tenant mode a key with a null tenant ID throws a NullPointerException here, because
	 * the tenant value is read without a check.
	 */
	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final AccessTokenKey compoundKey) {
		
		if (isMultiTenant) {
			return List.of(compoundKey.getIdentifier().getValue(), compoundKey.getTenantID().getValue());
		} else {
			return List.of(compoundKey.getIdentifier().getValue());
		}
	}
	
	
	/**
	 * now is in epoch milliseconds, and a row matches only when iat is set, atl is positive and
	 * iat plus atl seconds is at or before now. Example: iat 10:00:00 with atl 3600 matches once
	 * now reaches 11:00:00, while rows with the default atl of -1 never expire this way.
	 */
	@Override
	public Condition getExpiredCondition(final long now) {
		
		Condition hasIAT = DSL.field("iat", Timestamp.class).isNotNull();
		Condition hasATL = DSL.field("atl", Long.class).greaterThan(0L);
		
		Condition expired = DSL
			.timestampAdd(
				DSL.field("iat", Timestamp.class),
				DSL.field("atl", Long.class), // add lifespan field val in secs to issue time
				DatePart.SECOND
			)
			.lessOrEqual(new Timestamp(now)); // compare to now
		
		return DSL.and(hasIAT, hasATL, expired);
	}
	
	
	/**
	 * Builds the key column list and the column-to-value map separately, writing tid to both only
	 * when the key has a tenant ID, and then fills one map entry per authorisation property using
	 * dialect-specific typing.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> infinispanEntry) {
		
		AccessTokenKey compoundKey = infinispanEntry.getKey();
		
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field(KEY_FIELD_NAME));
		if (compoundKey.getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>,Object> fields = new HashMap<>();
		fields.put(DSL.field(KEY_FIELD_NAME), compoundKey.getIdentifier().getValue());
		if (compoundKey.getTenantID() != null) {
			fields.put(DSL.field("tid"), compoundKey.getTenantID().getValue());
		}
		
		final AccessTokenAuthorization tokenAuthz = infinispanEntry.getValue();
		
		fields.put(DSL.field("sub"), tokenAuthz.getSubject().getValue());
		
		// A missing actor is written as SQL null, and only the actor's subject value is kept.
		final String actorValue = tokenAuthz.getActor() != null ? tokenAuthz.getActor().getSubject().getValue() : null;
		fields.put(DSL.field("act"), actorValue);
		
		fields.put(DSL.field("cid"), tokenAuthz.getClientID().getValue());
		
		fields.put(DSL.field("scp"), sqlTransformer.toSQLCollection(tokenAuthz.getScope()));
		
		fields.put(DSL.field("iss"), ExtendedSQLFieldTransformer.toString(tokenAuthz.getIssuer()));
		
		fields.put(DSL.field("aud"), sqlTransformer.toSQLCollection(tokenAuthz.getAudienceList()));

		// When the subject type is null the column is left out of the record rather than set to
		// null, because ats is NOT NULL with a 'PUBLIC' default.
		if (tokenAuthz.getSubjectType() != null) {
			fields.put(DSL.field("ats"), ExtendedSQLFieldTransformer.toUpperCaseString(tokenAuthz.getSubjectType()));
		}
		
		// For the SQL Server family, claim names are bound with the custom NVARCHAR type so that
		// Unicode names match the NVARCHAR clm column.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("clm", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(tokenAuthz.getClaimNames()));
		} else {
			fields.put(DSL.field("clm"), sqlTransformer.toSQLCollection(tokenAuthz.getClaimNames()));
		}

		fields.put(DSL.field("cll"), sqlTransformer.toSQLCollection(tokenAuthz.getClaimsLocales()));
		
		// JSON object columns follow one pattern, repeated for uip, dat and oth. SQL Server binds
		// them as NVARCHAR, PostgreSQL wraps them as JSON with jsonOrNull so a null object stays
		// SQL null, and Oracle binds them as CLOB for its NCLOB column. Other dialects pass the
		// plain string.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cld", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClaimsData()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("cld"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClaimsData())));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cld", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClaimsData()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("cld"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClaimsData()));
		}
		
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("uip", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getPresetClaims()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("uip"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getPresetClaims())));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("uip", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getPresetClaims()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("uip"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getPresetClaims()));
		}
		
		fields.put(DSL.field("sik"), tokenAuthz.getSubjectSessionKey());
		
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("dat", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getData()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("dat"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getData())));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("dat", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getData()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("dat"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getData()));
		}

		// Other top-level parameters are wrapped in a JSONObject so they go through the same
		// string conversion as the other JSON columns; null stays null.
		JSONObject oth = tokenAuthz.getOtherTopLevelParameters() != null
			? new JSONObject(tokenAuthz.getOtherTopLevelParameters()) : null;
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("oth", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(oth));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("oth"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(oth)));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("oth", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(oth), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("oth"), ExtendedSQLFieldTransformer.toSQLString(oth));
		}

		// Merges the members of the client certificate and JWK thumbprint confirmation claims into
		// one object; when neither is present, cnf is left out of the record entirely.
		JSONObject cnf = new JSONObject();
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			cnf.putAll(tokenAuthz.getClientCertificateConfirmation().toJWTClaim().getValue());
		}
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			cnf.putAll(tokenAuthz.getJWKThumbprintConfirmation().toJWTClaim().getValue());
		}
		if (! cnf.isEmpty()) {
			if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
				// The object is known to be non-empty here, so JSON.json is used instead of
				// jsonOrNull.
				fields.put(DSL.field("cnf"), JSON.json(ExtendedSQLFieldTransformer.toSQLString(cnf))); // non-null JSON
			} else {
				fields.put(DSL.field("cnf"), ExtendedSQLFieldTransformer.toSQLString(cnf));
			}
		}

		// Creation time and lifespan are written only when not -1, the value treated as unset.
		// Lifespan is converted from milliseconds to whole seconds with truncation, so 90500 ms is
		// stored as atl 90.
		InternalMetadata meta = infinispanEntry.getMetadata();
		if (meta != null) {
			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}
			if (meta.lifespan() > -1) {
				fields.put(DSL.field("atl"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	/**
	 * Reverses toSQLRecord, reading tid only in multi-tenant mode. Optional columns that are SQL
	 * null leave the matching authorisation property unset.
	 */
	@Override
	public InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		Identifier id = new Identifier(sqlRecord.get(KEY_FIELD_NAME, String.class));
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		AccessTokenKey compoundKey = new AccessTokenKey(id, tenantID);
		
		MutableAccessTokenAuthorization tokenAuthz = new MutableAccessTokenAuthorization();
		
		tokenAuthz.withSubject(new Subject(sqlRecord.get("sub", String.class)));
		tokenAuthz.withClientID(new ClientID(sqlRecord.get("cid", String.class)));

		Actor actor = null;
		final String actString = sqlRecord.get("act", String.class);
		// A null or blank act value yields no actor.
		if (StringUtils.isNotBlank(actString))
			actor = new Actor(new Subject(actString));
		tokenAuthz.withActor(actor);
		
		tokenAuthz.withScope(sqlTransformer.parseScope("scp", sqlRecord));
		
		if (sqlRecord.get("iss") != null) {
			tokenAuthz.withIssuer(new Issuer(sqlRecord.get("iss", String.class)));
		}
		
		tokenAuthz.withIssueTime(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class)));
		
		tokenAuthz.withAudienceList(Audience.create(sqlTransformer.parseSQLStringCollection("aud", sqlRecord)));
		
		if (sqlRecord.get("ats") != null) {
			// valueOf requires the stored text to be an exact enum constant name, which holds for
			// values written through toUpperCaseString or the 'PUBLIC' default; any other text
			// throws IllegalArgumentException.
			tokenAuthz.withSubjectType(SubjectType.valueOf(sqlRecord.get("ats", String.class)));
		}
		
		tokenAuthz.withClaimNames(sqlTransformer.parseSQLStringCollectionToSet("clm", sqlRecord));
		
		if (sqlRecord.get("cll") != null) {
			tokenAuthz.withClaimsLocales(sqlTransformer.parseLangTagList("cll", sqlRecord));
		}
		
		if (sqlRecord.get("cld") != null) {
			tokenAuthz.withClaimsData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cld", String.class)));
		}
		
		if (sqlRecord.get("uip") != null) {
			tokenAuthz.withPresetClaims(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("uip", String.class)));
		}
		
		if (sqlRecord.get("sik") != null) {
			tokenAuthz.withSubjectSessionkey(sqlRecord.get("sik", String.class));
		}
		
		if (sqlRecord.get("dat") != null) {
			tokenAuthz.withData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("dat", String.class)));
		}

		if (sqlRecord.get("oth") != null) {
			tokenAuthz.withOtherTopLevelParameters(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("oth", String.class)));
		}

		// Both confirmation parsers receive the same merged cnf object, and each reads only its
		// own member from it.
		if (sqlRecord.get("cnf") != null) {
			JSONObject cnf = ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cnf", String.class));
			tokenAuthz.withClientCertificateConfirmation(X509CertificateConfirmation.parseFromConfirmationJSONObject(cnf));
			tokenAuthz.withJWKThumbprintConfirmation(JWKThumbprintConfirmation.parseFromConfirmationJSONObject(cnf));
		}

		// Rebuilds metadata with lifespan taken from atl in seconds and creation time taken from
		// the issue time in milliseconds, or -1 when there is none; last-used time is -1. Because
		// atl holds whole seconds, a 90500 ms lifespan comes back as 90000 ms.
		InternalMetadata metadata = new InternalMetadataImpl(
			new EmbeddedMetadata.Builder()
				.lifespan(sqlRecord.get("atl", Long.class), TimeUnit.SECONDS)
			.build(),
			tokenAuthz.getIssueTime() != null ? tokenAuthz.getIssueTime().toEpochMilli() : -1,
			-1);
		
		return new InfinispanEntry<>(compoundKey, tokenAuthz, metadata);
	}
}
