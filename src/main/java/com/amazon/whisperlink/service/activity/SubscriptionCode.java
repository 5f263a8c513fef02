/*
 * Wire enum with SUCCESS as 0 and FAILURE as 1; getValue gives the int that is written and
 * findByValue turns it back.
 */
package com.amazon.whisperlink.service.activity;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SubscriptionCode; values as its callers use them. */
public enum SubscriptionCode implements TEnum {
    SUCCESS(0),
    FAILURE(1);

    private final int value;

    SubscriptionCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns null for any int outside 0 and 1 rather than throwing.
     */
    public static SubscriptionCode findByValue(int value) {
        for (SubscriptionCode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
