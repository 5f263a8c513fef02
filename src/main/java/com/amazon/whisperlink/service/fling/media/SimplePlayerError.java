/*
 * Maps wire integers 1 to 3 to player error codes and back, for use in exception structs.
 */
package com.amazon.whisperlink.service.fling.media;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SimplePlayerError; values as its callers use them. */
public enum SimplePlayerError implements TEnum {
    ILLEGAL_ARGUMENT(1),
    ILLEGAL_STATE(2),
    UNKNOWN(3);

    private final int value;

    SimplePlayerError(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns null for unmatched integers, including 0, since numbering starts at 1.
     */
    public static SimplePlayerError findByValue(int value) {
        for (SimplePlayerError v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
