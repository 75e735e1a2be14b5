package com.nimbusds.authzstore.impl;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.UniformReservoir;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Authorisation event metrics.
 */
public class AuthorizationEventMetrics {
	

	/**
	 * The number of issued authorisation codes.
	 */
	public final Meter codeIssues = new Meter();


	/**
	 * The number of issued AuthnRequest IDs for code+id_token grant requests.
	 */
	public final Meter authRequestIDIssues = new Meter();


	/**
	 * The number of authorisation code exchanges.
	 */
	public final Meter codeExchanges = new Meter();


	/**
	 * The number of CIBA exchanges.
	 */
	public final Meter cibaExchanges = new Meter();


	/**
	 * The age of the authorisation codes at exchange, their difference
	 * between the time of issue and the time of deletion at exchange.
	 */
	public final Histogram codeAgeAtExchange = new Histogram(new UniformReservoir());


	/**
	 * The number of issued access tokens.
	 */
	public final Meter accessTokenIssues = new Meter();


	/**
	 * The number of issued refresh tokens.
	 */
	public final Meter refreshTokenIssues = new Meter();


	/**
	 * The number of refresh token exchanges.
	 */
	public final Meter tokenRefreshes = new Meter();


	/**
	 * The number of new short-lived authorisation record additions.
	 */
	public final Meter shortLivedAuthzAdditions = new Meter();


	/**
	 * The number of new long-lived authorisation record additions.
	 */
	public final Meter longLivedAuthzAdditions = new Meter();


	/**
	 * The number of long-lived authorisation updates.
	 */
	public final Meter longLivedAuthzUpdates = new Meter();


	/**
	 * The number of long-lived authorisation revocations.
	 */
	public final Meter longLivedAuthzRevocations = new Meter();


	/**
	 * The number of rotated refresh token replay revocations.
	 */
	public final Meter rotatedRefreshTokenReplayRevocations = new Meter();


	/**
	 * The number of allowed rotated refresh token reuses.
	 */
	public final Meter rotatedRefreshTokenAllowedReuses = new Meter();


	/**
	 * Creates a new set of authorisation event metrics.
	 */
	public AuthorizationEventMetrics() {
		
		// Each metric is published under a fixed name, which is what monitoring sees. The
		// authorisation record meters use names that differ from their fields; for example,
		// longLivedAuthzAdditions is published as authzStore.longLivedAuthz.newAdditions. Every
		// new instance registers its own metrics under these same names.
		MonitorRegistries.register("authzStore.codeIssues", codeIssues);
		MonitorRegistries.register("authzStore.authRequestIDIssues", authRequestIDIssues);
		MonitorRegistries.register("authzStore.codeExchanges", codeExchanges);
		MonitorRegistries.register("authzStore.cibaExchanges", cibaExchanges);
		// The uniform reservoir samples values from the whole run alike, without favouring recent
		// ones.
		MonitorRegistries.register("authzStore.codeAgeAtExchange", codeAgeAtExchange);

		MonitorRegistries.register("authzStore.accessTokenIssues", accessTokenIssues);
		MonitorRegistries.register("authzStore.refreshTokenIssues", refreshTokenIssues);
		MonitorRegistries.register("authzStore.tokenRefreshes", tokenRefreshes);

		MonitorRegistries.register("authzStore.longLivedAuthz.newAdditions", longLivedAuthzAdditions);
		MonitorRegistries.register("authzStore.longLivedAuthz.updates", longLivedAuthzUpdates);
		MonitorRegistries.register("authzStore.longLivedAuthz.revocations", longLivedAuthzRevocations);
		MonitorRegistries.register("authzStore.shortLivedAuthz.newAdditions", shortLivedAuthzAdditions);

		MonitorRegistries.register("authzStore.rotatedRefreshTokenReplayRevocations", rotatedRefreshTokenReplayRevocations);
		MonitorRegistries.register("authzStore.rotatedRefreshTokenAllowedReuses", rotatedRefreshTokenAllowedReuses);
	}
}
