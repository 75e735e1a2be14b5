/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Encryption (JWE) header.
 */
public final class JWEHeader extends Header {


	private final EncryptionMethod enc;

	private final @Nullable CompressionAlgorithm zip;


	/**
	 * Builder of JWE headers.
	 */
	public static final class Builder {


		private final JWEAlgorithm alg;

		private final EncryptionMethod enc;

		private @Nullable JOSEObjectType typ;

		private @Nullable String cty;

		private @Nullable String kid;

		private @Nullable CompressionAlgorithm zip;


		/**
		 * Starts a JWE header.
		 *
		 * @param alg The JWE algorithm. Must not be {@code null}.
		 * @param enc The encryption method. Must not be {@code null}.
		 */
		public Builder(final JWEAlgorithm alg, final EncryptionMethod enc) {
			this.alg = alg;
			this.enc = enc;
		}


		/**
		 * Sets the type ("typ").
		 *
		 * @param typ The type, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder type(final @Nullable JOSEObjectType typ) {
			this.typ = typ;
			return this;
		}


		/**
		 * Sets the content type ("cty").
		 *
		 * @param cty The content type, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder contentType(final @Nullable String cty) {
			this.cty = cty;
			return this;
		}


		/**
		 * Sets the key ID ("kid").
		 *
		 * @param kid The key ID, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder keyID(final @Nullable String kid) {
			this.kid = kid;
			return this;
		}


		/**
		 * Sets the compression algorithm ("zip").
		 *
		 * @param zip The compression algorithm, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder compressionAlgorithm(final @Nullable CompressionAlgorithm zip) {
			this.zip = zip;
			return this;
		}


		/**
		 * Builds the JWE header.
		 *
		 * @return The JWE header.
		 */
		public JWEHeader build() {
			return new JWEHeader(alg, enc, typ, cty, kid, zip, null);
		}
	}


	/**
	 * Creates a new JWE header with the algorithm and encryption method
	 * only.
	 *
	 * @param alg The JWE algorithm. Must not be {@code null}.
	 * @param enc The encryption method. Must not be {@code null}.
	 */
	public JWEHeader(final JWEAlgorithm alg, final EncryptionMethod enc) {
		this(alg, enc, null, null, null, null, null);
	}


	private JWEHeader(final JWEAlgorithm alg,
			  final EncryptionMethod enc,
			  final @Nullable JOSEObjectType typ,
			  final @Nullable String cty,
			  final @Nullable String kid,
			  final @Nullable CompressionAlgorithm zip,
			  final @Nullable Base64URL parsedBase64URL) {
		super(alg, typ, cty, kid, parsedBase64URL);
		if (enc == null) {
			throw new IllegalArgumentException("The encryption method must not be null");
		}
		this.enc = enc;
		this.zip = zip;
	}


	@Override
	public JWEAlgorithm getAlgorithm() {
		return (JWEAlgorithm) super.getAlgorithm();
	}


	/**
	 * Returns the encryption method ("enc").
	 *
	 * @return The encryption method.
	 */
	public EncryptionMethod getEncryptionMethod() {
		return enc;
	}


	/**
	 * Returns the compression algorithm ("zip").
	 *
	 * @return The compression algorithm, {@code null} if none.
	 */
	public @Nullable CompressionAlgorithm getCompressionAlgorithm() {
		return zip;
	}


	@Override
	protected Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		o.put("enc", enc.getName());
		if (zip != null) {
			o.put("zip", zip.getName());
		}
		return o;
	}


	/**
	 * Parses a Base64URL-encoded JWE header.
	 *
	 * @param base64URL The encoded header. Must not be {@code null}.
	 *
	 * @return The JWE header.
	 *
	 * @throws ParseException If not a valid JWE header.
	 */
	static JWEHeader parse(final Base64URL base64URL)
		throws ParseException {
		Map<String, Object> o = decodeJSONObject(base64URL);
		String enc = getString(o, "enc");
		if (enc == null) {
			throw new ParseException("Not a JWE header: missing \"enc\"", 0);
		}
		String zip = getString(o, "zip");
		return new JWEHeader(
			JWEAlgorithm.parse((String) o.get("alg")),
			EncryptionMethod.parse(enc),
			getType(o),
			getString(o, "cty"),
			getString(o, "kid"),
			zip != null ? new CompressionAlgorithm(zip) : null,
			base64URL);
	}
}
