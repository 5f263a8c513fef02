/*
 * True for null or the zero-length string; whitespace counts as content.
 */
package com.amazon.whisperlink.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
