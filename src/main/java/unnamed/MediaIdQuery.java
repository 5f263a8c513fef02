/*
 * Converts playlists between provider rows and CloudFile records. Reading goes through query,
 * which fetches the matching playlist rows and fills each CloudFile's items with loadItems.
 * Writing goes through createLocalPlaylist or updateLocalPlaylist, and both end in replaceItems,
 * which rebuilds the member list in one batch and maps each ItemRef back to a library signature
 * through resolveSignature. The date helpers convert epoch milliseconds to and from fixed UTC
 * text.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.valreVel.providers.NGMediaStore;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Playlists as CloudFile records (name, dates, items by signature and file name) read from and
 * written to the provider, for the cloud and AirSync playlist sync; and the date text used in the
 * AirSync database.
 */
public final class MediaIdQuery {
    private static final String TAG = "MediaIdQuery";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private MediaIdQuery() {
    }

    // region dates

    /** "yyyy-MM-dd HH:mm:ss" in UTC, the form SQLite's datetime() uses; null for null. */
    public static String formatDate(Long millis) {
        if (millis == null) {
            return null;
        }
        // A new SimpleDateFormat is made on each call because the class is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(millis));
    }

    /** The inverse of formatDate; 0 for null or unreadable text. */
    public static long parseDate(String text) {
        if (text == null) {
            return 0L;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls over instead of failing, and text after a complete date is ignored rather than
            // rejected.
            return format.parse(text).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "bad date: " + text);
            return 0L;
        }
    }

    // endregion

    /** Lets the media scanner see a database file written for the desktop side. */
    public static void finishDatabase(Context context, File file) {
        // Does nothing when the file is missing. scanFile runs asynchronously with no callback, so
        // the scan may finish after this returns.
        if (file != null && file.exists()) {
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        }
    }

    // region reading

    public static Pair<Long, CloudFile> findByRemoteId(Context context, String remoteId) {
        // Only the first match is returned. Null means either that nothing matched or that the
        // query failed, since query returns null on error.
        List<Pair<Long, CloudFile>> found = query(context, "RemoteId=?", new String[]{remoteId});
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    public static List<Pair<Long, CloudFile>> findByName(Context context, String name) {
        // Only normal playlists match by name. Several can share a name, hence the list.
        return query(context, "Name=? AND Type=?", new String[]{name, String.valueOf(NGMediaStore.PlaylistType.Normal.getVal())});
    }

    public static List<Pair<Long, CloudFile>> findPlaylistsByName(Context context, String name) {
        return findByName(context, name);
    }

    public static Pair<Long, CloudFile> getCollectionPlaylist(Context context, long collectionId) {
        // Matches on _id with no Type filter, so a playlist of any type is returned.
        List<Pair<Long, CloudFile>> found = query(context, "_id=?", new String[]{String.valueOf(collectionId)});
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every matching row triggers a second query for its members, so N playlists cost N+1 provider
     * queries. Returns null on a null cursor or any exception, and an empty list when nothing
     * matches.
     */
    private static List<Pair<Long, CloudFile>> query(Context context, String selection, String[] args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NGMediaStore.Collection2.contentUri,
                    new String[]{"_id", "Name", "DateAdded", "DateModified"}, selection, args, null);
            if (c == null) {
                return null;
            }
            List<Pair<Long, CloudFile>> result = new ArrayList<>();
            while (c.moveToNext()) {
                long id = c.getLong(0);
                CloudFile file = new CloudFile();
                file.name = c.getString(1);
                file.dateCreated = c.getLong(2);
                file.dateModified = c.getLong(3);
                // An error while loading any one playlist's members reaches the catch below, which
                // makes the whole result null.
                file.items = loadItems(context, id);
                result.add(new Pair<>(id, file));
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "playlist query error", e);
            return null;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    /** Members in play order: the signature, and the file name of the local or remote path. */
    private static List<ItemRef> loadItems(Context context, long collectionId) {
        ArrayList<ItemRef> items = new ArrayList<>();
        Cursor c = null;
        try {
            // There is no catch here, so query errors go to the caller; a null cursor gives an
            // empty list.
            c = context.getContentResolver().query(NGMediaStore.Collection2.CollectionMembers.getMembersUri(collectionId),
                    new String[]{"Signature", "LocalPath", "RemotePath"}, null, null, "PlayOrder");
            while (c != null && c.moveToNext()) {
                ItemRef ref = new ItemRef();
                ref.s = c.getString(0);
                // RemotePath is used when present, and LocalPath only when RemotePath is null.
                // Either is cut to its last path segment, so /music/a/b.mp3 becomes b.mp3.
                ref.f = c.isNull(2) ? c.getString(1) : c.getString(2);
                if (ref.f != null) ref.f = new File(ref.f).getName();
                items.add(ref);
            }
        } finally {
            IoUtils.closeQuietly(c);
        }
        return items;
    }

    // endregion

    // region writing

    /** A new local playlist holding the cloud playlist's items; returns its id or -1. */
    public static long createLocalPlaylist(Context context, String remoteId, CloudFile cloudFile) {
        // A single timestamp serves as both dates when the cloud file lacks them.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("Name", cloudFile.name);
        values.put("SortName", cloudFile.name);
        values.put("Type", NGMediaStore.PlaylistType.Normal.getVal());
        if (remoteId != null) values.put("RemoteId", remoteId);
        values.put("DateAdded", cloudFile.dateCreated != null ? cloudFile.dateCreated : now);
        values.put("DateModified", cloudFile.dateModified != null ? cloudFile.dateModified : now);
        try {
            Uri uri = context.getContentResolver().insert(NGMediaStore.Collection2.contentUri, values);
            if (uri == null) {
                return -1L;
            }
            // The new id is read from the second path segment of the returned URI. A non-numeric
            // segment throws, and the outer catch then returns -1.
            long id = Long.parseLong(uri.getPathSegments().get(1));
            try {
                // No row values are passed, because the row was just inserted with all its fields.
                replaceItems(context, id, null, cloudFile);
            } catch (Exception e) {
                // unlinked first, so removing the half-made playlist does not trash the cloud one
                ContentValues unlink = new ContentValues();
                unlink.putNull("RemoteId");
                // If this update or the delete throws, that exception replaces the original one
                // and is the one the outer catch logs.
                context.getContentResolver().update(uri, unlink, null, null);
                context.getContentResolver().delete(uri, null, null);
                throw e;
            }
            return id;
        } catch (Exception e) {
            Log.e(TAG, "error creating playlist " + cloudFile.name, e);
            return -1L;
        }
    }

    /** Gives the local playlist the cloud playlist's name, dates and items. */
    public static boolean updateLocalPlaylist(Context context, String remoteId, long collectionId, CloudFile cloudFile) {
        // Name and SortName are always set and DateAdded is left unchanged; DateModified is set
        // only when the cloud file carries one.
        ContentValues values = new ContentValues();
        values.put("Name", cloudFile.name);
        values.put("SortName", cloudFile.name);
        if (remoteId != null) values.put("RemoteId", remoteId);
        if (cloudFile.dateModified != null) values.put("DateModified", cloudFile.dateModified);
        try {
            // The row update rides in the same batch as the member replacement, so both go through
            // one applyBatch call.
            replaceItems(context, collectionId, values, cloudFile);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error updating playlist " + cloudFile.name, e);
            return false;
        }
    }

    private static void replaceItems(Context context, long collectionId, ContentValues values, CloudFile cloudFile) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri membersUri = NGMediaStore.Collection2.CollectionMembers.getMembersUri(collectionId);
        // The order inside the batch matters: the member delete comes first, then the optional row
        // update, then the inserts, so the playlist ends with only the resolved items.
        ops.add(ContentProviderOperation.newDelete(membersUri).build());
        if (values != null) {
            ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.getCollectionUri(collectionId)).withValues(values).build());
        }
        // PlayOrder counts only the items that resolve, so skipped items leave no gaps: for items
        // A, B (unresolved) and C, A gets 0 and C gets 1.
        int playOrder = 0;
        if (cloudFile.items != null) {
            for (ItemRef ref : cloudFile.items) {
                String signature = resolveSignature(context, ref);
                if (signature == null) continue;
                ContentValues cv = new ContentValues();
                cv.put("Signature", signature);
                cv.put("PlayOrder", playOrder++);
                ops.add(ContentProviderOperation.newInsert(membersUri).withValues(cv).build());
            }
        }
        // Exceptions from applyBatch propagate to the two callers, which log them and report
        // failure.
        context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
    }

    /** The item's signature when that track is in the library, else a track with its file name. */
    private static String resolveSignature(Context context, ItemRef ref) {
        // A signature is kept when at least one library row has it.
        if (ref.s != null && ContentUtils.countMatches(context, NGMediaStore.Media.contentUri, "Signature=?", new String[]{ref.s}) > 0) {
            return ref.s;
        }
        if (ref.f != null) {
            // Names are compared without case. When f is present, this lookup's result, which may
            // be null, is final, and the item is then dropped by replaceItems.
            return ContentUtils.getString(context, NGMediaStore.Media.contentUri, "Signature", "FileName=? COLLATE NOCASE", new String[]{ref.f}, null, null);
        }
        // Reached only when f is null, so an s that matches no library row is still returned and
        // inserted as is; null comes back only when s is null too.
        return ref.s;
    }

    // endregion
}
