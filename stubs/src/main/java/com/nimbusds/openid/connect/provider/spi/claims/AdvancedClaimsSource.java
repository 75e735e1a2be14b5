/*
 * Stand-in for the Connect2id server SPI: only the members that the authorisation store calls.
 */
package com.nimbusds.openid.connect.provider.spi.claims;


import java.util.List;
import java.util.Set;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Claims source that receives a request context.
 */
public interface AdvancedClaimsSource extends CommonClaimsSource {
	
	
	/**
	 * Returns claims about a subject.
	 *
	 * @param subject         The subject. Must not be {@code null}.
	 * @param requestedClaims The names of the requested claims. Must not
	 *                        be {@code null}.
	 * @param langTags        The preferred languages of the claims,
	 *                        {@code null} if not specified.
	 * @param requestContext  The request context. Must not be
	 *                        {@code null}.
	 *
	 * @return The claims, {@code null} if the subject wasn't found.
	 *
	 * @throws Exception If sourcing the claims failed.
	 */
	@Nullable UserInfo getClaims(final Subject subject,
				     final Set<String> requestedClaims,
				     final @Nullable List<LangTag> langTags,
				     final ClaimsSourceRequestContext requestContext)
		throws Exception;
}
