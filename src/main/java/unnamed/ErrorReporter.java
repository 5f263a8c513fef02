package unnamed;

import android.util.Log;

/** Reports a fault that was caught and survived, so that it shows in the field logs. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable t) {
        Log.e("ErrorReporter", "reported error", t);
    }

    public static void report(String message) {
        Log.e("ErrorReporter", String.valueOf(message));
    }
}
