/*
 * Runs library import, scan and playlist-export requests that arrive as intents on one background
 * HandlerThread, one at a time and in arrival order. onCreate acquires a partial wake lock and
 * starts the thread. onStartCommand posts each intent as a message, and handleMessage passes it to
 * handleIntent, which chooses the work by the intent's action. After the last queued intent has
 * been handled, a rescan is requested. onDestroy quits the thread, closes the database and
 * releases the wake lock, and the companion's ServiceConnection replays intents held in
 * pendingIntents once the service is bound.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.database.sqlite.SQLiteDatabase
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import com.valreVel.providers.NGMediaStore
import com.zendesk.sdk.R
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import unnamed.Logger
import unnamed.IoUtils
import unnamed.PowerUtils
import unnamed.PremiumUtils
import unnamed.AppPrefs
import unnamed.SettingsUtils
import unnamed.ShapeParcelable
import unnamed.UiUtils
import unnamed.fx
import unnamed.jaj

class MediaLibraryService : Service(), Handler.Callback {

    /**
     * Acquired in onCreate with no timeout and released only in onDestroy, so the CPU stays awake
     * for as long as the service exists.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread
    /**
     * Delivers messages to this service's handleMessage on the background looper, never on the
     * main thread.
     */
    private lateinit var backHandler: Handler
    /**
     * May be null; onDestroy closes it quietly and resets it to null.
     */
    private var database: SQLiteDatabase? = null
    private val audioExtensions: List<String> by lazy { AUDIO_EXTENSIONS.toList() }
    /**
     * Audio extensions followed by video ones (17 + 3 = 20 entries); mediaExtensions chooses
     * between this list and audioExtensions.
     */
    private val audioVideoExtensions: List<String> by lazy { AUDIO_EXTENSIONS.toList() + VIDEO_EXTENSIONS }
    private val playlistExtensions: List<String> by lazy { PLAYLIST_EXTENSIONS.toList() }
    /**
     * Built lazily, so this chain of setter calls runs only once, on first access.
     */
    private val builder: fx.c by lazy {
        fx.c(applicationContext, "general")
                .d(1)
                .a(2131231307)
                .c(true)
                .a(false)
                .b(true)
    }

    /**
     * Returns a LocalBinder, through which in-process clients reach this service object directly.
     */
    override fun onBind(intent: Intent): IBinder {
        return createBinder(intent)
    }

    // Audio extensions, plus video ones when the setting allows them
    private fun mediaExtensions(): List<String> {
        return if (SettingsUtils.isVideoEnabled(applicationContext)) audioVideoExtensions else audioExtensions
    }

    /**
     * Copies into a new list before appending playlist extensions, so the cached lazy lists are
     * never changed; with video disabled the result has 17 + 2 = 19 entries, and with video
     * enabled 22.
     */
    private fun allExtensions(): List<String> {
        val list = ArrayList<String>(mediaExtensions())
        list.addAll(playlistExtensions)
        return list
    }

    override fun onCreate() {
        super.onCreate()
        Logger.debug(logTag, "onCreate")

        // The wake lock tag is the app name followed by ":MediaLibrary".
        wakeLock = PowerUtils.getPowerManager(this)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name) + ":MediaLibrary")
        wakeLock.acquire()

        // The thread must be started before its looper is read on the next line.
        handlerThread = HandlerThread(logTag).apply {
            start()
        }
        backHandler = Handler(handlerThread.looper, this)
    }

    override fun onDestroy() {
        // quit discards messages still queued, so intents not yet handled are dropped.
        handlerThread.quit()

        IoUtils.closeQuietly(database)
        database = null

        stopForeground(true)

        // release throws if the lock is not held; the error is caught and logged so
        // super.onDestroy still runs.
        try {
            wakeLock.release()
        } catch (e: Exception) {
            Logger.error(logTag, "WakeLock release error", e)
        }

        Logger.debug(logTag, "onDestroy")
        super.onDestroy()
    }

    /**
     * Returns a new LocalBinder on every call, whatever intent is passed.
     */
    fun createBinder(intent: Intent): LocalBinder {
        return LocalBinder()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Logger.debug(logTag, "onStartCommand: startId=$startId intent=$intent")

        // startId goes in arg1 and the intent in obj; the work runs later on the background
        // thread, and START_STICKY asks the system to recreate the service if it is killed.
        backHandler.sendMessage(backHandler.obtainMessage(MSG_HANDLE_INTENT, startId, 0, intent))

        return START_STICKY
    }

    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_HANDLE_INTENT) {
            return try {
                // A message whose obj is not an Intent is consumed without doing any work.
                val intent = msg.obj as? Intent
                if (intent != null) {
                    handleIntent(intent)
                }
                true
            } catch (e: Exception) {
                Logger.error(logTag, "error handling intent", e)
                true
            } finally {
                // Only the last of a burst triggers the rescan: with three intents queued, the
                // checks after the first two still see pending messages, so only the third calls
                // requestRescan.
                if (!backHandler.hasMessages(MSG_HANDLE_INTENT)) {
                    requestRescan(applicationContext)
                }
            }
        } else {
            Logger.debug(logTag, "handleMessage: unknown what=" + msg.what)
        }

        return true
    }

    /**
     * Dispatches on the intent's action; an unknown or null action does nothing.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        if (ACTION_SCAN_STORAGE == action) {
            val hasPermission = UiUtils.hasStoragePermission(applicationContext)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            // FLAG_FULL is bit 4, so flags 5 (PRIMARY | FULL) gives fromScratch true, while flags
            // 1 gives false.
            val fromScratch = flags and FLAG_FULL != 0
            if (hasPermission) {
                importLocalLibrary(applicationContext)
            }
            // Shown only for non-classic builds that have a cloud account linked; the null
            // argument names no specific source type.
            if (!App.isClassicBuild && SettingsUtils.isAnyCloudLinked(applicationContext)) {
                showImportNotification(applicationContext, null, flags)
            }
            jaj.a().b(ImportMarker())
            if (hasPermission) {
                if (App.isClassicBuild) {
                    // A full scan removes the stored AirSync last-modification preference before
                    // scanAirSyncDatabase runs.
                    if (fromScratch) {
                        AppPrefs.removePref(applicationContext, LAST_MODIFICATION_KEY)
                    }
                    scanAirSyncDatabase(applicationContext, null)
                }
                // Runs when the scan is full or playlist auto-import is on, and only if the user
                // has no Twist Pass.
                if ((fromScratch || SettingsUtils.getPlaylistAutoImport(applicationContext)) && !PremiumUtils.hasTwistPass(applicationContext)) {
                    scanLibrary(applicationContext, fromScratch)
                }
            }
            // An incremental scan on a classic build also exports playlists, passing -1L rather
            // than a single playlist id.
            if (App.isClassicBuild && !fromScratch) {
                exportPlaylists(applicationContext, -1L)
            }
        } else if (ACTION_SCAN_LOCAL_STORAGE == action) {
            if (UiUtils.hasStoragePermission(applicationContext)) {
                importLocalLibrary(applicationContext)
                jaj.a().b(ImportMarker())
            } else {
                Logger.debug(logTag, "aborting ACTION_SCAN_LOCAL_STORAGE, !hasStoragePermission")
            }
        } else if (ACTION_RESCAN == action) {
            // The extra is an ordinal into NGMediaStore.SourceType.values(); when it is missing,
            // the default of -1 becomes a null source type.
            val sourceType = intent.getIntExtra(ACTION_PARCEL_JOB, -1)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            showImportNotification(applicationContext, if (sourceType != -1) NGMediaStore.SourceType.values()[sourceType] else null, flags)
            jaj.a().b(ImportMarker())
        } else if (ACTION_SCAN_URI == action) {
            val uri = intent.data
            if (uri != null) {
                scanUri(applicationContext, uri)
            }
        } else if (ACTION_EXPORT_PLAYLISTS == action) {
            // When EXTRA_ITEM_ID is missing, -1L is passed, the same value the classic incremental
            // scan uses.
            exportPlaylists(applicationContext, intent.getLongExtra(EXTRA_ITEM_ID, -1L))
        } else if (ACTION_SCAN_AIRSYNC == action) {
            scanAirSyncDatabase(applicationContext, intent.getParcelableExtra(PARCELABLE_EXTRA_KEY))
        }
    }

    /**
     * Carries no data; only its type matters when it is passed to jaj.a().b.
     */
    class ImportMarker

    /**
     * Groups a source's id and type with the signatures and remote ids already recorded for it.
     */
    private class SourceSnapshot(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: List<String>
    )

    /**
     * The ServiceConnection casts the bound IBinder to this class to obtain the service instance.
     */
    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    /**
     * Parcels just the collection id as one long; the private constructor reads it back in the
     * same order it is written.
     */
    class IdParcel(val collectionId: Long) : ShapeParcelable {
        private constructor(src: Parcel) : this(src.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(collectionId)
        }

        /**
         * Named CREATOR so that Parcelable unmarshalling can find it as the class's static
         * creator.
         */
        companion object CREATOR : Parcelable.Creator<IdParcel> {
            override fun createFromParcel(src: Parcel): IdParcel {
                return IdParcel(src)
            }

            override fun newArray(size: Int): Array<IdParcel?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        private const val PLAYLIST_FOLDER_NAME = "Playlists"
        private val logTag = "MediaLibraryService"
        private val NOTIFICATION_ID = 1378379300
        val ACTION_SCAN_STORAGE = "com.valreVel.action.SCAN_STORAGE"
        val ACTION_SCAN_LOCAL_STORAGE = "com.valreVel.action.SCAN_LOCAL_STORAGE"
        val ACTION_RESCAN = "com.valreVel.action.SCAN_CLOUD_STORAGE"
        val ACTION_EXPORT_PLAYLISTS = "com.valreVel.action.EXPORT_PLAYLISTS"
        val ACTION_SCAN_AIRSYNC = "com.valreVel.action.SCAN_AIRSYNC"
        val ACTION_SCAN_URI = "com.valreVel.action.SCAN_URI"
        val PARCELABLE_EXTRA_KEY = "Parcelable"
        val EXTRA_ITEM_ID = "PlaylistId"
        val ACTION_PARCEL_JOB = "SourceType"
        val EXTRA_FLAGS = "Flags"
        /**
         * The flags are single bits, so they can be combined in EXTRA_FLAGS and tested with and.
         */
        val FLAG_PRIMARY = 1
        val FLAG_SECONDARY = 2
        val FLAG_FULL = 4
        val AUDIO_EXTENSIONS = arrayOf("m4a", "mp3", "flac", "ogg", "opus", "wav", "aac", "wma", "m4b", "dsf", "aiff", "aifc", "aif",
                "s3m", "xm", "mod", "it")
        val VIDEO_EXTENSIONS = arrayOf("mp4", "m4v", "mkv")
        val PLAYLIST_EXTENSIONS = arrayOf("m3u", "m3u8")
        private val DEFAULT_COUNT = 3
        var scanInProgress: Boolean = false
        /**
         * Guards instance and pendingIntents while a connection replays the queued intents.
         */
        private val lock = ReentrantLock()
        private var instance: MediaLibraryService? = null
        private var pendingIntents: MutableList<Intent>? = null
        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                lock.lock()
                try {
                    // Replays each pending intent through onStartCommand with startId 0, then
                    // clears the list so no intent is replayed twice.
                    instance = (service as LocalBinder).service
                    if (pendingIntents != null) {
                        for (intent in pendingIntents!!) {
                            instance!!.onStartCommand(intent, 0, 0)
                        }
                    }
                    pendingIntents = null
                } finally {
                    lock.unlock()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Logger.debug(logTag, "onServiceDisconnected")
                // Clears instance without taking the lock, unlike onServiceConnected.
                instance = null
            }
        }
        private val MSG_HANDLE_INTENT = 1032
        private val MUSIC_SELECTION = "is_music == 1"
        private val LAST_MODIFICATION_KEY = "AirSyncLastModificationDate2"
        private val CLASSIC_FILES_PATH = "android/data/com.valrevel.androidplayer/files/"
        val PRUNED_MTP_ENTRIES_KEY = "PrunedMtpEntries"
        /**
         * A shared monitor object that callers can synchronize on.
         */
        val metadataLock = Any()
        val LAST_METADATA_COUNT_KEY = "LastMetadataCount"
        val METADATA_DB_NAME = "metadata.sqlite3"
        /**
         * The order matters, because the COLUMN_ constants below index this array; for example,
         * COLUMN_TITLE = 7 selects "Title", so changing the order means changing the constants
         * too.
         */
        val METADATA_COLUMNS = arrayOf("SourceType", "RemoteId", "LocalPath", "RemotePath", "Type", "MimeType", "AudioCodec", "Title",
                "ArtistName", "ComposerName", "AlbumName", "AlbumArtistName", "GenreName", "TrackNumber", "Duration",
                "Year", "UserRating")
        // Indices into METADATA_COLUMNS
        val COLUMN_SOURCE_TYPE = 0
        val COLUMN_REMOTE_ID = 1
        val COLUMN_LOCAL_PATH = 2
        val COLUMN_REMOTE_PATH = 3
        val COLUMN_TYPE = 4
        val COLUMN_MIME_TYPE = 5
        val COLUMN_AUDIO_CODEC = 6
        val COLUMN_TITLE = 7
        val COLUMN_ARTIST_NAME = 8
        val COLUMN_COMPOSER_NAME = 9
        val COLUMN_ALBUM_NAME = 10
        val COLUMN_ALBUM_ARTIST_NAME = 11
        val COLUMN_GENRE_NAME = 12
        val COLUMN_TRACK_NUMBER = 13
        val COLUMN_DURATION = 14
        val COLUMN_YEAR = 15
        val COLUMN_USER_RATING = 16
    }
}
