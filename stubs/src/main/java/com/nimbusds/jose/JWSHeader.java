/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JSON Web Signature (JWS) header.
 */
public final class JWSHeader extends Header {


	/**
	 * The X.509 certificate chain ("x5c") to output, {@code null} if
	 * none.
	 */
	private final @Nullable List<Base64> x5c;


	/**
	 * Builder of JWS headers.
	 */
	public static final class Builder {


		private final JWSAlgorithm alg;

		private @Nullable JOSEObjectType typ;

		private @Nullable String kid;

		private @Nullable List<Base64> x5c;


		/**
		 * Starts a JWS header.
		 *
		 * @param alg The JWS algorithm. Must not be {@code null}.
		 */
		public Builder(final JWSAlgorithm alg) {
			this.alg = alg;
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
		 * Sets the X.509 certificate chain ("x5c").
		 *
		 * @param x5c The chain, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder x509CertChain(final @Nullable List<Base64> x5c) {
			this.x5c = x5c;
			return this;
		}


		/**
		 * Builds the JWS header.
		 *
		 * @return The JWS header.
		 */
		public JWSHeader build() {
			return new JWSHeader(alg, typ, kid, x5c, null);
		}
	}


	private JWSHeader(final JWSAlgorithm alg,
			  final @Nullable JOSEObjectType typ,
			  final @Nullable String kid,
			  final @Nullable List<Base64> x5c,
			  final @Nullable Base64URL parsedBase64URL) {
		super(alg, typ, null, kid, parsedBase64URL);
		this.x5c = x5c != null ? List.copyOf(x5c) : null;
	}


	@Override
	public JWSAlgorithm getAlgorithm() {
		return (JWSAlgorithm) super.getAlgorithm();
	}


	@Override
	protected Map<String, Object> toJSONObject() {
		Map<String, Object> o = super.toJSONObject();
		if (x5c != null) {
			List<String> certs = new ArrayList<>(x5c.size());
			for (Base64 cert: x5c) {
				certs.add(cert.toString());
			}
			o.put("x5c", certs);
		}
		return o;
	}


	/**
	 * Parses a Base64URL-encoded JWS header.
	 *
	 * @param base64URL The encoded header. Must not be {@code null}.
	 *
	 * @return The JWS header.
	 *
	 * @throws ParseException If not a valid JWS header.
	 */
	static JWSHeader parse(final Base64URL base64URL)
		throws ParseException {
		Map<String, Object> o = decodeJSONObject(base64URL);
		if (o.containsKey("enc")) {
			throw new ParseException("Not a JWS header: \"enc\" present", 0);
		}
		return new JWSHeader(
			JWSAlgorithm.parse((String) o.get("alg")),
			getType(o),
			getString(o, "kid"),
			null,
			base64URL);
	}
}
