package unnamed;

import android.os.Bundle;

/**
 * Helpers for the extras keys that tell a wearable media UI to keep the skip slots free for custom
 * actions.
 */
public class ReserveSlots
{
    /**
     * Specifies whether to reserve the previous/next slot for a custom action.
     *
     * @param extras            The media metadata's extra data.
     * @param reserveSlotNext         true to reserve the wearable's next slot for
     *                          a custom action
     * @param reserveSlotPrevious    true to reserve the wearable's previous slot for
     *                          a custom action
     *
     */

    public static void setReserveSkipSlots(Bundle extras, boolean reserveSlotNext, boolean reserveSlotPrevious)
    {
        String EXTRA_RESERVE_SLOT_SKIP_TO_PREVIOUS = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS";
        String EXTRA_RESERVE_SLOT_SKIP_TO_NEXT = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT";

        // Set the slot reservations
        if (reserveSlotPrevious)
            extras.putBoolean(EXTRA_RESERVE_SLOT_SKIP_TO_PREVIOUS, true);
        else
            extras.remove(EXTRA_RESERVE_SLOT_SKIP_TO_PREVIOUS);
        // Absent flags are removed rather than set to false, so the keys appear only when the
        // reservation is wanted.
        if (reserveSlotNext)
            extras.putBoolean(EXTRA_RESERVE_SLOT_SKIP_TO_NEXT, true);
        else
            extras.remove(EXTRA_RESERVE_SLOT_SKIP_TO_NEXT);
    }
}
