/*
 * Stand-in for com.amazon.client.metrics.AndroidMetricsFactoryImpl from Amazon's device metrics
 * library (not served). There is no metrics service off Amazon devices: events keep their counters
 * in memory and recording only logs them.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AndroidMetricsFactoryImpl implements MetricsFactory {

    private static final String TAG = "Metrics";
    private static AndroidMetricsFactoryImpl sInstance;

    public static synchronized AndroidMetricsFactoryImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source) {
        return new MetricEvent() {
            private final Map<String, Double> counters = new LinkedHashMap<String, Double>();

            @Override
            public synchronized void addCounter(String name, double value) {
                Double old = this.counters.get(name);
                this.counters.put(name, (old == null ? 0.0d : old) + value);
            }

            @Override
            public synchronized String toString() {
                return program + "/" + source + " " + this.counters;
            }
        };
    }

    @Override
    public void record(MetricEvent event) {
        Log.d(TAG, String.valueOf(event));
    }
}
