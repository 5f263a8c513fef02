/*
 * Enum whose single constant NONE carries the wire value 0, the int that getValue returns when it
 * is written.
 */
package com.amazon.whisperlink.service.activity;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum ActivityAccessLevel; values as its callers use them. */
public enum ActivityAccessLevel implements TEnum {
    NONE(0);

    private final int value;

    ActivityAccessLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Only 0 maps back to NONE; every other int returns null.
     */
    public static ActivityAccessLevel findByValue(int value) {
        for (ActivityAccessLevel v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
