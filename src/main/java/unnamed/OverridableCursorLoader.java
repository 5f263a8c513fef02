package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * Cursor loader whose background work goes through loadData: by default the query given to the
 * constructor (loadCursor); subclasses may return a cursor of their own.
 */
public class OverridableCursorLoader extends CursorLoader {

    public OverridableCursorLoader(Context context) {
        super(context);
    }

    public OverridableCursorLoader(Context context, Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public Object loadData() {
        return loadCursor();
    }

    public Cursor loadCursor() {
        return super.loadInBackground();
    }

    @Override
    public Cursor loadInBackground() {
        return (Cursor) loadData();
    }
}
