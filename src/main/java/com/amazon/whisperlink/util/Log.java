/*
 * Log methods pass their messages to android.util.Log at the matching level, and String.valueOf
 * turns a null message into the text "null". metric updates a holder created by
 * createMetricEventHolder. Counters add up values, and a started timer, once stopped, becomes a
 * counter of elapsed milliseconds. RECORD writes each counter as a debug line and then empties
 * both maps, so the holder can be used again.
 */
package com.amazon.whisperlink.util;

/**
 * WhisperLink's logging facade: tagged messages go to android.util.Log, and metrics are counted
 * into a MetricEventHolder (a null holder counts nothing).
 */
public class Log {

    public static final String CLIENT_TWPOCTRANSPORT_ERROR = "CLIENT_TWPOCTRANSPORT_ERROR_";

    public interface LogHandler {

        enum Metrics {
            COUNTER, START_TIMER, STOP_TIMER, REMOVE_TIMER, RECORD
        }

        /** Collects the metrics of one operation until RECORD. */
        class MetricEventHolder {
            final java.util.Map<String, Double> counters = new java.util.HashMap<String, Double>();
            final java.util.Map<String, Long> timers = new java.util.HashMap<String, Long>();
        }
    }

    public static LogHandler.MetricEventHolder createMetricEventHolder() {
        return new LogHandler.MetricEventHolder();
    }

    public static void metric(LogHandler.MetricEventHolder holder, String name, LogHandler.Metrics type, double value) {
        if (holder == null) {
            return;
        }
        // The lock is per holder, so threads working on different holders never block each other,
        // while the maps of one holder stay consistent.
        synchronized (holder) {
            switch (type) {
                case COUNTER:
                    Double old = holder.counters.get(name);
                    // A missing counter starts at 0.0; two COUNTER calls with 1 under one name
                    // leave 2.0.
                    holder.counters.put(name, (old == null ? 0.0d : old) + value);
                    break;
                case START_TIMER:
                    holder.timers.put(name, System.currentTimeMillis());
                    break;
                case STOP_TIMER:
                    Long start = holder.timers.remove(name);
                    if (start != null) {
                        // Stopping a timer overwrites any counter of the same name with the
                        // elapsed time and ignores value. A stop with no matching start changes
                        // nothing.
                        holder.counters.put(name, (double) (System.currentTimeMillis() - start));
                    }
                    break;
                case REMOVE_TIMER:
                    holder.timers.remove(name);
                    break;
                case RECORD:
                    for (java.util.Map.Entry<String, Double> e : holder.counters.entrySet()) {
                        // Counters come out in unspecified HashMap order, and timers still running
                        // are cleared without being logged.
                        debug("Metrics", e.getKey() + "=" + e.getValue());
                    }
                    holder.counters.clear();
                    holder.timers.clear();
                    break;
            }
        }
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable t) {
        android.util.Log.i(tag, String.valueOf(msg), t);
    }

    public static void warning(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
