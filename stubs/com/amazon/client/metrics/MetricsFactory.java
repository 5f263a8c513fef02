/*
 * Stand-in for com.amazon.client.metrics.MetricsFactory from Amazon's device metrics library (not
 * served): makes metric events and records them.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createConcurrentMetricEvent(String program, String source);

    void record(MetricEvent event);
}
