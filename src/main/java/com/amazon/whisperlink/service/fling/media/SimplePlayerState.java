/*
 * Maps eight player states to wire integers 0 through 7 and back, so status structs can send the
 * state as a 32-bit integer.
 */
package com.amazon.whisperlink.service.fling.media;

import org.apache.thrift.TEnum;

/** WhisperLink wire enum SimplePlayerState; values as its callers use them. */
public enum SimplePlayerState implements TEnum {
    NO_MEDIA(0),
    PREPARING_MEDIA(1),
    READY_TO_PLAY(2),
    PLAYING(3),
    PAUSED(4),
    SEEKING(5),
    DONE(6),
    ERROR(7);

    private final int value;

    SimplePlayerState(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans the constants in turn; values outside 0 to 7 yield null rather than an exception.
     */
    public static SimplePlayerState findByValue(int value) {
        for (SimplePlayerState v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
