/*
 * Maps each player condition to a wire integer and back, so structs can send a condition as a
 * 32-bit integer and decode it on arrival.
 */
package com.amazon.whisperlink.service.fling.media;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SimplePlayerCondition; values as its callers use them. */
public enum SimplePlayerCondition implements TEnum {
    GOOD(0),
    WARN_CONTENT(1),
    WARN_BANDWIDTH(2),
    ERROR_CONTENT(3),
    ERROR_CHANNEL(4),
    ERROR_UNKNOWN(5);

    private final int value;

    SimplePlayerCondition(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans the six constants in turn; any integer with no match, such as 6, yields null.
     */
    public static SimplePlayerCondition findByValue(int value) {
        for (SimplePlayerCondition v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
