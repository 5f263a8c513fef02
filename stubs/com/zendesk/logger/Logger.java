// Stand-in for Zendesk java-common's Logger (com.zendesk:java-common), not served here: logs to logcat.
package com.zendesk.logger;

import android.util.Log;

public final class Logger {
    private static boolean loggable = true;

    private Logger() {
    }

    public static void setLoggable(boolean enabled) {
        loggable = enabled;
    }

    public static boolean isLoggable() {
        return loggable;
    }

    private static String format(String message, Object... args) {
        if (message == null) return "";
        try {
            return args == null || args.length == 0 ? message : String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    public static void v(String tag, String message, Object... args) {
        if (loggable) Log.v(tag, format(message, args));
    }

    public static void d(String tag, String message, Object... args) {
        if (loggable) Log.d(tag, format(message, args));
    }

    public static void i(String tag, String message, Object... args) {
        if (loggable) Log.i(tag, format(message, args));
    }

    public static void w(String tag, String message, Object... args) {
        if (loggable) Log.w(tag, format(message, args));
    }

    public static void w(String tag, String message, Throwable throwable, Object... args) {
        if (loggable) Log.w(tag, format(message, args), throwable);
    }

    public static void e(String tag, String message, Object... args) {
        if (loggable) Log.e(tag, format(message, args));
    }

    public static void e(String tag, String message, Throwable throwable, Object... args) {
        if (loggable) Log.e(tag, format(message, args), throwable);
    }
}
