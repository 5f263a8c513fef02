/*
 * Serves podcast, episode, subscription, search, directory and property data from a local SQLite
 * database through content URIs, and mirrors subscriptions and episode playback state to a
 * per-user Firestore collection. Each URI is matched to a code, which picks a table (primary for
 * writes, detail for reads) and an id-based selection, and the query, insert, update, delete,
 * batch, cleanup and sync paths hold one shared lock around their database work. Writes do not
 * notify observers directly: they add URIs to a pending set that a background handler thread
 * flushes after a short delay. The same thread runs orphan cleanup, artwork re-downloads and
 * Firestore uploads, while ArtworkTask instances on a single-thread ImageLoader fetch images and
 * write the saved path back through the resolver. The two listener classes apply remote Firestore
 * changes back into the provider and start PodcastUpdateService.
 */
package com.valreVel.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.podcast.PodcastUpdateService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.xml.sax.InputSource;

import unnamed.ArtworkUtils;
import unnamed.PremiumUtils;
import unnamed.WebserviceHelper;
import unnamed.ContentUtils;
import unnamed.CryptoUtils;
import unnamed.FileUtils;
import unnamed.IoUtils;
import unnamed.AppPrefs;
import unnamed.SqliteUtils;
import unnamed.VersionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import unnamed.ImageTask;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ErrorAction;
import unnamed.ImageLoaderConfig;

public class NGPodcastProvider extends ContentProvider {

    private static final Logger LOG = LoggerFactory.getLogger("NGPodcastProvider");

    /**
     * Message codes handled by messageCallback on the provider's background thread; a code without
     * a case there falls to the default branch and the message is reported as not handled.
     */
    private static final int MSG_NOTIFY_CHANGE = 1;
    private static final int MSG_CLEANUP = 2;
    private static final int MSG_DOWNLOAD_ARTWORK = 3;
    private static final int MSG_FIREBASE_SYNC = 4;
    private static final int MSG_APPLY_BATCH = 6;
    private static final int MSG_FIREBASE_EPISODES_UPDATE = 7;

    /**
     * Index 0 is the primary table that insert, update and delete write to; index 1 is the detail
     * table that query reads, chosen by getTableName through its primary flag.
     */
    private static final String[] TABLES_PODCASTS = new String[] {
        "Podcast",
        "PodcastDetail",
    };

    private static final String[] TABLES_EPISODES = new String[] {
        "Episode",
        "EpisodeDetail",
    };

    /**
     * Match codes returned by uriMatcher; they are only compared with each other, so they must
     * stay distinct, but their values carry no other meaning.
     */
    private final static int PODCASTS = 1;
    private final static int PODCAST_DETAILS = 2;

    private final static int PODCAST_EPISODES = 12;

    private final static int SUBSCRIPTION_PODCASTS = 3;
    private final static int DOWNLOADED_PODCASTS = 4;

    private final static int PODCAST_SUBSCRIPTIONS = 5;

    private final static int EPISODES = 6;
    private final static int EPISODE_DETAILS = 7;

    private final static int SUBSCRIPTIONS = 8;
    private final static int SUBSCRIPTION_DETAILS = 9;

    private final static int SEARCH_HISTORY = 17;
    private final static int SEARCH_HISTORY_DETAILS = 18;

    private final static int SEARCH_RESULTS = 10;

    private final static int DIRECTORY = 16;
    private final static int DIRECTORY_CATEGORY = 15;

    private final static int SEARCH_EPISODE_DETAILS = 11;

    private final static int PROPERTY_DETAILS = 19;

    private final static int RELATED_PODCASTS = 13;
    private final static int RELATED_PODCAST_DETAILS = 14;

    private static final UriMatcher uriMatcher;
    static {
        // With NO_MATCH as the root code, an unregistered path yields NO_MATCH; query throws on it
        // directly, and the write paths reach the IllegalStateException in getTableName instead.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "podcasts/subscribed", SUBSCRIPTION_PODCASTS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "podcasts/downloaded", DOWNLOADED_PODCASTS);
        // "#" matches only a numeric segment, so "podcasts/42/episodes" yields PODCAST_EPISODES
        // with "42" at path segment 1, which getSelectionForUri parses as the podcast id.
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "podcasts/#/episodes", PODCAST_EPISODES);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "podcasts/#/subscriptions", PODCAST_SUBSCRIPTIONS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "podcasts/#", PODCAST_DETAILS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "podcasts", PODCASTS);

        // "*" matches any single segment, so each search term becomes one episode-search URI,
        // served from the episode detail table with no id selection.
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "episodes/search/*", SEARCH_EPISODE_DETAILS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "episodes/#", EPISODE_DETAILS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "episodes", EPISODES);

        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "subscriptions/#", SUBSCRIPTION_DETAILS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "subscriptions", SUBSCRIPTIONS);

        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "directory/categories", DIRECTORY_CATEGORY);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "directory", DIRECTORY);

        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "searchhistory/#", SEARCH_HISTORY_DETAILS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "searchhistory", SEARCH_HISTORY);

        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "propertyforkey", PROPERTY_DETAILS);
        // The key-less form also matches PROPERTY_DETAILS; for it getLastPathSegment returns
        // "propertyforkey" itself, so a query filters on Key='propertyforkey'.
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "propertyforkey/*", PROPERTY_DETAILS);

        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "relatedpodcasts", RELATED_PODCASTS);
        uriMatcher.addURI(NGPodcastStore.AUTHORITY, "relatedpodcasts/#", RELATED_PODCAST_DETAILS);
    }

    /**
     * Created in onCreate; every message posted here runs one at a time on handlerThread, so
     * notification flushes, cleanup and uploads never overlap each other.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * Pending notification URIs stored as strings so that repeated writes to the same URI collapse
     * into one notifyChange; every access synchronizes on the set itself, both when adding and
     * when flushing.
     */
    private HashSet<String> pendingUris = new HashSet<String>();

    /**
     * Queue that runs ArtworkTask downloads; insert and update add tasks to it, as does the
     * artwork message after a schema upgrade.
     */
    private ImageLoader artworkCache = null;

    @Override
    public boolean onCreate() {
        // The thread must be started before its looper is taken, or getLooper would block until it
        // starts; messageCallback is a field initializer, so it is ready by the time onCreate
        // runs.
        handlerThread = new HandlerThread("NGPodcastProvider");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), messageCallback);

        // One worker thread means artwork tasks run one after another; the retry count has no
        // effect on ArtworkTask because its onRetry always cancels.
        ImageLoaderConfig.Builder builder =
            new ImageLoaderConfig.Builder(getContext())
                .threadCount(1)
                .maxRetries(3)
                .timeout(3)
                .maxCacheSize(120);

        artworkCache = new ImageLoader(builder.build());
        // The database is not opened here; getDatabaseHelper creates the helper on the first
        // database access, inside whichever method takes the lock first.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Unlike the write paths, query rejects an unknown URI up front with its own message
        // rather than failing inside table lookup.
        int matchedId = uriMatcher.match(uri);
        if (matchedId == UriMatcher.NO_MATCH)
            throw new IllegalStateException("failed to match uri=" + uri.toString());

        // The tracking builder records whether a where clause was already appended, so
        // applyWhereClause can decide between starting a clause and joining with AND.
        WhereTrackingQueryBuilder builder = new WhereTrackingQueryBuilder();
        String  groupBy = null;
        String having = null;
        Cursor cursor = null;

        // The "limit" query parameter is passed as the SQL LIMIT; when it is absent the value is
        // null and all matching rows are returned.
        String limit = uri.getQueryParameter("limit");

        switch (matchedId) {
            case SUBSCRIPTION_PODCASTS:
                // The subscribed list keeps any podcast that is subscribed, downloaded or still
                // downloading, using count columns available in the detail table.
                builder.appendWhere("(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)");
                break;
            case DOWNLOADED_PODCASTS:
                builder.appendWhere("DownloadedCount> 0");
                break;
            case DIRECTORY_CATEGORY:
                // Categories come from a fixed in-memory cursor; no database is opened and no
                // notification URI is set, so observers of this URI are never refreshed.
                return buildCategoryCursor();
            case PROPERTY_DETAILS:
                // Builds "Key=" followed by the escaped last segment; for "propertyforkey/theme"
                // the builder holds Key='theme', with quotes added by the escaping.
                builder.appendWhere("Key=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
        }

        // Reads always use the detail table; for "podcasts/7" the builder targets PodcastDetail
        // and applyWhereClause then adds "(_id==7)".
        builder.setTables(getDetailTableName(matchedId));
        applyWhereClause(builder, getSelectionForUri(uri, matchedId));

        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase2();
            // A null database means opening failed and getDatabase already logged it; the method
            // then returns a null cursor rather than throwing.
            if (db != null) {
                cursor = builder.query(db, projection, selection, selectionArgs,
                        groupBy, having, sortOrder, limit);
                if (cursor != null) {
                    // Registers the cursor for the requested URI, so the delayed notifyChange
                    // flush for that URI makes observers re-query.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }
        }

        // Serving the subscribed list triggers a one-time Firestore upload when hasTwistPass
        // holds, a user is signed in and the sync flag is unset; removing the pending message
        // first means several queries within one second start only one sync.
        if (matchedId == SUBSCRIPTION_PODCASTS) {
            Context context = getContext();
            if (PremiumUtils.hasTwistPass(context)) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    boolean synced = AppPrefs.getBoolean(context, "FirebasePodcastsSync", false);
                    if (!synced) {
                        handler.removeMessages(MSG_FIREBASE_SYNC);
                        handler.sendEmptyMessageDelayed(MSG_FIREBASE_SYNC, 1000);
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Caches podcast artwork in background.
     */
    public static class ArtworkTask extends ImageTask {

        /**
         * Row id of the podcast whose ArtworkPath is written once the image is saved.
         */
        private long mPodcastId;
        /**
         * The image URL this task downloads; it is also compared with any URL found in the feed
         * when the download fails.
         */
        private String mArtworkUri;

        public ArtworkTask(long podcastId, String artworkUri) {
            // Each task carries its own podcast id and URL, so the loader can hold several queued
            // tasks for different podcasts at once.
            super(new ImageOptions(0).build());
            mPodcastId = podcastId;
            mArtworkUri = artworkUri;
        }

        @Override
        public void execute() throws IOException {
            // As a static nested class this task cannot reach the provider instance, so the
            // context comes from the ImageTask base and all database writes go through the content
            // resolver.
            Context context = getContext();
            try {
                // A FileNotFoundException from the image download, such as an HTTP 404 on the
                // artwork URL, triggers a fallback that re-reads the feed to look for a different
                // image URL.
                saveArtwork(context);
            }
            catch (FileNotFoundException e) {
                Uri uri = NGPodcastStore.Podcasts.getPodcastUri(mPodcastId);
                // The feed URL is read back through the provider using the podcast's content URI.
                String feedUrl = ContentUtils.getString(context, uri, "FeedUrl", null, null, null, null);
                WebserviceHelper helper = new WebserviceHelper(context, feedUrl);
                // Follows at most three redirects; a null or failed response ends the task without
                // any update.
                WebserviceHelper.WebserviceResponse response = helper.setMaxRedirects(3).get();
                if (response != null && response.isSuccess()) {
                    String feedXml = response.getText();
                    String artworkUri = null;
                    try {
                        SyndFeedInput feedInput = new SyndFeedInput();
                        InputSource inputSource = new InputSource(feedUrl);
                        SyndFeed syndFeed = feedInput.build(new StringReader(feedXml));
                        // The first foreign-markup element named "image" with an href attribute is
                        // preferred; only when that yields nothing is the feed's standard image
                        // URL used.
                        List<Element> marks = syndFeed.getForeignMarkup();
                        if (marks != null) {
                            for (Element mark : marks) {
                                if ("image".equals(mark.getName())) {
                                    artworkUri = mark.getAttributeValue("href");
                                    break;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(artworkUri)) {
                            SyndImage image = syndFeed.getImage();
                            if (image != null) {
                                artworkUri = image.getUrl();
                            }
                        }
                    }
                    catch (Exception e1) {
                        Log.e("NGPodcastProvider", "error parsing " + feedUrl, e1);
                    }
                    // Writing only a URL that differs from the failing one avoids re-queuing the
                    // same download; when this URI matches "podcasts/#", update() sees the changed
                    // ImageUri and queues a fresh ArtworkTask for it.
                    if (!TextUtils.isEmpty(artworkUri) && !artworkUri.equals(mArtworkUri)) {
                        ContentValues values = new ContentValues(1);
                        values.put("ImageUri", artworkUri);
                        context.getContentResolver().update(uri, values, null, null);
                    }
                }
            }
        }

        /**
         * Decodes the whole image, saves it at the configured sizes under a new random UUID file
         * name, then points the podcast row at that file; the random name keeps the new file from
         * overwriting the one the row still references.
         */
        private void saveArtwork(Context context) throws IOException {
            InputStream in = null;
            Bitmap bitmap = null;
            try {
                in = new URL(mArtworkUri).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                String uniqueId = UUID.randomUUID().toString();
                File file = ArtworkUtils.ArtworkFetcher.getArtworkFile(context, uniqueId);
                ArtworkUtils.ArtworkFetcher.ArtworkSaveResult saveResult = ArtworkUtils.ArtworkFetcher.saveBitmapAtSizes(bitmap, file, ArtworkUtils.ArtworkFetcher.getArtworkSizes(context));
                if (saveResult != null && saveResult.isSaved()) {
                    Uri uri = NGPodcastStore.Podcasts.getPodcastUri(mPodcastId);
                    // The previous path is read before the update, so that file can be removed
                    // once the row refers to the new one.
                    String lastArtworkPath = ContentUtils.getString(context, uri, "ArtworkPath", null, null, null, null);
                    ContentValues values = new ContentValues(1);
                    values.put("ArtworkPath", file.getPath());
                    int rowsUpdated = context.getContentResolver().update(uri, values, null, null);
                    // The old file is deleted only when exactly one row was updated, so a podcast
                    // row that no longer exists leaves the previous file in place.
                    if (rowsUpdated == 1) {
                        Log.d("NGPodcastProvider", "saved artwork for " + mPodcastId + " : " + mArtworkUri);
                        if (!TextUtils.isEmpty(lastArtworkPath)) {
                            FileUtils.deleteFileByPath(lastArtworkPath);
                        }
                    }
                }
                else {
                    Log.e("NGPodcastProvider", "error saving artwork for " + mPodcastId);
                }
            }
            catch (OutOfMemoryError e) {
                Log.e("NGPodcastProvider", "oom downloading artwork", e);
            }
            finally {
                IoUtils.closeQuietly(in);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }


        /**
         * Cancelling on every failure means the loader makes no further attempt for this task
         * after the first error.
         */
        @Override
        public ErrorAction onRetry(Throwable throwable, int failureCount, int maxRetryCount) {
            return ErrorAction.CANCEL;
        }

        @Override
        public void onError(int i, Throwable throwable) {
        }

        @Override
        public void onFinished() {
        }
    }

    /**
     * Runs the whole batch in one transaction under the lock; each operation calls back into
     * insert, update or delete, which take the same lock again, and that works because Java
     * monitors are reentrant on the same thread.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] results = null;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase2();
            if (db != null) {
                db.beginTransaction();
                try {
                    results =  super.applyBatch(operations);
                    db.setTransactionSuccessful();
                }
                catch (Exception e) {
                    Log.e("NGPodcastProvider", "applyBatch error", e);
                }
                finally {
                    db.endTransaction();
                }
            }
        }
        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int recordsInserted = 0;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase2();
            if (db != null) {
                db.beginTransaction();
                try {
                    int l = values.length;
                    for (int i = 0; i < l; i++) {
                        // Notifications and Firestore or artwork work scheduled by insertRecord
                        // are started per row, before the transaction commits.
                        Uri insertUri = insertRecord(db, uri, values[i]);
                        if (insertUri != null) {
                            recordsInserted++;
                        }
                    }
                    db.setTransactionSuccessful();
                }
                catch (Exception e) {
                    Log.e("NGPodcastProvider", "bulkInsert error", e);
                    recordsInserted = 0;
                }
                finally {
                    db.endTransaction();
                }
            }
        }

        return recordsInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri insertUri = null;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase2();
            if (db != null) {
                try {
                    insertUri = insertRecord(db, uri, initialValues);
                }
                catch (Exception e) {
                    Log.e("NGPodcastProvider", "insert error", e);
                }
            }
        }
        return insertUri;
    }

    /**
     * Modifies the caller's ContentValues in place: SearchId is removed and Title may be split
     * into Title and TitlePrefix before the row is written.
     */
    private Uri insertRecord(SQLiteDatabase db, Uri uri, ContentValues initialValues) {
        ContentValues values = initialValues;
        int matchedId = uriMatcher.match(uri);
        Long searchId = null;
        if (matchedId == PODCASTS && values.containsKey("SearchId")) {
            // SearchId must be stored as a Long, because it is cast directly; any other type
            // throws ClassCastException, which insert catches and turns into a null result.
            searchId = (Long)values.get("SearchId");
            values.remove("SearchId");
        }
        normalizeTitle(matchedId, values, titleParts);

        String table = getPrimaryTableName(matchedId);
        long rowId = db.insert(table, null, values);
        if (rowId != -1) {
            if (searchId != null) {
                // Links the new podcast to its search: SearchId 3 with new row 42 writes
                // SearchResult(SearchId=3, PodcastId=42), since the DIRECTORY primary table is
                // SearchResult.
                ContentValues searchResultValues = new ContentValues(2);
                searchResultValues.put("SearchId", searchId);
                searchResultValues.put("PodcastId", rowId);
                db.insert(getPrimaryTableName(DIRECTORY), null, searchResultValues);
            }
            if (matchedId == PODCASTS) {
                // A new podcast with a non-empty ImageUri has its artwork downloaded in the
                // background as soon as the row exists.
                String imageUri = values.getAsString("ImageUri");
                if (!TextUtils.isEmpty(imageUri)) {
                    ArtworkTask artworkTask = new ArtworkTask(rowId, imageUri);
                    artworkCache.enqueue(artworkTask);
                }
            }
            else if (matchedId == SUBSCRIPTIONS) {
                // A new subscription uploads its podcast's feed URL to Firestore; getFeedUrl reads
                // it through the same database handle, so the lock need not be re-entered.
                Long podcastId = values.getAsLong("PodcastId");
                if (podcastId != null) {
                    saveRemotePodcast(db, podcastId);
                }
            }
        }
        else {
            return null;
        }

        // The new row id is appended to the request URI: an insert on "podcasts" that yields row
        // 42 returns "podcasts/42".
        Uri insertUri = ContentUris.withAppendedId(uri, rowId);

        // Passing true makes subscription inserts also refresh the podcast and directory lists,
        // whose counts depend on subscriptions.
        notifyChanges(uri, matchedId, true);
        notifyPodcastChange(matchedId, values);

        return insertUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {

        // Podcast rows cannot be deleted through the provider; cleanupOrphans removes them once
        // nothing references them.
        int matchedId = uriMatcher.match(uri);
        if (matchedId == PODCASTS || matchedId == PODCAST_DETAILS) {
            throw new UnsupportedOperationException("delete not supported for: " + uri);
        }

        String table = getPrimaryTableName(matchedId);

        // The URI selection is ANDed with the caller's clause, which is wrapped in parentheses so
        // an OR inside it cannot widen the match: "subscriptions/5" with "a=1 OR b=2" becomes
        // "_id==5 AND (a=1 OR b=2)".
        String uriSelection = getSelectionForUri(uri, matchedId);
        if (uriSelection != null) {
            if (where == null) {
                where = uriSelection;
            }
            else {
                where = uriSelection + " AND (" + where + ")";
            }
        }

        int count = 0;
        ArrayList<String> deletedImages = null;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase2();
            if (db == null) {
                return count;
            }
            if (matchedId == PODCASTS || matchedId == PODCAST_DETAILS) {
                Cursor cursor = null;
                try {
                    String detailsTableName =  getDetailTableName(matchedId);
                    cursor = db.query(detailsTableName, new String[]{ "ArtworkPath" }, where, selectionArgs, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        deletedImages = new ArrayList<String>();
                        while (cursor.moveToNext()) {
                            if (!cursor.isNull(0)) {
                                deletedImages.add(cursor.getString(0));
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("NGPodcastProvider", "error deleting images", e);
                }
                finally {
                    IoUtils.closeQuietly(cursor);
                }
            }
            else if (matchedId == PODCAST_SUBSCRIPTIONS) {
                // For "podcasts/#/subscriptions" the Firestore copy is removed first, while the
                // feed URL can still be read; the remote delete completes asynchronously after the
                // local rows are gone.
                String podcastId = uri.getPathSegments().get(1);
                deleteRemotePodcast(db, Long.parseLong(podcastId));
            }
            count = db.delete(table, where, selectionArgs);
            Log.d("NGPodcastProvider", "deleted " + count + " rows from " + table + ": " + where);
        }

        if (count > 0) {
            // Deleting search history schedules cleanupOrphans, which removes podcasts left with
            // no subscription, download, search result or featured flag.
            if (matchedId == SEARCH_HISTORY) {
                scheduleCleanup();
            }
            // Image files are removed only after the rows are deleted and the lock is released,
            // and only when at least one row was deleted.
            if (deletedImages != null) {
                for (String imagePath: deletedImages) {
                    FileUtils.deleteFileByPath(imagePath);
                }
            }
            notifyChanges(uri, matchedId, true);
            // Podcast-level deletions also refresh the episode list, since episode rows are shown
            // alongside their podcast.
            notifyPodcastsChanged(matchedId, where, selectionArgs);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        int matchedId = uriMatcher.match(uri);

        // Uses a fresh two-element array, because this call runs before the lock is taken and so
        // cannot share the titleParts field.
        normalizeTitle(matchedId, values, new String[2]);

        String table = getPrimaryTableName(matchedId);

        String uriSelection = getSelectionForUri(uri, matchedId);
        if (uriSelection != null) {
            if (where == null) {
                where = uriSelection;
            }
            else {
                where = uriSelection + " AND (" + where + ")";
            }
        }

        if (matchedId == PROPERTY_DETAILS) {
            // The property key from the last path segment is escaped and ANDed in front of any
            // caller clause; "propertyforkey/theme" with no clause updates only rows where
            // Key='theme'.
            String keySelection = "Key=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
            if (where != null) {
                where = keySelection + " AND (" + where + ")";
            }
            else {
                where = keySelection;
            }
        }

        // FromCloud marks updates that come from EpisodeListener; it is removed so it is not
        // written as a column, and it suppresses echoing those changes back to Firestore.
        Boolean fromCloud = values.getAsBoolean("FromCloud");
        values.remove("FromCloud");

        int count = 0;
        boolean artworkChanged = false;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase2();
            if (db == null) {
                return count;
            }

            // The stored ImageUri is compared before the update overwrites it; a null stored value
            // or any difference marks the artwork as changed.
            if (matchedId == PODCAST_DETAILS && values.containsKey("ImageUri")) {
                Cursor cursor = null;
                try {
                    final String detailsTableName =  getDetailTableName(matchedId);
                    cursor = db.query(detailsTableName, new String[]{ "ImageUri" }, where, whereArgs, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String currentImageUri = cursor.getString(0);
                        if (currentImageUri == null || !currentImageUri.equals(values.getAsString("ImageUri"))) {
                            artworkChanged = true;
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("NGPodcastProvider", "error getting imageUri", e);
                }
                finally {
                    IoUtils.closeQuietly(cursor);
                }
            }

            count = db.update(table, values, where, whereArgs);
        }

        if (count > 0) {
            // Artwork is re-fetched only when a single podcast row changed; the id comes from path
            // segment 1, which exists because the match was "podcasts/#".
            if (artworkChanged && count == 1) {
                String imageUri = values.getAsString("ImageUri");
                String podcastId = uri.getPathSegments().get(1);
                ArtworkTask artworkTask = new ArtworkTask(Long.parseLong(podcastId), imageUri);
                artworkCache.enqueue(artworkTask);
            }
            // Local changes to rating or play positions are uploaded on the handler thread; the
            // where clause, its arguments and the values travel in an Object[] in that order, and
            // handleMessage unpacks them by the same indexes.
            if ((matchedId == EPISODES || matchedId == EPISODE_DETAILS) && (fromCloud == null || !fromCloud)) {
                if (values.containsKey("Rating") ||
                        values.containsKey("LastPlayPosition") ||
                        values.containsKey("FurthestPlayPosition")) {

                    Object[] data = new Object[3];
                    data[0] = where;
                    data[1] = whereArgs;
                    data[2] = values;
                    handler.sendMessage(handler.obtainMessage(MSG_FIREBASE_EPISODES_UPDATE, data));
                }
            }

            // Passing false keeps subscription updates from refreshing the podcast and directory
            // lists, unlike inserts and deletes.
            notifyChanges(uri, matchedId, false);
        }
        return count;
    }

    /**
     * Each call restarts the 500 ms delay, so several deletes in quick succession trigger a single
     * cleanup pass.
     */
    private void scheduleCleanup() {
        handler.removeMessages(MSG_CLEANUP);
        handler.sendEmptyMessageDelayed(MSG_CLEANUP, 500);
    }

    /**
     * Runs on the handler thread while holding the lock, so provider writes cannot change podcast
     * rows between the select and the delete that reuse the same predicate.
     */
    private void cleanupOrphans() {
        Cursor cursor = null;
        synchronized (lock) {
            try {
                SQLiteDatabase db = getWritableDatabase2();
                if (db == null) {
                    return;
                }

                String podcastTable = getDetailTableName(PODCASTS);
                // Orphans are podcasts with no subscription, download or in-progress download, no
                // search results and no featured flag, read from the detail table where those
                // counts are available.
                cursor = db.query(podcastTable, new String[] { "_id" },
                    "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0))" +
                        " AND SearchResultCount=0" +
                        " AND Featured=0",
                    null, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    ArrayList<Long> deletedPodcasts = new ArrayList<Long>();
                    while (cursor.moveToNext()) {
                        long podcastId = cursor.getLong(0);

                        deletedPodcasts.add(podcastId);

                        String []whereArgs = new String[] {
                                String.valueOf(podcastId)
                        };

                        Cursor cursor2 = null;
                        try {
                            // Episode ids are collected before the delete so each removed
                            // episode's URI can still be scheduled for notification afterwards.
                            cursor2 = db.query(getPrimaryTableName(EPISODES),
                                    new String[] { "_id" }, "PodcastId=?", whereArgs, null, null, null);
                            if (cursor2 != null) {
                                if (cursor2.getCount() > 0) {
                                    ArrayList<Long> episodeIds = new ArrayList<Long>();
                                    while (cursor2.moveToNext()) {
                                        long episodeId = cursor2.getLong(0);
                                        episodeIds.add(episodeId);
                                    }
                                    db.delete(getPrimaryTableName(EPISODES), "PodcastId=?", whereArgs);
                                    for (Long episodeId : episodeIds) {
                                        scheduleNotify(NGPodcastStore.Episodes.getEpisodeUri(episodeId));
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Log.e("NGPodcastProvider", "episodes cleanup error", e);
                        }
                        finally {
                            IoUtils.closeQuietly(cursor2);
                        }

                        // An orphaned podcast should have no subscription rows, so removing any
                        // here is logged as a warning before its podcast row goes.
                        int rowsDeleted = db.delete(getPrimaryTableName(SUBSCRIPTIONS), "PodcastId=?", whereArgs);

                        if (rowsDeleted > 0) {
                            Log.w("NGPodcastProvider", "podcast(s) deleted while still having active subscriptions");
                        }
                    }

                    db.delete(podcastTable, "(NOT (SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0))" +
                            " AND SearchResultCount=0" +
                            " AND Featured=0", null);

                    // Notifications are scheduled only after all deletes, one per removed podcast
                    // URI, and flushed later by the notify message.
                    for (Long podcastId : deletedPodcasts) {
                        scheduleNotify(NGPodcastStore.Podcasts.getPodcastUri(podcastId));
                    }
                }
            }
            catch (Exception e) {
                Log.e("NGPodcastProvider", "podcasts cleanup error", e);
            }
            finally {
                IoUtils.closeQuietly(cursor);
            }
        }
    }

    /**
     * The column order _id, Icon, Name must match the three values in each row; rows appear to
     * clients in the order added.
     */
    private Cursor buildCategoryCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "Icon", "Name" });
        // rows: category id, icon drawable id, name string id
        cursor.addRow(new Integer[] { 1301, 2131231425, 2131755612 });
        cursor.addRow(new Integer[] { 1321, 2131231426, 2131755613 });
        cursor.addRow(new Integer[] { 1303, 2131231427, 2131755614 });
        cursor.addRow(new Integer[] { 1304, 2131231429, 2131755616 });
        cursor.addRow(new Integer[] { 1323, 2131231430, 2131755617 });
        cursor.addRow(new Integer[] { 1325, 2131231431, 2131755618 });
        cursor.addRow(new Integer[] { 1307, 2131231432, 2131755619 });
        cursor.addRow(new Integer[] { 1305, 2131231433, 2131755620 });
        cursor.addRow(new Integer[] { 1310, 2131231435, 2131755622 });
        cursor.addRow(new Integer[] { 1311, 2131231436, 2131755623 });
        cursor.addRow(new Integer[] { 1314, 2131231437, 2131755624 });
        cursor.addRow(new Integer[] { 1315, 2131231438, 2131755625 });
        cursor.addRow(new Integer[] { 1324, 2131231428, 2131755615 });
        cursor.addRow(new Integer[] { 1316, 2131231439, 2131755626 });
        cursor.addRow(new Integer[] { 1318, 2131231440, 2131755627 });
        cursor.addRow(new Integer[] { 1309, 2131231434, 2131755621 });
        return cursor;
    }

    /**
     * Maps a match code to a table: PODCAST_DETAILS gives Podcast when primary and PodcastDetail
     * otherwise, while codes such as SUBSCRIPTIONS give the same table either way; any other code,
     * including NO_MATCH, throws.
     */
    private static String getTableName(int matchedId, boolean primary) {
        switch (matchedId) {
            case PODCASTS:
            case PODCAST_DETAILS:
            case DOWNLOADED_PODCASTS:
            case SUBSCRIPTION_PODCASTS:
                return primary? TABLES_PODCASTS[0] : TABLES_PODCASTS[1];
            case PODCAST_SUBSCRIPTIONS:
            case SUBSCRIPTION_DETAILS:
            case SUBSCRIPTIONS:
            case SEARCH_RESULTS:
                return "Subscription";
            case EPISODES:
            case EPISODE_DETAILS:
            case SEARCH_EPISODE_DETAILS:
            case PODCAST_EPISODES:
                return primary? TABLES_EPISODES[0] : TABLES_EPISODES[1];

            case RELATED_PODCASTS:
            case RELATED_PODCAST_DETAILS:
                return "RelatedPodcasts";
            case DIRECTORY_CATEGORY:
                return "Category";
            case DIRECTORY:
                return primary? "SearchResult" : "SearchResultDetail";
            case SEARCH_HISTORY:
            case SEARCH_HISTORY_DETAILS:
                return "SearchHistory";
            case PROPERTY_DETAILS:
                return "PropertyRecord";
        }

        throw new IllegalStateException("no table for match=" + matchedId);
    }

    private static String getDetailTableName(int matchedId) {
        return getTableName(matchedId, false);
    }

    private static String getPrimaryTableName(int matchedId) {
        return getTableName(matchedId, true);
    }

    /**
     * Builds an id-based selection from path segment 1; Long.parseLong ensures only digits are
     * concatenated into the SQL and throws NumberFormatException otherwise, and codes without an
     * id segment return null.
     */
    private String getSelectionForUri(Uri uri, int matchedId) {
        String where = null;
        switch (matchedId) {
            case PODCAST_DETAILS:
            case PODCAST_SUBSCRIPTIONS:
            case EPISODE_DETAILS:
            case SUBSCRIPTION_DETAILS:
            case PODCAST_EPISODES:
            case RELATED_PODCAST_DETAILS:
                String id = uri.getPathSegments().get(1);
                long lval = Long.parseLong(id);
                switch (matchedId) {
                    case PODCAST_EPISODES:
                    case PODCAST_SUBSCRIPTIONS:
                        where = "PodcastId = " + lval;
                        break;
                    case PODCAST_DETAILS:
                    case EPISODE_DETAILS:
                    case SUBSCRIPTION_DETAILS:
                        where = "_id==" + lval;
                        break;
                    case RELATED_PODCAST_DETAILS:
                        where = "(Podcast1Id = " + lval + " OR "  +  "Podcast2Id = " + lval + ")";
                        break;
                }
                break;
        }
        return where;
    }

    /**
     * A null selection adds nothing; otherwise "_id==7" becomes "(_id==7)" as the first clause, or
     * is joined as " AND (_id==7)" after an earlier appendWhere.
     */
    private static void applyWhereClause(WhereTrackingQueryBuilder builder, String where) {
        if (where == null) {
            return;
        }
        where = (builder.hasWhereClause()? " AND (" : "(") + where + ")";
        builder.appendWhere(where);
    }

    /**
     * Shared scratch array for normalizeTitle, reused by insert and bulkInsert, which fill it
     * while holding the lock. update calls normalizeTitle before taking the lock, with its own array.
     */
    private final String[] titleParts = new String[2];

    /**
     * Only podcast and episode codes are handled; when matchesTitleParts returns true, element 1
     * replaces Title and element 0 is written to TitlePrefix, and otherwise the values are left
     * unchanged.
     */
    private static void normalizeTitle(int matchedId, ContentValues values, String[] titleParts) {
        String titleColumn = null;
        String prefixColumn = null;

        if (matchedId == PODCASTS || matchedId == PODCAST_DETAILS ||
            matchedId == EPISODES || matchedId == EPISODE_DETAILS) {
            titleColumn = "Title";
            prefixColumn = "TitlePrefix";
        }

        if (titleColumn != null && prefixColumn != null) {
            if (values.containsKey(titleColumn)) {
                String title = values.getAsString(titleColumn);
                if (VersionUtils.matchesTitleParts(title, titleParts)) {
                    values.put(titleColumn, titleParts[1]);
                    values.put(prefixColumn, titleParts[0]);
                }
            }
        }
    }

    /**
     * Adds the URI to the pending set, where duplicates are ignored, then restarts the 250 ms
     * timer, so a burst of writes is flushed once, 250 ms after the last scheduled URI.
     */
    private void scheduleNotify(Uri uri) {
        synchronized (pendingUris) {
            String uriString = uri.toString();
            if (!pendingUris.contains(uriString)) {
                pendingUris.add(uriString);
            }
        }
        handler.removeMessages(MSG_NOTIFY_CHANGE);
        handler.sendEmptyMessageDelayed(MSG_NOTIFY_CHANGE, 250);
    }

    /**
     * Detail cases fall through to their list case, so an update on "podcasts/42" notifies that
     * URI plus the podcast list and directory; related-podcast and property changes notify
     * nothing.
     */
    private void notifyChanges(Uri uri, int matchedId, boolean updateWasRequested) {
        switch (matchedId) {
            case PODCAST_DETAILS:
                scheduleNotify(uri);
                // break is intentionally omitted
            case PODCASTS:
                scheduleNotify(NGPodcastStore.Podcasts.getPodcastsUri());
                scheduleNotify(NGPodcastStore.Directory.getDirectoryUri());
                break;
            case EPISODES:
                scheduleNotify(NGPodcastStore.Episodes.getContentUri());
                scheduleNotify(NGPodcastStore.Podcasts.getPodcastsUri());
                scheduleNotify(NGPodcastStore.Directory.getDirectoryUri());
                break;
            case EPISODE_DETAILS:
            case PODCAST_EPISODES:
                scheduleNotify(uri);
                scheduleNotify(NGPodcastStore.Episodes.getContentUri());
                scheduleNotify(NGPodcastStore.Podcasts.getPodcastsUri());
                scheduleNotify(NGPodcastStore.Directory.getDirectoryUri());
                break;
            case SUBSCRIPTION_DETAILS:
            case PODCAST_SUBSCRIPTIONS:
                scheduleNotify(uri);
                // break is intentionally omitted
            case SUBSCRIPTIONS:
                scheduleNotify(NGPodcastStore.Subscriptions.getSubscriptionsUri());
                if (updateWasRequested) {
                    scheduleNotify(NGPodcastStore.Podcasts.getPodcastsUri());
                    scheduleNotify(NGPodcastStore.Directory.getDirectoryUri());
                }
                break;
            case SEARCH_HISTORY:
            case SEARCH_HISTORY_DETAILS:
                scheduleNotify(NGPodcastStore.Directory.getDirectoryUri());
                break;
        }
    }

    /**
     * After an insert, an episode or subscription carrying PodcastId also notifies that podcast's
     * URI, so its counts refresh in views of that single podcast.
     */
    private void notifyPodcastChange(int matchedId, ContentValues values) {
        switch (matchedId) {
            case EPISODES:
                if (values.containsKey("PodcastId")) {
                    scheduleNotify(NGPodcastStore.Podcasts.getPodcastUri(values.getAsLong("PodcastId").longValue()));
                }
                break;
            case SUBSCRIPTIONS: {
                if (values.containsKey("PodcastId")) {
                    scheduleNotify(NGPodcastStore.Podcasts.getPodcastUri(values.getAsLong("PodcastId").longValue()));
                }
                break;
            }
        }
    }

    /**
     * Only podcast-level matches trigger an extra episode-list notification after a delete; other
     * codes add nothing beyond notifyChanges.
     */
    private void notifyPodcastsChanged(int matchedId, String where, String[] whereArgs) {
        switch (matchedId) {
            case PODCASTS:
            case PODCAST_DETAILS:
            case SUBSCRIPTION_PODCASTS:
                scheduleNotify(NGPodcastStore.Episodes.getContentUri());
                break;
        }
    }

    /**
     * Guards every database access in this provider; each caller that reaches getDatabase holds
     * it, which also keeps the lazy creation of databaseHelper single-threaded.
     */
    private Object lock = new Object();
    private static final String DATABASE_NAME = "DtPodcastDatabase.sqlite3";
    private static final int DATABASE_VERSION = 5;
    private SQLiteOpenHelper databaseHelper = null;

    /**
     * An inner rather than static class, so that the open and upgrade hooks can post to the
     * provider's handler and call scheduleCleanup.
     */
    class DatabaseHelper extends SQLiteOpenHelper {
        private Context context = null;

        public DatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("NGPodcastProvider", "onCreate called");
            // A failed schema script throws, which makes the open fail; getDatabase catches that
            // and returns null to its caller.
            if (!SqliteUtils.executeSqlAsset(context, db, "sql/podcast_v1.sql")) {
                throw new SQLiteException("could not create db from schema file");
            }
        }

        /**
         * Runs on every open, not only after creation, so the added columns and the schema script
         * must succeed against an existing database, or every open throws.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.d("NGPodcastProvider", "onOpen called");

            // add columns if missing
            SqliteUtils.addColumnIfMissing(db, "Podcast", "NextUpdate", "DATETIME");
            SqliteUtils.addColumnIfMissing(db, "Podcast", "ArtworkPath", "TEXT");

            if (!SqliteUtils.executeSqlAsset(context, db, "sql/podcast_v1.sql")) {
                throw new SQLiteException("could not refresh db schema");
            }

            // remove UNIQUE constraint on SourceUri
            if (SqliteUtils.tableColumnHasFlag(db, "Episode", "SourceUri", "UNIQUE")) {
                String table_sql_schema = SqliteUtils.getTableSql(db, "Episode");
                int firstParenthesis = table_sql_schema.indexOf('(');
                int lastParenthesis = table_sql_schema.lastIndexOf(')');
                if (firstParenthesis != -1 && lastParenthesis != -1) {
                    final int offset = firstParenthesis + 1;
                    String table_schema = table_sql_schema.substring(offset, lastParenthesis).trim();
                    table_schema = table_schema.replace("SourceUri TEXT NOT NULL UNIQUE", "SourceUri TEXT NOT NULL");
                    SqliteUtils.rebuildTable(db, "Episode", table_schema);
                }
                else {
                    LOG.warn("failed to remove UNIQUE constraint on SourceUri: " + table_sql_schema);
                }
            }

            // Each open schedules orphan cleanup; it runs on the handler thread at least 500 ms
            // later and must wait for the lock the opening caller holds.
            scheduleCleanup();
        }

        /**
         * No schema work happens here because onOpen handles it; the artwork message re-queues
         * downloads for active podcasts, reading them through the resolver once the lock is free.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("NGPodcastProvider", "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
            handler.sendEmptyMessage(MSG_DOWNLOAD_ARTWORK);
        }

        /**
         * The empty override replaces SQLiteOpenHelper's default, which throws on downgrade, so a
         * database file with a higher version still opens.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Handles every message posted to handler, on handlerThread; returning true marks a message as
     * consumed.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Context context = getContext();
            switch (msg.what) {
                case MSG_NOTIFY_CHANGE: {
                    ContentResolver cr = context.getContentResolver();
                    // The set is iterated and cleared under its own lock, so scheduleNotify calls
                    // arriving during a flush wait and land in the next round.
                    synchronized (pendingUris) {
                        for (String uriString : pendingUris) {
                            Log.d("NGPodcastProvider", "notifyChange: " + uriString);
                            cr.notifyChange(Uri.parse(uriString), null);
                        }
                        pendingUris.clear();
                    }
                    break;
                }

                case MSG_CLEANUP:
                    cleanupOrphans();
                    break;

                case MSG_DOWNLOAD_ARTWORK:
                    // Requests artwork for podcasts that are subscribed, downloaded or
                    // downloading; entries with a null ImageUri are skipped.
                    HashMap<Long, String> requests = ContentUtils.getIdToStringMap(context, NGPodcastStore.Podcasts.getPodcastsUri(), "ImageUri", "(SubscriptionCount> 0  OR DownloadedCount> 0  OR DownloadingCount> 0)", null, null);
                    if (requests != null) {
                        for (long podcastId : requests.keySet()) {
                            String podcastImageUri = requests.get(podcastId);
                            if (podcastImageUri == null) {
                                continue;
                            }
                            ArtworkTask artworkTask = new ArtworkTask(podcastId, podcastImageUri);
                            artworkCache.enqueue(artworkTask);
                        }
                    }
                    break;

                case MSG_FIREBASE_SYNC:
                    uploadSubscriptions(context);
                    break;

                case MSG_APPLY_BATCH: {
                    // The operations go through the resolver, so they reach applyBatch and run in
                    // one transaction; a failure is logged and not reported further.
                    ArrayList<ContentProviderOperation> operations  = (ArrayList<ContentProviderOperation>)msg.obj;
                    try {
                        ContentResolver cr = context.getContentResolver();
                        cr.applyBatch(NGPodcastStore.AUTHORITY, operations);
                    }
                    catch (Exception e) {
                        LOG.error("apply error", e);
                    }
                    break;
                }

                case MSG_FIREBASE_EPISODES_UPDATE:
                    // Unpacks the array built by update in the same order: where clause, its
                    // arguments, then the values.
                    Object[] data = (Object[])msg.obj;
                    String where = (String)data[0];
                    String[] whereArgs = (String[])data[1];
                    ContentValues values = (ContentValues)data[2];
                    uploadEpisodeUpdate(where, whereArgs, values);
                    break;

                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * SQLiteQueryBuilder does not report whether a where clause was appended, so these two
     * overrides set a flag that applyWhereClause reads.
     */
    static final class WhereTrackingQueryBuilder extends SQLiteQueryBuilder {
        private boolean whereApplied = false;

        private WhereTrackingQueryBuilder() {
        }

        public void appendWhere(CharSequence in) {
            super.appendWhere(in);
            whereApplied = true;
        }

        public void appendWhereEscapeString(String in) {
            super.appendWhereEscapeString(in);
            whereApplied = true;
        }

        public boolean hasWhereClause() {
            return whereApplied;
        }
    }

    /**
     * Created lazily on first use; the corruption handler delegates to the default handler, which
     * removes the corrupted file so a later open recreates it through onCreate.
     */
    private SQLiteOpenHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            Context context = getContext();
            databaseHelper = new DatabaseHelper(context, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                    new DefaultDatabaseErrorHandler().onCorruption(sqLiteDatabase);
                    Log.d("NGPodcastProvider", "onCorruption");
                }
            });
        }
        return databaseHelper;
    }

    private SQLiteDatabase getDatabase(boolean writable) {
        SQLiteDatabase db = null;
        try {
            // Any exception while opening, including the SQLiteException thrown by onCreate or
            // onOpen, is logged and turned into null, which every caller checks.
            db = (writable)? getDatabaseHelper().getWritableDatabase() : getDatabaseHelper().getReadableDatabase();
        }
        catch (Exception e) {
            Log.e("NGPodcastProvider", "error getting database", e);
        }
        return db;
    }

    private SQLiteDatabase getReadableDatabase2() {
        return getDatabase(false);
    }

    private SQLiteDatabase getWritableDatabase2() {
        return getDatabase(true);
    }

    /////  FIREBASE   ///////////////////////////////////////////////////////

    private static String getFeedUrl(SQLiteDatabase db, long podcastId) {
        String []projection = new String[] {
            "FeedUrl"
        };
        String []podcastWhereArg = new String[] {
            String.valueOf(podcastId)
        };
        Cursor cursor = null;
        try {
            cursor = db.query("Podcast", projection, "_id=?", podcastWhereArg, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                 return cursor.getString(0);
            }
        }
        catch (Exception e) {
            Log.e("NGPodcastProvider", "error querying feed url", e);
        }
        finally {
            IoUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Returns users/{uid}/podcasts for the signed-in user, or null when hasTwistPass is false or
     * no user is signed in.
     */
    private CollectionReference getPodcastsCollection(Context context) {
        if (PremiumUtils.hasTwistPass(getContext())) {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                CollectionReference collection =
                    firestore.collection("users").document(user.getUid()).collection("podcasts");
                return collection;
            }
        }
        return null;
    }

    /**
     * Deletes every Firestore document whose feed_url equals this podcast's feed URL; the query
     * and each delete complete asynchronously, and results are only logged.
     */
    private void deleteRemotePodcast(SQLiteDatabase db, long podcastId) {
        if (!PremiumUtils.hasTwistPass(getContext())) {
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }
        String feedUrl = getFeedUrl(db, podcastId);
        if (feedUrl == null) {
            return;
        }
        FirebaseFirestore firestore =FirebaseFirestore.getInstance();
        CollectionReference collection =
            firestore.collection("users").document(user.getUid()).collection("podcasts");
        collection.whereEqualTo("feed_url", feedUrl).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot snapshot = task.getResult();
                    if (snapshot == null || snapshot.isEmpty()) {
                        return;
                    }
                    List<DocumentSnapshot> docs = snapshot.getDocuments();
                    for (DocumentSnapshot doc: docs) {
                        doc.getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d("NGPodcastProvider", "podcast deleted");
                                }
                                else {
                                    Log.e("NGPodcastProvider", "error deleting podcast", task.getException());
                                }
                            }
                        });
                    }
                }
                else {
                    Log.e("NGPodcastProvider", "error getting podcast", task.getException());
                }
            }
        });
    }

    /**
     * Called from insertRecord while the lock is held; only the feed-URL lookup uses the database,
     * and the Firestore calls run asynchronously afterwards.
     */
    private void saveRemotePodcast(SQLiteDatabase db, long podcastId) {
        if (!PremiumUtils.hasTwistPass(getContext())) {
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            return;
        }
        String feedUrl = getFeedUrl(db, podcastId);
        if (feedUrl == null) {
            return;
        }
        uploadPodcast(podcastId, feedUrl);
    }

    /**
     * Writes nothing if any document already has this feed_url; otherwise the document id is the
     * hashed feed URL, so PodcastListener can later find the document under the same key.
     */
    private void uploadPodcast(long podcastId, final String feedUrl) {
        final CollectionReference collection = getPodcastsCollection(getContext());
        if (collection == null) {
            return;
        }
        collection.whereEqualTo("feed_url", feedUrl).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot snapshot = task.getResult();
                    if (snapshot == null || !snapshot.isEmpty()) {
                        return;
                    }
                    HashMap<String, Object> podcastMap = new HashMap<>();
                    podcastMap.put("feed_url", feedUrl);
                    final String hashedKey = CryptoUtils.hashString(feedUrl);
                    collection.document(hashedKey).set(podcastMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Log.e("NGPodcastProvider", "error saving podcast", task.getException());
                            }
                        }
                    });
                }
                else {
                    Log.e("NGPodcastProvider", "error getting podcast", task.getException());
                }
            }
        });
    }

    /**
     * Runs on the handler thread and reads through the resolver, which re-enters query and takes
     * the lock there; only the first matching episode is used, and podcasts with no subscriptions
     * are skipped.
     */
    private void uploadEpisodeUpdate(String where, String[] whereArgs, ContentValues values) {
        Context context = getContext();
        CollectionReference collection = getPodcastsCollection(context);
        if (collection == null) {
            return;
        }
        // Short Firestore field names are used: r for rating, f for furthest play position, l for
        // last play position, with u added below for the episode's source URI.
        HashMap<String, Object> episodeMap = new HashMap<>();
        if (values.containsKey("Rating")) {
            episodeMap.put("r", values.getAsInteger(("Rating")));
        }
        if (values.containsKey("FurthestPlayPosition")) {
            episodeMap.put("f", values.getAsLong(("FurthestPlayPosition")));
        }
        if (values.containsKey("LastPlayPosition")) {
            episodeMap.put("l", values.getAsLong(("LastPlayPosition")));
        }
        if (episodeMap.size() == 0) {
            return;
        }

        ContentResolver cr = context.getContentResolver();

        Cursor episodeQuery = null;
        long podcastId;
        String sourceUri;
        try {
            episodeQuery =  cr.query(NGPodcastStore.Episodes.CONTENT_URI, new String[]{"SourceUri", "PodcastId"}, where, whereArgs, null);
            if (episodeQuery == null || !episodeQuery.moveToFirst()) {
                return;
            }
            podcastId = episodeQuery.getLong(1);
            int subscriptionCount = ContentUtils.getCount(context, NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId));
            if (subscriptionCount == 0) {
                return;
            }
            sourceUri = episodeQuery.getString(0);
        }
        catch (Exception e) {
            LOG.error("error querying episode", e);
            return;
        }
        finally {
            IoUtils.closeQuietly(episodeQuery);
        }

        Cursor podcastQuery = null;
        try {
            podcastQuery =  cr.query(NGPodcastStore.Podcasts.getPodcastUri(podcastId), new String[]{ "FeedUrl" }, null, null, null);
            if (podcastQuery == null || !podcastQuery.moveToFirst()) {
                return;
            }
            String feedUrl = podcastQuery.getString(0);

            episodeMap.put("u", sourceUri);

            final String hashedPodcastKey = CryptoUtils.hashString(feedUrl);
            String hashedEpisodeKey = CryptoUtils.hashString(sourceUri);
            // Stored at podcasts/{hash of feed URL}/episodes/{hash of source URI} and merged, so a
            // LastPlayPosition-only change writes {"l": value, "u": sourceUri} and keeps the
            // rating already stored.
            collection.document(hashedPodcastKey).collection("episodes").document(hashedEpisodeKey)
                    .set(episodeMap, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        LOG.error("error saving episode", task.getException());
                    }
                }
            });
        }
        catch (Exception e) {
            LOG.error("error querying podcast", e);
        }
        finally {
            IoUtils.closeQuietly(podcastQuery);
        }
    }

    /**
     * Feed URLs are collected under the lock and uploaded after it is released; the sync flag is
     * set once the uploads are started, not when they finish, so later queries no longer schedule
     * this sync.
     */
    private void uploadSubscriptions(Context context) {
        ArrayList<Pair<Long, String>> podcastFeeds = new ArrayList<>();
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase2();
            if (db == null) {
                return;
            }
            Cursor cursor = null;
            try {
                String table = getDetailTableName(SUBSCRIPTION_PODCASTS);
                String[] columns = new String[] {
                    "_id",
                    "FeedUrl"
                };
                // Only rows with SubscriptionCount above zero are uploaded, a narrower set than
                // the subscribed URI, which also lists downloaded podcasts.
                cursor = db.query(table, columns, "SubscriptionCount> 0", null, null, null, null);
                if (cursor == null) {
                    return;
                }
                while (cursor.moveToNext()) {
                    long podcastId = cursor.getLong(0);
                    String feedUrl = cursor.getString(1);
                    podcastFeeds.add(new Pair<Long, String>(podcastId, feedUrl));
                }
            }
            catch (Exception e) {
                Log.e("NGPodcastProvider", "firebase sync error", e);
                return;
            }
            finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        for (Pair<Long, String> pair : podcastFeeds) {
            uploadPodcast(pair.first, pair.second);
        }

        AppPrefs.putBoolean(context, "FirebasePodcastsSync", true);
    }

    /////  FIREBASE - LISTENERS  ///////////////////////////////////////

    public static class PodcastListener implements EventListener<QuerySnapshot> {

        private Context context;
        /**
         * When true, added podcast documents get no episode listener; the full feed list is still
         * sent to the update service.
         */
        private boolean restoring;
        /**
         * Episode-collection registrations keyed by hashed feed URL, so each podcast gets at most
         * one listener and a removal can detach it.
         */
        private HashMap<String, ListenerRegistration> listeners;
        private EpisodeListener episodeListener;

        public PodcastListener(Context context, boolean restoring) {
            this.context = context;
            this.restoring = restoring;
            listeners = new HashMap<>();
            episodeListener = new EpisodeListener(context);
        }

        /**
         * Detaches every episode listener and clears the map under its lock, so a later ADDED
         * event can register a podcast again.
         */
        public void removeAllListeners() {
            synchronized (listeners) {
                for (ListenerRegistration registration : listeners.values()) {
                    registration.remove();
                }
                listeners.clear();
            }
        }

        @Override
        public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e("NGPodcastProvider", "podcasts onEvent error", error);
                return;
            }
            if (value.getMetadata().isFromCache()) {
                return;
            }

            List<DocumentChange> changes = value.getDocumentChanges();

            for (DocumentChange docChange: changes) {
                DocumentSnapshot doc = docChange.getDocument();
                String feedUrl = doc.getString("feed_url");
                if (feedUrl == null) {
                    continue;
                }
                switch (docChange.getType()) {
                    case ADDED: {
                        if (this.restoring) {
                            break;
                        }
                        synchronized (listeners) {
                            String hashedKey = CryptoUtils.hashString(feedUrl);
                            if (!listeners.containsKey(hashedKey)) {
                                // The parent of the changed document is the podcasts collection,
                                // and the episode listener is attached under the document whose id
                                // is the hashed feed URL, the same id uploadPodcast writes.
                                ListenerRegistration registration = doc.getReference().getParent().document(hashedKey)
                                        .collection("episodes").addSnapshotListener(this.episodeListener);
                                listeners.put(hashedKey, registration);
                            }
                        }
                        break;
                    }
                    case REMOVED: {
                        synchronized (listeners) {
                            String hashedKey = CryptoUtils.hashString(feedUrl);
                            ListenerRegistration registration = listeners.remove(hashedKey);
                            if (registration != null) {
                                registration.remove();
                            }
                        }
                        Intent intent = new Intent(this.context, PodcastUpdateService.class);
                        intent.setAction("com.valreVel.podcast.unsubscribe");
                        intent.putExtra("podcast_url", feedUrl);
                        this.context.startService(intent);
                        break;
                    }
                }
            }

            // After the changes, every feed URL in the current snapshot, not only the added ones,
            // is sent to the update service marked as a cloud restore.
            ArrayList<String> podcastUrls = new ArrayList<>();

            List<DocumentSnapshot> docs = value.getDocuments();
            for (DocumentSnapshot doc: docs) {
                String feedUrl = doc.getString("feed_url");
                if (feedUrl == null) {
                    continue;
                }
                podcastUrls.add(feedUrl);
            }

            if (podcastUrls.size() > 0) {
                Intent intent = new Intent(this.context, PodcastUpdateService.class);
                intent.setAction("com.valreVel.podcast.subscribe");
                intent.putExtra("podcast_urls", podcastUrls);
                intent.putExtra("restoreFromCloud", true);
                this.context.startService(intent);
            }
        }
    }

    /**
     * Applies remote episode changes to local rows matched by SourceUri; REMOVED changes are
     * ignored.
     */
    public static class EpisodeListener implements EventListener<QuerySnapshot> {

        private Context context;

        public EpisodeListener(Context context) {
            this.context = context;
        }

        @Override
        public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e("NGPodcastProvider", "episodes onEvent error", error);
                return;
            }
            if (value.getMetadata().isFromCache()) {
                return;
            }

            List<DocumentChange> changes = value.getDocumentChanges();
            for (DocumentChange docChange: changes) {
                switch (docChange.getType()) {
                    case ADDED:
                    case MODIFIED: {
                        // Each present field r, f or l is copied to its column; a document with
                        // none of them leads to no update.
                        DocumentSnapshot doc = docChange.getDocument();
                        String sourceUri = doc.getString("u");
                        ContentValues values = new ContentValues();
                        if (doc.contains("r")) {
                            values.put("Rating", doc.getLong("r"));
                        }
                        if (doc.contains("f")) {
                            values.put("FurthestPlayPosition", doc.getLong("f"));
                        }
                        if (doc.contains("l")) {
                            values.put("LastPlayPosition", doc.getLong("l"));
                        }
                        if (values.size() > 0) {
                            // FromCloud makes update() skip the upload, so a change received from
                            // Firestore is not written back to it.
                            values.put("FromCloud", true);
                            try {
                                ContentResolver cr = this.context.getContentResolver();
                                cr.update(NGPodcastStore.Episodes.CONTENT_URI, values, "SourceUri=?", new String[] {
                                    sourceUri
                                });
                            }
                            catch (Exception e) {
                                LOG.error("error updating episode", e);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /////   SYSTEM not IMPLEMENTED   //////////////////////////////////////////////////////////////////

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // No files are served; every request gets null instead of a descriptor.
        return null;
    }
}
