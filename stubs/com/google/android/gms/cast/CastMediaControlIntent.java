// Stand-in for com.google.android.gms.cast.CastMediaControlIntent (Google Cast SDK, not served by the
// registry). Written by part A for BasePlayerActivity's route selector; only the member it calls.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    /** The media-route control category of a Cast receiver application. */
    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
