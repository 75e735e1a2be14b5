package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.sdk.id.SectorID;

/**
 * Interface for pairwise token subject encoding / extraction.
 */
public interface PairwiseAccessTokenSubjectCodec {


	/**
	 * Returns the required {@link SectorID sector ID} to use for
	 * pairwise subject encoding.
	 *
	 * @param authz The authorisation. Must not be {@code null}.
	 *
	 * @return The {@link SectorID sector ID}.
	 *
	 * @throws IllegalArgumentException If the required authorisation
	 *                                  audience is not in the list.
	 */
	static SectorID getPairwiseSectorID(final ReadOnlyBaseAuthorization authz) {
		
		// Without an audience there is no value to derive the sector ID from, so encoding fails
		// instead of falling back.
		if (CollectionUtils.isEmpty(authz.getAudienceList())) {
			// We need an audience list for the sector ID
			throw new IllegalArgumentException("Missing required authorization audience for pairwise encoding of token subject");
		}
		
		// Only the first audience entry counts. Reordering the list changes the sector ID and
		// therefore the pairwise subject.
		return new SectorID((Audience) authz.getAudienceList().get(0));
	}


	/**
	 * Encodes the specified local subject to a pairwise access token
	 * subject.
	 *
	 * @param sectorID     The sector ID. Must not be {@code null}.
	 * @param localSubject The local subject. Must not be
	 *                     {@code null}.
	 *
	 * @return The pairwise access token subject.
	 */
	Subject encodeSubject(final SectorID sectorID, final Subject localSubject);
	
	
	/**
	 * Extracts the local subject from the specified pairwise access
	 * token subject.
	 *
	 * @param pairwiseSubject The pairwise subject. Must not be
	 *                        {@code null}.
	 *
	 * @return The local subject.
	 */
	Subject extractLocalSubject(final Subject pairwiseSubject);
}
