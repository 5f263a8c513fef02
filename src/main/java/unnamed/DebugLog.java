package unnamed;

import android.util.Log;

/** A trace line kept in release builds too, for events worth seeing in a field report. */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String message) {
        Log.i("DebugLog", String.valueOf(message));
    }
}
