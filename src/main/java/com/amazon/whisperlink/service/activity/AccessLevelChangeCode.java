/*
 * Maps the access-level change outcomes SUCCESS and FAILURE to the ints 0 and 1 sent on the wire,
 * and maps them back.
 */
package com.amazon.whisperlink.service.activity;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum AccessLevelChangeCode; values as its callers use them. */
public enum AccessLevelChangeCode implements TEnum {
    SUCCESS(0),
    FAILURE(1);

    private final int value;

    AccessLevelChangeCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear scan of values(); any int other than 0 or 1 yields null, so callers must handle null.
     */
    public static AccessLevelChangeCode findByValue(int value) {
        for (AccessLevelChangeCode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
