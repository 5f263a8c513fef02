/*
 * Stand-in for com.amazon.client.metrics.MetricEvent from the Amazon WhisperLink/Fling SDK, which is not served; members as
 * the callers use them.
 */
package com.amazon.client.metrics;

public interface MetricEvent {
}
