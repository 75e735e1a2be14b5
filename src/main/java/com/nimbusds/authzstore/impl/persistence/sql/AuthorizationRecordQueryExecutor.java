/*
 * Runs authorisation record match queries against the SQL table that the record transformer names,
 * and passes each matching row to a consumer as an Infinispan entry. init stores the context that
 * supplies the data source, dialect and record transformer, and it must run before executeQuery.
 * Each entry of the match map becomes a column-equals-value condition, and the conditions are
 * joined with AND. Rows are wrapped with an Oracle flag taken from the dialect, then converted by
 * the context's record transformer.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.persistence.AuthorizationRecordMatchQuery;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.query.MatchQuery;
import com.nimbusds.infinispan.persistence.common.query.Query;
import com.nimbusds.infinispan.persistence.common.query.UnsupportedQueryException;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecordImpl;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutor;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutorInitContext;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.SelectConditionStep;
import org.jooq.SelectWhereStep;
import org.jooq.impl.DSL;

/**
 * Custom SQL query translator and executor for authorisation records.
 */
@ThreadSafe
public class AuthorizationRecordQueryExecutor
	implements SQLQueryExecutor<AuthorizationKey, AuthorizationRecord> {
	
	
	/**
	 * The SQL query executor initialisation context.
	 */
	private @MonotonicNonNull SQLQueryExecutorInitContext<AuthorizationKey, AuthorizationRecord> initCtx;
	
	
	@Override
	public void init(final SQLQueryExecutorInitContext<AuthorizationKey, AuthorizationRecord> initCtx) {
		
		assert initCtx != null;
		// wrap and executeQuery dereference initCtx, so calling them before init fails.
		this.initCtx = initCtx;
	}
	
	
	/**
	 * All encompassing record wrapper.
	 *
	 * @param record The JOOQ record. Must not be {@code null}.
	 *
	 * @return The wrapped record.
	 */
	private RetrievedSQLRecord wrap(final org.jooq.Record record) {
		
		// The second argument tells the wrapper whether the dialect family is Oracle.
		return new RetrievedSQLRecordImpl(
			record,
			"ORACLE".equals(initCtx.getSQLDialect().family().name())
		);
	}
	
	
	@Override
	public void executeQuery(final Query query, final Consumer<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> consumer) {
		
		// Only AuthorizationRecordMatchQuery is handled; any other query type raises
		// UnsupportedQueryException.
		if (query instanceof AuthorizationRecordMatchQuery) {
			MatchQuery<String,String> matchQuery = ((MatchQuery<String, String>) query);
			
			SelectWhereStep selectWhereStep = DSL
				.using(initCtx.getDataSource(), initCtx.getSQLDialect())
				.selectFrom(DSL.table(initCtx.getSQLRecordTransformer().getTableName()));
			
			Iterator<Map.Entry<String, String>> it = matchQuery.getMatchMap().entrySet().iterator();
			
			SelectConditionStep conditionStep = null;
			
			// The first pair opens the WHERE clause and later pairs are joined with AND, in map
			// iteration order. For example, a map {a=x, b=y} gives WHERE a = 'x' AND b = 'y'.
			if (it.hasNext()) {
				Map.Entry<String, String> en = it.next();
				conditionStep = selectWhereStep.where(DSL.field(en.getKey()).equal(en.getValue()));
				
				while (it.hasNext()) {
					en = it.next();
					conditionStep = conditionStep.and(DSL.field(en.getKey()).equal(en.getValue()));
				}
			}
			
			// An empty match map leaves conditionStep null, so the query has no WHERE clause and
			// every row in the table is returned.
			Result<org.jooq.Record> result = conditionStep != null ? conditionStep.fetch() : selectWhereStep.fetch();
			
			// The rows are fetched into a result before the consumer sees any of them. Each row is
			// then converted and passed to the consumer in turn, and any exception from the
			// transformer stops the iteration.
			result.forEach(record -> consumer.accept(initCtx.getSQLRecordTransformer().toInfinispanEntry(wrap(record))));
			
		} else {
			throw new UnsupportedQueryException(query);
		}
	}
}
