/*
 * Defines a closed set of application states, each with an integer code, and lookups from a code
 * or from a constant name back to the shared constant. DialApplicationInfo writes a status as its
 * code and turns a received code back into a constant with findByValue.
 */
package com.amazon.whisperlink.service.dial;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class ApplicationStatus implements TEnum, Serializable {
    /**
     * Integer code returned by getValue. The constructor is private, so the six constants below
     * are the only instances this class creates.
     */
    private final int value;
    public static final ApplicationStatus ERROR = new ApplicationStatus(0);
    public static final ApplicationStatus RUNNING = new ApplicationStatus(5);
    public static final ApplicationStatus STARTING = new ApplicationStatus(4);
    public static final ApplicationStatus STOPPED = new ApplicationStatus(3);
    public static final ApplicationStatus NOT_INSTALLED = new ApplicationStatus(2);
    public static final ApplicationStatus UNKNOWN_APP = new ApplicationStatus(1);

    private ApplicationStatus(int i) {
        this.value = i;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    /**
     * Returns the constant for code i, or null for any code outside 0 to 5, so an unknown received
     * code gives null rather than an exception.
     */
    public static ApplicationStatus findByValue(int i) {
        switch (i) {
            case 0:
                return ERROR;
            case 1:
                return UNKNOWN_APP;
            case 2:
                return NOT_INSTALLED;
            case 3:
                return STOPPED;
            case 4:
                return STARTING;
            case 5:
                return RUNNING;
            default:
                return null;
        }
    }

    /**
     * Matches the exact, case-sensitive constant name. Because equals is called on the literal, a
     * null or unknown name returns null.
     */
    public static ApplicationStatus findByName(String name) {
        if ("ERROR".equals(name)) {
            return ERROR;
        }
        if ("UNKNOWN_APP".equals(name)) {
            return UNKNOWN_APP;
        }
        if ("NOT_INSTALLED".equals(name)) {
            return NOT_INSTALLED;
        }
        if ("STOPPED".equals(name)) {
            return STOPPED;
        }
        if ("STARTING".equals(name)) {
            return STARTING;
        }
        if ("RUNNING".equals(name)) {
            return RUNNING;
        }
        return null;
    }
}
