/*
 * Maps the two seek modes to wire integers 0 and 1 and back, for callers that send a seek mode as
 * a 32-bit integer.
 */
package com.amazon.whisperlink.service.fling.media;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SimplePlayerSeekMode; values as its callers use them. */
public enum SimplePlayerSeekMode implements TEnum {
    ABSOLUTE(0),
    RELATIVE(1);

    private final int value;

    SimplePlayerSeekMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns null for any other integer.
     */
    public static SimplePlayerSeekMode findByValue(int value) {
        for (SimplePlayerSeekMode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
