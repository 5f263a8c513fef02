package unnamed;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Helpers for MediaMetadataCompat values under the app's own keys.
 */
public final class MetadataUtils {
    private MetadataUtils() {
    }

    /** Stores an int under a custom key as a long, the type readers ask for with getLong. */
    public static void putInt(MediaMetadataCompat.Builder builder, String key, int value) {
        builder.putLong(key, value);
    }
}
