package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.SQLDialect;

/**
 * Extended SQL field transformer among others for token secrets.
 */
@ThreadSafe
public class ExtendedSQLFieldTransformer extends SQLFieldTransformer {


	/**
	 * Creates a new SQL field transformer.
	 *
	 * @param sqlDialect The SQL dialect.
	 */
	public ExtendedSQLFieldTransformer(final SQLDialect sqlDialect) {

		super(sqlDialect);
	}


	/**
	 * Gets the secret value of the specified refresh token for
	 * storage.
	 *
	 * @param refreshToken The refresh token. May be {@code null}.
	 *
	 * @return The secret value, {@code null} if not applicable.
	 */
	public static @Nullable String toRefreshTokenSecret(@Nullable final RefreshToken refreshToken) {

		// A null token maps to a NULL column.
		if (refreshToken == null) {
			return null;
		}

		try {
			// Only the secret decoded from the token is returned for storage, not the full token
			// value.
			return IdentifierRefreshTokenCodec.decodeSecret(refreshToken).getValue();
		} catch (CodecException e) {
			// A codec failure keeps only its message; the cause is not attached.
			throw new PersistenceException("Invalid refresh token encoding: " + e.getMessage());
		}
	}


	/**
	 * Parses a SQL string collection to a set of strings.
	 *
	 * @param fieldName The field name.
	 * @param sqlRecord The SQL record.
	 *
	 * @return The set of strings, {@code null} for a SQL NULL value.
	 */
	public @Nullable Set<String> parseSQLStringCollectionToSet(final String fieldName, final RetrievedSQLRecord sqlRecord) {

		String [] vals = parseSQLStringCollection(fieldName, sqlRecord);

		if (vals == null) {
			return null;
		}

		// LinkedHashSet keeps the stored order and drops duplicate values.
		return new LinkedHashSet<>(Arrays.asList(vals));
	}


	/**
	 * Parses a SQL string collection to a scope.
	 *
	 * @param fieldName The field name.
	 * @param sqlRecord The SQL record.
	 *
	 * @return The scope, {@code null} for a SQL NULL value.
	 */
	public @Nullable Scope parseScope(final String fieldName, final RetrievedSQLRecord sqlRecord) {

		String [] vals = parseSQLStringCollection(fieldName, sqlRecord);

		if (vals == null) {
			return null;
		}

		// An empty collection gives an empty scope; only SQL NULL gives null.
		return new Scope(vals);
	}


	/**
	 * Parses a SQL string collection to a list of language tags.
	 *
	 * @param fieldName The field name.
	 * @param sqlRecord The SQL record.
	 *
	 * @return The language tag list, {@code null} for a SQL NULL value.
	 */
	public @Nullable List<LangTag> parseLangTagList(final String fieldName, final RetrievedSQLRecord sqlRecord) {

		String [] vals = parseSQLStringCollection(fieldName, sqlRecord);

		if (vals == null) {
			return null;
		}

		try {
			return LangTagUtils.parseLangTagList(vals);
		} catch (LangTagException e) {
			// One invalid language tag fails the whole read.
			throw new PersistenceException(e);
		}
	}
}
