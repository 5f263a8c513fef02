package unnamed;

import android.os.Bundle;

/**
 * Session extras that ask Wear OS media controls to keep the skip to next and skip to previous
 * slots for those buttons instead of custom actions.
 */
public final class ReserveSlotExtras {
    private static final String WEAR_RESERVE_SKIP_TO_NEXT =
            "com.google.android.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT";
    private static final String WEAR_RESERVE_SKIP_TO_PREVIOUS =
            "com.google.android.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS";

    private ReserveSlotExtras() {
    }

    public static void setReserveSkipSlots(Bundle extras, boolean reserveSkipToNext,
                                           boolean reserveSkipToPrevious) {
        if (reserveSkipToNext) {
            extras.putBoolean(WEAR_RESERVE_SKIP_TO_NEXT, true);
        } else {
            extras.remove(WEAR_RESERVE_SKIP_TO_NEXT);
        }
        if (reserveSkipToPrevious) {
            extras.putBoolean(WEAR_RESERVE_SKIP_TO_PREVIOUS, true);
        } else {
            extras.remove(WEAR_RESERVE_SKIP_TO_PREVIOUS);
        }
    }
}
