package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.util.Log;

/** Calls on the subscription service of a device that publishes property events. */
public class PropertySubscriberUtil {

    private static final String TAG = "PropertySubscriberUtil";

    /**
     * Cancels the subscription with the publisher. The publisher's subscription service is not
     * part of this code, so the cancel cannot be sent and FAILURE is returned.
     */
    public static ResultCode cancelSubscription(Device publishingDevice, String subscriptionId) {
        Log.warning(TAG, "Cannot cancel subscription " + subscriptionId + ": no subscription service");
        return ResultCode.FAILURE;
    }
}
