/*
 * Stand-in for com.amazon.client.metrics.MetricEvent from Amazon's device metrics library (not
 * served): a named set of counters.
 */
package com.amazon.client.metrics;

public interface MetricEvent {

    void addCounter(String name, double value);
}
