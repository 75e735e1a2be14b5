package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Self-contained refresh token codec.
 *
 * <p>See {@link AuthorizationRecord#toJSONObject} and
 * {@link ModifiableAuthorizationRecord#parse} for the respective
 * self-contained refresh token fields mapped to JSON object fields.
 *
 * <p>A random jti value is set for every refresh token payload.
 */
@Immutable
public final class SelfContainedRefreshTokenCodec {


	/**
	 * Returns the JSON object representation of the specified
	 * authorisation record, conditioned for a self-contained refresh
	 * token.
	 */
	static JSONObject toConditionedJSONObject(final AuthorizationRecord authz) {
		// These preconditions are checked only when assertions are enabled; otherwise the caller
		// must guarantee them.
		assert ! authz.isLongLived();
		assert authz.getIssueDate() != null;
		assert authz.issuesRefreshToken();
		assert authz.getRefreshTokenIssueDate() != null;
		assert authz.getAccessTokenLifetime().isPresent();

		JSONObject jsonObject = authz.toJSONObject();

		// Don't persist flags and fields that are to be eliminated
		jsonObject.remove("lng");
		// decrypt restores 'lng' as false and 'irt' as true, so neither needs to travel in the
		// token. 'scs' and 'cls' are never restored, which is why decrypted records carry no scope
		// or custom claims.
		jsonObject.remove("irt");
		jsonObject.remove("scs");
		jsonObject.remove("cls");
		
		// Assert unique token ID
		jsonObject.put("jti", new JWTID(8).getValue());
		
		return jsonObject;
	}
	
	
	/**
	 * Generates a self-contained refresh token (JWE).
	 *
	 * @param authz       The authorisation record to persist in the
	 *                    refresh token. Must not be long-lived and
	 *                    must have an issue date, a refresh token
	 *                    issue date and an access token lifetime set.
	 * @param tokenBinding The token binding for the refresh token to
	 *                     issue. Must not be {@code null}.
	 * @param tenantCtx   The tenant (OP instance) context. Must not be
	 *                    {@code null}.
	 *
	 * @return The self-contained refresh token.
	 */
	public static RefreshToken generate(final AuthorizationRecord authz, 
					    final TokenBinding tokenBinding,
					    final TenantContext tenantCtx) {

		// Binding fields are merged after conditioning so they end up inside the encrypted
		// payload. decrypt reads them back from the same JSON object.
		JSONObject jsonObject = toConditionedJSONObject(authz);
		
		// Bind to client certificate?
		if (tokenBinding.getClientX509CertificateConfirmationForRefreshToken() != null) {
			tokenBinding.getClientX509CertificateConfirmationForRefreshToken().mergeInto(jsonObject);
		}
		
		// Bind to confirmation key (DPoP key thumbprint)?
		if (tokenBinding.getJWKThumbprintConfirmationForRefreshToken() != null) {
			tokenBinding.getJWKThumbprintConfirmationForRefreshToken().mergeInto(jsonObject);
		}
		
		// The SID key is stored in string form under 'sik'. decrypt turns it back into a
		// Base64URL.
		if (tokenBinding.getSIDKey() != null) {
			jsonObject.put("sik", tokenBinding.getSIDKey().toString());
		}
		
		// Only the jti is logged here, not the payload.
		Loggers.AUTHZ_STORE_LOG.debug("[AS0565]{} Generated self-contained refresh token with ID {}",
			LogUtils.log(tenantCtx),
			jsonObject.get("jti"));

		// With dir and A128CBC_HS256 the loaded key is the content key itself, so it must be 256
		// bits or encryption fails.
		JWEObject jwe = new JWEObject(
			new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256),
			new Payload(jsonObject));

		// generate and decrypt must resolve the same RefreshTokenEncryption key from this set, or
		// tokens issued earlier stop decrypting.
		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			SecretKey secretKey = JWKsSpec.OP.RefreshTokenEncryption.loadKey(jwkSet);
			jwe.encrypt(new DirectEncrypter(secretKey));

		} catch (JOSEException e) {

			// Encryption failure is raised as an unchecked StoreException, unlike the checked
			// CodecException thrown on decrypt failure.
			throw new StoreException("Refresh token encryption failed: " + e.getMessage(), e);
		}

		return new RefreshToken(jwe.serialize());
	}


	/**
	 * Decrypts a self-contained refresh token (JWE).
	 *
	 * @param refreshToken The refresh token to decrypt.
	 * @param bindingHolder Optional holder for the token binding fields. 
	 *                      Set to {@code null} to discard the fields.
	 * @param tenantCtx    The tenant (OP instance) context. Must not be
	 *                     {@code null}.
	 *
	 * @return The associated authorisation record, with the 'lng' flag
	 *         always false, the 'irt' flag always true, the 'rft' field
	 *         always set to the self-contained refresh token value, and
	 *         the 'rti' field set to the 'iat' value if not defined.
	 *         The scope or custom claims are never set.
	 *
	 * @throws CodecException If the refresh token JWE can't be decrypted.
	 */
	public static AuthorizationRecord decrypt(final RefreshToken refreshToken,
						  @Nullable final AtomicReference<TokenBinding> bindingHolder,
						  final TenantContext tenantCtx)
		throws CodecException {

		JWEObject jwe;

		try {
			// Malformed or undecryptable input maps to CodecException. Problems found after
			// decryption raise StoreException instead.
			jwe = JWEObject.parse(refreshToken.getValue());

		} catch (ParseException e) {

			throw new CodecException("Refresh token JWE parse failed: " + e.getMessage(), e);
		}

		JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		try {
			SecretKey secretKey = JWKsSpec.OP.RefreshTokenEncryption.loadKey(jwkSet);
			// Decryption is authenticated, so a token altered or produced under another key fails
			// here.
			jwe.decrypt(new DirectDecrypter(secretKey));

		} catch (JOSEException e) {

			throw new CodecException("Refresh token decryption failed: " + e.getMessage(), e);
		}

		String payloadString = jwe.getPayload().toString();

		if (payloadString == null) {

			throw new StoreException("Self-contained refresh token payload empty");
		}

		JSONObject jsonObject;

		try {
			jsonObject = JSONObjectUtils.parse(payloadString);

		} catch (com.nimbusds.oauth2.sdk.ParseException e) {

			throw new StoreException("Self-contained refresh token payload not a valid JSON object");
		}

		// Set the fixed fields / flags
		jsonObject.put("lng", false);
		// These fixed values override whatever the payload holds, mirroring the fields removed in
		// toConditionedJSONObject.
		jsonObject.put("irt", true);

		// Ensure rft present
		jsonObject.put("rft", refreshToken.getValue());

		// Ensure refresh token 'rti' is set
		if (! jsonObject.containsKey("rti")) {
			// 'rti' falls back to the 'iat' value. If 'iat' is absent too, 'rti' is put with a
			// null value.
			jsonObject.put("rti",
				jsonObject.get("iat")
			);
		}

		AuthorizationRecord authz;

		try {
			// Parsing happens after the fixed fields are set, so the record always has lng false,
			// irt true and the token itself as 'rft'.
			authz = ModifiableAuthorizationRecord.parse(jsonObject);

		} catch (com.nimbusds.oauth2.sdk.ParseException e) {

			throw new StoreException("Authorization parse failed: " + e.getMessage(), e);
		}
		
		// The binding fields merged at generation are still present in this JSON object and are
		// read from it here.
		if (bindingHolder != null) {
			// Deposit the refresh token binding fields
			X509CertificateConfirmation x5t = X509CertificateConfirmation.parse(jsonObject);
			JWKThumbprintConfirmation jkt = JWKThumbprintConfirmation.parse(jsonObject);
			String sidKeyValue;
			try {
				sidKeyValue = JSONObjectUtils.getString(jsonObject, "sik", null);
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				// A 'sik' that isn't a string is a CodecException. An absent 'sik' yields a null
				// SID key.
				throw new CodecException("Illegal sid_key: " + e.getMessage(), e);
			}
			Base64URL sidKey = sidKeyValue != null ? new Base64URL(sidKeyValue) : null;
			// The third argument is true whenever either confirmation is present.
			bindingHolder.set(new TokenBinding(x5t, jkt, x5t != null || jkt != null, sidKey));
		}
		
		return authz;
	}
}
