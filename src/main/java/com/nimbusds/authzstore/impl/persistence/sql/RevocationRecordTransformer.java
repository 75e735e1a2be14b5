/*
 * Maps revocation events to rows of a SQL table and back: the event's subject, actor, client ID
 * and, when present, tenant ID form the row key, and the stored Instant goes in the ts column.
 * init must run first, because getCreateTableStatement picks its DDL from sqlDialect.
 * resolveSelectionConditions and toSQLRecord both write an absent key part as nullKeyRep, since
 * every key column is NOT NULL. toInfinispanEntry turns those placeholders back into null before
 * it rebuilds the event.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Transforms the revocation event records to/from SQL.
 */
@ThreadSafe
public class RevocationRecordTransformer extends AbstractTransformer implements SQLRecordTransformer<RevocationEvent, Instant> {
	
	
	/**
	 * The default name of the table for the revocation events.
	 */
	public static final String TABLE_NAME = "revocation_journal";
	

	/**
	 * Passes only the SQL dialect from the init parameters to the parent. The DDL below branches
	 * on sqlDialect, so it depends on this call having run.
	 */
	@Override
	public void init(final InitParameters initParams) {
	
		super.init(initParams.sqlDialect());
	}
	
	
	/**
	 * Every branch declares the same sub, act and cid columns plus ts. A tid column, and tid in
	 * the primary key, are added only when isMultiTenant is set. For example, a multi-tenant table
	 * gets PRIMARY KEY (sub, act, cid, tid).
	 */
	@Override
	public String getCreateTableStatement() {
	
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"sub VARCHAR(250) NOT NULL, " + // subject
				"act VARCHAR(250) NOT NULL, " + // actor
				"cid VARCHAR(100) NOT NULL, " + // client ID
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts TIMESTAMP NOT NULL, " +
				"PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"sub VARCHAR(250) NOT NULL, " + // subject
				"act VARCHAR(250) NOT NULL, " + // actor
				"cid VARCHAR(100) NOT NULL, " + // client ID
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts TIMESTAMP NOT NULL, " +
				"PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET = utf8";
		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"sub VARCHAR(250) NOT NULL, " + // subject
				"act VARCHAR(250) NOT NULL, " + // actor
				"cid VARCHAR(100) NOT NULL, " + // client ID
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts TIMESTAMP NOT NULL, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// SQL Server is matched by dialect name. Table creation is guarded by a lookup in
			// sysobjects for a user table ('U') of this name, and ts uses DATETIME instead of
			// TIMESTAMP.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				"sub VARCHAR(250) NOT NULL, " + // subject
				"act VARCHAR(250) NOT NULL, " + // actor
				"cid VARCHAR(100) NOT NULL, " + // client ID
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts DATETIME NOT NULL, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
		} else if ("ORACLE18C".equals(sqlDialect.name())) {
			// The Oracle branch uses VARCHAR2 and TIMESTAMP(0). Unlike the other branches, its
			// statement has no existence guard.
			return "CREATE TABLE " + TABLE_NAME + " (" +
				"sub VARCHAR2(250) NOT NULL, " + // subject
				"act VARCHAR2(250) NOT NULL, " + // actor
				"cid VARCHAR2(100) NOT NULL, " + // client ID
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"ts TIMESTAMP(0) NOT NULL, " +
				"PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + "))";
		}
		
		// Reached for any dialect not matched above.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	@Override
	public String getTableName() {
	
		return TABLE_NAME;
	}
	
	
	/**
	 * Builds one equality condition per key column. A null key part is compared against
	 * nullKeyRep, so it matches the placeholder that toSQLRecord stores. The actor is matched by
	 * the value of its subject.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final RevocationEvent key) {
		
		Set<Condition> conditions = new HashSet<>();
		
		if (key.getSubject() != null) {
			conditions.add(DSL.field("sub", String.class).equal(key.getSubject().getValue()));
		} else {
			conditions.add(DSL.field("sub", String.class).equal(nullKeyRep));
		}
		
		if (key.getActor() != null) {
			conditions.add(DSL.field("act", String.class).equal(key.getActor().getSubject().getValue()));
		} else {
			conditions.add(DSL.field("act", String.class).equal(nullKeyRep));
		}
		
		if (key.getClientID() != null) {
			conditions.add(DSL.field("cid", String.class).equal(key.getClientID().getValue()));
		} else {
			conditions.add(DSL.field("cid", String.class).equal(nullKeyRep));
		}
		
		// tid is constrained only when the key carries a tenant ID.
		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}
		
		return conditions;
	}
	
	
	/**
	 * The key column list mirrors the table's primary key: sub, act and cid always, plus tid when
	 * the event has a tenant ID. The value map fills the same columns plus ts.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<RevocationEvent, Instant> infinispanEntry) {
		
		// Keys
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field("sub"));
		keyCols.add(DSL.field("act"));
		keyCols.add(DSL.field("cid"));
		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		
		// Values
		Map<Field<?>, Object> fields = new HashMap<>();
		
		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}
		
		RevocationEvent revocationEvent = infinispanEntry.getKey();
		
		// Each absent part is replaced by nullKeyRep, because the columns reject SQL NULL. An
		// absent actor, subject or client ID all become the same placeholder.
		String subValue = revocationEvent.getSubject() != null ? revocationEvent.getSubject().getValue() : nullKeyRep;
		fields.put(DSL.field("sub"), subValue);
		
		String actValue = revocationEvent.getActor() != null ? revocationEvent.getActor().getSubject().getValue() : nullKeyRep;
		fields.put(DSL.field("act"), actValue);
		
		String cidValue = revocationEvent.getClientID() != null ? revocationEvent.getClientID().getValue() : nullKeyRep;
		fields.put(DSL.field("cid"), cidValue);
		
		// The Instant is stored as epoch milliseconds, so any precision below one millisecond is
		// lost on the round trip.
		Timestamp tsValue = new Timestamp(infinispanEntry.getValue().toEpochMilli());
		fields.put(DSL.field("ts"), tsValue);
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	/**
	 * Reverses toSQLRecord. Columns holding the null placeholder become null fields, and tid is
	 * read only when isMultiTenant is set.
	 */
	@Override
	public InfinispanEntry<RevocationEvent, Instant> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		Subject subject = null;
		String subjectString = sqlRecord.get("sub", String.class);
		if (isNotNullKey(subjectString)) {
			subject = new Subject(subjectString);
		}
		
		Actor actor = null;
		String actorString = sqlRecord.get("act", String.class);
		if (isNotNullKey(actorString)) {
			actor = new Actor(new Subject(actorString));
		}
		
		ClientID clientID = null;
		String clientIDString = sqlRecord.get("cid", String.class);
		if (isNotNullKey(clientIDString)) {
			clientID = new ClientID(clientIDString);
		}
		
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		Timestamp tsValue = sqlRecord.get("ts", Timestamp.class);
		// The timestamp comes back at millisecond precision, matching what toSQLRecord wrote.
		Instant timestamp = Instant.ofEpochMilli(tsValue.getTime());
		
		
		// When exactly one of subject, actor or client ID is present, the matching single-part
		// constructor is used. Any other mix falls back to the four-argument form. For example,
		// sub set and act and cid both the placeholder gives RevocationEvent(subject, tenantID).
		RevocationEvent revocationEvent;
		if (subject != null && actor == null && clientID == null) {
			revocationEvent = new RevocationEvent(subject, tenantID);
		} else if (subject == null && actor != null && clientID == null) {
			revocationEvent = new RevocationEvent(actor, tenantID);
		} else if (subject == null && actor == null && clientID != null) {
			revocationEvent = new RevocationEvent(clientID, tenantID);
		} else {
			revocationEvent = new RevocationEvent(subject, actor, clientID, tenantID);
		}
		
		return new InfinispanEntry<>(revocationEvent, timestamp, null);
	}
}
