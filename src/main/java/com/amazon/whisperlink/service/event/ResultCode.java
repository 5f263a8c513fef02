/*
 * Wire enum giving SUCCESS the int 0 and FAILURE the int 1, read back through findByValue.
 */
package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum ResultCode; values as its callers use them. */
public enum ResultCode implements TEnum {
    SUCCESS(0),
    FAILURE(1);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans every constant; values other than 0 and 1 return null.
     */
    public static ResultCode findByValue(int value) {
        for (ResultCode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
