/*
 * Reads one column through the ContentResolver, counts rows, updates values and rewrites ORDER BY
 * strings. Most readers go through the private query helper, which turns an exception into null; a
 * null cursor, no row or a NULL first cell then yields the fallback. Each method that opens a
 * cursor closes it in a finally block through IoUtils.closeQuietly.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One-column reads and writes through the ContentResolver, and ORDER BY helpers. Reads return
 * the given default (or null for lists and maps) when the query fails.
 */
public final class ContentUtils {
    private static final String TAG = "ContentUtils";

    private ContentUtils() {
    }

    /**
     * The projection holds only the asked column, which is why callers read index 0; a failure is
     * logged with the uri.
     */
    private static Cursor query(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Log.e(TAG, "query error: " + uri, e);
            return null;
        }
    }

    public static int getCount(Context context, Uri uri) {
        return countMatches(context, uri, null, null);
    }

    public static int countMatches(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            // A null projection asks for all columns; only the cursor's row count is used, and a
            // null cursor or any exception gives 0.
            c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            return c != null ? c.getCount() : 0;
        } catch (Exception e) {
            Log.e(TAG, "count error: " + uri, e);
            return 0;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    public static long getLong(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, long defaultValue) {
        Cursor c = query(context, uri, column, selection, selectionArgs, sortOrder);
        try {
            // moveToFirst is false on an empty cursor, and isNull keeps a NULL cell from being
            // read as a number; both give the default.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return defaultValue;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    public static int getInt(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, int defaultValue) {
        Cursor c = query(context, uri, column, selection, selectionArgs, sortOrder);
        try {
            // Same fallback rule as getLong, reading the cell as an int.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getInt(0);
            }
            return defaultValue;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    public static String getString(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, String defaultValue) {
        Cursor c = query(context, uri, column, selection, selectionArgs, sortOrder);
        try {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
            return defaultValue;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    public static ArrayList<Long> getLongs(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = query(context, uri, column, selection, selectionArgs, sortOrder);
        // A failed query gives null while a query with no rows gives an empty list, so callers can
        // tell the two apart.
        if (c == null) {
            return null;
        }
        try {
            ArrayList<Long> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
            return result;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    /**
     * Gives exactly what getLongs gives for the same arguments.
     */
    public static ArrayList<Long> queryIds(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return getLongs(context, uri, column, selection, selectionArgs, sortOrder);
    }

    public static ArrayList<String> getStrings(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = query(context, uri, column, selection, selectionArgs, sortOrder);
        if (c == null) {
            return null;
        }
        try {
            ArrayList<String> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
            return result;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    /** Maps the _id of each row to the given column. */
    public static HashMap<Long, String> getIdToStringMap(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        try {
            // _id is read at index 0 and the column at index 1; this method catches its own
            // exceptions, so a failure while stepping through rows also gives null.
            c = context.getContentResolver().query(uri, new String[]{"_id", column}, selection, selectionArgs, sortOrder);
            if (c == null) {
                return null;
            }
            HashMap<Long, String> result = new java.util.LinkedHashMap<>(); // keeps the rows in sortOrder
            while (c.moveToNext()) {
                // A repeated _id keeps its first place in the order but takes the later value.
                result.put(c.getLong(0), c.getString(1));
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "query error: " + uri, e);
            return null;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    /** Updates one column; returns the number of rows changed, 0 on error. */
    public static int update(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            return context.getContentResolver().update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "update error: " + uri, e);
            return 0;
        }
    }

    /**
     * Flips the direction of every clause of an ORDER BY: "a DESC, b" gives "a ASC, b DESC".
     */
    public static String reverseSortOrder(String sortOrder) {
        // A null order stays null, which leaves the row order to the provider.
        if (sortOrder == null) {
            return null;
        }
        String[] clauses = sortOrder.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < clauses.length; i++) {
            String clause = clauses[i].trim();
            String upper = clause.toUpperCase(java.util.Locale.US);
            // The upper-cased copy makes the test case-insensitive while the clause keeps its own
            // spelling; a clause with no direction counts as ascending, so "title COLLATE NOCASE"
            // gives "title COLLATE NOCASE DESC".
            if (upper.endsWith(" DESC")) {
                // Dropping the five characters of " DESC" (four for " ASC") leaves the column text
                // as written.
                clause = clause.substring(0, clause.length() - 5) + " ASC";
            } else if (upper.endsWith(" ASC")) {
                clause = clause.substring(0, clause.length() - 4) + " DESC";
            } else {
                clause = clause + " DESC";
            }
            // Clauses are rejoined with a comma and one space, whatever spacing the input used.
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(clause);
        }
        return sb.toString();
    }

    /**
     * Returns reverseSortOrder's result, so a descending clause comes back ascending: "a DESC"
     * gives "a ASC".
     */
    public static String toDescending(String sortOrder) {
        return reverseSortOrder(sortOrder);
    }
}
