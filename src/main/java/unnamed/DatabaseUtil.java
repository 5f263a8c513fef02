/*
 * Builds an SQL id filter for bulk deletes and reads or writes one column through ContentUtils.
 * The readers pass every argument to ContentUtils together with a fallback value. The writers wrap
 * their single value in a ContentValues and return ContentUtils.update's result.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Collection;

/**
 * Id clauses for bulk deletes, and single-value reads and writes through the ContentResolver.
 */
public final class DatabaseUtil {
    private DatabaseUtil() {
    }

    /** "_id IN (1,2,3)" for the ids, or null when there are none. */
    public static String buildIdClause(Collection<Long> ids) {
        // Null or empty input gives null rather than "_id IN ()". A ContentResolver selection of
        // null matches every row, so a caller must check for null before using the result in a
        // delete.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("_id IN (");
        boolean first = true;
        for (Long id : ids) {
            if (!first) {
                sb.append(',');
            }
            // Ids go into the text as literal numbers, not as selection arguments; for example {4,
            // 9} gives "_id IN (4,9)". A null element throws NullPointerException here on
            // unboxing.
            sb.append(id.longValue());
            first = false;
        }
        return sb.append(')').toString();
    }

    public static long getLong(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, long defaultValue) {
        return ContentUtils.getLong(context, uri, column, selection, selectionArgs, sortOrder, defaultValue);
    }

    public static String getString(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, String defaultValue) {
        return ContentUtils.getString(context, uri, column, selection, selectionArgs, sortOrder, defaultValue);
    }

    public static int setLong(Context context, Uri uri, String column, String selection, String[] selectionArgs, long value) {
        // The capacity is 1 because exactly one column is written. The return value is whatever
        // ContentUtils.update reports for the given selection.
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        return ContentUtils.update(context, uri, values, selection, selectionArgs);
    }

    public static int setInt(Context context, Uri uri, String column, String selection, String[] selectionArgs, int value) {
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        return ContentUtils.update(context, uri, values, selection, selectionArgs);
    }
}
