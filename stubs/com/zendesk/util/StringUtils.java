// Stand-in for Zendesk java-common's StringUtils (not served here).
package com.zendesk.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class StringUtils {
    public static final String EMPTY_STRING = "";

    private StringUtils() {
    }

    public static boolean hasLength(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isEmpty(String s) {
        return !hasLength(s);
    }

    public static List<String> fromCsv(String csv) {
        List<String> out = new ArrayList<>();
        if (!hasLength(csv)) return out;
        for (String part : csv.split(",")) {
            if (hasLength(part)) out.add(part.trim());
        }
        return out;
    }

    public static String toCsvString(Collection<?> items) {
        if (items == null) return EMPTY_STRING;
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (item == null) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(item);
        }
        return sb.toString();
    }

    public static String toCsvString(String... items) {
        return items == null ? EMPTY_STRING : toCsvString(Arrays.asList(items));
    }
}
