/*
 * Serves the app's media library (tracks, artists, albums, composers, genres, artwork,
 * collections, folders and sources) from a local SQLite database through content URIs, turning
 * names into row ids on every track write and caching name-to-id maps that getDatabase loads on
 * first use. Reads and writes take dbLock, while slower follow-up work such as orphan cleanup, tag
 * writing, cloud playlist sync and rescans is posted as messages to a background HandlerThread and
 * run by one shared callback under a wake lock. For a signed-in user, playlists and per-track
 * metadata are mirrored to Firestore or to the Realtime Database, chosen by App.useFirestore. The
 * count of recently active devices picks between live listeners and a one-time restore, and
 * syncCloudData does nothing until that count is known and a library scan has finished. Changes
 * that came from the cloud carry a FromCloud flag so they are not written back.
 */
package com.valreVel.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.MetadataService;
import com.valreVel.cloudPlayer.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.TagEditor;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.PremiumUtils;
import unnamed.SettingsUtils;
import unnamed.AppPrefs;
import unnamed.ArtworkUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.firestore.FieldValue;
import unnamed.CloudFile;
import com.google.firebase.firestore.CollectionReference;
import unnamed.CryptoUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import unnamed.DatabaseUtil;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import org.greenrobot.eventbus.EventBus;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.auth.FirebaseUser;
import unnamed.IoUtils;
import unnamed.ItemRef;
import com.google.firebase.firestore.ListenerRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import unnamed.MediaIdQuery;
import unnamed.MediaLookup;
import com.google.firebase.database.ServerValue;
import com.google.android.gms.tasks.OnCompleteListener;
import unnamed.PathUtil;
import com.google.firebase.database.Query;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import unnamed.FileUtils;
import org.greenrobot.eventbus.Subscribe;
import com.google.android.gms.tasks.Task;
import unnamed.VersionUtils;
import com.google.firebase.database.ValueEventListener;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Every public entry point below starts with enforceCaller. The internal calls that go back into
 * update or applyBatch also pass that check, because outside a binder call Binder.getCallingUid
 * returns this process's own uid.
 */
public class NGMediaProvider extends ContentProvider {

    static final Logger LOG = LoggerFactory.getLogger("NGMediaProvider");

    /**
     * Filled once in the static block. match() returns NO_MATCH (-1) for an unknown path, which
     * falls into the default branches that throw UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The hundreds digit picks a table group and the units digit picks the form: 0 for the whole
     * table, 1 for a single row id, and 2 or 3 for a nested path. For example, 400 is albums, 401
     * is albums/#, and 402 is albums/#/artwork.
     */
    private static final int TRACKS = 100;
    private static final int TRACKS_ID = 101;
    private static final int TRACKS_ID_ARTWORK = 102;
    private static final int ARTISTS = 200;
    private static final int ARTISTS_ID = 201;
    private static final int ALBUMARTISTS = 202;
    private static final int COMPOSERS = 300;
    private static final int COMPOSERS_ID = 301;
    private static final int COMPOSERS_ID_ALBUMS = 302;
    private static final int ALBUMS = 400;
    private static final int ALBUMS_ID = 401;
    private static final int ALBUMS_ID_ARTWORK = 402;
    private static final int GENRES = 500;
    private static final int GENRES_ID = 501;
    private static final int GENRES_ID_ALBUMS = 502;
    private static final int ARTWORK = 600;
    private static final int ARTWORK_ID = 601;
    private static final int COLLECTIONS = 700;
    private static final int COLLECTIONS_ID = 701;
    private static final int COLLECTIONS_ID_TRACKS = 702;
    private static final int COLLECTIONS_ID_ARTWORK = 703;
    private static final int COLLECTIONS_MEMBERS = 704;
    private static final int FOLDERS = 800;
    private static final int FOLDERS_ID = 801;
    private static final int SOURCES = 900;
    private static final int SOURCES_ID = 901;

    /**
     * These values are used as Message.what by both handlers. Senders call removeMessages with the
     * same code before posting, so a burst of requests collapses into one run.
     */
    private static final int MSG_REFRESH_SOURCES = 1;
    private static final int MSG_SCAN_MEDIA = 2;
    private static final int MSG_CLEANUP_MEDIA = 4;
    private static final int MSG_RESET_DATABASE = 8;
    private static final int MSG_REFRESH_CLOUDS = 9;
    private static final int MSG_REFRESH_PLAYLISTS = 10;
    private static final int MSG_WRITE_METADATA = 12;
    private static final int MSG_REMOVE_LOCAL_MEDIA = 14;
    private static final int MSG_SYNC_CLOUD_PLAYLIST = 15;
    private static final int MSG_SAVE_LOCAL_PLAYLISTS = 16;
    private static final int MSG_UNLINK_CLOUD_PLAYLISTS = 17;
    private static final int MSG_SYNC_PLAYBACK_STATE = 18;
    private static final int MSG_SYNC_FIREBASE_ACCOUNT = 19;
    private static final int MSG_UPGRADE_SIGNATURES = 20;
    private static final int MSG_APPLY_OPERATIONS = 21;

    /**
     * Built with no Looper argument, so it runs on the thread that called onCreate. It is used
     * only for the delayed account sync and for cloud cache refreshes, which both run through
     * messageCallback.
     */
    private Handler handler = null;
    /**
     * Runs on the "NGMediaProvider" HandlerThread started in onCreate, so cleanup, metadata writes
     * and playlist sync stay off the caller's thread and run one at a time in posting order.
     */
    Handler backgroundHandler = null;
    /**
     * Keys have the form "name|artistId", for example "abbey road|12". A null value means the five
     * maps have not been loaded yet; getDatabase loads them all at that point, and resetDatabase
     * sets this field back to null to force a reload.
     */
    TreeMap<String,Long> albumIdsByKey = null;
    /**
     * Maps an album name alone to an id. insertRow uses it when a track names an album but gives
     * no album artist, so that the track joins an existing album of that name.
     */
    TreeMap<String,Long> albumsByName = null;
    TreeMap<String,Long> artistsByName = null;
    TreeMap<String,Long> composersByName = null;
    TreeMap<String,Long> genresByName = null;
    /**
     * Sort names from the app's resources, used for rows whose Name is stored as
     * MediaStore.UNKNOWN_STRING, so that those rows sort under a readable label.
     */
    private String unknownAlbumName = null;
    private String unknownArtistName = null;
    private String unknownComposerName = null;
    private String unknownGenreName = null;

    /**
     * Lowercased tag values treated as "no value". For example, an album tagged "MP3" or "Unknown"
     * is filed under the unknown album.
     */
    private ArrayList<String> unknownAlbumNames = null;
    private ArrayList<String> unknownGenreNames = null;
    private ArrayList<String> unknownArtistNames = null;
    private ArrayList<String> unknownComposerNames = null;

    /**
     * Maps the columns a caller asks for onto MediaInfo columns or aggregates. It is only used
     * with GROUP BY AlbumId, so MediaCount is the number of tracks in each album, and Year and
     * MaxSourceType are the largest values among those tracks.
     */
    private HashMap<String,String> albumProjectionMap = null;

    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Compared with the binder calling uid in enforceCaller. A call from this same process skips
     * every other check.
     */
    private int ownUid;

    /**
     * Compared by reference in the auth listener, so a change is seen only when FirebaseAuth hands
     * back a different user object.
     */
    private FirebaseUser currentUser = null;
    /**
     * Maps a collection id to the single Long object used as the obj of its pending
     * MSG_SAVE_LOCAL_PLAYLISTS message. saveLocalPlaylistsToCloud removes the entry once the save
     * runs.
     */
    private LongSparseArray<Long> pendingTouches = null;

    /**
     * Realtime Database handles, set only when App.useFirestore is false. A non-null rootRef marks
     * that the signed-in user's queries are already built, so the sign-in path does not add them
     * twice.
     */
    private DatabaseReference rootRef = null;
    private DatabaseReference connectedRef = null;
    private DatabaseReference connectionsRef = null;
    private boolean connectionsListenerAdded = false;
    private Query playlistsQuery = null;
    /**
     * Set whenever an account is attached. The first playlist delivery clears it and schedules one
     * save of local playlists, so local-only playlists are uploaded only after the cloud copies
     * have been matched to them.
     */
    private boolean playlistsPending = false;
    /**
     * Firestore listener handles. A non-null value means the listener is active;
     * updateAccountState removes each one and sets it to null on sign-out, so a later sign-in can
     * register again.
     */
    private ListenerRegistration connectionsRegistration = null;
    private ListenerRegistration playlistsRegistration = null;
    private ListenerRegistration stationsRegistration = null;
    private ListenerRegistration podcastsRegistration = null;
    /**
     * Null when signed out or when PremiumUtils.hasTwistPass returned false at sign-in.
     * syncCloudData and saveLocalPlaylistsToCloud return early while it is null.
     */
    private CollectionReference playlistsCollection = null;
    private NGPodcastProvider.PodcastListener podcastsListener = null;
    /**
     * Per-track cloud metadata, one document per track signature. While it is null, writeMetadata
     * pushes nothing to the cloud and only edits tags of tracks that have a local path.
     */
    private CollectionReference mediaCollection = null;
    private ListenerRegistration mediaRegistration = null;

    /**
     * Counts this user's devices seen within the last week, deletes entries whose keys are not
     * device ids, and then starts or restores the cloud data whose handling depends on that count.
     */
    private EventListener<QuerySnapshot> userConnectionsListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
            if (e != null) {
                LOG.error("user connections onEvent error", e);
                return;
            }

            // Snapshots that still hold this device's own unconfirmed write are skipped; the
            // server-confirmed snapshot that follows is counted instead.
            if (querySnapshot.getMetadata().hasPendingWrites()) return;

            int connectionCount = 0;
            for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                // only device ids are valid connection keys, anything else is removed
                if (snapshot.getId().length() != 32) {
                    snapshot.getReference().delete();
                    continue;
                }

                // A document with no timestamp is skipped: it is neither counted nor deleted.
                Date value = snapshot.getDate("timestamp");
                if (value == null) continue;
                long age = Math.max(0, System.currentTimeMillis() - value.getTime());
                // The window is 1000*60*60*24*7 = 604,800,000 ms. A device last seen 8 days ago is
                // not counted; one seen an hour ago is. Math.max keeps a timestamp that is ahead
                // of this device's clock at age 0, so it still counts.
                if (age < 1000L * 60 * 60 * 24 * 7) connectionCount++;
            }

            // Stored before syncCloudData runs, because that method reads this field and returns
            // early while it is null.
            NGMediaProvider.this.connectionCount = connectionCount;

            syncCloudData();

            final Context context = getContext();
            SettingsUtils.syncSettingsWithFirebase(context);

            // With two or more recent devices, live listeners keep stations and podcasts in step,
            // and each is registered only once. With a single device, podcasts are fetched once
            // instead.
            if (connectionCount > 1) {
                if (stationsRegistration == null) {
                    stationsRegistration = FirebaseFirestore.getInstance()
                            .collection("users")
                            .document(currentUser.getUid())
                            .collection("stations")
                            .addSnapshotListener(new RadioTimeHelper.StationsListener(context));
                }

                if (podcastsRegistration == null) {
                    podcastsListener = new NGPodcastProvider.PodcastListener(context, false);
                    podcastsRegistration = FirebaseFirestore.getInstance()
                            .collection("users")
                            .document(currentUser.getUid())
                            .collection("podcasts")
                            .addSnapshotListener(podcastsListener);
                }
            } else {
                if (!AppPrefs.getBoolean(context, "RestoredCloudPodcasts", false)) {
                    // The flag is set before the fetch starts, so a failed fetch is only logged
                    // and is not tried again on later snapshots until the pref is cleared.
                    AppPrefs.putBoolean(context, "RestoredCloudPodcasts", true);
                    FirebaseFirestore.getInstance()
                            .collection("users")
                            .document(currentUser.getUid())
                            .collection("podcasts")
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        // The live listener class is reused for a one-off result,
                                        // with a null error, so a one-time restore and a live
                                        // update go through the same import path.
                                        new NGPodcastProvider.PodcastListener(context, true).onEvent(task.getResult(), null);
                                    } else {
                                        LOG.error("error getting podcasts", task.getException());
                                    }
                                }
                            });
                }
            }
        }
    };

    /**
     * Follows the Realtime Database ".info/connected" flag and passes each value to setConnected,
     * which ignores values that repeat the current state.
     */
    private ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Auto-unboxing assumes the value is present; a null here would throw inside the
            // listener.
            boolean connected = dataSnapshot.getValue(Boolean.class);
            setConnected(connected);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            LOG.error(".info/connected onCancelled", error.toException());
        }
    };

    private boolean connected = false;

    /**
     * The Realtime Database version of the device count. Children are keyed by device id, and
     * their values are server timestamps in milliseconds; values that are not Long are left alone
     * and not counted.
     */
    private ValueEventListener userConnectionsValueListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            int connectionCount = 0;
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                // only device ids are valid connection keys, anything else is removed
                if (snapshot.getKey().length() != 32) {
                    snapshot.getRef().removeValue();
                    continue;
                }

                Object value = snapshot.getValue();
                if (value instanceof Long) {
                    long age = Math.max(0, System.currentTimeMillis() - (Long)value);
                    if (age < 1000L * 60 * 60 * 24 * 7) connectionCount++;
                }
            }

            NGMediaProvider.this.connectionCount = connectionCount;

            syncCloudData();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LOG.error("userConnectionsListener onCancelled: ", databaseError.toException());
        }
    };

    /**
     * Null until the first device count arrives; syncCloudData waits for a non-null value.
     */
    private Integer connectionCount;
    /**
     * Set by the scan-finished event and cleared by resetDatabase, so cloud data is only merged
     * into a library that has been populated.
     */
    private boolean scanCompleted;

    /**
     * The last USB state seen, so that only a change of state is acted on and repeated broadcasts
     * of the same state are not.
     */
    private boolean usbConnected = false;
    /**
     * Handles the system media-scanner, USB and MTP broadcasts as well as the app's local reset
     * and remove broadcasts. It hands the work to the background handler so that onReceive returns
     * quickly.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.info("onReceive: " + action);
            if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                boolean newState = intent.getBooleanExtra("connected", false);
                boolean stateDidChange = false;
                if (usbConnected != newState) stateDidChange = true;
                usbConnected = newState;

                LOG.info("ACTION_USB_STATE: usbConnected=" + newState + " | stateDidChange=" + stateDidChange);

                // Playback state is synced only when the state goes from connected to
                // disconnected, and only when Firestore is in use.
                if (stateDidChange && !newState && App.useFirestore) {
                    backgroundHandler.sendEmptyMessage(MSG_SYNC_PLAYBACK_STATE);
                }
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                onMediaChanged();
            } else if ("android.provider.action.MTP_SESSION_END".equals(action)) {
                // A delay of 0 makes the rescan run at once, after any pending scan request has
                // been dropped.
                scheduleMediaScan(0);

                if (App.useFirestore) {
                    backgroundHandler.sendEmptyMessage(MSG_SYNC_PLAYBACK_STATE);
                }
            } else if ("com.valreVel.action.RESET_DATABASE".equals(action)) {
                backgroundHandler.sendEmptyMessage(MSG_RESET_DATABASE);
            } else if ("com.valreVel.action.REMOVE_LOCAL_MEDIA".equals(action)) {
                backgroundHandler.sendEmptyMessage(MSG_REMOVE_LOCAL_MEDIA);
            } else {
                LOG.info("unhandled action: " + action);
            }
        }
    };

    // recently added, most played and favorites
    private long[] collectionIdsSpecial = new long[] {-2L, -3L, -4L};

    /**
     * Guards every database access and the lazy map loading in getDatabase. Java monitors are
     * reentrant, so applyBatch, which already holds the lock, can call insert, update and delete,
     * and each of them takes the lock again.
     */
    private Object dbLock = new Object();

    static {
        // A collection path uses "*" rather than "#" because "#" matches digits only, so special
        // collection ids such as -2 would not match it.
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "media", TRACKS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "media/#", TRACKS_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "media/#/artwork", TRACKS_ID_ARTWORK);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "artists", ARTISTS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "artists/#", ARTISTS_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "albumartists", ALBUMARTISTS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "composers", COMPOSERS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "composers/#", COMPOSERS_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "composers/#/albums", COMPOSERS_ID_ALBUMS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "albums", ALBUMS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "albums/#", ALBUMS_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "albums/#/artwork", ALBUMS_ID_ARTWORK);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "genres", GENRES);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "genres/#", GENRES_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "genres/#/albums", GENRES_ID_ALBUMS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "artwork", ARTWORK);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "artwork/#", ARTWORK_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "collection", COLLECTIONS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "collection/members", COLLECTIONS_MEMBERS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "collection/*/members", COLLECTIONS_ID_TRACKS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "collection/*/artwork", COLLECTIONS_ID_ARTWORK);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "collection/*", COLLECTIONS_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "folder", FOLDERS);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "folder/#", FOLDERS_ID);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "source", SOURCES);
        uriMatcher.addURI(NGMediaStore.AUTHORITY, "source/#", SOURCES_ID);
    }

    /**
     * Builds both handlers first, because the receivers, the EventBus subscriber and the auth
     * listener registered after them all post to those handlers.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();

        ownUid = android.os.Process.myUid();

        HandlerThread thread = new HandlerThread("NGMediaProvider");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper(), messageCallback);
        handler = new Handler(messageCallback);

        // Registers onScanCompletedEvent, which sets scanCompleted and lets syncCloudData
        // continue.
        EventBus.getDefault().register(this);

        unknownAlbumName = context.getString(R.string.unknown_album);
        unknownArtistName = context.getString(R.string.unknown_artist);
        unknownComposerName = context.getString(R.string.unknown_composer);
        unknownGenreName = context.getString(R.string.unknown_genre);

        // Incoming names are lowercased before the lookup. For example, "Unknown Artist" becomes
        // "unknown artist", which is in the artist list, so the track is filed under
        // MediaStore.UNKNOWN_STRING.
        unknownAlbumNames = new ArrayList<>(Arrays.asList("<unknown>", "unknown album", "unknown", "album", "mp3", "movies", "videos"));
        unknownGenreNames = new ArrayList<>(Arrays.asList("<unknown>", "unknown", "unclassifiable"));
        unknownArtistNames = new ArrayList<>(Arrays.asList("<unknown>", "unknown artist", "unknown", "artist"));
        unknownComposerNames = new ArrayList<>(Arrays.asList("<unknown>", "unknown composer", "unknown", "composer"));

        albumProjectionMap = new HashMap<>();
        albumProjectionMap.put("_id", "AlbumId AS _id");
        albumProjectionMap.put("DateAdded", "AlbumDateAdded AS DateAdded");
        albumProjectionMap.put("AlbumName", "AlbumName");
        albumProjectionMap.put("SortAlbumName", "SortAlbumName");
        albumProjectionMap.put("ArtistId", "AlbumArtistId AS ArtistId");
        albumProjectionMap.put("ArtistName", "AlbumArtistName AS ArtistName");
        albumProjectionMap.put("SortArtistName", "SortAlbumArtistName AS SortArtistName");
        albumProjectionMap.put("MediaCount", "COUNT(*) AS MediaCount");
        albumProjectionMap.put("Year", "MAX(Year) AS Year");
        albumProjectionMap.put("ArtworkLocalPath", "AlbumArtworkLocalPath AS ArtworkLocalPath");
        albumProjectionMap.put("ArtworkVibrantColor", "AlbumArtworkVibrantColor AS ArtworkVibrantColor");
        albumProjectionMap.put("MaxSourceType", "MAX(SourceType) AS MaxSourceType");
        albumProjectionMap.put("Pinned", "AlbumPinned AS Pinned");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Highest priority, so this receiver gets the broadcast ahead of others that are ordered
        // by priority.
        intentFilter.setPriority(Integer.MAX_VALUE);
        // The scanner-finished intent carries a file URI as its data, and an IntentFilter with no
        // data scheme does not match an intent that has data.
        intentFilter.addDataScheme("file");
        // The media scanner (the media provider, another app) sends it: exported (at target 34
        // Android 14 throws without the flag; so for MTP_SESSION_END below).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mediaReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(mediaReceiver, intentFilter);

        // USB state and MTP end are only watched when Firestore is in use, because the only cloud
        // work they trigger is the MSG_SYNC_PLAYBACK_STATE message.
        if (App.useFirestore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("android.hardware.usb.action.USB_STATE");
            intentFilter.addAction("android.provider.action.MTP_SESSION_END");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mediaReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(mediaReceiver, intentFilter);
        }

        // These actions come through LocalBroadcastManager, so only senders inside this app reach
        // them.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.valreVel.action.RESET_DATABASE");
        intentFilter.addAction("com.valreVel.action.REMOVE_LOCAL_MEDIA");

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(mediaReceiver, intentFilter);

        pendingTouches = new LongSparseArray<>();

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        // A user who is already signed in at startup is attached straight away with false, which
        // means no verification email is sent.
        if (currentUser != null) updateAccountState(false);

        firebaseAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                FirebaseUser newUser = auth.getCurrentUser();
                // Reference comparison: a token refresh that hands back the same user object is
                // ignored.
                if (currentUser == newUser) return;

                currentUser = newUser;

                if (currentUser == null) {
                    // Sign-out is handled straight away, with no delay, so the listeners stop
                    // before the user data is gone.
                    updateAccountState(true);
                } else {
                    // only the last of several quick changes is processed
                    handler.removeMessages(MSG_SYNC_FIREBASE_ACCOUNT);
                    handler.sendEmptyMessageDelayed(MSG_SYNC_FIREBASE_ACCOUNT, 1000);
                }
            }
        });

        return true;
    }

    /**
     * Hashes ANDROID_ID so that the same device key names this device's connection entry in both
     * backends.
     */
    private String getDeviceId() {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return CryptoUtils.hashString(androidId);
    }

    /**
     * Detaches everything when currentUser is null, or attaches the user's playlist, connection
     * and media handles when a user is present, in whichever backend App.useFirestore picks. When
     * the argument is true and the user's email is not verified, a verification email is sent as
     * well.
     */
    private void updateAccountState(boolean signingOut) {
        Context context = getContext();
        if (App.useFirestore) {
            if (currentUser == null) {
                if (connectionsRegistration != null) {
                    connectionsRegistration.remove();
                    connectionsRegistration = null;
                }

                if (playlistsRegistration != null) {
                    playlistsRegistration.remove();
                    playlistsRegistration = null;
                }

                if (stationsRegistration != null) {
                    stationsRegistration.remove();
                    stationsRegistration = null;
                }

                if (podcastsRegistration != null) {
                    podcastsRegistration.remove();
                    podcastsRegistration = null;
                }

                if (podcastsListener != null) {
                    podcastsListener.removeAllListeners();
                    podcastsListener = null;
                }

                playlistsCollection = null;
                // Clears RemoteId on every collection and the restore flag, so that a later
                // sign-in, possibly with another account, restores and links playlists from
                // scratch.
                backgroundHandler.sendEmptyMessage(MSG_UNLINK_CLOUD_PLAYLISTS);
                AppPrefs.removePref(context, "RestoredCloudPlaylists");
            } else if (PremiumUtils.hasTwistPass(context)) {
                if (signingOut && !currentUser.isEmailVerified()) {
                    currentUser.sendEmailVerification()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        LOG.error("error sending email verification", task.getException());
                                    }
                                }
                            });
                }

                // Set so that the first playlist snapshot after this sign-in schedules an upload
                // of local playlists.
                playlistsPending = true;
                final String userId = currentUser.getUid();

                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                playlistsCollection = firestore.collection("users")
                        .document(userId)
                        .collection("playlists");

                final CollectionReference connectionsCollection = firestore.collection("users")
                        .document(userId)
                        .collection("connections");

                // Writes a server timestamp under this device's id. The connections listener is
                // only registered after that write succeeds, so its first count already includes
                // this device.
                HashMap<String, Object> data = new HashMap<>();
                data.put("timestamp", FieldValue.serverTimestamp());
                connectionsCollection.document(getDeviceId())
                        .set(data)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    connectionsRegistration = connectionsCollection.addSnapshotListener(userConnectionsListener);
                                } else {
                                    LOG.error("error updating connection timestamp", task.getException());
                                }
                            }
                        });
            }
        } else {
            // Only tears down when the references were built, and removes the listeners before the
            // references are set to null.
            if (currentUser == null) {
                if (rootRef != null) {
                    if (connectionsListenerAdded) {
                        connectionsRef.removeEventListener(userConnectionsValueListener);
                        connectionsListenerAdded = false;
                    }

                    if (playlistsChildListenerAdded) {
                        playlistsQuery.removeEventListener(playlistsChildListener);
                        playlistsChildListenerAdded = false;
                    }

                    connectedRef.removeEventListener(connectedListener);

                    playlistsQuery = null;
                    connectionsRef = null;
                    connectedRef = null;
                    rootRef = null;
                    backgroundHandler.sendEmptyMessage(MSG_UNLINK_CLOUD_PLAYLISTS);
                    AppPrefs.removePref(context, "RestoredCloudPlaylists");
                }
            } else {
                // The playlists query matches playlists whose "owner" child equals the uid; this
                // is why saveLocalPlaylistsToCloud fills owner for this backend. The connections
                // listener is added later, by setConnected.
                if (rootRef == null) {
                    playlistsPending = true;
                    rootRef = FirebaseDatabase.getInstance().getReference();
                    playlistsQuery = rootRef.child("playlists")
                            .orderByChild("owner")
                            .equalTo(currentUser.getUid());

                    connectionsRef = rootRef.child("users")
                            .child(currentUser.getUid())
                            .child("connections");

                    connectedRef = rootRef.child(".info/connected");
                    connectedRef.addValueEventListener(connectedListener);
                }
            }
        }

        // Runs for both backends: the media metadata collection is always a Firestore path.
        if (currentUser == null) {
            if (mediaRegistration != null) {
                mediaRegistration.remove();
                mediaRegistration = null;
            }

            mediaCollection = null;
        } else {
            if (PremiumUtils.hasTwistPass(context)) {
                final String userId = currentUser.getUid();
                mediaCollection = FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(userId)
                        .collection("media");
            }
        }
    }

    /**
     * Acts only on a change of state. When the app connects, it stamps this device's entry with
     * the server time and adds the connections value listener once, after that write completes.
     */
    private void setConnected(boolean connected) {
        if (this.connected == connected) return;
        this.connected = connected;

        if (connected) {
            final DatabaseReference connectionRef = connectionsRef.child(getDeviceId());
            connectionRef.setValue((Object) ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        LOG.error("error saving connection flag", databaseError.toException());
                    }

                    if (!connectionsListenerAdded) {
                        connectionsRef.addValueEventListener(userConnectionsValueListener);
                        connectionsListenerAdded = true;
                    }
                }
            });

            // The server deletes this device's entry when the connection drops, so other devices
            // stop counting it without waiting for the 7-day window.
            connectionRef.onDisconnect().removeValue(null);
        }
    }

    /**
     * Runs on the main thread; it marks the scan as done and tries the cloud sync that was waiting
     * for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanCompletedEvent(MediaLibraryService.ImportMarker event) {
        LOG.info("onScanCompletedEvent");
        scanCompleted = true;
        syncCloudData();
    }

    /**
     * Needs three things before it does anything: a device count, a finished scan, and a playlists
     * handle for the active backend. With more than one device it registers the live listeners
     * once; otherwise it fetches media metadata and playlists one time each, guarded by prefs.
     */
    private void syncCloudData() {
        Integer connectionCount = this.connectionCount;
        if (connectionCount == null || !scanCompleted) return;
        if (App.useFirestore ? playlistsCollection == null : playlistsQuery == null) return;

        if (connectionCount > 1) {
            if (App.useFirestore) {
                if (playlistsRegistration == null) {
                    playlistsRegistration = playlistsCollection.addSnapshotListener(playlistsListener);
                }
            } else {
                if (!playlistsChildListenerAdded) {
                    playlistsQuery.addChildEventListener(playlistsChildListener);
                    playlistsChildListenerAdded = true;
                }
            }

            if (mediaCollection != null && mediaRegistration == null) {
                mediaRegistration = mediaCollection.addSnapshotListener(mediaListener);
            }
        } else {
            Context context = getContext();
            // fetch the cloud metadata only once
            if (mediaCollection != null && !AppPrefs.getBoolean(context, "RestoredMediaMetadata", false)) {
                // The pref is set before the fetch, so only the first attempt runs even if it
                // fails; resetDatabase clears the pref.
                AppPrefs.putBoolean(context, "RestoredMediaMetadata", true);
                mediaCollection.get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    mediaListener.onEvent(task.getResult(), null);
                                } else {
                                    LOG.error("media get error", task.getException());
                                }
                            }
                        });
            }

            if (!AppPrefs.getBoolean(context, "RestoredCloudPlaylists", false)) {
                AppPrefs.putBoolean(context, "RestoredCloudPlaylists", true);

                if (App.useFirestore) {
                    playlistsCollection.get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        playlistsListener.onEvent(task.getResult(), null);
                                    } else {
                                        LOG.error("playlists get error", task.getException());
                                    }
                                }
                            });
                } else {
                    // The Realtime Database one-time read goes through playlistsValueListener,
                    // which saves local playlists straight away once all children have been
                    // queued.
                    playlistsQuery.addListenerForSingleValueEvent(playlistsValueListener);
                }
            }
        }
    }

    /**
     * Allows this process's own uid, two listed package names, the "android" system package and
     * any app signed with the same certificate. Any other caller gets an IllegalStateException.
     */
    private void enforceCaller() {
        int callingUid = Binder.getCallingUid();
        if (callingUid == ownUid) return;

        // getCallingPackage is only called on API 19 and up; below that, the same package is still
        // checked through getPackagesForUid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && "com.google.android.projection.gearhead".equals(getCallingPackage())) {
            return;
        }

        PackageManager packageManager = getContext().getPackageManager();

        List<String> packages = Arrays.asList(packageManager.getPackagesForUid(callingUid));
        if (packages.contains("com.google.android.projection.gearhead")) return;
        if (packages.contains("android")) return;
        if (packages.contains("com.valreVel.alarmClock")) return;
        // checkSignatures compares the signing certificates of the two uids; SIGNATURE_MATCH is
        // needed for callers that no earlier check accepted.
        if (packageManager.checkSignatures(callingUid, ownUid) != PackageManager.SIGNATURE_MATCH) {
            throw new IllegalStateException("I'm sorry, Dave. I'm afraid I can't do that.");
        }
    }

    @Override
    public String getType(Uri uri) {
        enforceCaller();
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        enforceCaller();
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
        return openFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        enforceCaller();
        String path = uri.toString();
        if (path.startsWith(NGMediaStore.ARTWORK_URI_PREFIX)) {
            path = path.substring(NGMediaStore.ARTWORK_URI_PREFIX.length());
            File artwork = new File(path);
            // A file name with no "-" gets the large size appended. For example, with a large size
            // of 600, ".../artwork/abc" becomes ".../artwork/abc-600"; a name that already has a
            // dash is used as given.
            if (!artwork.getName().contains("-")) {
                int largeArtworkSize = ArtworkUtils.ArtworkFetcher.getLargeArtworkSize(getContext());
                path = String.format(Locale.US, "%s-%d", path, largeArtworkSize);
            }
            // only files inside the artwork folder are served
            try {
                File artworkDir = new File(MetadataService.getArtworkDirectory(getContext()));
                // Canonical paths resolve ".." and symlinks, and the trailing separator keeps a
                // sibling folder such as ".../artwork2/x" from passing the prefix test for
                // ".../artwork".
                if (!new File(path).getCanonicalPath().startsWith(artworkDir.getCanonicalPath() + File.separator)) path = null;
            } catch (IOException ex) {
                path = null;
            }
        } else {
            path = null;
            int match = uriMatcher.match(uri);
            if (match == TRACKS_ID) {
                Cursor cursor = null;
                try {
                    // For TRACKS_ID the second path segment is the media id, so "media/42" gives
                    // "_id=42".
                    String selection = "_id=" + uri.getPathSegments().get(1);
                    cursor = queryTable("Media", new String[] {"LocalPath"}, selection, null, null, null, null);
                    if (cursor != null && cursor.moveToNext()) path = cursor.getString(0);
                } catch (Exception ex) {
                    LOG.error("error querying path for " + uri, ex);
                } finally {
                    IoUtils.closeQuietly(cursor);
                }
            }
        }

        // Covers a null path from every branch as well as an empty LocalPath.
        if (TextUtils.isEmpty(path)) return null;

        File file = new File(path);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The descriptor spans the whole file, from offset 0 to its length.
        return new AssetFileDescriptor(pfd, 0, file.length());
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        return openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforceCaller();
        Context context = getContext();
        int match = uriMatcher.match(uri);
        boolean localOnly = uri.getBooleanQueryParameter("localOnly", false);
        String limit = uri.getQueryParameter("limit");

        String groupby = null;
        // The cursor is watched on this URI unless a case changes it, for example album artists
        // are watched on the artist URI.
        Uri notifyUri = uri;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (match) {
            case TRACKS:
                qb.setTables("MediaInfo");
                break;
            case TRACKS_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("MediaInfo");
                break;
            case TRACKS_ID_ARTWORK:
                qb.setTables("Media INNER JOIN Artwork ON Media.ArtworkId = Artwork._id");
                qb.appendWhere("Media._id=" + uri.getPathSegments().get(1));
                break;
            case ARTISTS:
                qb.setTables(localOnly ? "LocalArtistInfo" : "ArtistInfo");
                break;
            case ARTISTS_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("Artists");
                break;
            case ALBUMARTISTS:
                qb.setTables(localOnly ? "LocalAlbumArtistInfo" : "AlbumArtistInfo");
                notifyUri = NGMediaStore.Artist.contentUri;
                break;
            case COMPOSERS:
                qb.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
                break;
            case COMPOSERS_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
                break;
            case COMPOSERS_ID_ALBUMS:
                qb.setTables("MediaInfo");
                // appendWhere adds text exactly as given, so each later piece starts with " AND"
                // and its own leading space.
                qb.appendWhere("TYPE=2");
                if (localOnly) qb.appendWhere(" AND LocalPath IS NOT NULL");
                // Keeps only albums that have at least one track by this composer, then groups the
                // album rows by AlbumId through albumProjectionMap.
                qb.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE ComposerId=" + uri.getPathSegments().get(1) + ")");
                qb.setProjectionMap(albumProjectionMap);
                groupby = "AlbumId";
                break;
            case ALBUMS:
                qb.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
                break;
            case ALBUMS_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
                break;
            case ALBUMS_ID_ARTWORK:
                qb.setTables("Albums INNER JOIN Artwork ON Albums.ArtworkId = Artwork._id");
                qb.appendWhere("Albums._id=" + uri.getPathSegments().get(1));
                break;
            case GENRES:
                qb.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
                break;
            case GENRES_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
                break;
            case GENRES_ID_ALBUMS:
                qb.setTables("MediaInfo");
                qb.appendWhere("TYPE=2");
                if (localOnly) qb.appendWhere(" AND LocalPath IS NOT NULL");
                qb.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE GenreId=" + uri.getPathSegments().get(1) + ")");
                qb.setProjectionMap(albumProjectionMap);
                groupby = "AlbumId";
                break;
            case ARTWORK:
                qb.setTables("Artwork");
                break;
            case ARTWORK_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("Artwork");
                break;
            case COLLECTIONS:
                qb.setTables("CollectionInfo");
                break;
            case COLLECTIONS_ID:
                // The "*" segment can hold any text, so it is passed through sqlEscapeString and
                // becomes a quoted literal, for example '-2'.
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                qb.setTables("CollectionInfo");
                break;
            case COLLECTIONS_ID_ARTWORK:
                qb.setTables("Collections INNER JOIN Artwork ON Collections.ArtworkId = Artwork._id");
                qb.appendWhere("Collections._id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;
            case COLLECTIONS_ID_TRACKS:
            case COLLECTIONS_MEMBERS: {
                Long collectionId = null;
                if (match == COLLECTIONS_ID_TRACKS) {
                    collectionId = Long.parseLong(uri.getPathSegments().get(1));
                } else if (selection != null && selection.replace(" ", "").equals("CollectionId=?")) {
                    collectionId = Long.parseLong(selectionArgs[0]);

                    // the collection id is applied below, so the selection is dropped
                    selection = null;
                    selectionArgs = null;
                }

                if (collectionId != null && collectionId < 0) {
                    // special collections are built from the media info view
                    qb.setTables("MediaInfo");

                    // In MediaInfo a row's _id is already the media id, so a requested "MediaId"
                    // column is renamed to "_id". The caller's projection array is changed in
                    // place.
                    if (projection != null) {
                        int replaceMediaIdIndex = -1;
                        int replaceMediaId_Index = -1;
                        for (int i = 0; i < projection.length; i++) {
                            if (projection[i].equals("MediaId")) replaceMediaIdIndex = i;
                            else if (projection[i].equals("_id")) replaceMediaId_Index = i;
                        }
                        // For example, {"MediaId","Title"} becomes {"_id","Title"}, while
                        // {"_id","MediaId","Title"} becomes {"_id","Title"}, so _id is not listed
                        // twice.
                        if (replaceMediaIdIndex != -1) {
                            if (replaceMediaId_Index == -1) {
                                projection[replaceMediaIdIndex] = "_id";
                            } else {
                                // _id is already there, so MediaId is dropped
                                String[] projection2 = new String [projection.length - 1];
                                int j = 0;
                                for (int i = 0; i < projection.length; i++) {
                                    if (i == replaceMediaIdIndex) continue;
                                    projection2[j++] = projection[i];
                                }
                                projection = projection2;
                            }
                        }
                    }

                    // Recently added: audio tracks whose DateAdded falls in the last 14 days, that
                    // is 1000*60*60*24*14 = 1,209,600,000 ms before now, newest first unless the
                    // caller sorts.
                    if (collectionId == -2L) {
                        if (sortOrder == null) sortOrder = "DateAdded DESC";
                        qb.appendWhere("Type=" + String.valueOf(NGMediaStore.MediaType.Audio.value()));
                        qb.appendWhere(" AND DateAdded > " + String.valueOf(System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 14)));
                    } else if (collectionId == -3L) {
                        // Most played: tracks with PlayCount > 0. The limit of 25 replaces any
                        // "limit" the URI carried.
                        if (sortOrder == null) sortOrder = "PlayCount DESC";
                        qb.appendWhere("PlayCount > 0");
                        limit = "25";
                    } else if (collectionId == -4L) {
                        // Favorites: tracks rated 4 or 5, that is UserRating > 3, highest first
                        // unless the caller sorts.
                        if (sortOrder == null) sortOrder = "UserRating DESC";
                        qb.appendWhere("UserRating > 3");
                    } else {
                        throw new UnsupportedOperationException("unknown collectionId: " + collectionId);
                    }
                } else {
                    // With no sort order given, members come back in their stored PlayOrder.
                    if (sortOrder == null) sortOrder = "PlayOrder";
                    if (projection != null) {
                        for (int i = 0; i < projection.length; i++) {
                            if (projection[i].equals("_id")) {
                                // Both joined tables have _id, so each name is qualified: _id
                                // means the membership row and MediaId means the track.
                                projection[i] = "Collection_Media._id AS _id";
                            } else if (projection[i].equals("MediaId")) {
                                projection[i] = "MediaInfo._id AS MediaId";
                            }
                        }
                    }

                    // Every "_id" in the caller's selection is taken to mean the membership row's
                    // id.
                    if (selection != null) selection = selection.replace("_id", "Collection_Media._id");
                    qb.setTables("Collection_Media, MediaInfo");
                    // Members are linked to tracks by Signature, not by media id, so a membership
                    // still matches after its track is removed and imported again with the same
                    // signature.
                    qb.appendWhere("MediaInfo.Signature = Collection_Media.Signature");
                    if (collectionId != null) qb.appendWhere(" AND CollectionId = " + collectionId);
                }
                break;
            }
            case FOLDERS:
                qb.setTables("FolderInfo");
                break;
            case FOLDERS_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("FolderInfo");
                break;
            case SOURCES:
                qb.setTables("Sources");
                break;
            case SOURCES_ID:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("Sources");
                break;
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        Cursor result = null;
        try {
            synchronized (dbLock) {
                SupportSQLiteDatabase db = getDatabase(false);
                if (db != null) {
                    // A request for only "Path" on folder/# gets the full folder path, built by
                    // walking the ParentId chain, instead of a table query.
                    if (match == FOLDERS_ID && projection != null && projection.length == 1 && "Path".equals(projection[0])) {
                        long folderId = Long.valueOf(uri.getPathSegments().get(1));
                        result = getFolderPathCursor(db, folderId);
                    } else {
                        result = db.query(qb.buildQuery(projection, selection, groupby, null, sortOrder, limit), selectionArgs);
                    }

                    if (result != null) {
                        // The cursor is told to reload when notifyUriChanged is called for
                        // notifyUri.
                        result.setNotificationUri(context.getContentResolver(), notifyUri);
                    }
                }

                return result;
            }
        } catch (Exception ex) {
            LOG.error("query error", ex);
        }

        return result;
    }

    /**
     * Runs every operation inside one transaction. super.applyBatch sends each operation back to
     * this provider's insert, update or delete. Any exception is logged, the transaction rolls
     * back because it was never marked successful, and the method returns null.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        enforceCaller();
        ContentProviderResult[] results = null;
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(true);
            if (db != null) {
                db.beginTransaction();
                try {
                    results = super.applyBatch(operations);
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    LOG.error("applyBatch error", ex);
                } finally {
                    db.endTransaction();
                }
            }
        }

        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        enforceCaller();
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(true);
            if (db != null) {
                int inserted = 0;
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        if (insertRow(db, uri, value) != null) inserted++;
                    }
                    db.setTransactionSuccessful();
                    if (inserted > 0) {
                        notifyUriChanged(uri);
                        // A track insert can create composer, folder and genre rows as a side
                        // effect, so those URIs are notified too.
                        if (NGMediaStore.Media.contentUri.equals(uri)) {
                            notifyUriChanged(NGMediaStore.Composer.contentUri);
                            notifyUriChanged(NGMediaStore.Folder.contentUri);
                            notifyUriChanged(NGMediaStore.Genre.contentUri);
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("bulkInsert error", ex);
                    inserted = 0;
                } finally {
                    db.endTransaction();
                }

                return inserted;
            }
        }

        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        enforceCaller();
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(true);
            if (db != null) {
                try {
                    Uri resultUri = insertRow(db, uri, initialValues);
                    if (resultUri != null) notifyUriChanged(uri);
                    return resultUri;
                } catch (Exception ex) {
                    LOG.error("insert error", ex);
                }
            }
        }

        return null;
    }

    /**
     * The base table and WHERE clause that a URI code maps to for update and delete, which write
     * to base tables rather than the *Info views.
     */
    static final class TableSelection {
        public String table;
        public String where;

        private TableSelection() {}
    }

    /**
     * Maps a URI code to its base table and an id condition taken from the path, then adds the
     * caller's clause. Codes that only read, such as the artwork joins and albums by genre, throw
     * UnsupportedOperationException here.
     */
    private TableSelection getTableSelection(Uri uri, int match, String where) {
        TableSelection selection = new TableSelection();
        switch (match) {
            case TRACKS:
                selection.table = "Media";
                break;
            case TRACKS_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Media";
                break;
            case ARTISTS:
            case ALBUMARTISTS:
                selection.table = "Artists";
                break;
            case ARTISTS_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Artists";
                break;
            case COMPOSERS:
                selection.table = "Composers";
                break;
            case COMPOSERS_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Composers";
                break;
            case ALBUMS:
                selection.table = "Albums";
                break;
            case ALBUMS_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Albums";
                break;
            case GENRES:
                selection.table = "Genres";
                break;
            case GENRES_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Genres";
                break;
            case ARTWORK:
                selection.table = "Artwork";
                break;
            case ARTWORK_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Artwork";
                break;
            case COLLECTIONS_ID_TRACKS:
            case COLLECTIONS_MEMBERS:
                // collection/members has no id in the path, so the caller's where alone has to
                // pick the rows.
                if (match == COLLECTIONS_ID_TRACKS) {
                    selection.where = "CollectionId=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                }
                selection.table = "Collection_Media";
                break;
            case COLLECTIONS:
                selection.table = "Collections";
                break;
            case COLLECTIONS_ID:
                selection.where = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                selection.table = "Collections";
                break;
            case FOLDERS:
                selection.table = "Folders";
                break;
            case FOLDERS_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Folders";
                break;
            case SOURCES:
                selection.table = "Sources";
                break;
            case SOURCES_ID:
                selection.where = "_id=" + uri.getPathSegments().get(1);
                selection.table = "Sources";
                break;
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        // The caller's clause is wrapped in parentheses before it is joined. For example, "_id=5"
        // and "Name=? OR Name=?" become "_id=5 AND (Name=? OR Name=?)", so the OR cannot reach
        // past the id.
        if (!TextUtils.isEmpty(where)) {
            if (!TextUtils.isEmpty(selection.where)) {
                selection.where += " AND (" + where + ")";
            } else {
                selection.where = where;
            }
        }

        return selection;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return deleteRows(uri, where, whereArgs, false);
    }

    /**
     * Deletes the matching rows and then sends notifications that depend on the URI code. A true
     * flag means the deletion came from the cloud, so cloud playlist documents are left untouched.
     * Returns 0 when the database cannot be opened.
     */
    public int deleteRows(Uri uri, String where, String[] whereArgs, boolean deleteFromCloud) {
        enforceCaller();

        int matchType = uriMatcher.match(uri);

        long[] sourceMediaIds = null;
        int rowCount;
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(true);
            if (db == null) return 0;

            TableSelection selection = getTableSelection(uri, matchType, where);

            // Playlist m3u exports and cloud copies are dealt with while the rows can still be
            // read for their RemoteId and Name.
            if (matchType == COLLECTIONS || matchType == COLLECTIONS_ID) {
                deleteM3uFiles(db, selection, whereArgs, deleteFromCloud);
            } else if (matchType == SOURCES_ID) {
                long sourceId = Long.parseLong(uri.getPathSegments().get(1));
                // The media ids of a source are collected before its row is deleted, so they can
                // be broadcast as deleted afterwards.
                sourceMediaIds = findMediaIdsBySource(sourceId);
            }

            rowCount = db.delete(selection.table, selection.where, whereArgs);
            if (rowCount != 0 && (matchType == FOLDERS || matchType == FOLDERS_ID)) {
                // The cached path-to-id entries could name deleted folders, so the whole cache is
                // cleared.
                synchronized (folderIdCache) {
                    folderIdCache.clear();
                }
            }
        }

        if (rowCount > 0) {
            notifyUriChanged(uri);
            // Only track and source deletions go on to the library-wide follow-up. Collection
            // deletions only refresh the offline cache, and every other table returns after
            // notifying its own URI.
            if (matchType != TRACKS && matchType != TRACKS_ID) {
                if (matchType == COLLECTIONS || matchType == COLLECTIONS_ID) {
                    if (SettingsUtils.isAnyCloudLinked(getContext())) {
                        handler.removeMessages(MSG_REFRESH_CLOUDS);
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_CLOUDS, 1000);
                    }
                    return rowCount;
                }

                if (matchType != SOURCES_ID) return rowCount;
            }

            // A track deletion by id broadcasts that single id, while a source deletion also
            // refreshes the media URI and broadcasts every track id collected earlier.
            if (matchType == TRACKS_ID) {
                long mediaId = Long.valueOf(uri.getPathSegments().get(1));
                broadcastMediaDeleted(new long[] {mediaId});
            } else if (matchType == SOURCES_ID) {
                notifyUriChanged(NGMediaStore.Media.contentUri);
                broadcastMediaDeleted(sourceMediaIds);
            }

            // Recently added, most played and favorites are views over tracks, so their member
            // URIs are notified as well.
            for (int i = 0; i < collectionIdsSpecial.length; i++) {
                notifyUriChanged(NGMediaStore.Collection2.CollectionMembers.getMembersUri(collectionIdsSpecial[i]));
            }

            notifyUriChanged(NGMediaStore.Genre.contentUri);
            notifyUriChanged(NGMediaStore.Composer.contentUri);
            // Orphan cleanup runs 100 ms later, and a burst of deletes collapses into one run
            // because pending requests are removed first.
            backgroundHandler.removeMessages(MSG_CLEANUP_MEDIA);
            backgroundHandler.sendEmptyMessageDelayed(MSG_CLEANUP_MEDIA, 100);
        }

        return rowCount;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        enforceCaller();

        int matchType = uriMatcher.match(url);

        int rowCount;
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(true);
            if (db == null) return 0;

            TableSelection selection = getTableSelection(url, matchType, where);

            // Track updates accept names. The name keys are removed from a copy of the values and
            // replaced by ids, found or created through the cached maps, before the Media row is
            // written.
            if (matchType == TRACKS || matchType == TRACKS_ID) {
                ContentValues updateValues = new ContentValues(values);
                // FromCloud is not a column. It stays in the original values, which writeMetadata
                // later reads to avoid echoing the change to the cloud.
                updateValues.remove("FromCloud");
                long artistId = -1;
                long albumArtistId = -1;
                long albumId = -1;

                String artistName = updateValues.getAsString("ArtistName");
                updateValues.remove("ArtistName");

                // An empty ArtistName leaves the artist unchanged rather than setting the unknown
                // artist.
                if (!TextUtils.isEmpty(artistName)) {
                    artistId = getOrCreateArtist(db, artistName);
                    if (artistId != -1) updateValues.put("ArtistId", artistId);
                }

                String albumName = updateValues.getAsString("AlbumName");
                updateValues.remove("AlbumName");

                String albumArtistName = updateValues.getAsString("AlbumArtistName");
                updateValues.remove("AlbumArtistName");

                // When only the album name is given, the album artist is read from the first track
                // that matches the selection.
                if (!TextUtils.isEmpty(albumName) && TextUtils.isEmpty(albumArtistName)) {
                    // the album keeps the current album artist of the track
                    Cursor albumCursor = db.query(SupportSQLiteQueryBuilder.builder("MediaInfo")
                            .columns(new String[] {"AlbumArtistName"})
                            .selection(selection.where, whereArgs)
                            .create());
                    try {
                        if (albumCursor != null && albumCursor.moveToNext()) albumArtistName = albumCursor.getString(0);
                    } finally {
                        IoUtils.closeQuietly(albumCursor);
                    }
                }

                // The album is keyed by name and album artist. If either lookup fails and returns
                // -1, AlbumId is left as it was.
                if (!TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(albumArtistName)) {
                    albumArtistId = getOrCreateArtist(db, albumArtistName);
                    if (albumArtistId != -1) {
                        albumId = getOrCreateAlbum(db, albumName, albumArtistId);
                        if (albumId != -1) updateValues.put("AlbumId", albumId);
                    }
                }

                // Unlike ArtistName, a present but empty ComposerName or GenreName is not skipped:
                // getOrCreate* maps it to the unknown row.
                if (updateValues.containsKey("ComposerName")) {
                    String composerName = updateValues.getAsString("ComposerName");
                    updateValues.remove("ComposerName");
                    long composerId = getOrCreateComposer(db, composerName);
                    if (composerId != -1) updateValues.put("ComposerId", composerId);
                }

                if (updateValues.containsKey("GenreName")) {
                    String genreName = updateValues.getAsString("GenreName");
                    updateValues.remove("GenreName");
                    long genreId = getOrCreateGenre(db, genreName);
                    if (genreId != -1) updateValues.put("GenreId", genreId);
                }

                // Turns FolderPath, when present, into FolderId, creating any folder rows the path
                // needs.
                resolveFolderPath(db, updateValues);

                // CONFLICT_NONE makes the update use plain SQL UPDATE with no ON CONFLICT clause.
                rowCount = db.update(selection.table, SQLiteDatabase.CONFLICT_NONE, updateValues, selection.where, whereArgs);
                if (rowCount > 0) {
                    // A rating change refreshes favorites (-4) and a play count change refreshes
                    // most played (-3), through those collections' DateModified.
                    if (updateValues.containsKey("UserRating")) touchSpecialCollection(db, -4L);
                    if (updateValues.containsKey("PlayCount")) touchSpecialCollection(db, -3L);

                    // Only single-track updates by id queue a playback state sync, and the sync
                    // message carries the media id with the resolved values.
                    if (App.useFirestore && matchType == TRACKS_ID && (updateValues.containsKey("LastPlayDate")
                            || updateValues.containsKey("PlayCount")
                            || updateValues.containsKey("UserRating"))) {
                        long mediaId = Long.parseLong(url.getPathSegments().get(1));
                        backgroundHandler.sendMessage(backgroundHandler.obtainMessage(MSG_SYNC_PLAYBACK_STATE, new MediaLibraryService.ContentValuesParcel(mediaId, updateValues)));
                    }

                    // Any new artist or album id can change which artwork applies to the track, so
                    // artwork is refreshed.
                    if (albumId != -1 || albumArtistId != -1 || artistId != -1) {
                        ArtworkService.Companion.refreshMedia(getContext());
                    }

                    // Checked against the caller's original values, which still hold the names
                    // that were removed from updateValues.
                    if (hasMetadataChanges(values)) {
                        // A changed id column, for example ArtistId or AlbumId, may leave the old
                        // row unused, so orphan cleanup is scheduled one second later.
                        for (String key : updateValues.keySet()) {
                            if (key.endsWith("Id")) {
                                backgroundHandler.removeMessages(MSG_CLEANUP_MEDIA);
                                backgroundHandler.sendEmptyMessageDelayed(MSG_CLEANUP_MEDIA, 1000);
                                break;
                            }
                        }

                        // The tag write runs two seconds later, with the selection, its arguments
                        // and the original values, so names and FromCloud are still present.
                        UpdateRequest request = new UpdateRequest(selection.where, whereArgs, values);
                        Message msg = backgroundHandler.obtainMessage(MSG_WRITE_METADATA, request);
                        backgroundHandler.sendMessageDelayed(msg, 2000);
                    }
                }
            } else if (matchType == COLLECTIONS || matchType == COLLECTIONS_ID) {
                ContentValues updateValues = new ContentValues(values);
                if (!updateValues.containsKey("SortName")) {
                    String name = updateValues.getAsString("Name");
                    if (!TextUtils.isEmpty(name)) {
                        updateValues.put("SortName", name);
                    }
                }

                // FromCloud is read and removed before the write; it is later passed to
                // touchCollection so that a change from the cloud is not uploaded again.
                Boolean fromCloud = updateValues.getAsBoolean("FromCloud");
                updateValues.remove("FromCloud");
                rowCount = db.update(selection.table, SQLiteDatabase.CONFLICT_NONE, updateValues, selection.where, whereArgs);
                // Only a single-collection update that sets DateModified counts as a content
                // change that triggers a cloud save and an artwork update.
                if (rowCount != 0 && matchType == COLLECTIONS_ID && updateValues.containsKey("DateModified")) {
                    touchCollection(db, Long.parseLong(url.getPathSegments().get(1)), fromCloud);
                }
            } else {
                rowCount = db.update(selection.table, SQLiteDatabase.CONFLICT_NONE, values, selection.where, whereArgs);
            }
        }

        if (rowCount > 0) {
            // A pin change affects what is cached for offline use, so the offline cache refresh is
            // queued, and bursts collapse into one run after one second.
            if (values.containsKey("Pinned")) {
                handler.removeMessages(MSG_REFRESH_CLOUDS);
                handler.sendEmptyMessageDelayed(MSG_REFRESH_CLOUDS, 1000);
            }

            // Album artist rows live in the artist table, so their listeners are on the artist
            // URI.
            notifyUriChanged(matchType == ALBUMARTISTS ? NGMediaStore.Artist.contentUri : url);
        }

        return rowCount;
    }

    /**
     * True when the values touch a field that writeMetadata can push to the cloud or write into
     * file tags.
     */
    private static boolean hasMetadataChanges(ContentValues values) {
        return values.containsKey("Title")
                || values.containsKey("ArtistName")
                || values.containsKey("AlbumName")
                || values.containsKey("AlbumArtistName")
                || values.containsKey("ComposerName")
                || values.containsKey("GenreName")
                || values.containsKey("TrackNumber")
                || values.containsKey("Year")
                || values.containsKey("UserRating")
                || values.containsKey("PlayCount");
    }

    /**
     * Writes one row for the URI code and returns the URI with the new row id appended, or null
     * when the insert returns -1. For tracks it changes initialValues in place, replacing name
     * keys with ids.
     */
    private Uri insertRow(SupportSQLiteDatabase db, Uri uri, ContentValues initialValues) {
        long rowID;
        int matchType = uriMatcher.match(uri);

        switch (matchType) {

            // ArtistName is resolved first because the album step below falls back to the track
            // artist when no album artist is given.
            case TRACKS: {
                long artistId = -1;
                if (initialValues.containsKey("ArtistName")) {
                    String artistName = initialValues.getAsString("ArtistName");
                    initialValues.remove("ArtistName");
                    artistId = getOrCreateArtist(db, artistName);
                    if (artistId != -1) initialValues.put("ArtistId", artistId);
                }

                // With an album artist, the album is keyed to that artist. With no album artist,
                // any existing album of the same name is reused. Otherwise the album is created
                // under the track artist; for example "Greatest Hits" with no album artist and no
                // album of that name is created for the track's own artist.
                if (initialValues.containsKey("AlbumName")) {
                    String albumName = initialValues.getAsString("AlbumName");
                    String albumArtistName = initialValues.getAsString("AlbumArtistName");
                    initialValues.remove("AlbumArtistName");
                    initialValues.remove("AlbumName");
                    long albumId = -1;
                    if (!TextUtils.isEmpty(albumArtistName)) {
                        artistId = getOrCreateArtist(db, albumArtistName);
                    } else if (!TextUtils.isEmpty(albumName)) {
                        // without an album artist, an existing album with the same name is used
                        synchronized (albumsByName) {
                            Long id = albumsByName.get(albumName.toLowerCase());
                            if (id != null) albumId = id;
                        }
                    }

                    // Runs only when the name lookup found nothing and some artist id is known. An
                    // empty album name here becomes the unknown album of that artist.
                    if (albumId == -1 && artistId != -1) {
                        albumId = getOrCreateAlbum(db, albumName, artistId);
                    }

                    if (albumId != -1) initialValues.put("AlbumId", albumId);
                }

                if (initialValues.containsKey("GenreName")) {
                    String genreName = initialValues.getAsString("GenreName");
                    initialValues.remove("GenreName");
                    long genreId = getOrCreateGenre(db, genreName);
                    if (genreId != -1) initialValues.put("GenreId", genreId);
                }

                if (initialValues.containsKey("ComposerName")) {
                    String composerName = initialValues.getAsString("ComposerName");
                    initialValues.remove("ComposerName");
                    long composerId = getOrCreateComposer(db, composerName);
                    if (composerId != -1) initialValues.put("ComposerId", composerId);
                }

                // Resolved last so that the final values hold FolderId rather than FolderPath when
                // they are inserted.
                resolveFolderPath(db, initialValues);

                rowID = db.insert("Media", SQLiteDatabase.CONFLICT_NONE, initialValues);
                break;
            }

            case ARTWORK:
                rowID = db.insert("Artwork", SQLiteDatabase.CONFLICT_NONE, initialValues);
                break;

            // SortName defaults to Name, and both dates default to the same "now", so a new
            // collection starts out unmodified.
            case COLLECTIONS: {
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues(initialValues);
                if (!values.containsKey("SortName")) {
                    String name = values.getAsString("Name");
                    if (!TextUtils.isEmpty(name)) {
                        values.put("SortName", name);
                    }
                }

                if (!values.containsKey("DateAdded")) {
                    values.put("DateAdded", now);
                }

                if (!values.containsKey("DateModified")) {
                    values.put("DateModified", now);
                }

                Boolean fromCloud = values.getAsBoolean("FromCloud");
                values.remove("FromCloud");
                rowID = db.insert("Collections", SQLiteDatabase.CONFLICT_NONE, values);
                // Treated as a touch so that a new local playlist is scheduled for upload unless
                // it came from the cloud.
                if (rowID != -1) touchCollection(db, rowID, fromCloud);
                break;
            }

            case COLLECTIONS_ID_TRACKS: {
                ContentValues values = new ContentValues(initialValues);
                // The id comes from the path and replaces any CollectionId in the values; a
                // non-numeric segment throws NumberFormatException.
                values.put("CollectionId", Long.parseLong(uri.getPathSegments().get(1)));
                rowID = db.insert("Collection_Media", SQLiteDatabase.CONFLICT_NONE, values);
                break;
            }

            case COLLECTIONS_MEMBERS:
                // Without a path id the values must name the collection, or the row would belong
                // to none.
                if (initialValues.getAsLong("CollectionId") == null) {
                    throw new UnsupportedOperationException("collectionId required");
                }

                rowID = db.insert("Collection_Media", SQLiteDatabase.CONFLICT_NONE, initialValues);
                break;

            case SOURCES:
                rowID = db.insert("Sources", SQLiteDatabase.CONFLICT_NONE, initialValues);
                break;

            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        Uri resultUri = null;
        if (rowID != -1) {
            resultUri = ContentUris.withAppendedId(uri, rowID);
        }

        return resultUri;
    }

    /**
     * True only when the collection row exists and its Pinned column is exactly 1; a missing row,
     * a NULL or a query error gives false.
     */
    private boolean isCollectionPinned(SupportSQLiteDatabase db, long collectionId) {
        Cursor cursor = null;
        try {
            cursor = db.query(SupportSQLiteQueryBuilder.builder("Collections")
                    .columns(new String[] {"Pinned"})
                    .selection("_id=?", new String[] {String.valueOf(collectionId)})
                    .create());
            return cursor != null && cursor.getCount() > 0 && cursor.moveToNext()
                    && !cursor.isNull(0)
                    && cursor.getInt(0) == 1;
        } catch (Exception ex) {
            LOG.error("isCollectionPinned error", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Marks a collection as changed. A real playlist (id 0 or more) gets a debounced cloud save
     * unless the change came from the cloud, and with Firestore a debounced item sync as well. A
     * special collection (negative id) gets a new DateModified. Both kinds then refresh the
     * offline cache if the collection is pinned, and update playlist images after one second.
     */
    private void touchCollection(SupportSQLiteDatabase db, final long collectionId, Boolean collectionFromCloud) {
        LOG.info("touchCollection collectionId=" + collectionId);
        if (collectionId >= 0) {
            // changes that came from the cloud are not saved back to it
            if (collectionFromCloud == null || !collectionFromCloud) {
                // the same Long instance is reused so pending messages can be removed
                Long timestamp;
                synchronized (pendingTouches) {
                    timestamp = pendingTouches.get(collectionId);
                    if (timestamp == null) {
                        timestamp = collectionId;
                        pendingTouches.put(collectionId, timestamp);
                    }
                }

                // Handler.removeMessages matches obj by reference, so reusing the Long stored in
                // pendingTouches is what lets a later touch cancel the pending save and restart
                // its one-second delay.
                backgroundHandler.removeMessages(MSG_SAVE_LOCAL_PLAYLISTS, timestamp);
                backgroundHandler.sendMessageDelayed(backgroundHandler.obtainMessage(MSG_SAVE_LOCAL_PLAYLISTS, timestamp), 1000);
            }

            if (App.useFirestore) {
                backgroundHandler.removeMessages(MSG_REFRESH_PLAYLISTS, Long.valueOf(collectionId));
                backgroundHandler.sendMessageDelayed(backgroundHandler.obtainMessage(MSG_REFRESH_PLAYLISTS, Long.valueOf(collectionId)), 1000);
            }
        } else {
            // A special collection has its own row in Collections under the negative id. If no row
            // is updated, an error is logged.
            ContentValues values = new ContentValues();
            values.put("DateModified", System.currentTimeMillis());
            int rowCount = db.update("Collections", SQLiteDatabase.CONFLICT_NONE, values, "_id=?", new String[] {String.valueOf(collectionId)});
            if (rowCount != 1) {
                LOG.error("error updating dateModified on collection " + collectionId);
            }
        }

        final Context context = getContext();
        // Refreshes the offline cache only when a cloud account is linked and the collection is
        // pinned.
        if (SettingsUtils.isAnyCloudLinked(context) && isCollectionPinned(db, collectionId)) {
            handler.removeMessages(MSG_REFRESH_CLOUDS);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_CLOUDS, 1000);
        }

        // Artwork is rebuilt one second later on the background thread, where posted work runs
        // after the write that caused it.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArtworkService.Companion.updatePlaylistImages(context, new long[] {collectionId});
            }
        }, 1000);
    }

    /**
     * Special collections never come from the cloud, so the flag is null.
     */
    private void touchSpecialCollection(SupportSQLiteDatabase db, long collectionId) {
        touchCollection(db, collectionId, null);
    }

    /**
     * The null observer means every registered observer of the URI, and of its descendants where
     * they asked for them, is told.
     */
    private void notifyUriChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * The helper belongs to the MediaDatabase singleton.
     */
    private SupportSQLiteOpenHelper getDatabaseHelper() {
        synchronized (dbLock) {
            return MediaDatabase.Companion.getInstance(getContext()).getOpenHelper();
        }
    }

    /**
     * Opens the database and, on first use or after a reset, registers the MediaStore observer and
     * loads the five name maps. Returns null after logging when opening fails; callers treat null
     * as "database unavailable".
     */
    private SupportSQLiteDatabase getDatabase(boolean forWrite) {
        try {
            SupportSQLiteDatabase db;
            if (forWrite) {
                db = getDatabaseHelper().getWritableDatabase();
            } else {
                db = getDatabaseHelper().getReadableDatabase();
            }

            // albumIdsByKey is used as the marker for all five maps, so they are always loaded
            // together.
            if (albumIdsByKey == null) {
                registerMediaObserver();
                albumIdsByKey = loadAlbumMap(db);
                albumsByName = loadNameMap(db, "Albums");
                artistsByName = loadNameMap(db, "Artists");
                composersByName = loadNameMap(db, "Composers");
                genresByName = loadNameMap(db, "Genres");
            }

            return db;
        } catch (Exception ex) {
            LOG.error("error getting database", ex);
        }

        return null;
    }

    /**
     * Empties every table and reinserts the smart collections under dbLock, clears the caches and
     * the restore prefs, and requests a full scan. The cloud restore then runs again once the new
     * scan has finished.
     */
    private void resetDatabase() {
        synchronized (dbLock) {
            Context context = getContext();

            AppPrefs.removePref(context, "RestoredCloudPlaylists");
            AppPrefs.removePref(context, "RestoredMediaMetadata");
            scanCompleted = false;

            MediaDatabase mediaDatabase = MediaDatabase.Companion.getInstance(context);
            mediaDatabase.clearAllTables();
            // Clearing all tables removes the special collection rows too, so they are recreated
            // straight away.
            MediaDatabase.Companion.insertSmartCollections(context, mediaDatabase.getOpenHelper().getWritableDatabase());

            folderIdCache.clear();
            // Setting this to null makes the next getDatabase reload all the name maps from the
            // now empty tables.
            albumIdsByKey = null;

            MediaLibraryService.Companion.requestScan(context, true);
        }

        // Notifications are sent after the lock is released.
        notifyUriChanged(NGMediaStore.Media.contentUri);
        notifyUriChanged(NGMediaStore.Album.contentUri);
        notifyUriChanged(NGMediaStore.Genre.contentUri);
        notifyUriChanged(NGMediaStore.Artist.contentUri);
        notifyUriChanged(NGMediaStore.Composer.contentUri);
        notifyUriChanged(NGMediaStore.Collection2.contentUri);
    }

    /**
     * Finds the Sources row for a type and optional info, creating it if there is none, and
     * returns its id or -1 on failure. With null info only the type is matched, so the first row
     * of that type is returned.
     */
    private long getSourceId(NGMediaStore.SourceType type, String sourceInfo) {
        Cursor cursor = null;
        try {
            String where = sourceInfo != null ? "Type=? AND Info=?" : "Type=?";
            String typeValue = String.valueOf(type.value());
            String[] args = sourceInfo != null ? new String[] {typeValue, sourceInfo} : new String[] {typeValue};

            cursor = queryTable("Sources", new String[] {"_id"}, where, args, null, null, null);
            if (cursor == null) {
                LOG.error("null cursor when querying source");
                return -1;
            }

            // The lookup and the insert run under separate holds of dbLock, so the row is created
            // only when the lookup found none.
            if (cursor.getCount() == 0) {
                synchronized (dbLock) {
                    SupportSQLiteDatabase db = getDatabase(true);
                    if (db != null) {
                        ContentValues values = new ContentValues();
                        values.put("Type", type.value());
                        if (sourceInfo != null) values.put("Info", sourceInfo);
                        return db.insert("Sources", SQLiteDatabase.CONFLICT_NONE, values);
                    }
                }
            } else {
                long ret = -1;
                if (cursor.moveToNext()) ret = cursor.getLong(0);
                return ret;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return -1;
    }

    /**
     * Returns every media id of the source, or null when the query fails or reads fewer rows than
     * its count said.
     */
    private long[] findMediaIdsBySource(long sourceId) {
        Cursor cursor = null;

        try {
            cursor = queryTable("Media", new String[] {"_id"}, "SourceId=?", new String[] {String.valueOf(sourceId)}, null, null, null);
            if (cursor != null) {
                long[] mediaIds = new long[cursor.getCount()];
                int pos = 0;
                while (cursor.moveToNext()) {
                    mediaIds[pos++] = cursor.getLong(0);
                }

                if (pos == mediaIds.length) return mediaIds;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Maps lowercased path prefixes to folder ids, for example "music" and "music/rock".
     * resolveFolderId reads and fills it, and it is cleared whenever folder rows are deleted or
     * the database is reset.
     */
    HashMap<String,Long> folderIdCache = new HashMap<>();

    /**
     * Walks the path one folder at a time, reusing cached prefixes and finding or inserting each
     * Folders row under its parent. Returns the id of the last folder, or -1 for an empty path or
     * any failure.
     */
    private long resolveFolderId(SupportSQLiteDatabase db, String path) {
        long id = -1;
        synchronized(folderIdCache) {
            // For example, "/Music/Rock/" is trimmed to "Music/Rock" and split into "Music" and
            // "Rock", giving the cache keys "music" and then "music/rock".
            if (path.startsWith("/")) path = path.substring(1);
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.length() == 0) return -1;
            String[] folderNames = path.split("/");
            String key = "";
            for (int i = 0; i < folderNames.length; i++) {
                String folderName = folderNames[i];
                key += folderName.toLowerCase();
                // On a cache hit the id becomes the parent for the next name, and "/" is added so
                // the key keeps the same form as when it was stored.
                if (folderIdCache.containsKey(key)) {
                    id = folderIdCache.get(key);
                    key += "/";
                    continue;
                }

                String where;
                String[] whereArgs;
                // Top-level folders have no ParentId, so they need IS NULL, because "ParentId=?"
                // never matches NULL.
                if (id != -1) {
                    where = "ParentId=? AND Name=?";
                    whereArgs = new String[] {String.valueOf(id), folderName};
                } else {
                    where = "ParentId IS NULL AND Name=?";
                    whereArgs = new String[] {folderName};
                }

                Cursor cursor = null;
                try {
                    cursor = db.query(SupportSQLiteQueryBuilder.builder("Folders")
                            .columns(new String[] {"_id"})
                            .selection(where, whereArgs)
                            .create());

                    if (cursor == null) {
                        LOG.error("null cursor when querying folders");
                        return -1;
                    }

                    // A missing folder is inserted under the current parent, and the new row id
                    // becomes the parent for the next level.
                    if (cursor.getCount() == 0) {
                        ContentValues values = new ContentValues();
                        values.put("Name", folderName);
                        if (id != -1) values.put("ParentId", id);
                        id = db.insert("Folders", SQLiteDatabase.CONFLICT_NONE, values);
                        if (id == -1) return -1;
                    } else {
                        if (cursor.moveToNext()) id = cursor.getLong(0);
                        else return -1;
                    }
                } finally {
                    IoUtils.closeQuietly(cursor);
                }

                // Only prefixes that were resolved are cached; a failure returns -1 before
                // anything is cached.
                folderIdCache.put(key, id);
                key += "/";
            }
        }

        return id;
    }

    /**
     * Replaces the non-column FolderPath key with FolderId. An empty path drops the key and leaves
     * FolderId untouched; a path that cannot be resolved sets FolderId to NULL.
     */
    private void resolveFolderPath(SupportSQLiteDatabase db, ContentValues initialValues) {
        if (!initialValues.containsKey("FolderPath")) return;
        String path = initialValues.getAsString("FolderPath");
        initialValues.remove("FolderPath");

        if (TextUtils.isEmpty(path)) return;

        long mediaFolderId = resolveFolderId(db, path);
        if (mediaFolderId != -1) {
            initialValues.put("FolderId", mediaFolderId);
        } else {
            initialValues.putNull("FolderId");
        }
    }

    /**
     * Builds a one-row cursor with the folder's full path by following ParentId up to the root.
     * Returns null if any row on the way is missing.
     */
    private Cursor getFolderPathCursor(SupportSQLiteDatabase db, long folderId) {
        String path = "";
        while (true) {
            Cursor cursor = null;
            try {
                cursor = db.query(SupportSQLiteQueryBuilder.builder("Folders")
                        .columns(new String[] {"Name", "ParentId"})
                        .selection("_id=?", new String[] {String.valueOf(folderId)})
                        .create());
                if (cursor == null || !cursor.moveToNext()) {
                    LOG.error("null or empty cursor when querying folders");
                    return null;
                }

                // Each name is put in front of the path built so far. For example, folder "Rock"
                // with parent "Music" gives "Rock/" and then "Music/Rock/".
                path = cursor.getString(0) + "/" + path;

                if (cursor.isNull(1)) {
                    break;
                }

                folderId = cursor.getLong(1);
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"Path"}, 1);
        // The trailing slash added by the first step is removed, so "Music/Rock/" becomes
        // "Music/Rock".
        matrixCursor.addRow(new Object[] {path.substring(0, path.length() - 1)});
        return matrixCursor;
    }

    /**
     * Loads Name to _id for a table into a case-insensitive map. When two rows differ only in
     * case, the later row wins.
     */
    private TreeMap<String,Long> loadNameMap(SupportSQLiteDatabase db, String table) {
        TreeMap<String,Long> keysToId = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder(table)
                .columns(new String[] {"_id", "Name"})
                .create());

        if (cursor == null) {
            LOG.error("failed to get nameListTable for " + table);
            return keysToId;
        }

        try {
            while (cursor.moveToNext()) {
                keysToId.put(cursor.getString(1), cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        return keysToId;
    }

    /**
     * Loads the "name|artistId" keys in the same form as getOrCreateAlbum. The map is
     * case-insensitive, so the stored name does not need lowercasing to match those lookups.
     */
    private TreeMap<String,Long> loadAlbumMap(SupportSQLiteDatabase db) {
        TreeMap<String,Long> keysToId = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder("Albums")
                .columns(new String[] {"_id", "Name", "ArtistId"})
                .create());

        if (cursor == null) {
            LOG.error("failed to get albums table data");
            return keysToId;
        }

        try {
            int COLUMN_ID = cursor.getColumnIndex("_id");
            int COLUMN_NAME = cursor.getColumnIndex("Name");
            int COLUMN_ARTIST_ID = cursor.getColumnIndex("ArtistId");

            while (cursor.moveToNext()) {
                long albumId = cursor.getLong(COLUMN_ID);
                keysToId.put(cursor.getString(COLUMN_NAME) + "|" + cursor.getLong(COLUMN_ARTIST_ID), albumId);
            }
        } finally {
            cursor.close();
        }

        return keysToId;
    }

    /**
     * Returns the id of the artist with this name, inserting the row when needed. Empty names and
     * the names in unknownArtistNames all map to one MediaStore.UNKNOWN_STRING row. Returns -1
     * when the insert fails, and caches the id only when it succeeds.
     */
    private long getOrCreateArtist(SupportSQLiteDatabase db, String artistName) {
        synchronized (artistsByName) {
            String sortArtistName = null;
            if (TextUtils.isEmpty(artistName) || unknownArtistNames.contains(artistName.toLowerCase())) {
                artistName = MediaStore.UNKNOWN_STRING;
                sortArtistName = unknownArtistName;
            }

            String key = artistName.toLowerCase();
            Long artistId = artistsByName.get(key);
            if (artistId != null) return artistId;

            // The sort name drops a leading article as VersionUtils.stripArticle defines it; the
            // unknown artist sorts by its resource string instead.
            if (sortArtistName == null) sortArtistName = VersionUtils.stripArticle(artistName);
            ContentValues values = new ContentValues();
            values.put("Name", artistName);
            values.put("SortName", sortArtistName);
            values.put("DateAdded", System.currentTimeMillis());
            // Flags is set to 1 for named artists and left out for the unknown artist.
            if (!MediaStore.UNKNOWN_STRING.equals(artistName)) {
                values.put("Flags", 1L);
            }

            artistId = db.insert("Artists", SQLiteDatabase.CONFLICT_NONE, values);
            if (artistId == -1) {
                LOG.error("error inserting artist: " + artistName);
            } else {
                artistsByName.put(key, artistId);
                notifyUriChanged(NGMediaStore.Artist.contentUri);
            }

            return artistId;
        }
    }

    /**
     * Works like getOrCreateArtist, but composers get no Flags value, and the composer URI is
     * notified when a row is created.
     */
    private long getOrCreateComposer(SupportSQLiteDatabase db, String composerName) {
        synchronized (composersByName) {
            String sortComposerName = null;
            if (TextUtils.isEmpty(composerName) || unknownComposerNames.contains(composerName.toLowerCase())) {
                composerName = MediaStore.UNKNOWN_STRING;
                sortComposerName = unknownComposerName;
            }

            String key = composerName.toLowerCase();
            Long composerId = composersByName.get(key);
            if (composerId != null) return composerId;

            if (sortComposerName == null) sortComposerName = VersionUtils.stripArticle(composerName);
            ContentValues values = new ContentValues();
            values.put("Name", composerName);
            values.put("SortName", sortComposerName);
            values.put("DateAdded", System.currentTimeMillis());
            composerId = db.insert("Composers", SQLiteDatabase.CONFLICT_NONE, values);
            if (composerId == -1) {
                LOG.error("error inserting composer: " + composerName);
            } else {
                composersByName.put(key, composerId);
                notifyUriChanged(NGMediaStore.Composer.contentUri);
            }

            return composerId;
        }
    }

    /**
     * Finds or creates the album for a name and artist id pair, so two artists can each have an
     * album with the same name. Holds albumIdsByKey and then albumsByName, in that order, when
     * adding a new row.
     */
    private long getOrCreateAlbum(SupportSQLiteDatabase db, String albumName, long artistId) {
        synchronized (albumIdsByKey) {
            String sortAlbumName = null;
            if (TextUtils.isEmpty(albumName) || unknownAlbumNames.contains(albumName.toLowerCase())) {
                albumName = MediaStore.UNKNOWN_STRING;
                sortAlbumName = unknownAlbumName;
            }

            String name = albumName.toLowerCase();
            // For example, "Abbey Road" by artist 12 gets the key "abbey road|12"; the same name
            // by artist 30 is a different album.
            String key = name + "|" + artistId;
            Long albumId = albumIdsByKey.get(key);
            if (albumId != null) return albumId;

            if (sortAlbumName == null) sortAlbumName = VersionUtils.stripArticle(albumName);

            ContentValues values = new ContentValues();
            values.put("Name", albumName);
            values.put("SortName", sortAlbumName);
            values.put("ArtistId", artistId);
            values.put("DateAdded", System.currentTimeMillis());
            if (!MediaStore.UNKNOWN_STRING.equals(albumName)) {
                values.put("Flags", 1L);
            }

            albumId = db.insert("Albums", SQLiteDatabase.CONFLICT_NONE, values);
            if (albumId == -1) {
                LOG.error("error inserting album: " + key);
            } else {
                albumIdsByKey.put(key, albumId);
                // The name-only map is updated too, so insertRow can find this album by name for
                // tracks that have no album artist.
                synchronized (albumsByName) {
                    albumsByName.put(name, albumId);
                }

                notifyUriChanged(NGMediaStore.Album.contentUri);
            }

            return albumId;
        }
    }

    /**
     * Works like the other getOrCreate methods, but sends no notification of its own; the callers
     * notify the genre URI for track writes and cleanup.
     */
    private long getOrCreateGenre(SupportSQLiteDatabase db, String genreName) {
        synchronized (genresByName) {
            String sortGenreName = null;
            if (TextUtils.isEmpty(genreName) || unknownGenreNames.contains(genreName.toLowerCase())) {
                genreName = MediaStore.UNKNOWN_STRING;
                sortGenreName = unknownGenreName;
            }

            String key = genreName.toLowerCase();
            Long genreId = genresByName.get(key);
            if (genreId != null) return genreId;

            if (sortGenreName == null) sortGenreName = VersionUtils.stripArticle(genreName);

            ContentValues values = new ContentValues();
            values.put("Name", genreName);
            values.put("SortName", sortGenreName);
            values.put("DateAdded", System.currentTimeMillis());
            genreId = db.insert("Genres", SQLiteDatabase.CONFLICT_NONE, values);
            if (genreId == -1) {
                LOG.error("error inserting genre: " + genreName);
            } else {
                genresByName.put(key, genreId);
            }

            return genreId;
        }
    }

    /**
     * For each collection matched by the selection, deletes its exported .m3u file and, unless the
     * change came from the cloud, its cloud copy. Errors are only logged, so the database delete
     * still goes ahead.
     */
    private void deleteM3uFiles(SupportSQLiteDatabase db, TableSelection selection, String[] args, boolean remoteChange) {
        File playlists = MediaLookup.exportDirectory(getContext());
        Cursor cursor = null;

        try {
            cursor = db.query(SupportSQLiteQueryBuilder.builder(selection.table)
                    .columns(new String[] {"RemoteId", "Name"})
                    .selection(selection.where, args)
                    .create());

            while (cursor != null && cursor.moveToNext()) {
                // Only linked playlists, that is rows with a RemoteId, have a cloud copy to
                // remove.
                if (!cursor.isNull(0) && !remoteChange) {
                    final String remoteId = cursor.getString(0);
                    if (App.useFirestore) {
                        if (playlistsCollection != null) {
                            // While the live playlists listener runs (more than one device), the
                            // document is marked trashed so the other devices delete their copies
                            // through syncCloudPlaylist. With one device it is deleted outright.
                            if (playlistsRegistration != null) {
                                HashMap<String, Object> valueMap = new HashMap<>();
                                valueMap.put("trashed", true);
                                playlistsCollection.document(remoteId)
                                        .set(valueMap)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    LOG.info("cloud playlist trashed: " + remoteId);
                                                } else {
                                                    LOG.error("error trashing cloud playlist " + remoteId, task.getException());
                                                }
                                            }
                                        });
                            } else {
                                playlistsCollection.document(remoteId)
                                        .delete()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    LOG.info("cloud playlist removed: " + remoteId);
                                                } else {
                                                    LOG.error("error removing cloud playlist " + remoteId, task.getException());
                                                }
                                            }
                                        });
                            }
                        }
                    } else if (rootRef != null) {
                        final DatabaseReference playlistRef = rootRef.child("playlists").child(remoteId);
                        // Setting children to null removes them in an updateChildren call, so only
                        // the trashed marker and the owner field are left for the other devices to
                        // see.
                        if (playlistsChildListenerAdded) {
                            HashMap<String, Object> valueMap = new HashMap<>();
                            valueMap.put("dateModified", null);
                            valueMap.put("dateCreated", null);
                            valueMap.put("trashed", true);
                            valueMap.put("items", null);
                            valueMap.put("name", null);
                            playlistRef.updateChildren(valueMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        LOG.info("cloud playlist trashed: " + remoteId);
                                    } else {
                                        LOG.error("error trashing cloud playlist " + remoteId, databaseError.toException());
                                    }
                                }
                            });
                        } else {
                            playlistRef.removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        LOG.info("cloud playlist removed: " + remoteId);
                                    } else {
                                        LOG.error("error removing cloud playlist " + remoteId, databaseError.toException());
                                    }
                                }
                            });
                        }
                    }
                }

                String name = cursor.getString(1);
                // The file name is the playlist name without control characters, plus ".m3u",
                // inside the export directory.
                File m3uFile = new File(playlists, FileUtils.stripControlChars(name) + ".m3u");
                if (m3uFile.exists()) m3uFile.delete();
            }

        } catch (Exception ex) {
            LOG.error("error deleting m3u file", ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Carries the WHERE clause, its arguments and the caller's original values from update to the
     * delayed MSG_WRITE_METADATA.
     */
    static class UpdateRequest {
        protected String selection = null;
        protected String[] selectionArgs = null;
        protected ContentValues values = null;

        public UpdateRequest(String selection, String[] selectionArgs, ContentValues values) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.values = values;
        }
    }

    /**
     * For every track matched by the request, pushes the changed fields to the cloud media
     * document, and for local files also writes them into the file tags. When the tags are saved
     * and the signature changes, the track and its playlist memberships are moved to the new
     * signature in one batch.
     */
    private void writeMetadata(Context context, UpdateRequest request) {
        String _selection = request.selection;
        // With no cloud metadata, only tracks that have a local file can be updated, so the rest
        // are filtered out in the query.
        if (!TextUtils.isEmpty(_selection) && mediaCollection == null) {
            _selection += " AND LocalPath IS NOT NULL";
        }

        Cursor cursor = queryTable("MediaInfo",
                new String[] {"_id", "LocalPath", "Title", "ArtistName", "AlbumName",
                        "TrackNumber", "Signature", "SourceType"},
                _selection, request.selectionArgs, null, null, null);
        if (cursor == null) return;

        try {
            ContentValues values = request.values;
            if (cursor.getCount() > 0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // The signature is the cloud document id and the playlist link, so it is read
                    // before the tags change.
                    final String signature = cursor.getString(6);

                    // values that came from the cloud are not sent back to it
                    if (mediaCollection != null && !values.containsKey("FromCloud")) {
                        // The document uses short field names, the same ones mediaListener maps
                        // back into column names.
                        Map<String,Object> properties = new HashMap<>();

                        if (values.containsKey("Title")) {
                            properties.put("t", values.getAsString("Title"));
                        }

                        if (values.containsKey("ArtistName")) {
                            properties.put("ar", values.getAsString("ArtistName"));
                        }

                        if (values.containsKey("AlbumName")) {
                            properties.put("al", values.getAsString("AlbumName"));
                        }

                        if (values.containsKey("AlbumArtistName")) {
                            properties.put("aa", values.getAsString("AlbumArtistName"));
                        }

                        if (values.containsKey("ComposerName")) {
                            properties.put("c", values.getAsString("ComposerName"));
                        }

                        if (values.containsKey("GenreName")) {
                            properties.put("g", values.getAsString("GenreName"));
                        }

                        if (values.containsKey("TrackNumber")) {
                            properties.put("tr", values.getAsInteger("TrackNumber"));
                        }

                        if (values.containsKey("Year")) {
                            properties.put("y", values.getAsInteger("Year"));
                        }

                        if (values.containsKey("UserRating")) {
                            properties.put("r", values.getAsInteger("UserRating"));
                        }

                        if (values.containsKey("PlayCount")) {
                            properties.put("pc", values.getAsLong("PlayCount"));
                        }

                        if (properties.size() > 0) {
                            // Merging keeps the fields this update does not name in the existing
                            // document.
                            mediaCollection.document(signature).set(properties, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (!task.isSuccessful()) {
                                                LOG.error("error saving metadata to cloud", task.getException());
                                            }
                                        }
                                    });
                        }
                    }

                    // A play count with just one other key, such as a cloud update holding only
                    // "pc" plus FromCloud, is not written into the file.
                    if (values.containsKey("PlayCount") && values.size() == 2) continue;

                    // Only files from the local source that have a path on disk are opened for tag
                    // editing.
                    if (cursor.getInt(7) != NGMediaStore.SourceType.Local.value()) continue;
                    if (cursor.isNull(1)) continue;
                    long mediaId = cursor.getLong(0);
                    String localPath = cursor.getString(1);
                    String title = cursor.getString(2);
                    String artistName = cursor.getString(3);
                    String albumName = cursor.getString(4);
                    // TrackNumber packs the disc number into the thousands, so only the last three
                    // digits go into the signature; for example 2005 gives 5.
                    long trackNumber = cursor.isNull(5) ? 0 : cursor.getLong(5) % 1000;

                    TagEditor editor = new TagEditor();
                    try {
                        editor.open(localPath);

                        if (values.containsKey("Title")) {
                            title = values.getAsString("Title");
                            editor.setTitle(title);
                        }

                        if (values.containsKey("ArtistName")) {
                            artistName = values.getAsString("ArtistName");
                            editor.setArtist(artistName);
                        }

                        if (values.containsKey("AlbumName")) {
                            albumName = values.getAsString("AlbumName");
                            editor.setAlbum(albumName);
                        }

                        if (values.containsKey("AlbumArtistName")) {
                            editor.setAlbumArtist(values.getAsString("AlbumArtistName"));
                        }

                        if (values.containsKey("ComposerName")) {
                            editor.setComposer(values.getAsString("ComposerName"));
                        }

                        if (values.containsKey("GenreName")) {
                            editor.setGenre(values.getAsString("GenreName"));
                        }

                        if (values.containsKey("TrackNumber")) {
                            // For example, 2005 is written as track 5 on disc 2.
                            int trackNum = values.getAsInteger("TrackNumber");
                            editor.setTrackNumber(trackNum % 1000);
                            editor.setDiscNumber(trackNum / 1000);
                        }

                        if (values.containsKey("Year")) {
                            editor.setYear(values.getAsInteger("Year"));
                        }

                        if (values.containsKey("UserRating")) {
                            editor.setRating(values.getAsInteger("UserRating"));
                        }

                        if (!editor.save()) {
                            LOG.error("error writing metadata to " + localPath);
                        } else {
                            LOG.info("wrote metadata to " + localPath);

                            // the signature follows the written tags
                            String signatureValue = CryptoUtils.hashToHex(("A|" + title.toLowerCase() + "|" + artistName.toLowerCase() + "|" + albumName.toLowerCase() + "|" + String.valueOf(trackNumber)).getBytes("UTF-8"));
                            // A new signature is written to the track and to every playlist
                            // membership that held the old one, so playlists keep their entries.
                            if (!signatureValue.equals(signature)) {
                                ContentProviderOperation operation = ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUri(mediaId))
                                        .withValue("Signature", signatureValue)
                                        .build();
                                operations.add(operation);

                                operation = ContentProviderOperation.newUpdate(NGMediaStore.Collection2.CollectionMembers.contentUri)
                                        .withSelection("Signature=?", new String[] {signature})
                                        .withValue("Signature", signatureValue)
                                        .build();
                                operations.add(operation);
                            }
                        }
                    } catch (Exception ex) {
                        LOG.error("error writing metadata to " + localPath, ex);
                    } finally {
                        editor.release();
                    }
                }

                if (operations.size() > 0) {
                    try {
                        // Applied through the resolver, which reaches this provider's applyBatch,
                        // so both updates of each track commit in one transaction.
                        context.getContentResolver().applyBatch(NGMediaStore.AUTHORITY, operations);
                    } catch (Exception ex) {
                        LOG.error("error applying batch signature updates", ex);
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Returns the ids of the matching rows, or null when the query fails or matches nothing.
     */
    private ArrayList<Long> queryIds(String table, String where) {
        Cursor cursor = queryTable(table, new String[] {"_id"}, where, null, null, null, null);
        if (cursor == null) return null;

        try {
            if (cursor.getCount() <= 0) return null;
            ArrayList<Long> ids = new ArrayList<>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }

            return ids;
        } finally {
            cursor.close();
        }
    }

    /**
     * An artist is unused only when no track and no album points to it. Album artists count as
     * used, so an artist that only owns an album is kept.
     */
    private ArrayList<Long> findUnusedArtistIds() {
        return queryIds("Artists", "NOT EXISTS (SELECT 1 FROM Media WHERE Media.ArtistId=Artists._id) AND NOT EXISTS (SELECT 1 FROM Albums WHERE Albums.ArtistId=Artists._id)");
    }

    /**
     * For example, ("Media", "Albums", "AlbumId") gives albums with no track pointing to them: NOT
     * EXISTS (SELECT 1 FROM Media WHERE Media.AlbumId=Albums._id).
     */
    private ArrayList<Long> findOrphanIds(String sourceTable, String destTable, String columnName) {
        String selection = String.format("NOT EXISTS (SELECT 1 FROM %s WHERE %s.%s=%s._id)",
                sourceTable, sourceTable, columnName, destTable);
        return queryIds(destTable, selection);
    }

    /**
     * Checks every local-source track for its file. Files found again under another storage root
     * get their new path and folder, and ids whose files are gone are returned. Returns null when
     * the local source or the query cannot be read.
     */
    private ArrayList<Long> findMissingMediaIds() {
        long sourceId = getSourceId(NGMediaStore.SourceType.Local, null);
        if (sourceId == -1) {
            LOG.error("error getting local sourceId, aborting media cleanup");
            return null;
        }

        Cursor cursor = queryTable("Media", new String[] {"_id", "LocalPath"}, "SourceId=?", new String[] {String.valueOf(sourceId)}, null, null, null);
        if (cursor == null) return null;

        final ArrayList<Long> missingMediaIds = new ArrayList<>();
        final HashMap<Long,String> missingPathsByMediaId = new HashMap<>();

        try {
            if (cursor.getCount() > 0) {
                File[] storageDirectories = FileUtils.getExternalStorageRoots(getContext());

                while (cursor.moveToNext()) {
                    String localPath = cursor.getString(1);

                    if (PathUtil.fileExists(localPath)) continue;

                    long mediaId = cursor.getLong(0);

                    // a file that is found below another storage root gets its new path
                    String newPath = PathUtil.findPath(localPath, storageDirectories);
                    if (newPath != null) {
                        missingPathsByMediaId.put(mediaId, newPath);
                        continue;
                    }

                    LOG.info("getMissingMediaIds: " + localPath);
                    missingMediaIds.add(mediaId);
                }
            }
        } catch (Exception ex) {
            LOG.error("error getting missing mediaIds", ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        if (missingPathsByMediaId.size() > 0) {
            // Moved files are updated in one transaction, and then a further cleanup is queued,
            // since their old folders may now be empty.
            runTransaction(new DatabaseTask("update missing media with newPaths") {
                @Override
                void execute(SupportSQLiteDatabase db) {
                    for (Map.Entry<Long,String> entry : missingPathsByMediaId.entrySet()) {
                        ContentValues values = new ContentValues();
                        values.put("LocalPath", entry.getValue());
                        // the folder is named below its storage root, as the import names it
                        String folderPath = PathUtil.getFolderPath(getContext(), new File(entry.getValue()).getParent());
                        if (folderPath != null) {
                            long folderId = resolveFolderId(db, folderPath);
                            if (folderId != -1) values.put("FolderId", folderId);
                            else values.putNull("FolderId");
                        }
                        // Each update must change exactly one row; any other count is logged and
                        // the loop moves on.
                        if (db.update("Media", SQLiteDatabase.CONFLICT_NONE, values, "_id=?", new String[] {String.valueOf(entry.getKey())}) != 1) {
                            LOG.error("error updating newPath for mediaId=" + entry.getKey());
                        }
                    }
                }
            });

            notifyUriChanged(NGMediaStore.Media.contentUri);
            // The new paths change the media list, so observers are told before the follow-up
            // cleanup runs.
            backgroundHandler.sendEmptyMessage(MSG_CLEANUP_MEDIA);
        }

        return missingMediaIds;
    }

    /**
     * Sends the ids with LocalBroadcastManager as "MediaIds"; null or empty input sends nothing.
     */
    private void broadcastMediaDeleted(long[] mediaIds) {
        if (mediaIds == null || mediaIds.length == 0) return;
        Intent intent = new Intent("com.valreVel.action.MEDIA_DELETED");
        intent.putExtra("MediaIds", mediaIds);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unboxes the list into the long[] that broadcastMediaDeleted sends.
     */
    private void broadcastIdsDeleted(ArrayList<Long> mediaIds) {
        if (mediaIds == null || mediaIds.size() == 0) return;
        long[] mediaIdsArray = new long[mediaIds.size()];
        for (int i = 0; i < mediaIds.size(); i++) {
            mediaIdsArray[i] = mediaIds.get(i);
        }

        broadcastMediaDeleted(mediaIdsArray);
    }

    /**
     * Drops folders, albums, artists, genres and composers that nothing points to any more, and
     * reloads each cache it touches. Tracks whose files are gone are only counted and logged; they
     * are not deleted here.
     */
    private void cleanupOrphans() {
        ArrayList<Long> missingMediaIds = findMissingMediaIds();
        if (missingMediaIds.size() > 0) LOG.info("ignoring " + missingMediaIds.size() + " missing media items");

        // removing empty folders can leave their parents empty, so this repeats until none are left
        int folderCount = 0;
        while (true) {
            // Deleting empty folders can leave their parents empty. For example, removing "a/b/c"
            // can empty "a/b", so the loop runs once per level until no empty folder is left.
            ArrayList<Long> removeFolders = queryIds("FolderInfo", "FolderCount=0 AND MediaCount=0");
            final String removeFoldersClause = DatabaseUtil.buildIdClause(removeFolders);
            if (removeFoldersClause == null) break;

            folderCount += removeFolders.size();

            runTransaction(new DatabaseTask("folder cleanup") {
                @Override
                void execute(SupportSQLiteDatabase db) {
                    db.delete("Folders", removeFoldersClause, null);
                    // the deleted ids must not be handed out again from the cache
                    synchronized (folderIdCache) {
                        folderIdCache.clear();
                    }
                }
            });
        }

        if (folderCount > 0) {
            LOG.info("deleted " + folderCount + " folder records");
            notifyUriChanged(NGMediaStore.Folder.contentUri);
        }

        // Albums are removed before artists, so that an artist whose only link was an album
        // deleted here already counts as unused in the next step.
        final String albumIds = DatabaseUtil.buildIdClause(findOrphanIds("Media", "Albums", "AlbumId"));
        if (albumIds != null) {
            runTransaction(new DatabaseTask("metadata cleanup") {
                @Override
                void execute(SupportSQLiteDatabase db) {
                    LOG.info("deleted " + db.delete("Albums", albumIds, null) + " album records");
                    // The maps are rebuilt from the database so they cannot hand out a deleted id.
                    synchronized (albumIdsByKey) {
                        albumIdsByKey.clear();
                        albumIdsByKey.putAll(loadAlbumMap(db));
                    }
                    synchronized (albumsByName) {
                        albumsByName.clear();
                        albumsByName.putAll(loadNameMap(db, "Albums"));
                    }
                    notifyUriChanged(NGMediaStore.Album.contentUri);
                }
            });
        }

        // Each list is computed before the transaction; when none of the three has rows, nothing
        // is written.
        final String artistIds = DatabaseUtil.buildIdClause(findUnusedArtistIds());
        final String genreIds = DatabaseUtil.buildIdClause(findOrphanIds("Media", "Genres", "GenreId"));
        final String composerIds = DatabaseUtil.buildIdClause(findOrphanIds("Media", "Composers", "ComposerId"));
        if (artistIds == null && genreIds == null && composerIds == null) return;

        runTransaction(new DatabaseTask("metadata cleanup") {
            @Override
            void execute(SupportSQLiteDatabase db) {
                if (artistIds != null) {
                    LOG.info("deleted " + db.delete("Artists", artistIds, null) + " artist records");
                    synchronized (artistsByName) {
                        artistsByName.clear();
                        artistsByName.putAll(loadNameMap(db, "Artists"));
                    }
                    notifyUriChanged(NGMediaStore.Artist.contentUri);
                }

                if (genreIds != null) {
                    LOG.info("deleted " + db.delete("Genres", genreIds, null) + " genre records");
                    synchronized (genresByName) {
                        genresByName.clear();
                        genresByName.putAll(loadNameMap(db, "Genres"));
                    }
                    notifyUriChanged(NGMediaStore.Genre.contentUri);
                }

                if (composerIds != null) {
                    LOG.info("deleted " + db.delete("Composers", composerIds, null) + " composer records");
                    synchronized (composersByName) {
                        composersByName.clear();
                        composersByName.putAll(loadNameMap(db, "Composers"));
                    }
                    notifyUriChanged(NGMediaStore.Composer.contentUri);
                }
            }
        });
    }

    /**
     * Deletes every track of the local source in one transaction, broadcasts their ids, and queues
     * orphan cleanup. It does nothing when the source cannot be found or has no tracks.
     */
    private void removeLocalMedia() {
        final long localSourceId = getSourceId(NGMediaStore.SourceType.Local, null);
        if (localSourceId == -1) {
            return;
        }

        // The ids are collected before the delete, so the broadcast can list the tracks that were
        // removed.
        final ArrayList<Long> mediaIds = queryIds("Media", "SourceId=" + String.valueOf(localSourceId));
        if (mediaIds == null || mediaIds.size() == 0) return;

        runTransaction(new DatabaseTask("remove local media") {
            @Override
            void execute(SupportSQLiteDatabase db) {
                int removed = db.delete("Media", "SourceId=" + String.valueOf(localSourceId), null);
                if (removed > 0) {
                    LOG.info("removed " + removed + " local media items");
                    notifyUriChanged(NGMediaStore.Media.contentUri);
                    // their albums, artists and folders may now be orphans
                    backgroundHandler.sendEmptyMessage(MSG_CLEANUP_MEDIA);
                    broadcastIdsDeleted(mediaIds);
                }
            }
        });
    }

    /**
     * Runs the task in a transaction under dbLock. An exception rolls back and is thrown on to the
     * caller; a false return means the database could not be opened.
     */
    private boolean runTransaction(DatabaseTask task) {
        synchronized (dbLock) {
            String taskName = task.getName();
            SupportSQLiteDatabase db = getDatabase(true);
            if (db == null) {
                LOG.info("can't transact [" + taskName + "] as db is not available");
                return false;
            }

            db.beginTransaction();
            try {
                task.execute(db);
                db.setTransactionSuccessful();
            } finally {
                // The time is taken inside finally, so the logged duration covers only
                // endTransaction, that is the commit or rollback.
                long now = System.currentTimeMillis();
                db.endTransaction();
                LOG.info("transact [" + taskName + "] took " + (System.currentTimeMillis() - now) + "ms");
            }

            return true;
        }
    }

    /**
     * Runs a single-table query under dbLock and returns the cursor, or null when the database is
     * unavailable or the query throws.
     */
    private Cursor queryTable(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortBy) {
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(false);
            if (db == null) {
                return null;
            }

            try {
                return db.query(SupportSQLiteQueryBuilder.builder(table).columns(projection).selection(selection, selectionArgs).groupBy(groupBy).having(having).orderBy(sortBy).create());
            } catch (Exception ex) {
                LOG.error("query error", ex);
                return null;
            }
        }
    }

    /**
     * Like queryTable, but for a SQLiteQueryBuilder that has joined tables and an appended WHERE
     * clause; there is no LIMIT.
     */
    private Cursor queryBuilder(SQLiteQueryBuilder qb, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortBy) {
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getDatabase(false);
            if (db == null) {
                return null;
            }

            try {
                return db.query(qb.buildQuery(projection, selection, groupBy, having, sortBy, null), selectionArgs);
            } catch (Exception ex) {
                LOG.error("query error", ex);
                return null;
            }
        }
    }

    /**
     * Shared by both handlers. Each message runs under a partial wake lock so the CPU stays awake
     * until the work ends, and exceptions are logged instead of being thrown on the looper.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PowerManager powerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NGMediaProvider");
            wakeLock.acquire();

            try {
                return dispatch(msg);
            } catch (Exception ex) {
                LOG.error("error handling background msg " + msg.what, ex);
                return false;
            } finally {
                wakeLock.release();
            }
        }

        // Maps each message code to its work. It returns false for unknown codes so the handler
        // can treat them as unhandled.
        private boolean dispatch(Message msg) {
            Context context = getContext();
            switch (msg.what) {
                case MSG_REFRESH_SOURCES:
                    // arg1 == 1 asks for a full scan rather than an incremental one.
                    MediaLibraryService.Companion.requestScan(context, msg.arg1 == 1);
                    break;

                case MSG_SCAN_MEDIA:
                    MediaLibraryService.Companion.requestRescan(context);
                    break;

                case MSG_CLEANUP_MEDIA:
                    cleanupOrphans();
                    break;

                case MSG_RESET_DATABASE:
                    resetDatabase();
                    break;

                case MSG_REFRESH_CLOUDS:
                    DownloadService.requestOfflineCache(context);
                    break;

                case MSG_REFRESH_PLAYLISTS:
                    // With Firestore, touchCollection sends the collection id here; the parcel job
                    // is only queued when an id is present.
                    MediaLibraryService.Companion.requestItemSync(context, (Long) msg.obj);
                    if (msg.obj != null) {
                        MediaLibraryService.Companion.requestParcelJob(context, new MediaLibraryService.IdParcel((Long) msg.obj));
                    }
                    break;

                case MSG_WRITE_METADATA:
                    writeMetadata(context, (UpdateRequest)msg.obj);
                    break;

                case MSG_REMOVE_LOCAL_MEDIA:
                    removeLocalMedia();
                    break;

                case MSG_SYNC_CLOUD_PLAYLIST: {
                    // The pair holds the cloud key and the decoded CloudFile, as sent by the
                    // playlist listeners.
                    Pair pair = (Pair) msg.obj;
                    syncCloudPlaylist((String) pair.first, (CloudFile) pair.second);
                    break;
                }

                case MSG_SAVE_LOCAL_PLAYLISTS:
                    saveLocalPlaylistsToCloud((Long) msg.obj);
                    break;

                case MSG_UNLINK_CLOUD_PLAYLISTS:
                    unlinkCloudPlaylists();
                    break;

                case MSG_SYNC_PLAYBACK_STATE:
                    // obj is a ContentValuesParcel from update, or null when the message was sent
                    // empty by the USB or MTP receiver.
                    MediaLibraryService.Companion.requestParcelJob(context, (Parcelable) msg.obj);
                    break;

                case MSG_SYNC_FIREBASE_ACCOUNT:
                    updateAccountState(true);
                    break;

                case MSG_UPGRADE_SIGNATURES:
                    upgradeSignatures();
                    break;

                case MSG_APPLY_OPERATIONS:
                    try {
                        // Operations from mediaListener are applied here through this provider's
                        // applyBatch, off the listener's thread.
                        context.getContentResolver().applyBatch(NGMediaStore.AUTHORITY, (ArrayList<ContentProviderOperation>)(msg.obj));
                    } catch (Exception ex) {
                        LOG.error("apply ops error", ex);
                    }
                    break;

                default:
                    return false;
            }

            return true;
        }
    };

    /**
     * A library change waits two seconds, so a run of change notices leads to one rescan.
     */
    private void onMediaChanged() {
        scheduleMediaScan(2000);
    }

    /**
     * Removes any pending scan first, so only the newest request stands. A delay of 0 runs it
     * next.
     */
    private void scheduleMediaScan(int delay) {
        backgroundHandler.removeMessages(MSG_SCAN_MEDIA);
        if (delay > 0) {
            backgroundHandler.sendEmptyMessageDelayed(MSG_SCAN_MEDIA, delay);
        } else {
            backgroundHandler.sendEmptyMessage(MSG_SCAN_MEDIA);
        }
    }

    /**
     * The no-argument Handler binds to the thread that builds the provider, so onChange runs
     * there.
     */
    private ContentObserver mediaObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LOG.info("mMediaObserver onChange uri=" + uri);
            onMediaChanged();
        }
    };

    private boolean mediaObserverRegistered = false;

    /**
     * Registered once, on the first getDatabase. With false, changes to single-track URIs below
     * the external audio URI are not delivered.
     */
    private void registerMediaObserver() {
        if (!mediaObserverRegistered) {
            getContext().getContentResolver().registerContentObserver(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false,
                    mediaObserver);
            mediaObserverRegistered = true;
        }
    }

    /**
     * The one-time Realtime Database playlist read. Every child is queued for sync, and then local
     * playlists without a RemoteId are uploaded straight away, because all cloud playlists have
     * already been queued ahead of them on the same thread.
     */
    private ValueEventListener playlistsValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                handlePlaylistSnapshot(snapshot, "playlistsValueListener onDataChange");
            }

            if (playlistsPending) {
                playlistsPending = false;
                backgroundHandler.sendEmptyMessage(MSG_SAVE_LOCAL_PLAYLISTS);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LOG.error("playlistsValueListener onCancelled: " + databaseError);
        }
    };

    private boolean playlistsChildListenerAdded = false;

    /**
     * The live Realtime Database playlist listener. The first child added schedules the local
     * upload five seconds later, giving the remaining children time to be queued and matched
     * first.
     */
    private ChildEventListener playlistsChildListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            handlePlaylistSnapshot(dataSnapshot, "playlistsChildListener onChildAdded");

            if (playlistsPending) {
                playlistsPending = false;

                // local playlists are saved to the cloud once the cloud ones have arrived
                backgroundHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLISTS, 5000);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            handlePlaylistSnapshot(dataSnapshot, "playlistsChildListener onChildChanged");
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            LOG.info("playlistsChildListener onChildRemoved: " + dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            LOG.info("playlistsChildListener onChildMoved: " + dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LOG.error("playlistsChildListener onCancelled: " + databaseError);
        }
    };

    /**
     * The Firestore playlist listener, used both live and for the one-time get. Every changed
     * document is queued for sync, and the first delivery schedules the upload of local playlists.
     */
    private EventListener<QuerySnapshot> playlistsListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
            if (e != null) {
                LOG.error("playlists onEvent error", e);
                return;
            }

            // Snapshots holding this device's own unconfirmed writes are skipped, so an upload
            // does not come straight back as a change.
            if (querySnapshot.getMetadata().hasPendingWrites()) return;

            for (DocumentChange change : querySnapshot.getDocumentChanges()) {
                switch (change.getType()) {
                    case ADDED:
                        LOG.info("New playlist: " + change.getDocument().getId());
                        break;
                    case MODIFIED:
                        LOG.info("Modified playlist: " + change.getDocument().getId());
                        break;
                    case REMOVED:
                        LOG.info("Removed playlist: " + change.getDocument().getId());
                        break;
                    default:
                        break;
                }

                DocumentSnapshot document = change.getDocument();
                // A document that cannot be turned into a CloudFile is skipped. REMOVED changes
                // are queued as well; the trashed flag, not the removal, is what deletes local
                // copies.
                CloudFile cloudFile = document.toObject(CloudFile.class);
                if (cloudFile == null) continue;
                Message message = backgroundHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST, new Pair<>(document.getId(), cloudFile));
                backgroundHandler.sendMessage(message);
            }

            if (playlistsPending) {
                playlistsPending = false;

                // local playlists are saved to the cloud once the cloud ones have arrived
                backgroundHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLISTS, 5000);
            }
        }
    };

    /**
     * Turns cloud media documents back into track updates. Each document id is a signature, and
     * its short fields are mapped back into column names. The updates are applied in one batch on
     * the background thread.
     */
    private EventListener<QuerySnapshot> mediaListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
            if (e != null) {
                LOG.error("media onEvent error", e);
                return;
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // The whole snapshot is walked, not just the changed documents, so every known track
            // is updated again on each event.
            for (DocumentSnapshot snapshot : queryDocumentSnapshots) {
                ContentValues values = new ContentValues();

                if (snapshot.contains("t")) {
                    values.put("Title", snapshot.getString("t"));
                }

                if (snapshot.contains("ar")) {
                    values.put("ArtistName", snapshot.getString("ar"));
                }

                if (snapshot.contains("al")) {
                    values.put("AlbumName", snapshot.getString("al"));
                }

                if (snapshot.contains("aa")) {
                    values.put("AlbumArtistName", snapshot.getString("aa"));
                }

                if (snapshot.contains("c")) {
                    values.put("ComposerName", snapshot.getString("c"));
                }

                if (snapshot.contains("g")) {
                    values.put("GenreName", snapshot.getString("g"));
                }

                if (snapshot.contains("tr")) {
                    values.put("TrackNumber", snapshot.getLong("tr"));
                }

                if (snapshot.contains("y")) {
                    values.put("Year", snapshot.getLong("y"));
                }

                if (snapshot.contains("r")) {
                    values.put("UserRating", snapshot.getLong("r"));
                }

                if (snapshot.contains("pc")) {
                    values.put("PlayCount", snapshot.getLong("pc"));
                }

                if (values.size() > 0) {
                    // the flag keeps the update from being sent back to the cloud
                    values.put("FromCloud", Boolean.TRUE);
                    // Matched by signature, so the update reaches every track with that signature.
                    // The name keys are turned back into ids by update.
                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(NGMediaStore.Media.contentUri)
                            .withSelection("Signature=?", new String[] {snapshot.getId()})
                            .withValues(values)
                            .build();
                    operations.add(operation);
                }
            }

            if (operations.size() > 0) {
                Message msg = backgroundHandler.obtainMessage(MSG_APPLY_OPERATIONS, operations);
                backgroundHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Decodes a Realtime Database child into a CloudFile and queues it with its key. Children that
     * cannot be decoded are logged and dropped.
     */
    private void handlePlaylistSnapshot(DataSnapshot snapshot, String source) {
        CloudFile cloudFile = snapshot.getValue(CloudFile.class);
        if (cloudFile == null) {
            LOG.error(source + " invalid: " + snapshot);
            return;
        }

        Message message = backgroundHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST, new Pair<>(snapshot.getKey(), cloudFile));
        backgroundHandler.sendMessage(message);
    }

    /**
     * Merges one cloud playlist into the local library under dbLock. A known RemoteId is compared
     * by DateModified; otherwise a local playlist is matched by name, or a new one is created.
     * Trashed playlists are deleted on whichever side still has them.
     */
    private void syncCloudPlaylist(final String key, CloudFile cloudFile) {
        Context context = getContext();
        LOG.info("syncCloudPlaylist: key=" + key + ", name=" + cloudFile.name);
        synchronized (dbLock) {
            Pair<Long,CloudFile> match = MediaIdQuery.findByRemoteId(context, key);
            boolean matchedByDates = false;

            if (match == null) {
                // A trashed playlist that is not on this device only needs its cloud copy removed.
                if (cloudFile.trashed != null && cloudFile.trashed) {
                    // the trashed playlist isn't on this device, so it is removed from the cloud
                    if (App.useFirestore) {
                        playlistsCollection.document(key)
                                .delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            LOG.info("syncCloudPlaylist: removed trashed playlist=" + key);
                                        } else {
                                            LOG.info("syncCloudPlaylist: error removing trashed playlist=" + key, task.getException());
                                        }
                                    }
                                });
                    } else {
                        rootRef.child("playlists").child(key).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError != null) {
                                    LOG.info("syncCloudPlaylist: error removing trashed playlist=" + key, databaseError.toException());
                                } else {
                                    LOG.info("syncCloudPlaylist: removed trashed playlist=" + key);
                                }
                            }
                        });
                    }
                } else {
                    // a local playlist with the same name and items, or else the same dates, is linked
                    List<Pair<Long, CloudFile>> results = MediaIdQuery.findByName(context, cloudFile.name);
                    if (results != null && results.size() > 0) {
                        for (Pair<Long, CloudFile> result : results) {
                            if (result.second.items.equals(cloudFile.items)) {
                                match = result;
                                break;
                            }
                        }

                        if (match == null) {
                            for (Pair<Long, CloudFile> result : results) {
                                CloudFile resultFile = result.second;
                                // The dates are only a fallback, used when no playlist of the same
                                // name has identical items. A match by dates then takes the cloud
                                // items as well.
                                if (resultFile.dateCreated == cloudFile.dateCreated && resultFile.dateModified == cloudFile.dateModified) {
                                    match = result;
                                    matchedByDates = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Linking gives the local row the RemoteId, name and dates; with no match at
                    // all a new local playlist is made from the cloud copy.
                    if (match != null) {
                        linkPlaylist(match.first, key, cloudFile);
                        if (matchedByDates) {
                            MediaIdQuery.updateLocalPlaylist(context, key, match.first, cloudFile);
                        }
                    } else {
                        MediaIdQuery.createLocalPlaylist(context, key, cloudFile);
                    }
                }
            } else {
                CloudFile localFile = match.second;
                if (cloudFile.trashed != null && cloudFile.trashed) {
                    // true marks the deletion as coming from the cloud, so deleteM3uFiles removes
                    // the export file but leaves the cloud document alone.
                    if (deleteRows(NGMediaStore.Collection2.getCollectionUri(match.first), null, null, true) == 1) {
                        LOG.info("syncCloudPlaylist: deleted local playlist");
                    } else {
                        LOG.info("syncCloudPlaylist: failed to delete local playlist");
                    }
                } else if (cloudFile.dateModified == localFile.dateModified) {
                    LOG.info("syncCloudPlaylist: not changed");
                } else if (cloudFile.dateModified > localFile.dateModified) {
                    LOG.info(String.format("syncCloudPlaylist: cloud most recent (%s > %s",
                            MediaIdQuery.formatDate(cloudFile.dateModified), MediaIdQuery.formatDate(localFile.dateModified)));
                    MediaIdQuery.updateLocalPlaylist(context, key, match.first, cloudFile);
                } else if (cloudFile.dateModified < localFile.dateModified) {
                    LOG.info(String.format("syncCloudPlaylist: local most recent (%s < %s)",
                            MediaIdQuery.formatDate(cloudFile.dateModified), MediaIdQuery.formatDate(localFile.dateModified)));
                }
            }
        }
    }

    /**
     * Writes through the database directly rather than through update, so linking does not call
     * touchCollection and does not upload the playlist straight back.
     */
    private void linkPlaylist(final long collectionId, final String remoteId, final CloudFile cloudFile) {
        runTransaction(new DatabaseTask("playlist link: " + collectionId + " to " + remoteId) {
            @Override
            void execute(SupportSQLiteDatabase db) {
                ContentValues updateValues = new ContentValues();
                updateValues.put("RemoteId", remoteId);
                // the local playlist takes the cloud playlist's name and dates
                updateValues.put("Name", cloudFile.name);
                updateValues.put("SortName", cloudFile.name);
                updateValues.put("DateAdded", cloudFile.dateCreated);
                updateValues.put("DateModified", cloudFile.dateModified);

                int rowCount = db.update("Collections", SQLiteDatabase.CONFLICT_NONE,
                        updateValues, "_id=?",
                        new String[] {String.valueOf(collectionId)});
                if (rowCount != 1) {
                    LOG.error("error linking collection " + collectionId);
                }
            }
        });
    }

    /**
     * Uploads one playlist, or, with a null id, every normal playlist that has no RemoteId. Each
     * has its items as signature and file name. A new cloud id is stored locally once it is known;
     * with the Realtime Database the id is stored before the upload and cleared if the upload
     * fails.
     */
    private void saveLocalPlaylistsToCloud(Long collectionId) {
        if (collectionId != null) {
            synchronized (pendingTouches) {
                // Removing the entry means the next touch stores a fresh Long as its message key.
                pendingTouches.remove(collectionId);
            }
        }

        if (App.useFirestore) {
            if (playlistsCollection == null) return;
        } else {
            if (rootRef == null) return;
        }

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(NGMediaStore.PlaylistType.Normal.ordinal()));
        String where;
        if (collectionId != null) {
            where = "Type=?" + " AND _id=?";
            args.add(String.valueOf(collectionId));
        } else {
            where = "Type=?" + "AND RemoteId IS NULL";
        }

        String[] projection = new String[] {"_id", "Name", "RemoteId", "DateAdded", "DateModified"};
        Cursor cursor = queryTable("Collections", projection, where, args.toArray(new String[0]), null, null, null);
        if (cursor == null) {
            LOG.error("saveLocalPlaylistToCloud: null cursor");
            return;
        }

        DatabaseReference playlistsRef = !App.useFirestore ? rootRef.child("playlists") : null;

        try {
            while (cursor.moveToNext()) {
                final long localId = cursor.getLong(0);
                String localName = cursor.getString(1);
                String remoteId = cursor.getString(2);
                long dateAdded = cursor.getLong(3);
                long dateModified = cursor.getLong(4);

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                // Members are joined to tracks by signature and read in PlayOrder, the same way
                // the members query orders them.
                qb.setTables("Collection_Media, MediaInfo");
                qb.appendWhere("MediaInfo.Signature = Collection_Media.Signature AND CollectionId = " + localId);
                String[] itemProjection = new String[] {"MediaInfo.Signature", "LocalPath", "RemotePath"};

                Cursor items = queryBuilder(qb, itemProjection, null, null, null, null, "PlayOrder");
                if (items == null) {
                    LOG.error("saveLocalPlaylistToCloud: error getting items for collection " + localId);
                    continue;
                }

                try {
                    if (items.getCount() == 0) {
                        LOG.info("saveLocalPlaylistToCloud: skipping empty collection " + localName);
                        continue;
                    }

                    ArrayList<ItemRef> refs = new ArrayList<>();
                    while (items.moveToNext()) {
                        ItemRef ref = new ItemRef();
                        ref.s = items.getString(0);
                        // The remote path wins when it is present, and only the file name part is
                        // kept. For example, ".../Music/song.mp3" is stored as "song.mp3".
                        if (items.isNull(2)) {
                            ref.f = items.getString(1);
                        } else {
                            ref.f = items.getString(2);
                        }

                        if (ref.f != null) ref.f = new File(ref.f).getName();
                        refs.add(ref);
                    }

                    final CloudFile cloudFile = new CloudFile();
                    // Only the Realtime Database playlists carry an owner, because that query
                    // filters on it.
                    if (!App.useFirestore) {
                        cloudFile.owner = currentUser.getUid();
                    }

                    cloudFile.dateModified = dateModified;
                    cloudFile.dateCreated = dateAdded;
                    cloudFile.name = localName;
                    cloudFile.items = refs;

                    if (App.useFirestore) {
                        final String finalRemoteId = remoteId;
                        if (remoteId == null) {
                            // A new document gets its id from Firestore, and the id is stored
                            // locally only after the add succeeds.
                            playlistsCollection.add(cloudFile.toMap())
                                    .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                                        @Override
                                        public void onComplete(Task<DocumentReference> task) {
                                            if (task.isSuccessful()) {
                                                String documentId = task.getResult().getId();
                                                LOG.info("saveLocalPlaylistToCloud: playlist saved key=" + documentId + " name=" + cloudFile.name);

                                                ContentValues cv = new ContentValues(1);
                                                cv.put("RemoteId", documentId);
                                                // The RemoteId is stored through update, which does
                                                // not set DateModified, so no second touch or upload
                                                // follows.
                                                int rowCount = update(NGMediaStore.Collection2.contentUri, cv, "_id=?", new String[] {String.valueOf(localId)});
                                                if (rowCount != 1) {
                                                    LOG.error("saveLocalPlaylistToCloud: error updating remoteId on collection " + localId);
                                                }
                                            } else {
                                                LOG.error("saveLocalPlaylistToCloud: error saving playlist name=" + cloudFile.name, task.getException());
                                            }
                                        }
                                    });
                        } else {
                            playlistsCollection.document(finalRemoteId)
                                    .set(cloudFile.toMap())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                LOG.info("saveLocalPlaylistToCloud: playlist saved key=" + finalRemoteId + " name=" + cloudFile.name);
                                            } else {
                                                LOG.error("saveLocalPlaylistToCloud: error saving playlist name=" + cloudFile.name, task.getException());
                                            }
                                        }
                                    });
                        }
                    } else {
                        if (remoteId == null) {
                            // push() creates the key on the device. It is saved on the row first,
                            // so a later snapshot of this playlist is recognised as already
                            // linked.
                            remoteId = playlistsRef.push().getKey();
                            ContentValues cv = new ContentValues(1);
                            cv.put("RemoteId", remoteId);
                            int rowCount = update(NGMediaStore.Collection2.contentUri, cv, "_id=?", new String[] {String.valueOf(localId)});
                            if (rowCount != 1) {
                                LOG.error("saveLocalPlaylistToCloud: error updating remoteId on collection " + localId);
                                continue;
                            }
                        }

                        final String finalRemoteId = remoteId;
                        playlistsRef.child(remoteId).setValue((Object) cloudFile.toMap(), new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    LOG.info("saveLocalPlaylistToCloud: playlist saved key=" + finalRemoteId + " name=" + cloudFile.name);
                                } else {
                                    LOG.error("saveLocalPlaylistToCloud: error saving playlist name=" + cloudFile.name, databaseError.toException());

                                    // A failed upload clears RemoteId, so the playlist counts as
                                    // unsynced and a later save without an id picks it up again.
                                    ContentValues cv = new ContentValues(1);
                                    cv.putNull("RemoteId");
                                    int rowCount = update(NGMediaStore.Collection2.contentUri, cv, "_id=?", new String[] {String.valueOf(localId)});
                                    if (rowCount != 1) {
                                        LOG.error("saveLocalPlaylistToCloud: error nulling remoteId on collection " + localId);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    LOG.error("saveLocalPlaylistToCloud: error processing items for collection " + localId, ex);
                } finally {
                    IoUtils.closeQuietly(items);
                }
            }
        } catch (Exception ex) {
            LOG.error("saveLocalPlaylistToCloud error", ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Clears RemoteId on every collection in one transaction, so none stays linked to the
     * signed-out account.
     */
    private void unlinkCloudPlaylists() {
        runTransaction(new DatabaseTask("unlink cloud playlists") {
            @Override
            void execute(SupportSQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.putNull("RemoteId");
                db.update("Collections", SQLiteDatabase.CONFLICT_NONE, cv, null, null);
            }
        });
    }

    /**
     * Recomputes every audio track's signature from its title, artist, album and track number,
     * using "<unknown>" for an empty artist or album. When a signature changes, the track and its
     * memberships are moved to the new one in one batch.
     */
    private void upgradeSignatures() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryTable("MediaInfo", new String[] {"_id", "Signature", "Title", "ArtistName", "AlbumName", "TrackNumber"},
                    "Type=" + NGMediaStore.MediaType.Audio.value(), null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long mediaId = cursor.getLong(0);
                    String oldSig = cursor.getString(1);
                    String title = cursor.getString(2);
                    String artistName = cursor.getString(3);
                    String albumName = cursor.getString(4);
                    long trackNumber = cursor.isNull(5) ? 0 : cursor.getLong(5) % 1000;
                    // For example, "Song" by "Band" on an untitled album, track 2003, gives the
                    // key "A|song|band|<unknown>|3".
                    String key = "A|" + title.toLowerCase() + "|" + (TextUtils.isEmpty(artistName) ? "<unknown>" : artistName.toLowerCase()) + "|" + (TextUtils.isEmpty(albumName) ? "<unknown>" : albumName.toLowerCase()) + "|" + String.valueOf(trackNumber);
                    String signature;
                    try {
                        signature = CryptoUtils.hashToHex(key.getBytes("UTF-8"));
                    } catch (Exception ex) {
                        LOG.error("encoding error", ex);
                        continue;
                    }

                    if (signature.equals(oldSig)) continue;

                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUri(mediaId)).withValue("Signature", signature).build();
                    operations.add(operation);

                    // Memberships are moved from the old signature so that playlists keep their
                    // tracks.
                    operation = ContentProviderOperation.newUpdate(NGMediaStore.Collection2.CollectionMembers.contentUri)
                            .withSelection("Signature=?", new String[] {oldSig})
                            .withValue("Signature", signature)
                            .build();
                    operations.add(operation);
                }
            }

            if (operations.size() > 0) {
                getContext().getContentResolver().applyBatch(NGMediaStore.AUTHORITY, operations);
            }
        } catch (Exception ex) {
            LOG.error("upgradeSignatures error", ex);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * A named unit of database work. runTransaction calls execute inside a transaction, while run,
     * for use as a Runnable, calls it under dbLock with no transaction.
     */
    abstract class DatabaseTask implements Runnable {
        private String name = null;

        public DatabaseTask(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Holds dbLock but opens no transaction, so each statement in execute commits on its own.
         */
        @Override
        public void run() {
            synchronized (dbLock) {
                SupportSQLiteDatabase db = getDatabase(true);
                if (db == null) {
                    LOG.info("can't run [" + name + "] as db is not available");
                    return;
                }

                execute(db);
            }
        }

        abstract void execute(SupportSQLiteDatabase db);
    }
}
