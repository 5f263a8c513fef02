/*
 * Maps the three service access levels to their wire integers 1, 2 and 4, and back.
 */
package com.amazon.whisperlink.service;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum AccessLevel; values as its callers use them. */
public enum AccessLevel implements TEnum {
    LOCAL(1),
    ALL(2),
    ACCOUNT(4);

    private final int value;

    AccessLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Matches exact values only. A combination such as 3 (LOCAL plus ALL) is not decoded as flags
     * and returns null.
     */
    public static AccessLevel findByValue(int value) {
        for (AccessLevel v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
