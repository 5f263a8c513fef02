package unnamed;

import android.os.Bundle;

/**
 * Session extras that ask Android Auto to keep room for the queue, skip to next and skip to
 * previous buttons even while those actions are not available.
 */
public final class SlotExtras {
    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    private SlotExtras() {
    }

    public static void apply(Bundle extras, boolean reserveQueue, boolean reserveSkipToNext,
                             boolean reserveSkipToPrevious) {
        putOrRemove(extras, SLOT_RESERVATION_QUEUE, reserveQueue);
        putOrRemove(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNext);
        putOrRemove(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevious);
    }

    private static void putOrRemove(Bundle extras, String key, boolean value) {
        if (value) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }
}
