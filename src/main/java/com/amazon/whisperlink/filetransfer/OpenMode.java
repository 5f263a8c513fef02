/*
 * Maps the two file open modes to their wire integers and back.
 */
package com.amazon.whisperlink.filetransfer;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum OpenMode; values as its callers use them. */
public enum OpenMode implements TEnum {
    READ(0),
    WRITE(1);

    private final int value;

    OpenMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans both constants in turn; an unknown integer such as 2 returns null rather than
     * throwing, so callers must check for null.
     */
    public static OpenMode findByValue(int value) {
        for (OpenMode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
