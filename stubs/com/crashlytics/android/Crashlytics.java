// Stand-in for the Crashlytics crash-report SDK (com.crashlytics.android, not served here):
// breadcrumbs and caught exceptions go to logcat instead of a crash-report server.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.d("Crashlytics", String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged exception", throwable);
    }
}
