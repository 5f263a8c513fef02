/*
 * Holds the single subscription reason NONE, with wire value 0. getValue gives the integer to
 * write, and findByValue maps a read integer back, returning null for anything but 0.
 */
package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SubscriptionResultReason; values as its callers use them. */
public enum SubscriptionResultReason implements TEnum {
    NONE(0);

    private final int value;

    SubscriptionResultReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static SubscriptionResultReason findByValue(int value) {
        for (SubscriptionResultReason v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
