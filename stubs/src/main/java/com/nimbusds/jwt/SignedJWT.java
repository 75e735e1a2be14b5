/*
 * Stand-in for the Nimbus JOSE+JWT library: only the members that the authorisation store calls.
 */
package com.nimbusds.jwt;


import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;


/**
 * Signed JSON Web Token (JWT): a JWS object whose payload is a claims set.
 */
public class SignedJWT extends JWSObject {


	/**
	 * Creates a new unsigned JWT.
	 *
	 * @param header    The JWS header. Must not be {@code null}.
	 * @param claimsSet The claims set. Must not be {@code null}.
	 */
	public SignedJWT(final JWSHeader header, final JWTClaimsSet claimsSet) {
		super(header, new Payload(claimsSet.toJSONObject()));
	}


	private SignedJWT(final Base64URL firstPart, final Base64URL secondPart, final Base64URL thirdPart)
		throws ParseException {
		super(firstPart, secondPart, thirdPart);
	}


	/**
	 * Parses a signed JWT in compact serialisation.
	 *
	 * @param s The serialised JWT. Must not be {@code null}.
	 *
	 * @return The signed JWT, signature not verified.
	 *
	 * @throws ParseException If not a signed JWT.
	 */
	public static SignedJWT parse(final String s)
		throws ParseException {
		Base64URL[] parts = split(s, 3);
		return new SignedJWT(parts[0], parts[1], parts[2]);
	}


	/**
	 * Returns the claims set of this JWT.
	 *
	 * @return The claims set.
	 *
	 * @throws ParseException If the payload isn't a valid claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet()
		throws ParseException {
		return JWTClaimsSet.parse(getPayload().toString());
	}
}
