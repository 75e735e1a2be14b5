/*
 * Converts authorisation records between their cache form, keyed by subject, actor, client and
 * optional tenant, and rows of one SQL table, for the H2, MySQL, PostgreSQL, SQL Server 2016 and
 * Oracle 18c dialects. init must run first: it hands the dialect to the superclass and builds the
 * field transformer that toSQLRecord and toInfinispanEntry share for collections and scopes. Table
 * creation and column-adding statements are picked by dialect, and any other dialect raises
 * PersistenceException. Writing turns a record into a column-to-value map plus the key columns;
 * reading rebuilds a ModifiableAuthorizationRecord marked long-lived. A missing actor is stored as
 * nullKeyRep, so the act column, part of the primary key, always holds a value.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Authorisation record transformer to / from an SQL database table. Thread-
 * safe.
 */
@ThreadSafe
public class AuthorizationRecordTransformer
	extends AbstractTransformer
	implements SQLRecordTransformer<AuthorizationKey,AuthorizationRecord>, SQLTableTransformer {
	
	
	/**
	 * The table name, {@value} .
	 */
	public static final String TABLE_NAME = "long_lived_authorizations";
	
	
	/**
	 * Extended SQL transformer.
	 */
	private @MonotonicNonNull ExtendedSQLFieldTransformer sqlTransformer;
	
	
	/**
	 * The field transformer is built from the inherited sqlDialect, so super.init has to run
	 * before it; every conversion method below dereferences sqlTransformer and needs this call
	 * first.
	 */
	@Override
	public void init(final InitParameters initParams)
		throws PersistenceException {
		
		super.init(initParams.sqlDialect());
		sqlTransformer = new ExtendedSQLFieldTransformer(sqlDialect);
	}
	
	
	/**
	 * Returns the CREATE TABLE SQL statement for the long-lived
	 * authorisation persistent records table.
	 *
	 * @return The CREATE TABLE statement.
	 */
	@Override
	public String getCreateTableStatement() {
		
		// Each branch writes the same 29 columns (30 with tid) but picks per-dialect types; H2
		// keeps collections as VARCHAR ARRAY and the three JSON documents cld, uip and dat as
		// VARCHAR(4000).
		if (SQLDialect.H2.equals(sqlDialect)) {
			
			// tid is included only in multi-tenant mode, both as a column and as the first
			// primary-key column, giving a key of (tid, sub, act, cid) instead of (sub, act, cid).
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250) NOT NULL, " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp VARCHAR(500) ARRAY, " +
				"scs VARCHAR(500) ARRAY, " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BOOLEAN, " +
				"idr BOOLEAN, " +
				"rts VARCHAR(255), " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BOOLEAN NOT NULL, " +
				"ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL, " +
				"iss VARCHAR(250), " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud VARCHAR(250) ARRAY, " +
				"clm VARCHAR(100) ARRAY, " +
				"cll VARCHAR(100) ARRAY, " +
				"cls VARCHAR(100) ARRAY, " +
				"cld VARCHAR(4000), " +
				"uip VARCHAR(4000), " +
				"dat VARCHAR(4000), " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			
			// MySQL stores collections and the JSON documents in native JSON columns and sets the
			// table character set to utf8.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250) NOT NULL, " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp JSON, " +
				"scs JSON, " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BOOLEAN, " +
				"idr BOOLEAN, " +
				"rts VARCHAR(255), " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BOOLEAN NOT NULL, " +
				"ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(250), " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud JSON, " +
				"clm JSON, " +
				"cll JSON, " +
				"cls JSON, " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid)) CHARACTER SET = utf8";
		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			
			// PostgreSQL uses TEXT[] arrays for collections, JSON for the documents, and a named
			// primary-key constraint.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"sub TEXT NOT NULL, " +
				"act TEXT NOT NULL, " +
				"cid TEXT NOT NULL, " +
				"scp TEXT[], " +
				"scs TEXT[], " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BOOLEAN, " +
				"idr BOOLEAN, " +
				"rts TEXT, " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BOOLEAN NOT NULL, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss TEXT, " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud TEXT[], " +
				"clm TEXT[], " +
				"cll TEXT[], " +
				"cls TEXT[], " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			
			// SQL Server guards creation by looking up a user table (xtype 'U') of this name in
			// sysobjects; collections go into plain VARCHAR/NVARCHAR strings and booleans into
			// BIT.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(250) NOT NULL, " +
				"act VARCHAR(250) NOT NULL, " +
				"cid VARCHAR(100) NOT NULL, " +
				"scp VARCHAR(2000), " +
				"scs VARCHAR(2000), " +
				"irt BIT NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rtm BIGINT DEFAULT 0, " +
				"rtr BIT, " +
				"idr BIT, " +
				"rts VARCHAR(100), " +
				"rti DATETIME NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"ata VARCHAR(20), " +
				"atc BIT NOT NULL, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(250), " +
				"iat DATETIME NULL, " +
				"uat DATETIME NULL, " +
				"aud VARCHAR(500), " +
				"clm NVARCHAR(2000), " +
				"cll VARCHAR(100), " +
				"cls NVARCHAR(2000), " +
				"cld NVARCHAR(2000), " +
				"uip NVARCHAR(2000), " +
				"dat NVARCHAR(2000), " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		} else if ("ORACLE18C".equals(sqlDialect.name())) {
			
			// Oracle uses NUMBER(1,0) for booleans and NCLOB for the JSON documents; unlike the
			// other branches, the statement itself carries no existence check.
			return "CREATE TABLE " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"sub VARCHAR2(250) NOT NULL, " +
				"act VARCHAR2(250) NOT NULL, " +
				"cid VARCHAR2(100) NOT NULL, " +
				"scp VARCHAR2(2000), " +
				"scs VARCHAR2(2000), " +
				"irt NUMBER(1,0) NOT NULL, " +
				"rtl NUMBER(10,0) DEFAULT 0, " +
				"rtm NUMBER(10,0) DEFAULT 0, " +
				"rtr NUMBER(1,0), " +
				"idr NUMBER(1,0), " +
				"rts VARCHAR2(100), " +
				"rti TIMESTAMP(0) NULL, " +
				"atl NUMBER(10,0) DEFAULT 0, " +
				"ate VARCHAR2(20) NOT NULL, " +
				"ata VARCHAR2(20), " +
				"atc NUMBER(1,0) NOT NULL, " +
				"ats VARCHAR2(10) DEFAULT 'PUBLIC', " +
				"iss VARCHAR2(250), " +
				"iat TIMESTAMP(0) NULL, " +
				"uat TIMESTAMP(0) NULL, " +
				"aud VARCHAR2(500), " +
				"clm NVARCHAR2(2000), " +
				"cll VARCHAR2(100), " +
				"cls NVARCHAR2(2000), " +
				"cld NCLOB, " +
				"uip NCLOB, " +
				"dat NCLOB, " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";
		}
		
		// SQL Server and Oracle are matched by exact dialect name, so only SQLSERVER2016 and
		// ORACLE18C reach those branches; every other dialect ends here.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	/**
	 * Given the column names found in an existing table, returns ALTER statements for whichever of
	 * cld, ats, rtr, idr, rtm and ata are absent, in that order; e.g. a PostgreSQL table lacking
	 * only ats and ata gets two statements, and a complete table gets an empty list. Oracle only
	 * ever gets statements for rtm and ata.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {
		
		List<String> alterStatements = new LinkedList<>();
		
		// For cld, ats, rtr and idr an Oracle dialect adds nothing and does not throw; only
		// dialects outside the five supported ones throw.
		if (! columnNames.contains("cld")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				// IF NOT EXISTS makes this H2 statement harmless to repeat; AFTER cll places the
				// column where the create statement puts it.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS cld VARCHAR(10000) AFTER cll");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN cld JSON AFTER cll");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN cld JSON");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD cld NVARCHAR(2000)");
			} else if (! "ORACLE18C".equals(sqlDialect.name())) {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// NOT NULL with DEFAULT 'PUBLIC' lets the column be added to a table that already holds
		// rows, which all get PUBLIC.
		if (! columnNames.contains("ats")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL AFTER atc");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC' AFTER atc");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");
			} else if (! "ORACLE18C".equals(sqlDialect.name())) {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		if (! columnNames.contains("rtr")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS rtr BOOLEAN AFTER rtl");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN rtr BOOLEAN AFTER rtl");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN rtr BOOLEAN");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD rtr BIT");
			} else if (! "ORACLE18C".equals(sqlDialect.name())) {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// idr is also placed AFTER rtl on H2 and MySQL, so when both rtr and idr are missing, idr
		// ends up between rtl and rtr.
		if (! columnNames.contains("idr")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS idr BOOLEAN AFTER rtl");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN idr BOOLEAN AFTER rtl");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN idr BOOLEAN");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD idr BIT");
			} else if (! "ORACLE18C".equals(sqlDialect.name())) {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// rtm and ata are the only checks with an Oracle branch; their else branches are the ones
		// that throw for unknown dialects.
		if (! columnNames.contains("rtm")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS rtm BIGINT DEFAULT 0 AFTER rtl");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN rtm BIGINT DEFAULT 0 AFTER rtl");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN rtm BIGINT DEFAULT 0");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD rtm BIGINT DEFAULT 0");
			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD rtm NUMBER(10,0) DEFAULT 0");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		if (! columnNames.contains("ata")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS ata VARCHAR(20) AFTER ate");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN ata VARCHAR(20) AFTER ate");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN ata VARCHAR(20)");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD ata VARCHAR(20)");
			} else if ("ORACLE18C".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD ata VARCHAR2(20)");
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
	 * Builds one equality condition per primary-key column, so a lookup matches at most one row.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final AuthorizationKey key) {
		
		Set<Condition> conditions = new HashSet<>();
		
		conditions.add(DSL.field("sub", String.class).equal(key.getSubject().getValue()));
		
		String actorValue;
		if (key.getActor() != null) {
			actorValue = key.getActor().getSubject().getValue();
		} else {
			// Uses the same nullKeyRep placeholder as toSQLRecord, so keys without an actor match
			// rows stored without one.
			actorValue = nullKeyRep;
		}
		conditions.add(DSL.field("act", String.class).equal(actorValue));
		
		conditions.add(DSL.field("cid", String.class).equal(key.getClientID().getValue()));
		
		// The tid condition is added only when the key has a tenant ID, mirroring the key columns
		// chosen in toSQLRecord.
		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}
		
		return conditions;
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {
		
		// keyCols names the columns that identify the row; tid is appended only when the entry's
		// key has a tenant ID.
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field("sub"));
		keyCols.add(DSL.field("act"));
		keyCols.add(DSL.field("cid"));
		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>, Object> fields = new HashMap<>();
		
		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"),
				infinispanEntry.getKey().getTenantID().getValue());
		}
		
		AuthorizationRecord authzRec = infinispanEntry.getValue();
		
		// Checked only when assertions are enabled; the read path sets long-lived to true on every
		// row, so only long-lived records belong in this table.
		assert authzRec.isLongLived();
		
		fields.put(DSL.field("sub"), authzRec.getSubject().getValue());
		
		String actorValue;
		
		if (authzRec.getActor() != null) {
			actorValue = authzRec.getActor().getSubject().getValue();
		} else {
			actorValue = nullKeyRep;
		}
		fields.put(DSL.field("act"), actorValue);
		fields.put(DSL.field("cid"), authzRec.getClientID().getValue());
		fields.put(DSL.field("scp"), sqlTransformer.toSQLCollection(authzRec.getScope()));
		fields.put(DSL.field("scs"), sqlTransformer.toSQLCollection(authzRec.getSavedScope()));
		fields.put(DSL.field("irt"), authzRec.issuesRefreshToken());
		// An absent refresh token lifetime is written as -1, while an absent access token lifetime
		// is written as 0 further down.
		fields.put(DSL.field("rtl"), authzRec.getRefreshTokenLifetime().orElse(-1L));
		
		fields.put(DSL.field("rtm"), authzRec.getRefreshTokenMaxIdleTime());
		// rtr keeps three states: true, false, or SQL NULL when the Optional is empty; the read
		// path leaves rotation unset for NULL.
		if (authzRec.rotatesRefreshToken().isPresent()) {
			fields.put(DSL.field("rtr"), authzRec.rotatesRefreshToken().get());
		} else {
			fields.put(DSL.field("rtr"), null);
		}
		fields.put(DSL.field("idr"), authzRec.allowsIDTokenRefresh());
		
		// Only the refresh token secret is stored; toInfinispanEntry rebuilds the full token from
		// sub, actor, client ID and this secret with LegacyRefreshTokenCodec.
		fields.put(DSL.field("rts"), ExtendedSQLFieldTransformer.toRefreshTokenSecret(authzRec.getRefreshToken()));
		fields.put(DSL.field("rti"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getRefreshTokenIssueDate()));
		fields.put(DSL.field("atl"), authzRec.getAccessTokenLifetime().orElse(0L));
		fields.put(DSL.field("ate"), ExtendedSQLFieldTransformer.toString(authzRec.getAccessTokenEncoding()));
		
		fields.put(DSL.field("ata"), ExtendedSQLFieldTransformer.toString(authzRec.getAccessTokenJWSAlg()));
		
		fields.put(DSL.field("atc"), authzRec.issuesEncryptedAccessToken());
		
		// Upper-casing matches the 'PUBLIC'/'PAIRWISE' values the columns allow and the
		// SubjectType.valueOf call on read.
		fields.put(DSL.field("ats"), ExtendedSQLFieldTransformer.toUpperCaseString(authzRec.getAccessTokenSubjectType()));
		
		fields.put(DSL.field("iss"), ExtendedSQLFieldTransformer.toString(authzRec.getIssuer()));
		fields.put(DSL.field("iat"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getIssueDate()));
		fields.put(DSL.field("uat"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getUpdateDate()));
		fields.put(DSL.field("aud"), sqlTransformer.toSQLCollection(authzRec.getAudienceList()));
		
		// The SQL Server family binds clm, and cls below, as NVARCHAR to match the NVARCHAR
		// columns in that schema.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("clm", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(authzRec.getClaimNames()));
		} else {
			fields.put(DSL.field("clm"), sqlTransformer.toSQLCollection(authzRec.getClaimNames()));
		}
		
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cls", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(authzRec.getSavedClaimNames()));
		} else {
			fields.put(DSL.field("cls"), sqlTransformer.toSQLCollection(authzRec.getSavedClaimNames()));
		}
		
		fields.put(DSL.field("cll"), sqlTransformer.toSQLCollection(authzRec.getClaimsLocales()));
		
		// cld, uip and dat are bound per family: NVARCHAR on SQL Server, JSON on PostgreSQL
		// (jsonOrNull turns a null string into SQL NULL), CLOB on Oracle for the NCLOB columns,
		// and a plain string for H2 and MySQL.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cld", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("cld"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData())));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cld", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("cld"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()));
		}
		
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("uip", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("uip"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims())));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("uip", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("uip"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()));
		}
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("dat", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("dat"), JSON.jsonOrNull(ExtendedSQLFieldTransformer.toSQLString(authzRec.getData())));
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("dat", SQLDataType.CLOB), DSL.val(ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("dat"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()));
		}
		
		// keyCols and fields go together into the immutable record; fields also holds the key
		// values, so key columns appear in both.
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	/**
	 * Rebuilds the key and record from a row; the order matters only in that actor and client ID
	 * must exist before the refresh token can be re-encoded.
	 */
	@Override
	public InfinispanEntry<AuthorizationKey, AuthorizationRecord> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		Subject sub = new Subject(sqlRecord.get("sub", String.class));
		
		Actor actor = null;
		String actString = sqlRecord.get("act", String.class);
		// A stored nullKeyRep means the record has no actor, and actor stays null for both the
		// record and its key.
		if (isNotNullKey(actString)) {
			actor = new Actor(new Subject(actString));
		}
		
		ClientID clientID = new ClientID(sqlRecord.get("cid", String.class));
		
		TID tenantID = null;
		// Whether tid is read depends on the configured multi-tenant flag, not on the row; in
		// single-tenant mode the key's tenant ID is null.
		if (isMultiTenant) {
			tenantID = new TID(sqlRecord.get("tid", String.class));
		}
		
		ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(sub, clientID);
		
		authzRec.setActor(actor);
		
		authzRec.setScope(sqlTransformer.parseScope("scp", sqlRecord));
		authzRec.setSavedScope(sqlTransformer.parseScope("scs", sqlRecord));
		
		// Every row in this table is treated as long-lived, the counterpart of the assertion in
		// toSQLRecord.
		authzRec.setLongLived(true);
		authzRec.setIssuesRefreshToken(sqlRecord.get("irt", Boolean.class));
		
		// rtl, rtm, rtr and idr are applied only when irt is true; for records that issue no
		// refresh token, stored values in these columns are ignored.
		if (authzRec.issuesRefreshToken()) {
			if (sqlRecord.get("rtl") != null) {
				authzRec.setRefreshTokenLifetime(sqlRecord.get("rtl", Long.class));
			}
			
			if (sqlRecord.get("rtm") != null) {
				authzRec.setRefreshTokenMaxIdle(sqlRecord.get("rtm", Long.class));
			}
			
			if (sqlRecord.get("rtr") != null) {
				authzRec.setRotatesRefreshToken(Optional.of(sqlRecord.get("rtr", Boolean.class)));
			}
			
			if (sqlRecord.get("idr") != null) {
				authzRec.setAllowsIDTokenRefresh(sqlRecord.get("idr", Boolean.class));
			}
		}
		
		// Rebuilds the refresh token from the stored secret together with the subject, actor and
		// client ID read above.
		if (sqlRecord.get("rts") != null) {
			String refreshTokenSecret = sqlRecord.get("rts", String.class);
			RefreshToken refreshToken = LegacyRefreshTokenCodec.encodeRefreshToken(sub, actor, clientID, new Secret(refreshTokenSecret));
			authzRec.setRefreshToken(refreshToken);
		}
		
		authzRec.setRefreshTokenIssueDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("rti", Timestamp.class)));
		
		authzRec.setAccessTokenLifetime(sqlRecord.get("atl", Long.class));
		// ate is NOT NULL in every schema; valueOf throws IllegalArgumentException if the stored
		// name matches no TokenEncoding constant.
		authzRec.setAccessTokenEncoding(TokenEncoding.valueOf(sqlRecord.get("ate", String.class)));
		
		if (sqlRecord.get("ata") != null) {
			authzRec.setAccessTokenJWSAlg(JWSAlgorithm.parse(sqlRecord.get("ata", String.class)));
		}
		
		authzRec.setIssuesEncryptedAccessToken(sqlRecord.get("atc", Boolean.class));
		
		// Only the Oracle schema lets ats be NULL; then the subject type setter is not called.
		if (sqlRecord.get("ats") != null) {
			authzRec.setAccessTokenSubjectType(SubjectType.valueOf(sqlRecord.get("ats", String.class)));
		}
		
		if (sqlRecord.get("iss") != null) {
			authzRec.setIssuer(new Issuer(sqlRecord.get("iss", String.class)));
		}
		authzRec.setIssueDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class)));
		authzRec.setUpdateDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("uat", Timestamp.class)));
		
		// Collection columns are decoded by the shared field transformer, which handles the array,
		// JSON or string form the dialect stores.
		authzRec.setAudienceList(Audience.create(sqlTransformer.parseSQLStringCollection("aud", sqlRecord)));
		
		authzRec.setClaimNames(sqlTransformer.parseSQLStringCollectionToSet("clm", sqlRecord));
		authzRec.setSavedClaimNames(sqlTransformer.parseSQLStringCollectionToSet("cls", sqlRecord));
		
		// Claims locales and the three JSON documents are set only when their column is non-null,
		// leaving the record's defaults otherwise.
		if (sqlRecord.get("cll") != null) {
			authzRec.setClaimsLocales(sqlTransformer.parseLangTagList("cll", sqlRecord));
		}
		
		if (sqlRecord.get("cld") != null) {
			authzRec.setClaimsData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cld", String.class)));
		}
		
		if (sqlRecord.get("uip") != null) {
			authzRec.setPresetUserInfoClaims(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("uip", String.class)));
		}
		
		if (sqlRecord.get("dat") != null) {
			authzRec.setData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("dat", String.class)));
		}
		
		// The key is rebuilt from the same sub, actor, client ID and tenant values that were used
		// for the record.
		return new InfinispanEntry<>(new AuthorizationKey(sub, actor, clientID, tenantID), authzRec, null);
	}
}
