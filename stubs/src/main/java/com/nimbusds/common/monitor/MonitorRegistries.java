/*
 * Stand-in for the Connect2id server common utilities: only the members that the authorisation store calls.
 */
package com.nimbusds.common.monitor;


import java.util.function.Supplier;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;


/**
 * The shared Dropwizard metric registry.
 */
public final class MonitorRegistries {


	/**
	 * The metric registry.
	 */
	private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();


	/**
	 * Returns the metric registry.
	 *
	 * @return The metric registry.
	 */
	public static MetricRegistry getMetricRegistry() {

		return METRIC_REGISTRY;
	}


	/**
	 * Registers the specified metric, replacing any metric registered
	 * under the same name (e.g. by a restarted store).
	 *
	 * @param name   The metric name. Must not be {@code null}.
	 * @param metric The metric. Must not be {@code null}.
	 */
	public static synchronized void register(final String name, final Metric metric) {

		METRIC_REGISTRY.remove(name);
		METRIC_REGISTRY.register(name, metric);
	}


	/**
	 * Registers a gauge reporting an entry count, replacing any metric
	 * registered under the same name.
	 *
	 * @param name    The gauge name. Must not be {@code null}.
	 * @param counter Supplies the current entry count. Must not be
	 *                {@code null}.
	 */
	public static void registerEntryCountGauge(final String name, final Supplier<Integer> counter) {

		register(name, (Gauge<Integer>) counter::get);
	}


	/**
	 * Prevents instantiation.
	 */
	private MonitorRegistries() { }
}
