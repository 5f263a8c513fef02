package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

/**
 * Column reads through the ContentResolver for the artwork service.
 */
public final class ContentQueryHelper {
    private ContentQueryHelper() {
    }

    public interface IdCallback {
        void onId(long id);
    }

    public static String queryString(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, String defaultValue) {
        return ContentUtils.getString(context, uri, column, selection, selectionArgs, sortOrder, defaultValue);
    }

    /** _id to the column's value for every matching row; null when the query fails. */
    public static HashMap<Long, String> queryMap(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return ContentUtils.getIdToStringMap(context, uri, column, selection, selectionArgs, sortOrder);
    }

    /** Calls back with the id column of each matching row, in query order. */
    public static void forEachId(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder, IdCallback callback) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, sortOrder);
            while (c != null && c.moveToNext()) {
                callback.onId(c.getLong(0));
            }
        } finally {
            IoUtils.closeQuietly(c);
        }
    }
}
