package com.amazon.whisperlink.util;

import org.apache.thrift.TEnum;

/** Thrift int fields used as bit sets of enum values. */
public class ThriftEnumBitFieldUtil {

    public static boolean contains(int bitField, TEnum value) {
        return value != null && (bitField & value.getValue()) == value.getValue();
    }
}
