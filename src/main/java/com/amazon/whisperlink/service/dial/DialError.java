/*
 * Lists the error categories a DIAL failure can report. Each has an integer code that
 * DialException writes, and lookups turn a code or a name back into the constant.
 */
package com.amazon.whisperlink.service.dial;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class DialError implements TEnum, Serializable {
    private final int value;
    public static final DialError BAD_RESPONSE = new DialError(2);
    public static final DialError COMMUNICATION = new DialError(1);
    public static final DialError INTERNAL = new DialError(0);

    private DialError(int i) {
        this.value = i;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Unknown codes return null, so a DialException read with an unfamiliar code ends up with a
     * null error.
     */
    public static DialError findByValue(int i) {
        switch (i) {
            case 0:
                return INTERNAL;
            case 1:
                return COMMUNICATION;
            case 2:
                return BAD_RESPONSE;
            default:
                return null;
        }
    }

    /**
     * Case-sensitive; a null or unrecognized name yields null.
     */
    public static DialError findByName(String name) {
        if ("INTERNAL".equals(name)) {
            return INTERNAL;
        }
        if ("COMMUNICATION".equals(name)) {
            return COMMUNICATION;
        }
        if ("BAD_RESPONSE".equals(name)) {
            return BAD_RESPONSE;
        }
        return null;
    }
}
