/*
 * Maps the two subscription outcomes to the integers used on the wire. findByValue turns a
 * received integer back into a constant and returns null for any integer other than 0 or 1.
 */
package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SubscriptionResult; values as its callers use them. */
public enum SubscriptionResult implements TEnum {
    SUCCESS(0),
    FAILURE(1);

    private final int value;

    SubscriptionResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static SubscriptionResult findByValue(int value) {
        for (SubscriptionResult v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
