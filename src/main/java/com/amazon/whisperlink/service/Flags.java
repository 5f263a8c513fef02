package com.amazon.whisperlink.service;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum Flags; values as its callers use them. */
public enum Flags implements TEnum {
    REQUIRE_DEVICE(1);

    private final int value;

    Flags(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static Flags findByValue(int value) {
        for (Flags v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
