package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.openid.connect.sdk.id.SIVAESBasedPairwiseSubjectCodec;
import com.nimbusds.openid.connect.sdk.id.SectorID;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Default implementation of {@link PairwiseAccessTokenSubjectCodec}, uses
 * deterministic authenticated encryption with associated data (AEAD) based
 * on SIV mode AES (RFC 5297).
 */
@ThreadSafe
public final class DefaultPairwiseAccessTokenSubjectCodec implements PairwiseAccessTokenSubjectCodec {


	/**
	 * Default pairwise subject configuration.
	 */
	public static class Configuration {


		/**
		 * If greater than zero, pads local subjects to the specified
		 * length.
		 */
		public final int padLocalSubjectsToLength;


		/**
		 * Creates a new configuration by parsing the specified
		 * properties.
		 *
		 * @param props The properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a missing property, or
		 *                                invalid property value
		 *                                format.
		 */
		public Configuration(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props, true);

			// A missing or non-integer property throws PropertyParseException. Zero or a negative
			// value means no padding.
			padLocalSubjectsToLength = pr.getInt("op.pairwiseSubjects.padLocalSubjectsToLength");
		}


		/**
		 * Logs the pairwise subject configuration.
		 */
		public void log() {

			Loggers.MAIN_LOG.info("[AS0040] Pairwise subjects: Pad local subjects to length: {}",
				padLocalSubjectsToLength > 0 ? padLocalSubjectsToLength : "no padding");
		}
	}


	/**
	 * The pairwise subject codec.
	 */
	private final SIVAESBasedPairwiseSubjectCodec codec;


	/**
	 * The tenant ID.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new pairwise access token subject codec.
	 *
	 * @param tenantCtx The issuing tenant context. Must not be
	 *                  {@code null}.
	 */
	public DefaultPairwiseAccessTokenSubjectCodec(final TenantContext tenantCtx) {

		// The subject encryption key comes from the tenant's OP JWK set, so pairwise subjects are
		// bound to that tenant's key.
		final JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		final SecretKey aesKey;
		try {
			// A key that cannot be loaded is rethrown as an unchecked StoreException, so the
			// constructor, and thus encoding, fails rather than issuing tokens without a pairwise
			// codec.
			aesKey = JWKsSpec.OP.SubjectEncryption.loadKey(jwkSet);

		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}

		this.codec = new SIVAESBasedPairwiseSubjectCodec(
			aesKey,
			com.nimbusds.authzstore.Configuration.from(tenantCtx).pairwiseSubjects.padLocalSubjectsToLength);

		// The tenant ID may be null; it is used only in log messages.
		this.tenantID = tenantCtx.getTenantID();
	}


	@Override
	public Subject encodeSubject(final SectorID sectorID,
				     final Subject localSubject) {

		// SIV mode is deterministic, so the same sector ID and local subject always produce the
		// same pairwise subject.
		final Subject pairwiseSubject = codec.encode(sectorID, localSubject);

		Loggers.AUTHZ_STORE_LOG.debug("[AS0570]{} Encoded token subject: sector_id={} local={} pad_to_len={} pairwise={}", LogUtils.log(tenantID), sectorID, localSubject, codec.getPadSubjectToLength(), pairwiseSubject);

		return pairwiseSubject;
	}


	@Override
	public Subject extractLocalSubject(final Subject pairwiseSubject) {

		Map.Entry<SectorID, Subject> result;

		try {
			// The decoded sector ID is only logged, never compared against an expected sector.
			result = codec.decode(pairwiseSubject);

		} catch (InvalidPairwiseSubjectException e) {
			// A pairwise subject that cannot be decrypted or authenticated becomes an unchecked
			// StoreException, so callers get no checked exception to handle.
			throw new StoreException("Pairwise token subject decryption failed: " + e.getMessage(), e);
		}

		SectorID sectorID = result.getKey();
		Subject localSubject = result.getValue();

		Loggers.AUTHZ_STORE_LOG.debug("[AS0571]{} Decoded token subject: sector_id={} local={} pairwise={}", LogUtils.log(tenantID), sectorID, localSubject, pairwiseSubject);

		return localSubject;
	}
}
