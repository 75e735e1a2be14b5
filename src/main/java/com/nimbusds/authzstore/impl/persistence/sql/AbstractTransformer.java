package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.tenants.manager.TenantManager;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.SQLDialect;

/**
 * Common points of access for the entry transformers.
 */
abstract class AbstractTransformer {
	
	
	/**
	 * The SQL dialect.
	 */
	protected @MonotonicNonNull SQLDialect sqlDialect;
	
	
	/**
	 * Representation of an empty primary key component, normalised for
	 * the {@link #sqlDialect}: {@code "-"} for Oracle, else an empty
	 * string.
	 */
	protected String nullKeyRep;
	
	
	/**
	 * Indicates multi-tenant mode.
	 */
	boolean isMultiTenant = false;
	
	
	/**
	 * Initialisation.
	 *
	 * @param sqlDialect The SQL dialect. Must not be {@code null}.
	 */
	protected void init(final SQLDialect sqlDialect) {
		
		// The tenancy mode is read once, at init. Every key mapping in the subclasses depends on
		// it.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		
		assert sqlDialect != null;
		
		this.sqlDialect = sqlDialect;
		
		// Oracle treats an empty string as NULL, which a primary key column can't hold, so a dash
		// stands for an empty component there.
		nullKeyRep = "ORACLE".equals(sqlDialect.family().name()) ? "-" : "";
	}
	
	
	/**
	 * Returns {@code true} if the specified primary key value is valid.
	 *
	 * @param value The primary key value. May be {@code null}.
	 *
	 * @return {@code true} if the key value is not blank and not the
	 *         empty key representation, else {@code false}.
	 */
	protected boolean isNotNullKey(@Nullable final String value) {
		
		// A blank value and the dialect's empty-key form both count as absent. On Oracle, a
		// literal "-" value therefore counts as no key.
		return StringUtils.isNotBlank(value) && ! nullKeyRep.equals(value);
	}
}
