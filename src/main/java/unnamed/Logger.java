/*
 * Static pass-throughs to android.util.Log. Each forwards the tag and the optional throwable
 * unchanged and alters only the message. Several names share a level, so long-named and one-letter
 * calls log the same way.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log front: every call names a tag and a message, optionally with the throwable that
 * caused it, and goes to android.util.Log at the matching level.
 */
public final class Logger {
    /**
     * Private, so the class is used only through its static methods.
     */
    private Logger() {
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text null, because Log throws on a null
        // message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    /**
     * Another info-level entry point with no level of its own.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
