package com.nimbusds.authzstore;

import com.nimbusds.authzstore.codecs.DefaultPairwiseAccessTokenSubjectCodec;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation store configuration.
 */
@Immutable
public class Configuration implements LoggableConfiguration {


	/**
	 * Prefix for all configuration properties.
	 */
	public static final String PREFIX = "authzStore.";


	/**
	 * Configuration of authorisation codes.
	 */
	public static class AuthorizationCode implements LoggableConfiguration {


		/**
		 * The authorisation code lifetime, in seconds.
		 */
		public final long lifetime;


		/**
		 * The minimum authorisation code lifetime, in seconds.
		 */
		public static final long MIN_LIFETIME = 1;


		/**
		 * The maximum authorisation code lifetime, in seconds.
		 */
		public static final long MAX_LIFETIME = 180;


		/**
		 * The default authorisation code lifetime, in seconds.
		 */
		public static final long DEFAULT_LIFETIME = 60;


		/**
		 * Creates a new authorisation code configuration.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException Invalid configuration found.
		 */
		public AuthorizationCode(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			// Valid range is 1 to 180 seconds inclusive. When the key is absent, 60 is used.
			lifetime = pr.getOptLong("authzStore.code.lifetime", DEFAULT_LIFETIME);

			if (lifetime < MIN_LIFETIME) {
				throw new PropertyParseException("The authorization code lifetime must be least 1 seconds", "authzStore.code.lifetime", Long.toString(lifetime));
			}

			if (lifetime > MAX_LIFETIME) {
				throw new PropertyParseException("The authorization code lifetime must not exceed 180 seconds", "authzStore.code.lifetime", Long.toString(lifetime));
			}
		}


		@Override
		public void log() {

			Loggers.MAIN_LOG.info("[AS0000] Authorization code lifetime: {} s", lifetime);
		}
	}


	/**
	 * Configuration of access tokens.
	 */
	public static class AccessToken implements LoggableConfiguration {


		/**
		 * The default access token lifetime, in seconds.
		 */
		public final long defaultLifetime;


		/**
		 * The default access token lifetime, in seconds (10 minutes).
		 */
		public static final long DEFAULT_DEFAULT_LIFETIME = 600;


		/**
		 * The JSON Web Signature (JWS) algorithm used to sign JSON
		 * Web Tokens (JWT) access tokens.
		 */
		public final JWSAlgorithm jwsAlg;


		/**
		 * Default JSON Web Signature (JWS) algorithm for JSON Web Tokens
		 * (JWT) access tokens.
		 */
		public static final JWSAlgorithm DEFAULT_DEFAULT_JWS_ALG = JWSAlgorithm.RS256;


		/**
		 * The JSON Web Encryption (JWE) algorithm used to encrypt
		 * JSON Web Tokens (JWT) access tokens.
		 */
		public final JWEAlgorithm jweAlg;


		/**
		 * Default JSON Web Encryption (JWE) algorithm for JSON Web
		 * Tokens (JWT) access tokens.
		 */
		public static final JWEAlgorithm DEFAULT_JWE_ALG = JWEAlgorithm.DIR;


		/**
		 * The JSON Web Encryption (JWE) encryption method of JSON Web
		 * Tokens (JWT) access tokens.
		 */
		public final EncryptionMethod jweEnc;


		/**
		 * Default JSON Web Encryption (JWE) encryption method for
		 * JSON Web Tokens (JWT) access tokens.
		 */
		public static final EncryptionMethod DEFAULT_JWE_ENC = EncryptionMethod.A128GCM;


		/**
		 * When true the JWS header of JSON Web Tokens (JWT) access
		 * tokens includes the X.509 certificate chain ("x5c").
		 *
		 * <p>Default value: {@code true}.
		 */
		public final boolean includeX5C;
		

		/**
		 * Enables direct token inspection via the authorisation
		 * store API.
		 *
		 * <p>Default value: {@code false}.
		 */
		public final boolean allowDirectInspection;


		/**
		 * When true, disables subject security checks for JSON Web
		 * Tokens (JWT) access tokens.
		 *
		 * <p>Default value: {@code false}.
		 */
		public final boolean disableSubjectSecurity;


		/**
		 * Parses a JSON Web Signature (JWS) algorithm.
		 *
		 * @param props The properties. Must not be {@code null}.
		 *
		 * @return The JWS algorithm.
		 *
		 * @throws PropertyParseException If the property is invalid.
		 */
		static JWSAlgorithm parseJWSAlg(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			JWSAlgorithm jwsAlg;

			// The current key wins whenever it is present, even if the legacy key is also set. The
			// legacy key is read only in its absence, and RS256 applies when neither is set.
			if (props.containsKey("authzStore.accessToken.jwsAlg")) {

				jwsAlg = JWSAlgorithm.parse(pr.getOptString("authzStore.accessToken.jwsAlg", DEFAULT_DEFAULT_JWS_ALG.getName()));

			} else {
				// Legacy property name
				jwsAlg = JWSAlgorithm.parse(pr.getOptString("authzStore.accessToken.jwsAlgorithm", DEFAULT_DEFAULT_JWS_ALG.getName()));
			}

			// The error always names the current key, even when the value came from the legacy
			// key.
			if (! JWS.SUPPORTED_ALGORITHMS.contains(jwsAlg)) {
				throw new PropertyParseException("Unsupported JWS algorithm: " + jwsAlg, "authzStore.accessToken.jwsAlg", jwsAlg.getName());
			}

			return jwsAlg;
		}


		/**
		 * Parses a JSON Web Encryption (JWE) algorithm.
		 *
		 * @param props The properties. Must not be {@code null}.
		 *
		 * @return The JWE algorithm.
		 *
		 * @throws PropertyParseException If the property is invalid
		 *                                or unsupported.
		 */
		static JWEAlgorithm parseJWEAlg(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			JWEAlgorithm jweAlg;

			if (props.containsKey("authzStore.accessToken.jweAlg")) {

				jweAlg = JWEAlgorithm.parse(pr.getOptString("authzStore.accessToken.jweAlg", DEFAULT_JWE_ALG.getName()));

			} else {
				// Legacy property name
				jweAlg = JWEAlgorithm.parse(pr.getOptString("authzStore.accessToken.jweAlgorithm", DEFAULT_JWE_ALG.getName()));
			}

			// Because only "dir" passes this check, the sole accepted value is the default.
			if (! JWEAlgorithm.DIR.equals(jweAlg)) {
				// Only direct encryption is supported
				throw new PropertyParseException("Unsupported JWE algorithm: " + jweAlg, "authzStore.accessToken.jweAlg", jweAlg.getName());
			}

			return jweAlg;
		}


		/**
		 * Parses a JSON Web Encryption (JWE) encryption method.
		 *
		 * @param props The properties. Must not be {@code null}.
		 *
		 * @return The JWE encryption method.
		 *
		 * @throws PropertyParseException If the property is invalid
		 *                                or unsupported.
		 */
		static EncryptionMethod parseJWEEnc(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			EncryptionMethod jweEnc;

			if (props.containsKey("authzStore.accessToken.jweEnc")) {

				jweEnc = EncryptionMethod.parse(pr.getOptString("authzStore.accessToken.jweEnc", DEFAULT_JWE_ENC.getName()));

			} else {
				// Legacy property name
				jweEnc = EncryptionMethod.parse(pr.getOptString("authzStore.accessToken.jweMethod", DEFAULT_JWE_ENC.getName()));
			}

			// When neither key is set, A128GCM is used. Any value outside the set supported by
			// DirectEncrypter is rejected.
			if (! DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS.contains(jweEnc)) {
				throw new PropertyParseException("Unsupported JWE method: " + jweEnc, "authzStore.accessToken.jweEnc", jweEnc.getName());
			}

			return jweEnc;
		}


		/**
		 * Creates a new access token config.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException Invalid configuration found.
		 */
		public AccessToken(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			defaultLifetime = pr.getOptLong("authzStore.accessToken.defaultLifetime", DEFAULT_DEFAULT_LIFETIME);

			// Zero is rejected here, unlike the refresh token lifetime, where zero means no
			// expiry.
			if (defaultLifetime <= 0) {
				throw new PropertyParseException("The access token lifetime must be a positive value", "authzStore.accessToken.defaultLifetime", Long.toString(defaultLifetime));
			}

			jwsAlg = parseJWSAlg(props);

			jweAlg = parseJWEAlg(props);

			jweEnc = parseJWEEnc(props);

			// The x5c header is included by default; it is left out only when the property is set
			// to false.
			includeX5C = pr.getOptBoolean("authzStore.accessToken.includeX5C", true);

			allowDirectInspection = pr.getOptBoolean("authzStore.accessToken.allowDirectInspection", false);

			disableSubjectSecurity = pr.getOptBoolean("authzStore.accessToken.disableSubjectSecurity", false);
		}


		@Override
		public void log() {

			Loggers.MAIN_LOG.info("[AS0001] Access token default lifetime: {} s", defaultLifetime);

			Loggers.MAIN_LOG.info("[AS0003] Access token JWT default JWS algorithm: {}", jwsAlg);

			Loggers.MAIN_LOG.info("[AS0033] Access token JWT JWE algorithm: {}", jweAlg);

			Loggers.MAIN_LOG.info("[AS0034] Access token JWT JWE method: {}", jweEnc);

			Loggers.MAIN_LOG.info("[AS0036] Access token JWT include \"x5c\" JWT header: {}", includeX5C);

			Loggers.MAIN_LOG.info("[AS0006] Access token allow direct inspection: {}", allowDirectInspection);

			Loggers.MAIN_LOG.warn("[AS0032] Access token JWT disable public subject security: {}", disableSubjectSecurity);
		}
	}


	/**
	 * Configuration of refresh tokens.
	 */
	public static class RefreshToken implements LoggableConfiguration {


		/**
		 * The default refresh token lifetime, in seconds.
		 *
		 * <p>Zero signifies no expiration.
		 */
		public final long defaultLifetime;


		/**
		 * The default refresh token lifetime, in seconds. Zero
		 * signifies no expiration.
		 */
		public static final long DEFAULT_DEFAULT_LIFETIME = 0L;


		/**
		 * Refresh token rotation flag.
		 */
		@Deprecated
		public final boolean alwaysUpdate;


		/**
		 * Refresh token rotation flag.
		 */
		public final boolean defaultRotate;


		/**
		 * The default grace period of accepting rotated refresh
		 * tokens, in seconds.
		 */
		public static final int DEFAULT_ROTATED_REUSE_GRACE_PERIOD = 5; // 5 seconds


		/**
		 * The grace period in seconds for accepting rotated refresh
		 * tokens. If zero no previously rotated refresh tokens will
		 * be accepted.
		 */
		public final int rotatedReuseGracePeriod;


		/**
		 * Creates a new refresh token config.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException Invalid configuration found.
		 */
		public RefreshToken(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			defaultLifetime = pr.getOptLong("authzStore.refreshToken.defaultLifetime", DEFAULT_DEFAULT_LIFETIME);

			// Zero is allowed and means no expiration; only negative values fail.
			if (defaultLifetime < 0) {
				throw new PropertyParseException("The refresh token lifetime must zero (no expiration) or a positive value", "authzStore.refreshToken.defaultLifetime", Long.toString(defaultLifetime));
			}

			// The deprecated alwaysUpdate flag implies rotation
			alwaysUpdate = pr.getOptBoolean("authzStore.refreshToken.alwaysUpdate", false);

			// When alwaysUpdate is true, rotation is forced on and the defaultRotate key is not
			// read at all.
			defaultRotate = alwaysUpdate || pr.getOptBoolean("authzStore.refreshToken.defaultRotate", false);

			rotatedReuseGracePeriod = pr.getOptInt("authzStore.refreshToken.rotatedReuseGracePeriod", DEFAULT_ROTATED_REUSE_GRACE_PERIOD);

			// Zero is allowed and disables acceptance of previously rotated tokens; only negative
			// values fail.
			if (rotatedReuseGracePeriod < 0) {
				throw new PropertyParseException("The rotated refresh token reuse grace period must be zero (no reuse) or a positive value", "authzStore.refreshToken.rotatedReuseGracePeriod", Long.toString(rotatedReuseGracePeriod));
			}
		}


		@Override
		public void log() {

			Loggers.MAIN_LOG.info("[AS0012] Refresh token default lifetime: {} s", defaultLifetime);

			Loggers.MAIN_LOG.info("[AS0013] Refresh token default rotate: {}", defaultRotate);

			Loggers.MAIN_LOG.info("[AS0010] Refresh token always update (deprecated): {}", alwaysUpdate);

			Loggers.MAIN_LOG.info("[AS0014] Refresh token reuse grace period after rotation: {} s", rotatedReuseGracePeriod);
		}
	}


	/**
	 * Token revocation configuration.
	 */
	public static class Revocation implements LoggableConfiguration {


		/**
		 * When true single refresh tokens can be revoked.
		 *
		 * <p>Disabled (false) by default.
		 */
		public boolean enableSingleRefreshTokens;


		/**
		 * Default revocation timestamp check bias, in seconds.
		 */
		public static final int DEFAULT_CHECK_BIAS = 0;


		/**
		 * Revocation timestamp check bias in seconds.
		 */
		public final int checkBias;


		/**
		 * Creates a new revocation configuration.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException Invalid configuration found.
		 */
		public Revocation(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			enableSingleRefreshTokens = pr.getOptBoolean("authzStore.revocation.enableSingleRefreshTokens", false);

			// No range check is made, so any int, including a negative one, is accepted.
			checkBias = pr.getOptInt("authzStore.revocation.checkBias", DEFAULT_CHECK_BIAS);
		}


		@Override
		public void log() {

			Loggers.MAIN_LOG.info("[AS0051] Enable single refresh token revocation: {}", enableSingleRefreshTokens);

			Loggers.MAIN_LOG.info("[AS0050] Revocation timestamp check bias: {} s", checkBias);
		}
	}


	/**
	 * Expended tokens configuration.
	 */
	public static class ExpendedTokens implements LoggableConfiguration {


		/**
		 * Default maximum lifetime of expended tokens to retain in
		 * seconds.
		 */
		public static final long DEFAULT_MAX_HASH_RETENTION = 90 * 24 * 60 * 60;   // 90 days


		/**
		 * Maximum retention of expended token hashes, in seconds.
		 */
		public final long maxHashRetention;


		/**
		 * Creates a new expended tokens configuration.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException Invalid configuration found.
		 */
		public ExpendedTokens(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			// The default 90 * 24 * 60 * 60 is 7,776,000 seconds, computed in int without
			// overflow. Values below 1 are rejected.
			maxHashRetention = pr.getOptLong("authzStore.expendedTokens.maxHashRetention", DEFAULT_MAX_HASH_RETENTION);

			if (maxHashRetention < 1) {
				throw new PropertyParseException("The max expended token hash retention must be a positive value", "authzStore.expendedTokens.maxHashRetention", Long.toString(maxHashRetention));
			}
		}


		@Override
		public void log() {

			Loggers.MAIN_LOG.info("[AS0052] Max expended token hash retention: {} s", maxHashRetention);
		}
	}


	/**
	 * Highly-available and other options.
	 */
	public static class Options implements LoggableConfiguration {


		/**
		 * When true the authorisation store is operating in
		 * highly-available mode.
		 *
		 * <p>Default value: {@code true}.
		 */
		public final boolean highlyAvailableMode;


		/**
		 * Discardable attributes.
		 */
		public static final Set<String> DISCARDABLE_ATTRIBUTES = Set.of("iss", "iat", "uat", "scs", "cls", "uip");


		/**
		 * The set of attributes to be discarded.
		 *
		 * <p>Attribute set: {@link #DISCARDABLE_ATTRIBUTES}.
		 *
		 * <p>Default value: empty set.
		 */
		public final Set<String> discardedAttributes;


		/**
		 * When {@code true} all newly issued refresh tokens are
		 * encoded in the deprecated legacy format.
		 */
		public final boolean issueLegacyRefreshTokens;


		/**
		 * Creates a new options configuration.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 *
		 * @throws PropertyParseException Invalid configuration found.
		 */
		public Options(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			// Highly-available mode is on unless the property is explicitly false.
			highlyAvailableMode = pr.getOptBoolean("authzStore.options.highlyAvailableMode", true);

			String attrList = pr.getOptString("authzStore.options.discardedAttributes", null);

			// An absent or blank property yields an empty, unmodifiable set.
			if (StringUtils.isBlank(attrList)) {
				discardedAttributes = Collections.emptySet();
			} else {
				// The value is split on spaces and commas, with adjacent separators treated as
				// one. Duplicates collapse and the first-seen order is kept, e.g. "iss, iat,,iss"
				// gives [iss, iat].
				discardedAttributes = new LinkedHashSet<>(Arrays.asList(StringUtils.split(attrList, " ,")));

				// Names are matched case-sensitively. Only the unknown names are listed, e.g.
				// "iss,foo" reports [foo].
				if (! DISCARDABLE_ATTRIBUTES.containsAll(discardedAttributes)) {
					Set<String> unsupported = new LinkedHashSet<>(discardedAttributes);
					unsupported.removeAll(DISCARDABLE_ATTRIBUTES);
					throw new PropertyParseException("Unsupported attribute(s) to discard: " + unsupported, "authzStore.options.discardedAttributes", attrList);
				}
			}

			issueLegacyRefreshTokens = pr.getOptBoolean("authzStore.options.issueLegacyRefreshTokens", false);
		}


		@Override
		public void log() {

			Loggers.MAIN_LOG.info("[AS0029] Highly-available mode enabled: {}", highlyAvailableMode);

			Loggers.MAIN_LOG.info("[AS0028] Discarded attributes: {}", discardedAttributes);

			Loggers.MAIN_LOG.info("[AS0011] Refresh token legacy encoding: {}", issueLegacyRefreshTokens);
		}
	}


	/**
	 * Configuration of authorisation codes.
	 */
	public final AuthorizationCode code;


	/**
	 * Configuration of the access tokens.
	 */
	public final AccessToken accessToken;


	/**
	 * Configuration of the refresh tokens.
	 */
	public final RefreshToken refreshToken;


	/**
	 * Configuration of revocations.
	 */
	public final Revocation revocation;


	/**
	 * Configuration of expended tokens.
	 */
	public final ExpendedTokens expendedTokens;


	/**
	 * Configuration of pairwise subjects.
	 */
	public final DefaultPairwiseAccessTokenSubjectCodec.Configuration pairwiseSubjects;


	/**
	 * API access token.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


	/**
	 * Highly-available and other options.
	 */
	public final Options options;


	/**
	 * Creates a new authorisation store configuration.
	 *
	 * @param props Configuration properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException Invalid configuration found.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {

		// Map the legacy secondary API access token hash property
		String secondaryTokenHash = props.getProperty("authzStore.secondaryAPIAccessTokenSHA256");
		// The caller's Properties object is changed here, before the validator below reads it. A
		// non-blank legacy secondary hash is copied under a key that carries the additional-token
		// prefix passed at the next step, so it is counted as one more API token. A value of only
		// whitespace is ignored.
		if (secondaryTokenHash != null && ! secondaryTokenHash.trim().isEmpty()) {
			props.setProperty("authzStore.apiAccessTokenSHA256.xxx", secondaryTokenHash);
		}

		// A PropertyParseException from any section below is rethrown with the offending key
		// appended, e.g. "...: Property: authzStore.code.lifetime".
		try {
			PropertyRetriever pr = new PropertyRetriever(props);

			// The primary key and every key starting with the given prefix feed one validator.
			// log() treats a null result as the API being disabled.
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(
				pr,
				"authzStore.apiAccessTokenSHA256",
				false,
				"authzStore.apiAccessTokenSHA256."
			);

			// Any value under this key aborts construction, even when hashed tokens are also
			// configured. This ConfigurationException is not a PropertyParseException, so it
			// leaves the try block unwrapped.
			if (pr.getOptString("authzStore.apiAccessToken", null) != null) {
				// The legacy plain API access token is rejected
				throw new ConfigurationException("Configuration property authzStore.apiAccessToken no longer supported, use authzStore.apiAccessTokenSHA256 instead");
			}

			// Every section reads the same properties. The first invalid value aborts the rest, so
			// this order decides which error is reported when several properties are wrong.
			code = new AuthorizationCode(props);
			accessToken = new AccessToken(props);
			refreshToken = new RefreshToken(props);
			revocation = new Revocation(props);
			expendedTokens = new ExpendedTokens(props);
			pairwiseSubjects = new DefaultPairwiseAccessTokenSubjectCodec.Configuration(props);

			options = new Options(props);

		} catch (PropertyParseException e) {

			// Re-wrap with more detailed exception
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		code.log();
		accessToken.log();
		refreshToken.log();
		revocation.log();
		expendedTokens.log();
		pairwiseSubjects.log();

		Loggers.MAIN_LOG.info("[AS0030] Authorization store API access token configured / API enabled: {}", apiAccessTokenSHA256 != null);
		if (apiAccessTokenSHA256 != null) {
			// The count excludes the primary token. For example, 3 configured hashes log 2
			// additional tokens.
			Loggers.MAIN_LOG.info("[AS0031] Additional authorization store API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		}

		options.log();
	}


	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The key is the class name, so a later call replaces any configuration already cached for
		// this tenant.
		tenantCtx.setAttribute(Configuration.class.getName(), this);
	}


	/**
	 * Returns the cached authorisation store configuration from the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation store configuration, {@code null} if
	 *         not found.
	 */
	public static @Nullable Configuration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(Configuration.class.getName(), Configuration.class);
	}


	/**
	 * Returns an authorisation store configuration from the specified
	 * tenant context, or creates a new one from the tenant properties
	 * if none found.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation store configuration.
	 */
	public static Configuration from(final TenantContext tenantCtx) {

		// A cached instance is returned without re-reading the tenant properties. If construction
		// throws, nothing is cached and the next call tries again.
		Configuration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// No config in tenant context, create and cache
		config = new Configuration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
