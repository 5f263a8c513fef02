package com.valreVel.cloudPlayer

import com.google.firebase.storage.FirebaseStorage
import com.dropbox.core.v2.files.DeletedMetadata
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.ListFolderResult
import unnamed.MetadataUtils
import unnamed.PermissionUtils
import unnamed.VersionUtils
import unnamed.BitmapRotator
import java.text.Normalizer
import com.google.firebase.storage.UploadTask
import androidx.core.app.NotificationCompat
import org.greenrobot.eventbus.EventBus
import com.google.android.gms.tasks.Tasks
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.ServiceConnection
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.TrafficStats
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import android.util.Pair
import com.dropbox.core.BadRequestException
import com.dropbox.core.DbxApiException
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.RateLimitException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.valreVel.db.MediaDatabase
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGMediaStore.SourceType
import com.valreVel.storage.DropboxActivity
import com.valreVel.sync.SyncService
import com.zendesk.sdk.R
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern
import unnamed.AppLog
import unnamed.AppPrefs
import unnamed.ArtworkCache
import unnamed.CloudFile
import unnamed.ContentUtils
import unnamed.CryptoUtils
import unnamed.DatabaseUtil
import unnamed.FileUtils
import unnamed.GoogleDriveClient
import unnamed.IoUtils
import unnamed.ItemRef
import unnamed.ListUtils
import unnamed.Logger
import unnamed.MediaIdQuery
import unnamed.MediaLookup
import unnamed.OneDriveClient
import unnamed.PathUtil
import unnamed.PremiumUtils
import unnamed.SettingsUtils
import unnamed.ShapeParcelable
import unnamed.Source
import unnamed.SqliteUtils
import unnamed.UiUtils
import unnamed.WebserviceHelper

/**
 * The media library service: scans device storage, folders, files, playlists and cloud sources
 * into the media database, exports playlists and syncs with AirSync. One class built from the
 * pieces MediaLibraryService.2.kt to .10.kt.
 */
class MediaLibraryService : Service(), Handler.Callback {
    // from MediaLibraryService.kt
    /**
     * Stores i under the metadata upload key only after a successful upload; failures are logged
     * and leave the key unchanged.
     */
    class UploadCompleteListener(private val context: Context, private val i: Int) : OnCompleteListener<UploadTask.TaskSnapshot> {
        override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
            if (task.isSuccessful) {
                AppPrefs.putInt(context, LAST_METADATA_COUNT_KEY, i)
            } else {
                Logger.error(tag, "error uploading cloud metadata", task.exception)
            }
        }
    }

    /**
     * Suppliers return fresh lists each call; AllScopesSupplier puts local scopes before Drive
     * scopes.
     */
    object DefaultScopesSupplier : () -> List<String> {
        override fun invoke(): List<String> = listOf(*MediaLibraryService.LOCAL_SCOPES)
    }

    object AllScopesSupplier : () -> List<String> {
        override fun invoke(): List<String> = listOf(*MediaLibraryService.LOCAL_SCOPES, *MediaLibraryService.DRIVE_SCOPES)
    }

    object SecondaryScopesSupplier : () -> List<String> {
        override fun invoke(): List<String> = listOf(*MediaLibraryService.SECONDARY_SCOPES)
    }

    // from MediaLibraryService.2.kt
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
    private val builder: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(applicationContext, "general")
                .setVisibility(1)
                .setSmallIcon(2131231307)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setOngoing(true)
    }

    /**
     * Returns a LocalBinder, through which in-process clients reach this service object directly.
     */
    override fun onBind(intent: Intent): IBinder {
        return createBinder(intent)
    }

    // Audio extensions, plus video ones when the setting allows them
    private fun mediaExtensions(): List<String> {
        return if (SettingsUtils.isVideosEnabled(applicationContext)) audioVideoExtensions else audioExtensions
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
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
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
                // Only the last of a burst releases the service: with three intents queued, the
                // checks after the first two still see pending messages, so only the third unbinds.
                if (!backHandler.hasMessages(MSG_HANDLE_INTENT)) {
                    unbindAndReset(applicationContext)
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
            val hasPermission = PermissionUtils.hasStoragePermission(applicationContext)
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
                importFromCloudStorage(applicationContext, null, flags)
            }
            EventBus.getDefault().post(ImportMarker())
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
                    syncPlaylists(applicationContext, fromScratch)
                }
            }
            // An incremental scan on a classic build also exports playlists, passing -1L rather
            // than a single playlist id.
            if (App.isClassicBuild && !fromScratch) {
                exportPlaylists(applicationContext, -1L)
            }
        } else if (ACTION_SCAN_LOCAL_STORAGE == action) {
            if (PermissionUtils.hasStoragePermission(applicationContext)) {
                importLocalLibrary(applicationContext)
                EventBus.getDefault().post(ImportMarker())
            } else {
                Logger.debug(logTag, "aborting ACTION_SCAN_LOCAL_STORAGE, !hasStoragePermission")
            }
        } else if (ACTION_RESCAN == action) {
            // The extra is an ordinal into NGMediaStore.SourceType.values(); when it is missing,
            // the default of -1 becomes a null source type.
            val sourceType = intent.getIntExtra(ACTION_PARCEL_JOB, -1)
            val flags = intent.getIntExtra(EXTRA_FLAGS, 0)
            importFromCloudStorage(applicationContext, if (sourceType != -1) NGMediaStore.SourceType.values()[sourceType] else null, flags)
            EventBus.getDefault().post(ImportMarker())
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
     * Carries no data; only its type matters when it is passed to EventBus.getDefault().post.
     */
    class ImportMarker

    /**
     * Groups a source's id and type with the signatures and remote ids already recorded for it.
     */
    private class SourceSnapshot(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: MutableList<String>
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

    // from MediaLibraryService.7.kt
    /**
     * Each of these lists is built empty on first access and typed as a read-only List.
     */
    private val pendingSignatures: List<String> by lazy { ArrayList<String>() }

    private val pendingRemoteIds: List<String> by lazy { ArrayList<String>() }

    private val pendingPaths: List<String> by lazy { ArrayList<String>() }

    private val stateStore: NotificationCompat.Builder by lazy { builder }

    // Opens the cloud metadata database, downloading it for the signed-in user when no local copy exists.
    private fun openCloudDatabase(context: Context) {
        // Without the flag the method does nothing, so the database stays null and every metadata
        // lookup returns false.
        if (!PremiumUtils.hasTwistPass(context)) {
            return
        }
        // A database that is already open is kept, which makes repeated calls cheap and means the
        // file is opened at most once per service instance.
        if (this.database != null) {
            return
        }

        val databaseFile = File(FileUtils.getStorageDir(context), METADATA_FILENAME)
        // The fetch runs only when no readable file is at the path; an existing copy is opened as
        // is and is never refreshed here.
        if (!PathUtil.isReadableFile(databaseFile.path)) {
            val auth = FirebaseAuth.getInstance()
            // No signed-in user means nothing is fetched and nothing is opened.
            val user = auth.currentUser ?: return

            val storageRef = FirebaseStorage.getInstance().getReference(user.uid).child(METADATA_FILENAME)
            val downloadTask = storageRef.getFile(databaseFile)
            try {
                // The task is passed to Tasks.await with a 30-second limit; any exception ends the call
                // with the database still null, so a later call tries again.
                Tasks.await(downloadTask, 30, TimeUnit.SECONDS)
            } catch (e: Exception) {
                AppLog.error(tag, "error downloading cloud metadata", e)
                return
            }

        }

        try {
            // The file is opened read-write; if opening fails the field stays null and the error
            // is only logged.
            this.database = SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            AppLog.error(tag, "error opening cloud metadata", e)
        }

    }

    /**
     * Finds one Media row for the item and copies its columns into info, returning true only after
     * info.metadata has been set.
     */
    private fun loadCloudMetadata(sourceType: NGMediaStore.SourceType?, info: CachedMediaInfo): Boolean {
        val database = this.database ?: return false

        var selection: String
        val selectionArgs = arrayOfNulls<String>(2)
        // sourceType must not be null: the !! throws before any lookup, even on paths that would
        // otherwise return false.
        selectionArgs[1] = sourceType!!.value.toString()
        // A remote id takes priority; a local path is used only for Local sources without one, and
        // any other combination yields false with no query.
        if (info.remoteId != null) {
            selection = "RemoteId=?"
            selectionArgs[0] = info.remoteId
        } else if (sourceType == NGMediaStore.SourceType.Local) {
            selection = "LocalPath=?"
            selectionArgs[0] = info.uriWithHeaders!!.first.path
        } else {
            return false
        }

        // Both branches add the SourceType match, so the query always has exactly the two
        // arguments filled above.
        selection = selection + " AND SourceType=?"

        var cursor: Cursor? = null
        try {
            cursor = database.query("Media", mediaColumns, selection, selectionArgs, null, null, null)
            // Only the first matching row is read; an empty result returns false, and the finally
            // block still closes the cursor.
            if (cursor == null || !cursor.moveToNext()) {
                return false
            }

            val builder = MediaMetadataCompat.Builder()
            // Codec and title are stored even when their columns are null, while every field below
            // is added only for non-null columns.
            MetadataUtils.putInt(builder, "android.media.metadata.CODEC_AUDIO", cursor.getInt(codecColumn))
            builder.putString("android.media.metadata.TITLE", cursor.getString(columnTitle))
            if (!cursor.isNull(artistColumn)) {
                builder.putString("android.media.metadata.ARTIST", cursor.getString(artistColumn))
            }
            if (!cursor.isNull(columnComposerName)) {
                builder.putString("android.media.metadata.COMPOSER", cursor.getString(columnComposerName))
            }
            if (!cursor.isNull(albumColumn)) {
                builder.putString("android.media.metadata.ALBUM", cursor.getString(albumColumn))
            }
            if (!cursor.isNull(albumArtistColumn)) {
                builder.putString("android.media.metadata.ALBUM_ARTIST", cursor.getString(albumArtistColumn))
            }
            if (!cursor.isNull(columnGenreName)) {
                builder.putString("android.media.metadata.GENRE", cursor.getString(columnGenreName))
            }
            if (!cursor.isNull(columnTrackNumber)) {
                // The stored number holds the disc number in its thousands
                val value = cursor.getInt(columnTrackNumber)
                // For a stored 2005, 2005 % 1000 gives track 5 and 2005 / 1000 gives disc 2.
                builder.putLong("android.media.metadata.TRACK_NUMBER", (value % 1000).toLong())
                builder.putLong("android.media.metadata.DISC_NUMBER", (value / 1000).toLong())
            }
            if (!cursor.isNull(columnDuration)) {
                builder.putLong("android.media.metadata.DURATION", cursor.getLong(columnDuration))
            }
            if (!cursor.isNull(columnYear)) {
                builder.putLong("android.media.metadata.YEAR", cursor.getInt(columnYear).toLong())
            }
            if (!cursor.isNull(columnUserRating)) {
                // The stored integer becomes a 5-star rating, for example 4 becomes a rating of
                // 4.0 stars.
                builder.putRating("android.media.metadata.USER_RATING", RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, cursor.getInt(columnUserRating).toFloat()))
            }
            if (!cursor.isNull(columnMimeType)) {
                info.displayName = cursor.getString(columnMimeType)
            }
            // Set on every successful read, so a row whose type is not Video clears a true value
            // left from before.
            info.video = cursor.getInt(columnType) == NGMediaStore.MediaType.Video.value
            info.metadata = builder.build()
        } catch (e: Exception) {
            // Any failure while reading columns returns false; info may already hold some updated
            // fields, but metadata is only assigned as the last step.
            AppLog.error(tag, "error querying cloud metadata", e)
            return false
        } finally {
            IoUtils.close(cursor)
        }

        return true
    }

    /**
     * Carries a row id with its ContentValues; writeToParcel writes the id first, then the values,
     * and the private constructor reads them back in that order.
     */
    class ContentValuesParcel(val rowId: Long, val values: ContentValues) : ShapeParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong(), ListUtils.readTypedObject(parcel, ContentValues.CREATOR)!!)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(rowId)
            ListUtils.writeTypedObject(dest, values, 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ContentValuesParcel> = object : Parcelable.Creator<ContentValuesParcel> {
                override fun createFromParcel(source: Parcel): ContentValuesParcel {
                    return ContentValuesParcel(source)
                }

                override fun newArray(size: Int): Array<ContentValuesParcel?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Describes one media item during a scan; fileName, folderPath and remoteId can only be set by
     * a constructor, while displayName, metadata and video are later filled by loadCloudMetadata.
     */
    private class CachedMediaInfo {
        var uriWithHeaders: Pair<Uri, Map<String, String>?>? = null
        var fileName: String? = null
            private set
        var size: Long = 0
        var displayName: String? = null
        var metadata: MediaMetadataCompat? = null
        var artworkBytes: ByteArray? = null
        var folderPath: String? = null
            private set
        var remoteId: String? = null
            private set
        var video: Boolean = false

        /**
         * Used for items that have a remote id, optional request headers and a folder path.
         */
        constructor(uriWithHeaders: Pair<Uri, Map<String, String>?>?, fileName: String?, size: Long, displayName: String?, metadata: MediaMetadataCompat?, remoteId: String, folderPath: String?) {
            this.uriWithHeaders = uriWithHeaders
            this.fileName = fileName
            this.size = size
            this.displayName = displayName
            this.metadata = metadata
            this.remoteId = remoteId
            this.folderPath = folderPath
        }

        /**
         * Used for local files: the URI comes from the file with no headers, and size is the
         * file's current length, which java.io.File reports as 0 for a missing file.
         */
        constructor(file: File) {
            this.uriWithHeaders = Pair(Uri.fromFile(file), null /*headers*/)
            this.fileName = file.name
            this.size = file.length()
        }
    }

    // from MediaLibraryService.5.kt
    /**
     * A null sourceType imports Dropbox, OneDrive and Google Drive in that order, while a specific
     * type imports only that one service. The flags are bit masks tested against the companion's
     * flag fields, so several options can be set together.
     */
    private fun importFromCloudStorage(context: Context, sourceType: SourceType?, flags: Int) {
        Logger.debug(logTag, "importMediaFromCloudStorage: $sourceType flags=$flags")
        val incremental = (flagIncremental and flags) != 0
        val full = (flagFull and flags) != 0
        // The import returns before doing any work unless the full bit is set or
        // shouldDownloadArtwork allows it, so a non-full import depends entirely on that setting.
        if (!full && !SettingsUtils.shouldDownloadArtwork(context)) {
            Logger.debug(logTag, "aborting auto-import, cellular data use is disabled")
            return
        }
        if ((flags and flagMetadata) != 0) {
            openCloudDatabase(context)
        }
        var wifiLock: WifiManager.WifiLock? = null
        // Byte counters are read per app uid before the work starts, so the difference logged
        // later covers only this import's traffic, plus any other traffic the app makes at the
        // same time.
        val uid = Process.myUid()
        val startTxBytes = TrafficStats.getUidTxBytes(uid)
        val startRxBytes = TrafficStats.getUidRxBytes(uid)
        var trackCount = 0
        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager != null) {
                // The lock is created inside the try block so the finally block releases it on
                // every path, including when an import call throws.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudPlayerImport")
                wifiLock?.acquire()
            }
            if (sourceType == null || sourceType == SourceType.Dropbox) {
                // When incremental is requested and a user id and saved cursor exist for the
                // account, a non-incremental pass runs first, followed by the incremental pass on
                // the next line. Without a saved cursor, only the single call on the next line
                // runs.
                if (incremental) {
                    val userId = SettingsUtils.getDropboxUserId(context)
                    if (userId != null && SettingsUtils.getDropboxCursor(context, userId) != null) {
                        trackCount = importDropbox(context, false, full)
                    }
                }
                trackCount += importDropbox(context, incremental, full)
            }
            if (sourceType == null || sourceType == SourceType.OneDrive) {
                // Same two-pass pattern as above, but keyed on the saved OneDrive change token.
                if (incremental) {
                    val userId = SettingsUtils.getOneDriveUserId(context)
                    if (userId != null && SettingsUtils.getOneDriveChangeToken(context, userId) != null) {
                        trackCount += importOneDrive(context, false, full)
                    }
                }
                trackCount += importOneDrive(context, incremental, full)
            }
            if (sourceType == null || sourceType == SourceType.GoogleDrive) {
                // Same two-pass pattern, keyed on the saved Google Drive change token.
                if (incremental) {
                    val userId = SettingsUtils.getGoogleDriveUserId(context)
                    if (userId != null && SettingsUtils.getGoogleDriveChangeToken(context, userId) != null) {
                        trackCount += importGoogleDrive(context, false, full)
                    }
                }
                trackCount += importGoogleDrive(context, incremental, full)
            }
        } finally {
            wifiLock?.release()
        }
        // TrafficStats returns UNSUPPORTED when counters are unavailable, so the difference is
        // logged only when both starting values are real.
        if (startTxBytes != TrafficStats.UNSUPPORTED.toLong() && startRxBytes != TrafficStats.UNSUPPORTED.toLong()) {
            val diffTx = TrafficStats.getUidTxBytes(uid) - startTxBytes
            val diffRx = TrafficStats.getUidRxBytes(uid) - startRxBytes
            Logger.debug(logTag, "importMediaFromCloudStorage tx=$diffTx, rx=$diffRx")
        } else {
            Logger.debug(logTag, "TrafficStats not supported")
        }
        // With no linked cloud account the method ends here: no downloads are started and the
        // service stays in the foreground.
        if (!SettingsUtils.isAnyCloudLinked(context)) {
            return
        } else {
            if (trackCount > 0) {
                DownloadService.startPending(context)
            }
            if (full || SettingsUtils.shouldDownloadArtwork(context)) {
                stopForeground(true)
            }
            return
        }
    }

    /**
     * Returns null when buildMediaValues gives nothing, when the signature was already seen in
     * this snapshot, or when any exception occurs. Exceptions are logged, so one bad file does not
     * stop the caller's loop.
     */
    private fun buildContentValues(
        context: Context,
        state: SourceSnapshot,
        info: CachedMediaInfo
    ): ContentValues? {
        try {
            val values = buildContentValues(context, info)
            if (values != null) {
                val location = values.getAsString("Signature")
                // The Signature value is the duplicate key. For example, if two remote files
                // produce the same signature, the first is kept and the second returns null here.
                if (state.existingSignatures.contains(location)) {
                    Logger.debug(
                        logTag,
                        "skipping duplicate from ${state.sourceType}: " +
                            "signature=$location, fileName=${info.fileName}"
                    )
                    return null
                }
                // Recording the signature before the later puts means any following file with the
                // same signature in this pass is treated as a duplicate.
                state.existingSignatures.add(location)
                val artworkBytes = info.artworkBytes
                if (artworkBytes != null) {
                    // Embedded artwork is stored under the signature, which is the same key used
                    // for duplicate detection.
                    MetadataService.saveEmbeddedPicture(context, location, artworkBytes)
                }
                values.put("SourceId", state.sourceId)
                values.put("RemoteId", info.remoteId)
                values.put(
                    "RemotePath",
                    appendPath(info.folderPath, info.fileName!!)
                )
                // FolderPath is set only when non-null, so files without a folder leave that
                // column out of the values.
                if (info.folderPath != null) {
                    values.put("FolderPath", info.folderPath)
                }
                return values
            }
        } catch (e: Exception) {
            Logger.error(logTag, "error importing media file from ${state.sourceType}: ${info.fileName}", e)
        }
        return null
    }

    /**
     * Only file URIs are handled. A directory goes through the full folder import, a file is
     * routed by its name to media or playlist import, and any other file name is ignored without a
     * log.
     */
    private fun scanUri(context: Context, uri: Uri) {
        if ("file" == uri.scheme) {
            val file = File(uri.path)
            if (file.isDirectory) {
                importMediaFromFolder(context, file)
            } else {
                val name = file.name
                when {
                    isInPrimaryList(name) -> importMediaFile(context, file)
                    isInSecondaryList(name) -> importPlaylistFile(context, file)
                }
            }
        } else {
            Logger.debug(logTag, "scanUri: unsupported scheme=${uri.scheme}")
        }
    }

    private fun traverseFolder(context: Context, folder: File, existing: List<String>, audioFiles: ArrayList<String>, playlistFiles: ArrayList<String>) {
        try {
            // A folder that contains a .nomedia entry is skipped along with all of its subfolders.
            if (folder.exists() && !File(folder, ".nomedia").exists()) {
                // Each recursive call has its own catch. An exception, such as listFiles returning
                // null, ends only this folder's loop, and the parent folder's loop goes on with
                // its remaining entries.
                for (file in folder.listFiles()!!) {
                    if (file.isDirectory) {
                        traverseFolder(context, file, existing, audioFiles, playlistFiles)
                    } else {
                        val name = file.name
                        when {
                            isInPrimaryList(name) -> {
                                val path = file.path
                                val pathLower = path.lowercase(Locale.getDefault())
                                // The existing list must already be lowercased, because only the
                                // candidate is lowercased here. The original-case path is the one
                                // added to audioFiles.
                                if (!existing.contains(pathLower)) {
                                    audioFiles.add(path)
                                }
                            }
                            isInSecondaryList(name) -> {
                                playlistFiles.add(file.path)
                            }
                            else -> {
                                Logger.debug(logTag, "skipping file with invalid extension: ${file.path}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, "folder traverse error", e)
        }
    }

    private fun importMediaFromFolder(context: Context, folder: File) {
        Logger.debug(logTag, "importMediaFromFolder: " + folder.path)
        // Nothing is imported when no local source id can be found or created.
        val sourceId = findOrCreateSourceId(context, SourceType.Local, null)
        if (sourceId != null) {
            var existingPaths = MediaDatabase.getInstance(context).songDao().getLocalPathsBySource(sourceId)
            // Stored paths are lowercased with the default locale, matching traverseFolder's
            // comparison, so a stored /Music/A.mp3 matches a found /music/a.mp3.
            existingPaths = existingPaths.map { it.lowercase(Locale.getDefault()) }
            val audioFiles = ArrayList<String>()
            val playlistFiles = ArrayList<String>()
            traverseFolder(context, folder, existingPaths, audioFiles, playlistFiles)
            Logger.debug(logTag, "importMediaFromFolder: found ${audioFiles.size} new files")
            val trackCount = importFilePaths(context, audioFiles, sourceId.toLong())
            updatePlaylistTimestamp(context, trackCount)
            if (playlistFiles.size > 0) {
                val existingPlaylists = loadPlaylistNames(context)
                // If loading existing playlists returns null, no playlists are imported in this
                // pass.
                if (existingPlaylists != null) {
                    for (path in playlistFiles) {
                        val playlistFile = File(path)
                        // Playlists are matched by file name without extension, so a.m3u is
                        // skipped when a playlist named a already exists, whichever folder it came
                        // from.
                        if (!existingPlaylists.containsValue(PathUtil.stripExtension(playlistFile.name))) {
                            importPlaylistFile(context, playlistFile)
                        }
                    }
                }
            }
        }
    }

    private fun importMediaFile(context: Context, file: File) {
        val filePath = file.path
        Logger.debug(logTag, "importMediaFile: $filePath")
        val sourceId = findOrCreateSourceId(context, SourceType.Local, null)
        if (sourceId != null) {
            val existingPaths = MediaDatabase.getInstance(context).songDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.getDefault()) }
            // Uses the same lowercased comparison as the folder import, so a file whose path
            // differs only in case from a stored one is not imported again.
            if (!existingPaths.contains(filePath.lowercase(Locale.getDefault()))) {
                val files = ArrayList<String>()
                files.add(filePath)
                val count = importFilePaths(context, files, sourceId.toLong())
                updatePlaylistTimestamp(context, count)
            }
        }
    }

    private fun importPlaylistFile(context: Context, file: File) {
        // A null result means parsing failed, and an empty result means no tracks were found. Only
        // a non-empty result is saved.
        val content = MediaLookup.parseM3uFile(context, file)
        if (content == null) {
            Logger.error(logTag, "error parsing m3u playlist: ${file.path}")
        } else if (content.isEmpty()) {
            Logger.error(logTag, "m3u playlist is empty or tracks not found: ${file.path}")
        } else {
            // The playlist is saved under the file name without its extension and is stamped with
            // the file's last-modified time.
            MediaLookup.savePlaylist(context, PathUtil.stripExtension(file.name), content, file.lastModified())
        }
    }

    private fun importRemotePlaylist(context: Context, name: String, url: Uri, headers: Map<String, String>?) {
        val helper = WebserviceHelper(context, url.toString())
        if (headers != null) {
            for (key in headers.keys) {
                // Each caller-supplied header is copied onto the request before the GET is sent.
                helper.addHeader(key, headers[key])
            }
        }
        val response = helper.get()
        if (response != null && response.isSuccess) {
            val content = MediaLookup.parseM3uText(context, response.text)
            if (content == null) {
                Logger.error(logTag, "error parsing m3u playlist: $name")
            } else if (content.isEmpty()) {
                Logger.error(logTag, "m3u playlist is empty or tracks not found: $name")
            } else {
                // A remote playlist has no file time, so the current time is used as its
                // timestamp.
                MediaLookup.savePlaylist(context, name, content, System.currentTimeMillis())
            }
        } else {
            // The status code is added to the log only when a response exists. A null response
            // logs the error without a code.
            val status = if (response != null) " ${response.statusCode}" else ""
            Logger.error(logTag, "get $name error$status")
        }
    }

    /**
     * Returns the first matching _id, or -1 when neither lookup finds a row. A failing query is
     * logged and does not stop the fallback from running.
     */
    private fun findMediaIdByLocation(database: SQLiteDatabase?, filePath: String): Long {
        var cursor: Cursor? = null
        try {
            cursor = database!!.query(
                "Media",
                arrayOf("_id"),
                "Location=?",
                arrayOf(filePath),
                null, null, null
            )
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0)
            }
        } catch (e: Exception) {
            Logger.error(logTag, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            IoUtils.closeQuietly(cursor)
        }
        // Fall back to matching by file name only.
        try {
            // The pattern matches any Location ending in a slash followed by this file name. For
            // example, /sd/x/song.mp3 falls back to matching /other/song.mp3.
            cursor = database!!.query(
                "Media",
                arrayOf("_id"),
                "Location LIKE ?",
                arrayOf("%/" + File(filePath).name),
                null, null, null
            )
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0)
            }
        } catch (e: Exception) {
            Logger.error(logTag, "scanAirSyncDatabase: error looking up mediaId", e)
        } finally {
            IoUtils.closeQuietly(cursor)
        }
        return -1L
    }

    // from MediaLibraryService.3.kt
    class Marker

    /**
     * Carries a single Long through a Parcel: writeToParcel writes exactly one long and the
     * private constructor reads exactly one, so the two must stay in step.
     */
    class LongParcel(val value: Long) : ShapeParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(value)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
             * machinery looks for it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<LongParcel> = object : Parcelable.Creator<LongParcel> {
                override fun createFromParcel(source: Parcel): LongParcel = LongParcel(source)

                override fun newArray(size: Int): Array<LongParcel?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Local imports put "current of total" in the title, while remote imports show a scanning
     * message while current is 0 and an importing count after that. Each call rebuilds the
     * notification and calls startForeground again with the same notificationId, which replaces
     * the notification already shown. For example, the third of ten local paths gives current 3
     * and total 10.
     */
    private fun showImportNotification(context: Context, sourceType: NGMediaStore.SourceType, current: Int = 0, total: Int = 0, name: String? = null) {
        if (sourceType == NGMediaStore.SourceType.Local) {
            stateStore.setContentTitle(context.getString(R.string.notification_status_importing_local, current, total))
        } else {
            val summary: String
            summary = if (current != 0)
                context.getString(R.string.notification_status_importing_remote, sourceType, current)
            else context.getString(R.string.notification_status_scanning_remote, sourceType)
            stateStore.setContentTitle(summary)
        }

        // The name may be null when callers use the defaults. Tapping the notification fires the
        // app's launchIntent.
        stateStore.setContentText(name).setContentIntent(PendingIntent.getActivity(
                context,
                0,
                (application as App).launchIntent,
                PendingIntent.FLAG_IMMUTABLE))

        startForeground(NOTIFICATION_ID, stateStore.build())
    }

    /**
     * Imports audio first and reports its count; the video rows are inserted through the same
     * source id, but their count is not passed to updateSyncCount.
     */
    private fun importLocalLibrary(context : Context) {
        if (!SettingsUtils.getLocalMediaImport(context))
            return

        val sourceId : Long = findOrCreateSourceId(context, NGMediaStore.SourceType.Local, null) ?: return

        var cursor : Cursor? = null
        try {
            // Only the DATA column is requested, which importFromCursor reads as column 0. The
            // album,artist order sets the order in which tracks are imported and progress is
            // shown.
            cursor = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA), MUSIC_SELECTION, null, "album,artist")
            if (cursor != null) {
                val count = importFromCursor(context, cursor, sourceId)
                updatePlaylistTimestamp(context, count)
            } else {
                Logger.error(logTag, "google audio query returned null")
            }
        } finally {
            // Closing in finally releases the cursor even if the import throws; the same variable
            // is then reused for the video query.
            IoUtils.closeQuietly(cursor)
        }

        if (SettingsUtils.isVideosEnabled(context)) {
            try {
                cursor = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media.DATA), null, null, "title")
                if (cursor != null) {
                    importFromCursor(context, cursor, sourceId)
                } else {
                    Logger.error(logTag, "google video query returned null")
                }
            } finally {
                IoUtils.closeQuietly(cursor)
            }
        }
    }

    /**
     * Collects each row's path once and hands the list to importFilePaths, returning its inserted
     * count. A path is dropped when its lowercase form matches a lowercased entry from
     * getLocalPaths for this source, when the exact same string is already collected, or when
     * MediaFiles rejects the file.
     */
    private fun importFromCursor(context: Context, cursor : Cursor, sourceId : Long) : Int {
        val bannedPaths = MediaDatabase.getInstance(context).songDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.getDefault()) }
        val paths = ArrayList<String>()

        while (cursor.moveToNext()) {
            val path = cursor
                    .getString(0)
            val lc = path.lowercase(Locale.getDefault())
            if (!bannedPaths.contains(lc) && !paths.contains(path) && isInPrimaryList(path))
                paths.add(path)
        }

        return importFilePaths(context, paths, sourceId)
    }

    /**
     * Applies the same path filter to a caller-supplied list but does not remove repeats within
     * it; a repeated path yields a signature already in processedList inside importFilePaths, so
     * only its first copy is queued.
     */
    private fun importLocalFiles(context: Context, paths: List<String>) {
        val sourceId =
                findOrCreateSourceId(context, NGMediaStore.SourceType.Local, null) ?: return


        val bannedPaths = MediaDatabase.getInstance(context).songDao().getLocalPathsBySource(sourceId).map { it.lowercase(Locale.getDefault()) }
        val newPaths = ArrayList<String>()

        for (path in paths) {
            val lc = path.lowercase(Locale.getDefault())
            if (!bannedPaths.contains(lc) && isInPrimaryList(path))
                newPaths.add(path)
        }

        val count = importFilePaths(context, newPaths, sourceId)
        updatePlaylistTimestamp(context, count)
    }

    /**
     * Returns the number of rows inserted. It skips the app's own offline copies, banned folders
     * and files without metadata. A signature that is new both to the database and to this run is
     * queued for insertion; otherwise the path may be attached to an existing entry whose file is
     * gone.
     */
    private fun importFilePaths(context: Context, paths: List<String>, sourceId: Long): Int {
        if (paths.isEmpty())
            return 0
        var result = 0

        // Any path containing the package's files/offline directory is one of the app's own
        // downloaded copies, so it is not imported again as a local track.
        val offlineFolder = "/${context.packageName}/files/offline/"
        // The database signatures are read once at the start; signatures queued during this call
        // are tracked in processedList, so a signature seen twice in one run is queued only the
        // first time.
        val primaryList = MediaDatabase.getInstance(context).songDao().getSignaturesByType(NGMediaStore.MediaType.Audio.value)
        val processedList = ArrayList<String>()

        val batchList = ArrayList<ContentValues>()

        for ((index, path) in paths.withIndex()) {
            try {
                if (path.contains(offlineFolder)) {
                    Logger.debug(logTag, "skipping offline folder: $path")
                    continue
                }

                val file = File(path)
                // folderPath may be null or empty: the banned check runs only when it is
                // non-empty, and the FolderPath column is set only when it is non-null.
                val folderPath = PathUtil.getFolderPath(context, file.parent)

                if (!TextUtils.isEmpty(folderPath) && MediaLookup.isBannedFolder(context, folderPath!!)) {
                    Logger.debug(logTag, "skipping banned folder: ${file.path}")
                    continue
                }

                val metadata = CachedMediaInfo(file)
                // A null result from loadMetadata skips the file without logging.
                val cv = buildContentValues(context, metadata) ?: continue

                val signature = cv.getAsString("Signature")

                if (!primaryList.contains(signature) && !processedList.contains(signature)) {
                    processedList.add(signature)

                    metadata.artworkBytes?.let {
                        MetadataService.saveEmbeddedPicture(context, signature, it)
                    }

                    cv.put("SourceId", sourceId)
                    cv.put("LocalPath", path)
                    if (folderPath != null) {
                        cv.put("FolderPath", folderPath)
                    }

                    batchList.add(cv)

                    // Progress counts by position in paths, including skipped entries, so the
                    // shown number can jump forward.
                    showImportNotification(context, NGMediaStore.SourceType.Local,
                            index + 1, paths.size, metadata.fileName)
                } else {
                    // an existing entry whose local file is gone takes over the new path
                    val genreDao = MediaDatabase.getInstance(context).songDao()
                    // A matching entry is relinked only when its recorded localPath no longer
                    // exists; if that file still exists, the new path is a true duplicate and is
                    // only logged.
                    val orphan = genreDao.getMediaBySignature(signature)
                    if (orphan != null && orphan.localPath != null && !PathUtil.fileExists(orphan.localPath)) {
                        try {
                            updateLocalPath(context, orphan.id, path, folderPath)
                            Logger.debug(logTag, "updated localPath on orphaned entry: signature=$signature, path=$path")
                        } catch (e: Exception) {
                            Logger.error(logTag, "error importing audio file: $path", e)
                        }
                    } else {
                        Logger.debug(logTag, "skipping local duplicate: signature=$signature, path=$path")
                    }
                    // Continuing here skips the flush check, which is fine because the batch did
                    // not grow.
                    continue
                }
            } catch (e: Exception) {
                // Failures are caught per file, so one unreadable file does not stop the rest of
                // the import.
                Logger.error(logTag, "error importing audio file: $path", e)
                continue
            }

            // The strict greater-than means a batch is written once it holds EXTRA_BATCH_SIZE + 1
            // rows; with a limit of N, rows are inserted in groups of N+1.
            if (batchList.size > EXTRA_BATCH_SIZE) {
                result += bulkInsertValues(context, batchList)
                batchList.clear()
            }
        }
        // Writes whatever remains after the loop, so a run of fewer rows than the limit is still
        // inserted.
        if (batchList.size != 0)
            result += bulkInsertValues(context, batchList)

        return result
    }

    /**
     * Resolves the source id the same way the imports do, then deletes every media row carrying
     * that id through mediaDao.
     */
    private fun removeSource(context: Context, sourceType: NGMediaStore.SourceType, accountId: String?) {
        val sourceId = findOrCreateSourceId(context, sourceType, accountId) ?: return
        val db = MediaDatabase.getInstance(context)
        db.songDao().deleteBySourceId(sourceId)
    }

    private fun loadSourceSnapshot(context: Context, sourceType: NGMediaStore.SourceType, accountId: String?): SourceSnapshot? {
        val sourceId = findOrCreateSourceId(context, sourceType, accountId) ?: return null
        val db = MediaDatabase.getInstance(context)

        /**
         * Signatures cover all audio rows regardless of source, while remote ids are limited to
         * this sourceId.
         */
        return SourceSnapshot(
                sourceId,
                sourceType,
                db.songDao().getSignaturesByType(NGMediaStore.MediaType.Audio.value).toMutableList(),
                db.songDao().getRemoteIdsBySource(sourceId).toMutableList()
        )
    }

    /**
     * The value compared against mediaExtensions() is the extension of name; a name without an
     * extension never matches.
     */
    private fun isInPrimaryList(name: String): Boolean {
        val signature = PathUtil.getFileExtension(name)
        return signature != null && mediaExtensions().contains(signature)
    }

    /**
     * importOneDrive uses this to set aside items whose extension is in playlistExtensions for the
     * artwork pass instead of importing them as media.
     */
    private fun isInSecondaryList(name: String): Boolean {
        val signature = PathUtil.getFileExtension(name)
        return signature != null && playlistExtensions.contains(signature)
    }

    /**
     * A null list and an empty list both delete nothing: null passes the first check but leaves
     * mediaIds empty. Each remote id is looked up within the snapshot's source, and the logged
     * total is the sum of the row counts returned by the content resolver deletes.
     */
    private fun deleteRemovedItems(context: Context, snapshot: SourceSnapshot, removedItems: List<String>?) {
        if (removedItems != null && removedItems.isEmpty())
            return

        val db = MediaDatabase.getInstance(context)

        val mediaIds = ArrayList<Long>()
        if (removedItems != null) {
            for (remoteId in removedItems) {
                val mediaId = db.songDao().findIdBySourceAndRemoteId(snapshot.sourceId, remoteId)
                if (mediaId != null)
                    mediaIds.add(mediaId)
            }
        }
        if (mediaIds.isEmpty()) return

        var deleted = 0
        for (mediaId in mediaIds)
            deleted += context.contentResolver.delete(NGMediaStore.Media.getMediaUri(mediaId), null, null)

        Logger.debug(logTag, "handled $deleted ${snapshot.sourceType} deletions")
    }

    /**
     * If the lookup throws, the error is logged and false is returned, so the item is treated as
     * new rather than skipped.
     */
    private fun isDuplicateByNameAndSize(context: Context, name: String, fileSize: Long): Boolean {
        try {
            return MediaDatabase.getInstance(context).songDao().findIdByFilenameAndSize(name, fileSize) != null
        } catch (e: Exception) {
            Logger.error(logTag, "error checking for duplicate via filename+size", e)
        }
        return false
    }

    /**
     * Returns the number of new rows inserted. A missing client ends the run; a missing account id
     * is fetched from the account and stored; the change loop then imports page by page, and items
     * set aside are used afterwards for artwork.
     */
    private fun importOneDrive(context: Context, forceFullRescan: Boolean, canUseData: Boolean): Int {
        val sourceType = NGMediaStore.SourceType.OneDrive
        var accountId = SettingsUtils.getOneDriveUserId(context)
        var oneDrive = SettingsUtils.getOneDriveClient(context)

        var result = 0

        if (oneDrive == null) {
            // cleanup if we had previously logged in but they logged out
            if (accountId != null) {
                // Clearing the delta link and user id before removing the media means a later
                // login starts with a full import.
                SettingsUtils.setOneDriveChangeToken(context, accountId, null)
                SettingsUtils.setOneDriveUserId(context, null)
                removeSource(context, sourceType, accountId)
            }
            return result
        }

        // On first use the account's userPrincipalName becomes the stored account id; if it cannot
        // be obtained, nothing is stored and 0 is returned.
        if (accountId == null) {
            val accountInfo = oneDrive.driveInfo
            if (accountInfo == null) {
                Logger.error(logTag, "error getting $sourceType info")
                return result
            }

            accountId = accountInfo.userId
            if (TextUtils.isEmpty(accountId)) {
                Logger.error(logTag, "$sourceType driveInfo has empty userId")
                return result
            }
            SettingsUtils.setOneDriveUserId(context, accountId)
        }

        val snapshot = loadSourceSnapshot(context, sourceType, accountId) ?: return result

        showImportNotification(context, sourceType)


        // The stored link is read once before the loop and kept for the final log and for deciding
        // whether a forced rescan may overwrite it.
        val deltaLink = SettingsUtils.getOneDriveChangeToken(context, accountId)
        if (deltaLink == null && !forceFullRescan)
            Logger.debug(logTag, "$sourceType first time import")

        val importList = ArrayList<ContentValues>()

        var previousUpdateTime: Long = 0
        var secondaryList: ArrayList<OneDriveClient.DriveItem>? = null

        val strategy = OneDriveClient.RootPathResolver()
        // A forced rescan starts from a null delta link so getChanges lists everything again.
        strategy.changeId = if (forceFullRescan) null else deltaLink

        // The safe call makes a null client end the loop after a logout or a data abort. Deletions
        // from each page are applied before its new items.
        while (oneDrive?.getChanges(strategy, allExtensions(), snapshot.existingRemoteIds) == true) {

            deleteRemovedItems(context, snapshot, strategy.removedIds)

            for (item in strategy.items) {
                if (isInSecondaryList(item.name)) {
                    if (secondaryList == null)
                        secondaryList = ArrayList<OneDriveClient.DriveItem>()
                    secondaryList.add(item)
                    continue
                }

                // Remote ids are lowercased before comparison, and the same lowercase form is
                // added to the snapshot after a successful load.
                val remoteId = item.id.lowercase(Locale.getDefault())
                if (snapshot.existingRemoteIds.contains(remoteId))
                    continue

                if (isDuplicateByNameAndSize(context, item.name, item.size)) {
                    Logger.debug(logTag, "skipping duplicate from $sourceType: ${item.name}")
                    continue
                }
                oneDrive = SettingsUtils.getOneDriveClient(context)    //check again in case the user has logged out while processing
                if (oneDrive == null)
                    break
                // If neither the caller nor the settings allow data use, the client is set to
                // null, which stops the outer loop and skips saving the delta link, the final log
                // and the artwork pass.
                if (canUseData || SettingsUtils.shouldDownloadArtwork(context)) {
                    val metadata = CachedMediaInfo(null, item.name, item.size, item.mimeType, item.metadata, item.id, strategy.getPath(item.parentId))

                    if (metadata.folderPath != null && MediaLookup.isBannedFolder(context, metadata.folderPath)) {
                        Logger.debug(logTag, "skipping banned folder from ${snapshot.sourceType}: ${metadata.folderPath}/${metadata.fileName}")
                        continue
                    }

                    // Without metadata from the drive or a cached copy, loadCloudMetadata gets the
                    // item's stream source to read; an item that has no stream source is skipped.
                    if (item.metadata == null && !loadCloudMetadata(snapshot.sourceType, metadata)) {
                        metadata.uriWithHeaders = item.streamSource
                        if (metadata.uriWithHeaders == null) {
                            Logger.error(logTag, "error getting $sourceType uri: ${item.name}")
                            continue
                        }
                    }

                    val cv = buildContentValues(context, snapshot, metadata)
                    if (cv != null) {
                        importList.add(cv)

                        snapshot.existingRemoteIds.add(remoteId)

                        showImportNotification(context, sourceType, result + importList.size, 0, metadata.fileName)

                        // Flushes are also spaced at least 250 ms apart: if the batch is over the
                        // limit but the last insert was 100 ms ago, it keeps growing until a later
                        // item falls outside that window or the final flush runs.
                        if (importList.size > EXTRA_BATCH_SIZE) {
                            if (System.currentTimeMillis() - previousUpdateTime > 250) {
                                result += bulkInsertValues(context, importList)
                                previousUpdateTime = System.currentTimeMillis()
                                importList.clear()
                            }
                        }
                    }
                } else {
                    Logger.debug(logTag, "aborting $sourceType import because !canUseData")
                    oneDrive = null
                    break
                }
            }

            if (oneDrive == null)
                break

            // The new link is saved after each finished page unless a forced rescan runs over an
            // existing link, which leaves the stored link as it was; a first import always saves
            // it.
            if (!forceFullRescan || deltaLink == null)
                SettingsUtils.setOneDriveChangeToken(context, accountId, strategy.changeId)


            if (!strategy.hasNextLink())
                break
        }

        // The final flush ignores the 250 ms spacing, so queued rows are always written.
        if (importList.size != 0) {
            result += bulkInsertValues(context, importList)
            importList.clear()
        }

        if (oneDrive != null)
            Logger.debug(logTag, "$sourceType imported $result new items (${if (forceFullRescan || deltaLink == null) "full scan" else "changes only"})")

        // Called even after an abort, with whatever was inserted up to then.
        updatePlaylistTimestamp(context, result)

        // import artwork for secondaryList items
        if (oneDrive != null && secondaryList != null) {
            // When prepareSyncDatabase returns null, the artwork pass is skipped and the import
            // count is still returned.
            val m = loadPlaylistNames(context) ?: return result

            for (item in secondaryList) {
                val name = PathUtil.stripExtension(item.name)
                // An item is skipped when its name without the extension already appears as a
                // value in m.
                if (m.containsValue(name)) continue
                val uri = item.streamSource
                if (uri == null) {
                    Logger.error(logTag, "error getting $sourceType uri: ${item.name}")
                    continue
                }

                // Passes the two parts of the item's stream source to importSourceArtwork under
                // the extension-free name.
                importRemotePlaylist(context, name, uri.first, uri.second)
            }
        }

        return result
    }

    // from MediaLibraryService.4.kt

    /**
     * Carries one Long through a Parcel; the private constructor must read exactly what
     * writeToParcel writes, a single long.
     */
    class LongValueParcel(val value: Long) : ShapeParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(value)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LongValueParcel> = object : Parcelable.Creator<LongValueParcel> {
                override fun createFromParcel(source: Parcel): LongValueParcel {
                    return LongValueParcel(source)
                }

                override fun newArray(size: Int): Array<LongValueParcel?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class LibraryEvent

    /** The library as a whole: its reset, and the count of items still waiting to come in. */
    object Library {
        @JvmStatic
        fun getPendingCountKey(): String = "LibraryPendingCount"

        /** Empties the library's database, as the reset setting does. */
        @JvmStatic
        fun resetLibrary(context: Context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.valreVel.action.RESET_DATABASE"))
        }
    }

    /**
     * Called to import media from Dropbox.
     */
    private fun importDropbox(context: Context, full: Boolean, use_data: Boolean): Int {
        val source = NGMediaStore.SourceType.Dropbox
        var store = SettingsUtils.getDropboxClient(context)
        var uid = SettingsUtils.getDropboxUserId(context)
        /**
         * With no client, the account counts as unlinked. The saved cursor and uid are cleared and
         * the source's items removed, so a later link starts as a first-time import. The method
         * returns 0 either way.
         */
        if (store == null) {
            // remove previous Dropbox uid/cursor if store no longer exists
            if (uid != null) {
                SettingsUtils.setDropboxCursor(context, uid, null)
                SettingsUtils.setDropboxUserId(context, null)
                removeSource(context, source, uid)
            }
            return 0
        }

        // ensure store has a uid
        if (uid == null) {
            // The account id is fetched from the server once and then cached with setDropboxUid.
            // An exception or an empty id returns 0, so no cursor is ever saved under a missing
            // uid.
            try {
                uid = store.users().currentAccount.accountId
            } catch (ex: Exception) {
                AppLog.error(logTag, "error getting $source account info", ex)
                return 0
            }
            if (TextUtils.isEmpty(uid)) {
                AppLog.error(logTag, "$source accountInfo has empty uid")
                return 0
            }
            SettingsUtils.setDropboxUserId(context, uid)
        }
        /**
         * A null snapshot ends the run before any listing or notification.
         */
        val snapshot = loadSourceSnapshot(context, source, uid) ?: return 0

        // incremental import starts with same cursor from previous import unless full is true
        val cursor = SettingsUtils.getDropboxCursor(context, uid)
        if (cursor == null && !full) {
            AppLog.info(logTag, "$source first time import")
        }
        showImportNotification(context, source)
        /**
         * Created only when a secondary file appears, which keeps the pass after the loop cheap to
         * skip.
         */
        var extraArtPendingList: ArrayList<FileMetadata>? = null
        val pendingImport = ArrayList<ContentValues>()
        val pathsList = ArrayList<String>()
        /**
         * result holds both the current page and the outcome. Code sets it to null to abort, and
         * after the loop a non-null value is what allows the summary log and the secondary pass.
         */
        var result: ListFolderResult? = null
        var imported = 0
        while (true) {
            try {
                // continue from the previous page or the saved cursor, else list everything
                result = if (result != null) {
                    store!!.files().listFolderContinue(result.cursor)
                } else if (!full && cursor != null) {
                    store!!.files().listFolderContinue(cursor)
                } else {
                    store!!.files().listFolderBuilder("").withRecursive(true).withIncludeDeleted(true).start()
                }
                if (result == null) {
                    AppLog.error(logTag, "$source listFolder null result")
                    break
                }
                val entries = result.entries
                for (entry in entries) {
                    val lcPath = entry.pathLower
                    // Deleted entries are matched only against the primary list, then removed in
                    // one call after the page's files.
                    if (entry is DeletedMetadata) {
                        if (isInPrimaryList(lcPath)) {
                            pathsList.add(lcPath)
                        }
                    } else if (entry is FileMetadata) {
                        // Secondary files are never inserted as library items; they are only
                        // linked after the loop. Any other file must match the primary list.
                        if (isInSecondaryList(lcPath)) {
                            if (extraArtPendingList == null) extraArtPendingList = ArrayList()
                            extraArtPendingList.add(entry)
                            continue
                        } else if (!isInPrimaryList(lcPath)) {
                            continue
                        }
                        // The lowercased path is the same key added below when an item is queued,
                        // so known files are skipped before any network call.
                        if (snapshot.existingRemoteIds.contains(lcPath)) continue
                        val fileName = entry.name
                        // A match on name and size skips the file before a link is requested.
                        if (isDuplicateByNameAndSize(context, fileName, entry.size)) {
                            AppLog.info(logTag, "skipping duplicate from $source: $lcPath")
                            continue
                        }
                        // make sure store hasn't disconnected
                        store = SettingsUtils.getDropboxClient(context)
                        if (store == null) {
                            // Clearing result aborts the run. The break only leaves the entry
                            // loop. The check after the page then leaves the outer loop without
                            // saving this page's cursor, so the next run reads the page again.
                            result = null
                            break
                        }
                        // make sure we can use data
                        if (!use_data && !SettingsUtils.shouldDownloadArtwork(context)) {
                            AppLog.info(logTag, "aborting $source import because !canUseData")
                            result = null
                            break
                        }
                        var path = entry.pathDisplay
                        // A display path such as /Music/Album/song.mp3 becomes
                        // Music/Album/song.mp3, so the folder is taken from a relative path.
                        if (path.startsWith("/")) path = path.substring(1)
                        val folder = PathUtil.getParentPath(path)
                        val info = CachedMediaInfo(null, fileName, entry.size, null, null, lcPath, folder)
                        // skip files in banned folders
                        if (info.folderPath != null && MediaLookup.isBannedFolder(context, info.folderPath)) {
                            AppLog.info(
                                logTag,
                                "skipping banned folder from ${snapshot.sourceType}: ${info.folderPath}/${info.fileName}"
                            )
                            continue
                        }
                        // If loadCloudMetadata returns false, the item still needs a playable uri,
                        // built from a Dropbox temporary link with no headers. A failure skips
                        // only this file.
                        if (!loadCloudMetadata(snapshot.sourceType, info)) {
                            try {
                                val tlr = store.files().getTemporaryLink(lcPath)
                                val uri = Uri.parse(tlr.link)
                                info.uriWithHeaders = Pair<Uri, Map<String, String>?>(uri, null)
                            } catch (ex: Exception) {
                                AppLog.error(logTag, "error getting $source uri: $fileName", ex)
                                continue
                            }
                        }
                        // A null result from buildContentValues means the file is neither queued
                        // nor recorded in existingRemoteIds.
                        val pendingImportItem = buildContentValues(context, snapshot, info)
                        if (pendingImportItem != null) {
                            pendingImport.add(pendingImportItem)
                            snapshot.existingRemoteIds.add(lcPath)
                            // The progress count adds rows already inserted to rows still queued,
                            // so it rises steadily across batch flushes.
                            showImportNotification(
                                context, source,
                                imported + pendingImport.size, 0,
                                info.fileName
                            )
                            // Bulk media inserts
                            if (pendingImport.size > EXTRA_BATCH_SIZE) {
                                imported += bulkInsertValues(context, pendingImport)
                                pendingImport.clear()
                            }
                        }
                    }
                }
                // Deletions run after the page's inserts and also after an abort within the page.
                if (pathsList.size > 0) {
                    deleteRemovedItems(context, snapshot, pathsList)
                    pathsList.clear()
                }
                if (result == null) break
                // the saved cursor is kept during a full rescan of an earlier import
                if (!full || cursor == null) {
                    SettingsUtils.setDropboxCursor(context, uid, result.cursor)
                }
                if (!result.hasMore) break
            } catch (ex: Exception) {
                // Any error ends the listing. result still holds the last successful page, if any.
                // Queued rows are still flushed, and a failure after the first page still allows
                // the summary and the secondary pass.
                AppLog.error(logTag, "$source listFolder error", ex)
                if (ex is DbxApiException) {
                    val userMessage = ex.userMessage
                    if (userMessage != null) {
                        AppLog.error(logTag, "$source listFolder error: $userMessage")
                    }
                }
                if (ex is RateLimitException) {
                    AppLog.error(
                        logTag,
                        "$source listFolder RateLimitException backOffMillis=" + ex.backoffMillis
                    )
                }
                if (ex is DbxException) {
                    AppLog.error(logTag, "$source listFolder requestId=" + ex.requestId)
                }
                // a rejected access token means the account has to be linked again
                var invalidate = ex is InvalidAccessTokenException
                // A bad request counts as an invalid token only when its message mentions the
                // access token or API v2 use. A null message leaves invalidate false.
                if (ex is BadRequestException) {
                    val message = ex.message
                    if (message != null) {
                        invalidate = message.contains("access token") ||
                                message.contains("allowed to use API v2")
                    }
                }
                if (invalidate) DropboxActivity.showNotification(context)
                break
            }
        }

        // flush the pending import list
        if (pendingImport.size != 0) {
            imported += bulkInsertValues(context, pendingImport)
            pendingImport.clear()
        }

        if (result != null) {
            AppLog.info(
                logTag,
                "$source imported $imported new items (" +
                        (if (!full && cursor != null) "changes only" else "full scan") + ")"
            )
        }
        /**
         * The count is recorded even when it is 0 or the run was aborted.
         */
        updatePlaylistTimestamp(context, imported)

        if (result != null && extraArtPendingList != null) {
            // link the secondary files whose names are not in the library yet
            val existingNames = loadPlaylistNames(context)
            if (existingNames != null) {
                for (fm in extraArtPendingList) {
                    val fileName = fm.name
                    val name = PathUtil.stripExtension(fileName)
                    // existingNames is checked by its values against the file name without
                    // extension, so cover.jpg is looked up as cover.
                    if (existingNames.containsValue(name)) continue
                    val uri = try {
                        // A null temporary-link result skips the file, like an exception does.
                        val tlr = store!!.files().getTemporaryLink(fm.pathLower) ?: continue
                        Pair<Uri, Map<String, String>>(Uri.parse(tlr.link), null)
                    } catch (ex: Exception) {
                        AppLog.error(logTag, "error getting $source uri: $fileName", ex)
                        continue
                    }
                    importRemotePlaylist(context, name, uri.first, uri.second)
                }
            }
        }
        return imported
    }

    /**
     * Called to import media from Google Drive.
     */
    private fun importGoogleDrive(context: Context, full: Boolean, use_data: Boolean): Int {
        val source = NGMediaStore.SourceType.GoogleDrive
        var store = SettingsUtils.getGoogleDriveClient(context)
        // Unlike Dropbox, the uid is only read from settings and never fetched from the server.
        val uid = SettingsUtils.getGoogleDriveUserId(context)
        var imported = 0
        if (store == null) {
            // remove previous Google Drive uid/change id if store no longer exists
            if (uid != null) {
                SettingsUtils.setGoogleDriveChangeToken(context, uid, null)
                SettingsUtils.setGoogleDriveUserId(context, null)
                removeSource(context, source, uid)
            }
            return 0
        }

        val snapshot = loadSourceSnapshot(context, source, uid) ?: return 0
        showImportNotification(context, source)
        val changeId = SettingsUtils.getGoogleDriveChangeToken(context, uid)
        if (changeId == null && !full) {
            AppLog.info(logTag, "$source first time import")
        }
        var extraArtPendingList: ArrayList<GoogleDriveClient.DriveFile>? = null
        val pendingImport = ArrayList<ContentValues>()
        // ListState carries the change id, each page's items and removed ids, and the folder
        // lookup across listChanges calls.
        val state = GoogleDriveClient.ChangesCursor()
        // a full import starts without a saved change id
        state.changeId = if (full) null else changeId
        // Each true return means state holds a new page. A false return ends the loop without
        // saving a change id.
        while (store!!.fetchChanges(state, allExtensions(), snapshot.existingRemoteIds)) {
            // Removals here run before the page's items, the reverse of the Dropbox order.
            deleteRemovedItems(context, snapshot, state.removedIds)
            for (item in state.items) {
                // Secondary matching uses the item's name, since Drive items carry no path.
                if (isInSecondaryList(item.title)) {
                    if (extraArtPendingList == null) extraArtPendingList = ArrayList()
                    extraArtPendingList.add(item)
                } else {
                    // Drive ids are lowercased, so they are compared and stored in the same case
                    // as the other entries in existingRemoteIds.
                    val id = item.fileId.lowercase(Locale.getDefault())
                    if (!snapshot.existingRemoteIds.contains(id)) {
                        if (isDuplicateByNameAndSize(context, item.title, item.size)) {
                            AppLog.info(logTag, "skipping duplicate from $source: " + item.title)
                        } else {
                            // make sure store hasn't disconnected
                            store = SettingsUtils.getGoogleDriveClient(context)
                            if (store == null) {
                                break
                            }
                            // make sure we can use data
                            if (!use_data && !SettingsUtils.shouldDownloadArtwork(context)) {
                                AppLog.info(logTag, "aborting $source import because !canUseData")
                                // Setting store to null marks the abort. The page check, the
                                // summary log and the secondary pass all test store, and this
                                // page's change id is not saved.
                                store = null
                                break
                            }
                            // The folder comes from the parent id through state, which resolves it
                            // into a path that the banned-folder check can use.
                            val folder = state.getPath(item.parentId)
                            val info = CachedMediaInfo(null, item.title, item.size, null, null, item.fileId, folder)
                            // skip files in banned folders
                            if (info.folderPath != null && MediaLookup.isBannedFolder(context, info.folderPath)) {
                                AppLog.info(
                                    logTag,
                                    "skipping banned folder from ${snapshot.sourceType}: ${info.folderPath}/${info.fileName}"
                                )
                            } else {
                                if (!loadCloudMetadata(snapshot.sourceType, info)) {
                                    // getUri returns the uri with its headers, or null. A null
                                    // skips only this item.
                                    info.uriWithHeaders = store.getDownloadUri(item.fileId)
                                    if (info.uriWithHeaders == null) {
                                        AppLog.error(logTag, "error getting $source uri: " + item.title)
                                        continue
                                    }
                                }
                                val pendingImportItem = buildContentValues(context, snapshot, info)
                                if (pendingImportItem != null) {
                                    pendingImport.add(pendingImportItem)
                                    // The lowercased id is recorded as soon as the row is queued,
                                    // before it is inserted.
                                    snapshot.existingRemoteIds.add(id)
                                    showImportNotification(
                                        context, source,
                                        imported + pendingImport.size, 0,
                                        info.fileName
                                    )
                                    // Bulk media inserts
                                    if (pendingImport.size > EXTRA_BATCH_SIZE) {
                                        imported += bulkInsertValues(context, pendingImport)
                                        pendingImport.clear()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (store == null) break
            // the saved change id is kept during a full rescan of an earlier import
            if (!full || changeId == null) {
                SettingsUtils.setGoogleDriveChangeToken(context, uid, state.changeId)
            }
            if (!state.hasNextLink()) break
        }

        // flush the pending import list
        if (pendingImport.size != 0) {
            imported += bulkInsertValues(context, pendingImport)
            pendingImport.clear()
        }

        // The summary is skipped when store is null, meaning the client disconnected or data use
        // was refused.
        if (store != null) {
            AppLog.info(
                logTag,
                "$source imported $imported new items (" +
                        (if (!full && changeId != null) "changes only" else "full scan") + ")"
            )
        }
        updatePlaylistTimestamp(context, imported)

        if (store != null && extraArtPendingList != null) {
            // link the secondary files whose names are not in the library yet
            val existingNames = loadPlaylistNames(context)
            if (existingNames != null) {
                for (item in extraArtPendingList) {
                    val name = PathUtil.stripExtension(item.title)
                    if (existingNames.containsValue(name)) continue
                    // Each link is built from the item id. A failure skips only that file.
                    val uri = store.getDownloadUri(item.fileId)
                    if (uri == null) {
                        AppLog.error(logTag, "error getting $source uri: " + item.title)
                        continue
                    }
                    importRemotePlaylist(context, name, uri.first, uri.second)
                }
            }
        }
        return imported
    }

    // from MediaLibraryService.6.kt

    /**
     * Runs prepareSyncDatabase first, then opens the AirSync file read-write and returns quietly
     * if it is missing or cannot be opened. A non-null user selects push mode, which returns
     * before the scan. Any return inside either mode still passes through a finally block that
     * closes the database and calls finishDatabase.
     */
    private fun scanAirSyncDatabase(context: Context, user: Any?) {
        val resolver = context.contentResolver

        prepareSyncDatabase(context)
        val dir = FileUtils.getAppStorageDir(context)
        val file = File(dir, "valreVel/MediaDatabase.sqlite3")
        // The file lives under the app storage directory. Relative Location values in the database
        // are resolved against that same directory further down.
        if (!file.exists()) {
            AppLog.debug(logTag, "scanAirSyncDatabase: no db at " + file.path)
            return
        }

        val db: SQLiteDatabase = try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
        } catch (e: Exception) {
            AppLog.error(logTag, "scanAirSyncDatabase: error opening " + file.path, e)
            return
        }

        AppLog.debug(logTag, "scanAirSyncDatabase: " + file.path)
        // Push mode. needSync becomes true only after a write fully succeeds, so an early return
        // or an exception ends the call without a sync request.
        if (user != null) {
            var needSync = false
            try {
                if (user is ContentValuesParcel) {
                    // A null local path for the row, or a -1 from findMediaIdByPath, means the
                    // track has no counterpart in the AirSync database, so nothing is written.
                    val path = findLocalPath(context, user.rowId)
                    if (path == null) {
                        return
                    }

                    val mediaId = findMediaIdByLocation(db, path)
                    if (mediaId == -1L) {
                        AppLog.debug(logTag, "scanAirSyncDatabase: media item not found in AirSync db, path=$path")
                        return
                    }

                    val updates = StringBuilder()
                    val now = System.currentTimeMillis()
                    val modDate = MediaIdQuery.formatDate(now)

                    // The caller's values are copied, so the rename of UserRating below does not
                    // change the parcel's own ContentValues.
                    val values = ContentValues(user.values)
                    // The log text is built before UserRating is renamed, so it shows the keys as
                    // the caller sent them.
                    for (key in values.keySet()) {
                        var item = values.get(key)
                        val `val` = if (item != null) item.toString() else "null"
                        updates.append(key + "=" + `val` + " ")
                    }

                    // The provider's UserRating becomes the AirSync Rating scaled by 20. For
                    // example, 4 is stored as 80. The full scan reverses this by dividing by 20.
                    if (values.containsKey("UserRating")) {
                        val rating = values.getAsInteger("UserRating")!!
                        values.remove("UserRating")
                        values.put("Rating", rating * 20)
                    }

                    values.put("ModificationDate", modDate)

                    val where = "_id=?"
                    val args = arrayOf<String>(mediaId.toString())

                    val rowCount = db.update("Media", values, where, args)
                    // Anything other than exactly one updated row counts as failure. The timestamp
                    // is then not stored and no sync is requested.
                    if (rowCount != 1) {
                        AppLog.error(logTag, "scanAirSyncDatabase: error updating track metadata in AirSync db")
                        return
                    }

                    AppLog.debug(logTag, "scanAirSyncDatabase: updated media item with $updates")
                    // The stored time is the same moment written into ModificationDate. This stops
                    // the next full scan from treating this push as a newer AirSync change.
                    AppPrefs.putLong(context, lastModificationKey, now)
                    needSync = true
                } else if (user is IdParcel) {
                    val res = MediaIdQuery.getCollectionPlaylist(context, user.collectionId)
                    if (res == null || res.second.items == null) {
                        return
                    }

                    val mediaIds = ArrayList<Long>()
                    for (item in res.second.items) {
                        var cursor: Cursor? = null
                        try {
                            var selection = "Location LIKE ?"
                            // The pattern matches any Location ending in a slash followed by the
                            // item's feed value, for example "music/x/a.mp3" for feed "a.mp3".
                            // Only the first match is used. Items with no match are dropped, and
                            // the rest keep their relative order.
                            var args = arrayOf("%/" + item.f)

                            cursor = db.query("Media", arrayOf("_id"), selection, args, null, null, null)
                            if (cursor != null && cursor.moveToNext()) {
                                mediaIds.add(cursor.getLong(0))
                            }
                        } catch (e: Exception) {
                            AppLog.error(logTag, "scanAirSyncDatabase: error looking up mediaId", e)
                        } finally {
                            IoUtils.close(cursor)
                        }
                    }

                    if (mediaIds.size <= 0) {
                        AppLog.debug(logTag, "unable to find playlist media in AirSync db")
                        return
                    }

                    var collectionCursor: Cursor? = null
                    // The collection is matched by playlist name. No match, or a failed query,
                    // yields -1, and a new collection is then created.
                    var collectionId: Long = try {
                        collectionCursor = db.query("MediaCollections",
                                arrayOf("_id"),
                                "Name=?",
                                arrayOf(res.second.name),
                                null, null, null)

                        if (collectionCursor != null && collectionCursor.moveToNext()) {
                            collectionCursor.getLong(0)
                        } else {
                            -1L
                        }
                    } catch (e: Exception) {
                        AppLog.error(logTag, "scanAirSyncDatabase: error looking up collectionId", e)
                        -1L
                    } finally {
                        IoUtils.close(collectionCursor)
                    }

                    db.beginTransaction()
                    // isNew is captured before collectionId is overwritten by the insert. The
                    // later check for an existing collection therefore still sees the original
                    // state.
                    val isNew = collectionId == -1L
                    try {
                        val now = System.currentTimeMillis()
                        if (isNew) {
                            // create the collection
                            val values = ContentValues()
                            // A new collection gets a random Signature and a Location built from
                            // its name, for example "music/Road.m3u" for a playlist named Road.
                            values.put("Signature", UUID.randomUUID().toString())
                            values.put("Location", "music/" + res.second.name + ".m3u")
                            values.put("Name", res.second.name)
                            values.put("ModificationDate", MediaIdQuery.formatDate(res.second.dateModified))
                            values.put("ImportDate", MediaIdQuery.formatDate(now))
                            values.put("MediaCollectionType", 0)

                            collectionId = db.insert("MediaCollections", null, values)
                        } else {
                            // delete media items in collection
                            val where = "MediaCollectionId=?"
                            val args = arrayOf(collectionId.toString())
                            // Existing members are deleted first, so the inserts below rebuild the
                            // membership from scratch instead of merging into it.
                            db.delete("MediaCollection_Media", where, args)
                        }

                        // insert items into collection-media table
                        val values = ContentValues(3)
                        values.put("MediaCollectionId", collectionId)
                        var playOrder = 0
                        for (mediaId in mediaIds) {
                            values.put("MediaId", mediaId)
                            values.put("PlayOrder", playOrder++)
                            db.insert("MediaCollection_Media", null, values)
                        }

                        // A new collection already received its ModificationDate at insert. Only
                        // an existing one needs it refreshed from the provider playlist.
                        if (!isNew) {
                            val modValues = ContentValues(1)
                            modValues.put("ModificationDate", MediaIdQuery.formatDate(res.second.dateModified))
                            db.update("MediaCollections", modValues, "_id=?", arrayOf(collectionId.toString()))
                        }

                        db.setTransactionSuccessful()
                        needSync = true

                        AppLog.debug(logTag, "updated AirSync playlist with latest members")
                    } finally {
                        db.endTransaction()
                    }
                }
            } catch (e: Exception) {
                AppLog.error(logTag, "scanAirSyncDatabase: error pushing update to AirSync db", e)
            } finally {
                // Runs on every exit from push mode, including the early returns. The sync request
                // follows only a successful write.
                IoUtils.close(db)
                MediaIdQuery.finishDatabase(context, file)

                if (needSync)
                    SyncService.requestSync()
            }
            return
        }

        // Full scan. Its outer finally closes the database and calls finishDatabase, just as push
        // mode does.
        try {
            val excluded = ArrayList<String>()
            val pathRemaps = HashMap<Long, String>()
            var mediaCursor: Cursor? = null

            // find old song/video paths
            // ~~~~~~~~~~~~~~~~~~~~~~~~~

            try {
                mediaCursor = db.query(
                        "Media",
                        arrayOf("_id", "Type", "Location"),
                        null, null, null, null, null)

                if (mediaCursor != null) {
                    // An empty Media table ends the whole scan here. The inner finally closes the
                    // cursor, and the outer finally closes the database.
                    if (mediaCursor.count == 0) {
                        AppLog.debug(logTag, "scanAirSyncDatabase: no media in db")
                        return
                    }

                    val storage = FileUtils.getExternalStorageRoots(context)

                    // scan through all media items to see if we need to remap
                    val deleted = ArrayList<Long>()
                    while (mediaCursor.moveToNext()) {
                        val mediaId = mediaCursor.getLong(0)
                        val type = mediaCursor.getInt(1)
                        val path = mediaCursor.getString(2)

                        var newPath: String? = null

                        // Absolute paths are searched for across the storage directories. A
                        // relative path that exists under the storage directory is left as it is.
                        // A relative path beginning with airSyncDirectory is checked again with
                        // that prefix removed, and it is kept unchanged if it exists.
                        if (path.startsWith("/")) {
                            newPath = PathUtil.findPath(path, storage)

                        } else {
                            val dbPath = dir.path + "/" + path
                            if (PathUtil.fileExists(dbPath)) {
                                // Type 2 files that exist are collected for importLocalFiles,
                                // whether they were found in place, found under the stripped
                                // prefix or remapped.
                                if (type == 2)
                                    excluded.add(dbPath)
                                continue

                            } else if (path.startsWith(airSyncDirectory)) {
                                val part = path.substring(airSyncDirectory.length)
                                val dbPathNew = dir.path + "/" + part
                                if (PathUtil.fileExists(dbPathNew)) {
                                    if (type == 2)
                                        excluded.add(dbPathNew)
                                    continue
                                }
                            }

                        }

                        // Reaching this point without a newPath means the file was found neither
                        // on storage nor under the database directory. The row is then queued for
                        // deletion.
                        if (newPath != null) {
                            pathRemaps[mediaId] = newPath
                            if (type == 2)
                                excluded.add(newPath)
                        } else {
                            AppLog.debug(logTag, "scanAirSyncDatabase: could not find $path")
                            deleted.add(mediaId)
                        }
                    }

                    // delete missing media items
                    // ~~~~~~~~~~~~~~~~~~~~~~~~~~

                    if (deleted.size > 0) {
                        // buildIdClause can return null. In that case the rows are left in place.
                        val mediaIdWhere = DatabaseUtil.buildIdClause(deleted)
                        if (mediaIdWhere != null) {
                            val rowCount = db.delete("Media", mediaIdWhere, null)
                            AppLog.debug(logTag, "scanAirSyncDatabase: deleted " + rowCount + " orphan items")
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.error(logTag, "scanAirSyncDatabase: error querying media", e)
            } finally {
                IoUtils.close(mediaCursor)
            }

            // remap new paths
            // ~~~~~~~~~~~~~~~

            if (pathRemaps.size > 0) {
                // All remaps share one transaction. A row whose update does not hit exactly one
                // row is logged, but the loop goes on and the transaction still commits.
                try {
                    db.beginTransaction()
                    try {
                        for (mediaId in pathRemaps.keys) {
                            val values = ContentValues(1)
                            values.put("Location", pathRemaps[mediaId])

                            val rowCount = db.update("Media", values,
                                    "_id=?", arrayOf(mediaId.toString()))
                            if (rowCount != 1) {
                                AppLog.error(logTag, "scanAirSyncDatabase: error updating newPath for mediaId=$mediaId")
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                } catch (e: Exception) {
                    AppLog.error(logTag, "scanAirSyncDatabase: error updating newPaths", e)
                }
            }

            // import new items
            // ~~~~~~~~~~~~~~~~

            if (excluded.size > 0) {
                importLocalFiles(context, excluded)
            }

            // get last modification time
            // ~~~~~~~~~~~~~~~~~~~~~~~~~~

            val lastModificationTime = AppPrefs.getLong(context, lastModificationKey, 0L)

            // fill ratings/playCounts
            // ~~~~~~~~~~~~~~~~~~~~~~~

            if (lastModificationTime == 0L) {
                try {
                    val selection = "Type=? AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)"
                    mediaCursor = resolver.query(
                            NGMediaStore.Media.CONTENT_URI,
                            arrayOf("LocalPath", "UserRating", "PlayCount"),
                            selection,
                            arrayOf(NGMediaStore.MediaType.Audio.`val`.toString()),
                            null)

                    if (mediaCursor != null && mediaCursor.count > 0) {
                        val modTime = MediaIdQuery.formatDate(System.currentTimeMillis())
                        db.beginTransaction()
                        try {
                            while (mediaCursor.moveToNext()) {
                                val path = mediaCursor.getString(0)
                                val userRating = mediaCursor.getInt(1)
                                val playCount = mediaCursor.getInt(2)
                                // Rows with neither a rating nor a play count are skipped. Zero
                                // values are never written, so existing AirSync values are not
                                // cleared.
                                if (userRating == 0 && playCount == 0)
                                    continue

                                // find the current mediaId
                                val mediaId = findMediaIdByLocation(db, path)
                                if (mediaId == -1L)
                                    continue

                                val values = ContentValues()
                                // A provider rating of 3, for example, is stored as Rating 60.
                                if (userRating > 0) values.put("Rating", userRating * 20)
                                if (playCount > 0) values.put("PlayCount", playCount)
                                values.put("ModificationDate", modTime)

                                db.update("Media", values,
                                        "_id=?", arrayOf(mediaId.toString()))
                            }

                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                    }
                } catch (e: Exception) {
                    AppLog.error(logTag, "scanAirSyncDatabase: error querying media", e)
                } finally {
                    IoUtils.close(mediaCursor)
                }
            }

            // find last modification date
            // ~~~~~~~~~~~~~~~~~~~~~~~~~~~

            // find the latest modified track
            val latestModTime: Long = try {
                // The newest ModificationDate in the Media table decides whether the AirSync side
                // has changes the provider has not seen yet. A failed query yields 0, which turns
                // the pull below off.
                mediaCursor = db.rawQuery("SELECT MAX(ModificationDate) FROM Media", null)
                if (mediaCursor != null && mediaCursor.moveToNext()) {
                    MediaIdQuery.parseDate(mediaCursor.getString(0))
                } else {
                    0L
                }
            } catch (e: Exception) {
                AppLog.error(logTag, "error getting max modDate", e)
                0L
            } finally {
                IoUtils.close(mediaCursor)
            }

            // only update ratings/playCounts on new items
            if (latestModTime > lastModificationTime) {

                // select media with metadata
                // ~~~~~~~~~~~~~~~~~~~~~~~~~~

                val metadata = HashMap<String, Pair<Int, Int>>()

                var selection = "Type=2 AND (Rating>0 OR PlayCount>0)"

                try {
                    // On the first run the stored time is 0, and every type 2 row with a rating or
                    // play count is read.
                    if (lastModificationTime != 0L) {
                        val modTime = String.format(Locale.US, " AND (ModificationDate > %d)", lastModificationTime)
                        selection += modTime
                    }

                    mediaCursor = db.query("Media",
                            arrayOf("Location", "Rating", "PlayCount"),
                            selection, null, null, null, null)
                    if (mediaCursor != null) {

                        if (mediaCursor.count == 0) {
                            AppLog.debug(logTag, "scanAirSyncDatabase: no media with ratings or playCounts")
                        }

                        // read out all metadata items
                        while (mediaCursor.moveToNext()) {
                            var userRating = if (mediaCursor.isNull(1)) 0 else mediaCursor.getInt(1)
                            val playCount = if (mediaCursor.isNull(2)) 0 else mediaCursor.getInt(2)

                            // Ratings under 20 are dropped, and the others are divided by 20 using
                            // integer division. For example, 15 becomes 0, 80 becomes 4 and 90
                            // also becomes 4.
                            if (userRating < 20)
                                userRating = 0

                            if (userRating == 0 && playCount == 0)
                                continue

                            val locationPath = mediaCursor.getString(0)
                            // Entries are keyed by Location, so when two rows share a path the
                            // later row wins.
                            metadata[locationPath] = Pair.create(userRating / 20, playCount)
                        }
                    }
                } catch (e: Exception) {
                    AppLog.error(logTag, "scanAirSyncDatabase: error querying media user metadata", e)
                } finally {
                    IoUtils.close(mediaCursor)
                }

                // update the ratings/playcount for existing media items
                // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

                if (metadata.size > 0) {
                    val ops = ArrayList<ContentProviderOperation>()
                    for (locationPath in metadata.keys) {

                        // Locations with no provider row are logged and skipped. They do not stop
                        // the rest of the batch.
                        val mediaId = findIdByLocalPath(context, locationPath)
                        if (mediaId == -1L) {
                            AppLog.debug(logTag, "error looking up mediaId: " + locationPath)
                            continue
                        }

                        val pair = metadata[locationPath]
                        val values = ContentValues(1)
                        // Only non-zero values are put into the update, so a zero never clears a
                        // value in the provider.
                        if (pair!!.first != 0)
                            values.put("UserRating", pair.first)
                        if (pair.second != 0)
                            values.put("PlayCount", pair.second)

                        // update media
                        ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUri(mediaId))
                                .withValues(values)
                                .build())
                    }

                    // apply batch of updates
                    try {
                        // All provider updates go in one applyBatch call. A failure is logged, and
                        // the timestamp below is stored either way.
                        resolver.applyBatch(NGMediaStore.authority, ops)

                    } catch (e: Exception) {
                        AppLog.error(logTag, "error applying metadata from old database", e)
                    }

                }

                AppPrefs.putLong(context, lastModificationKey, latestModTime)
            }

            // find new/updated playlists
            // ~~~~~~~~~~~~~~~~~~~~~~~~~~

            try {
                // Only MediaCollectionType 0 collections are read. This matches the type that push
                // mode uses when it creates a playlist.
                mediaCursor = db.query("MediaCollections",
                        arrayOf("_id", "Name", "ModificationDate"),
                        "MediaCollectionType=0",
                        null, null, null, null)
                if (mediaCursor != null) {
                    while (mediaCursor.moveToNext()) {

                        val mediaCollectionId = mediaCursor.getLong(0)
                        val name = mediaCursor.getString(1)
                        val dateModified = MediaIdQuery.parseDate(mediaCursor.getString(2))

                        // skip playlists that haven't been modified
                        val playlists = MediaIdQuery.findPlaylistsByName(context, name)
                        val collectionId: Long
                        val playlist: CloudFile
                        if (playlists != null && playlists.size > 0) {
                            val pair = playlists[0]
                            collectionId = pair.first
                            playlist = pair.second!!
                            if (playlist.dateModified >= dateModified) {
                                continue
                            }
                            playlist.dateModified = dateModified
                        } else {
                            // A collection with no provider playlist of that name becomes a new
                            // CloudFile, created and modified at the AirSync time. The -1 id sends
                            // it to createPlaylist below.
                            playlist = CloudFile()
                            playlist.dateModified = dateModified
                            playlist.dateCreated = playlist.dateModified
                            playlist.name = name
                            collectionId = -1
                        }

                        // build playItems
                        var itemCursor: Cursor? = null
                        val query = SQLiteQueryBuilder()
                        query.setTables("MediaCollection_Media, Media")
                        // The join keeps the members of this collection only. PlayOrder ascending
                        // reproduces the order that push mode wrote.
                        query.appendWhere("MediaCollectionId=" + mediaCollectionId)
                        query.appendWhere(" AND Media._id = MediaCollection_Media.MediaId")

                        val playItems = ArrayList<ItemRef>()
                        try {
                            itemCursor = query.query(db,
                                    arrayOf("Location"),
                                    null, null, null, null, "PlayOrder ASC", null)
                            if (itemCursor != null)
                                while (itemCursor.moveToNext()) {
                                    playItems.add(ItemRef(null, itemCursor.getString(0)))
                                }
                        } catch (e: Exception) {
                            AppLog.error(logTag, "scanAirSyncDatabase: error querying items", e)
                            // When reading members fails, this playlist is skipped and the loop
                            // moves on to the next collection. The finally block still closes
                            // itemCursor.
                            continue
                        } finally {
                            IoUtils.close(itemCursor)
                        }

                        playlist.items = playItems

                        if (collectionId == -1L) {
                            MediaIdQuery.createLocalPlaylist(context, null, playlist)
                        } else {
                            MediaIdQuery.updateLocalPlaylist(context, null, collectionId, playlist)
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.error(logTag, "scanAirSyncDatabase: error querying collections", e)
            } finally {
                IoUtils.close(mediaCursor)
            }
        } finally {
            IoUtils.close(db)
            MediaIdQuery.finishDatabase(context, file)
        }
    }

    // from MediaLibraryService.8.kt
    /**
     * Bundles a source's id and type with the signatures and remote ids already stored for it.
     */
    private class ExistingSourceItems(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: List<String>
    )

    /**
     * Wraps a single Long so it can travel in a Parcel; the read in the private constructor must
     * stay in step with writeToParcel, which writes only that one long.
     */
    class ParcelableId(val id: Long) : ShapeParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a plain static field, which is where the Android
             * Parcelable machinery looks for it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelableId> = object : Parcelable.Creator<ParcelableId> {
                override fun createFromParcel(source: Parcel): ParcelableId {
                    return ParcelableId(source)
                }

                override fun newArray(size: Int): Array<ParcelableId?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {
        // from MediaLibraryService.2.kt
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
         * Rows gathered before one bulk insert into the provider.
         */
        private const val EXTRA_BATCH_SIZE = 100

        /**
         * True while dispatchIntent holds a binding to the service; unbindAndReset unbinds only then.
         */
        private var isScanning: Boolean = false

        /**
         * Google sign-in scopes: the account's own scopes, and Drive for cloud import.
         */
        val LOCAL_SCOPES = arrayOf("email")

        val DRIVE_SCOPES = arrayOf("https://www.googleapis.com/auth/drive")

        val SECONDARY_SCOPES = DRIVE_SCOPES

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

        // from MediaLibraryService.7.kt
        private val tag: String = logTag

        private const val playlistsFolder = "Playlists"

        private val METADATA_FILENAME: String = METADATA_DB_NAME

        private val extraFlags: String = EXTRA_FLAGS

        private val extraSourceType: String = ACTION_PARCEL_JOB

        private val extraPlaylistId: String = EXTRA_ITEM_ID

        private val parcelableExtraKey: String = PARCELABLE_EXTRA_KEY

        private val actionScanStorage: String = ACTION_SCAN_STORAGE

        private val actionScanLocalStorage: String = ACTION_SCAN_LOCAL_STORAGE

        private val actionScanCloudStorage: String = ACTION_RESCAN

        private val actionScanUri: String = ACTION_SCAN_URI

        private val actionScanAirSync: String = ACTION_SCAN_AIRSYNC

        private val actionExportPlaylists: String = ACTION_EXPORT_PLAYLISTS

        /**
         * Column list for the Media query; the integer fields below are indexes into it and must
         * match its order.
         */
        private val mediaColumns: Array<String> = METADATA_COLUMNS

        private var columnRemoteId: Int = COLUMN_REMOTE_ID

        private var columnLocalPath: Int = COLUMN_LOCAL_PATH

        private var columnType: Int = COLUMN_TYPE

        private var columnMimeType: Int = COLUMN_MIME_TYPE

        private var codecColumn: Int = COLUMN_AUDIO_CODEC

        private var columnTitle: Int = COLUMN_TITLE

        private var artistColumn: Int = COLUMN_ARTIST_NAME

        private var columnComposerName: Int = COLUMN_COMPOSER_NAME

        private var albumColumn: Int = COLUMN_ALBUM_NAME

        private var albumArtistColumn: Int = COLUMN_ALBUM_ARTIST_NAME

        private var columnGenreName: Int = COLUMN_GENRE_NAME

        private var columnTrackNumber: Int = COLUMN_TRACK_NUMBER

        private var columnDuration: Int = COLUMN_DURATION

        private var columnYear: Int = COLUMN_YEAR

        private var columnUserRating: Int = COLUMN_USER_RATING

        @JvmStatic

        fun getSyncFlags(): Int {
            return flagFull
        }

        @JvmStatic

        fun getDefaultFlags(): Int {
            return flagIncremental
        }

        /**
         * True while an instance is recorded; unbindAndReset clears it.
         */
        @JvmStatic
        fun isServiceRunning(): Boolean {
            return instance != null
        }

        // Delivers the intent to the running service, or queues it and binds the service if none is running.
        private fun dispatchIntent(context: Context, intent: Intent) {
            val applicationContext = context.applicationContext
            // All reads and writes of instance, pendingIntents and isScanning happen under this
            // lock, so a request cannot slip in between the null check and the bind.
            lock.lock()
            try {
                if (instance == null) {
                    if (pendingIntents == null) {
                        // The first request with no service creates the queue and starts the bind;
                        // later requests only join the queue until the bind completes.
                        pendingIntents = mutableListOf(intent)

                        // isScanning records whether bindService succeeded, which decides later
                        // whether unbindAndReset must unbind.
                        isScanning = applicationContext.bindService(Intent(applicationContext, MediaLibraryService::class.java), connection, Context.BIND_AUTO_CREATE)
                        if (!isScanning) {
                            AppLog.error(tag, "error binding to MediaLibraryService")
                        }
                    } else {
                        pendingIntents?.add(intent)
                    }
                } else {
                    // With a live service the intent goes straight to onStartCommand on the
                    // caller's thread, passing 0 for both flags and startId.
                    instance?.apply { onStartCommand(intent, 0, 0) }
                }
            } finally {
                lock.unlock()
            }
        }

        private fun unbindAndReset(context: Context) {
            val applicationContext = context.applicationContext
            lock.lock()
            try {
                // Unbinds only after a successful bind; an IllegalArgumentException, which
                // unbindService throws for a connection that is not bound, is logged
                // instead of propagating.
                if (isScanning) {
                    try {
                        applicationContext.unbindService(connection)
                    } catch (e: IllegalArgumentException) {
                        Logger.error(tag, "error unbinding", e)
                    }
                }
                // Dropping the queue and instance means any intents still queued are discarded and
                // the next dispatch binds afresh.
                pendingIntents = null
                isScanning = false
                instance = null
            } finally {
                lock.unlock()
            }
        }

        @JvmStatic

        fun requestScan(context: Context, includeMetadata: Boolean) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanStorage
            // The flags extra is added only when metadata is requested, combining flagMetadata
            // with the incremental default; otherwise the intent carries no flags.
            if (includeMetadata) {
                intent.putExtra(extraFlags, flagMetadata or getDefaultFlags())
            }
            dispatchIntent(context, intent)
        }

        @JvmStatic

        fun requestRescan(context: Context) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanLocalStorage
            dispatchIntent(context, intent)
        }

        @JvmStatic

        fun requestSourceSync(context: Context, sourceType: NGMediaStore.SourceType?, flags: Int) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanCloudStorage
            // Extras are left out for a null type or zero flags, so the receiving side sees them
            // as absent rather than as a value.
            if (sourceType != null) {
                intent.putExtra(extraSourceType, sourceType.value)
            }
            if (flags != 0) {
                intent.putExtra(extraFlags, flags)
            }
            dispatchIntent(context, intent)
        }

        @JvmStatic

        fun requestUriScan(context: Context, uri: Uri) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanUri
            intent.data = uri
            dispatchIntent(context, intent)
        }

        @JvmStatic

        fun requestItemSync(context: Context, playlistId: Long?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionExportPlaylists
            if (playlistId != null) {
                intent.putExtra(extraPlaylistId, playlistId)
            }
            dispatchIntent(context, intent)
        }

        @JvmStatic

        fun requestParcelJob(context: Context, parcelable: Parcelable?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanAirSync
            if (parcelable != null) {
                intent.putExtra(parcelableExtraKey, parcelable)
            }
            dispatchIntent(context, intent)
        }

        /**
         * Looks up a source by type and info, then by type alone, and inserts a new Source only
         * when both miss; if sourceInfo does not match, any existing source of the same type is
         * reused.
         */
        private fun findOrCreateSourceId(context: Context, sourceType: NGMediaStore.SourceType, sourceInfo: String?): Long? {
            val sourceDao = MediaDatabase.getInstance(context).sourceDao()

            var sourceId: Long? = null
            if (sourceInfo != null) {
                sourceId = sourceDao.findIdByTypeAndInfo(sourceType.value, sourceInfo)
            }
            if (sourceId == null) {
                sourceId = sourceDao.findIdByType(sourceType.value)
            }
            if (sourceId == null) {
                sourceId = sourceDao.insert(Source(null, sourceType.value, sourceInfo))
            }

            // An id of -1 is treated as a failed insert and turns into null for the caller.
            if (sourceId == -1L) {
                AppLog.error(tag, "error getting sourceId")
                return null
            }

            return sourceId
        }

        private fun updateLocalPath(context: Context, mediaId: Long, localPath: String?, folderPath: String?) {
            val cv = ContentValues(2)
            // LocalPath is always written, even as null, while FolderPath is written only when
            // given, so an existing folder path is kept otherwise.
            cv.put("LocalPath", localPath)
            if (folderPath != null) {
                cv.put("FolderPath", folderPath)
            }
            val rowsUpdated = context.contentResolver.update(NGMediaStore.Media.getMediaUri(mediaId), cv, null, null)
            // Anything other than exactly one updated row is logged and not retried.
            if (rowsUpdated != 1) {
                AppLog.error(tag, "error updating mediaId=$mediaId with localPath=$localPath")
            }
        }

        private fun bulkInsertValues(context: Context, insertionRows: ArrayList<ContentValues>): Int {
            val rowsInserted = context.contentResolver.bulkInsert(NGMediaStore.Media.CONTENT_URI, insertionRows.toTypedArray())
            // A count mismatch is only logged; artwork is refreshed and the count returned either
            // way.
            if (rowsInserted != insertionRows.size) {
                AppLog.error(tag, "unexpected rowsInserted=$rowsInserted")
            }
            ArtworkService.refreshMedia(context)
            ArtworkService.refreshAlbumsAndArtists(context)
            return rowsInserted
        }

        // from MediaLibraryService.5.kt
        /**
         * The flag fields are bit masks. importFromCloudStorage tests each one against its flags
         * argument with a bitwise and.
         */
        private var flagFull: Int = FLAG_FULL

        private var flagIncremental: Int = FLAG_PRIMARY

        private var flagMetadata: Int = FLAG_SECONDARY

        val actionItemSync: String = ACTION_EXPORT_PLAYLISTS

        private val columnSourceType: Int = COLUMN_SOURCE_TYPE

        // from MediaLibraryService.6.kt
        /**
         * Preference key for the millisecond timestamp. It is written by push mode and by the pull
         * step, and read to gate the first-run fill and the pull.
         */
        private val lastModificationKey: String = LAST_MODIFICATION_KEY

        /**
         * Path prefix that the scan strips from relative Location values before looking for the
         * file again under the storage directory.
         */
        private val airSyncDirectory: String = CLASSIC_FILES_PATH

        // from MediaLibraryService.8.kt
        private var currentLabel: String? = null

        private var currentDetail: String? = null

        /**
         * Builds the provider row for one media item, or returns null when metadata cannot be
         * loaded or the signature cannot be hashed. Audio signatures depend only on tags, so two
         * copies of a track with identical tags get the same signature.
         */
        private fun buildContentValues(context: Context, info: CachedMediaInfo): ContentValues? {

            val autoPopulate: Boolean
            // When no metadata came with the item, loadMetadata must succeed and fill
            // info.metadata, which the !! below relies on; autoPopulate remembers this case for
            // the Flags column.
            if (info.metadata == null) {
                autoPopulate = true;
                if (!loadMetadata(context, info))
                    return null;
            } else {
                autoPopulate = false;
            }

            val metadata = info.metadata!!

            val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            val artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            val album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            val albumArtist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            val genre = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE)
            val composer = metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
            val trackNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            val discNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
            val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            val rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
            val year = metadata.getLong(MediaMetadataCompat.METADATA_KEY_YEAR)

            var codec: NGMediaStore.AudioCodec? = null
            // A numeric codec in the metadata is used as an ordinal of NGMediaStore.AudioCodec, so
            // the enum order has to match whatever stored that number.
            if (metadata.containsKey("android.media.metadata.CODEC_AUDIO")) {
                val codecNum =
                    metadata.getLong("android.media.metadata.CODEC_AUDIO")
                codec = NGMediaStore.AudioCodec.values()[codecNum.toInt()]
            } else {
                // Without a numeric codec, the map is tried first with displayName, which is also
                // stored as MimeType below, and then with the file extension. Keys match only as
                // written: "audio/flac" or "flac" gives Flac, and anything else ends up as
                // Unknown.
                val codecMap = HashMap<String, NGMediaStore.AudioCodec>()
                codecMap["audio/mpeg"] = NGMediaStore.AudioCodec.Mp3
                codecMap["mp3"] = NGMediaStore.AudioCodec.Mp3
                codecMap["audio/aac"] = NGMediaStore.AudioCodec.Aac
                codecMap["audio/mp4"] = NGMediaStore.AudioCodec.Aac
                codecMap["m4a"] = NGMediaStore.AudioCodec.Aac
                codecMap["m4b"] = NGMediaStore.AudioCodec.Aac
                codecMap["audio/wav"] = NGMediaStore.AudioCodec.Pcm
                codecMap["wav"] = NGMediaStore.AudioCodec.Pcm
                codecMap["audio/aiff"] = NGMediaStore.AudioCodec.Pcm
                codecMap["aiff"] = NGMediaStore.AudioCodec.Pcm
                codecMap["aifc"] = NGMediaStore.AudioCodec.Pcm
                codecMap["aif"] = NGMediaStore.AudioCodec.Pcm
                codecMap["audio/ogg"] = NGMediaStore.AudioCodec.Vorbis
                codecMap["ogg"] = NGMediaStore.AudioCodec.Vorbis
                codecMap["opus"] = NGMediaStore.AudioCodec.Opus
                codecMap["audio/flac"] = NGMediaStore.AudioCodec.Flac
                codecMap["flac"] = NGMediaStore.AudioCodec.Flac
                codecMap["audio/x-ms-wma"] = NGMediaStore.AudioCodec.WmaV2
                codecMap["wma"] = NGMediaStore.AudioCodec.WmaV2

                codec = if (info.displayName == null) null else codecMap[info.displayName]
                if (codec == null && info.fileName != null) {
                    val extension =
                        PathUtil.getFileExtension(info.fileName)
                    codec = if (extension != null) codecMap[extension] else null
                }
            }

            if (codec == null) {
                codec = NGMediaStore.AudioCodec.Unknown
            }

            // Each non-empty tag is trimmed, normalized and de-duplicated by cleanTagValue; null
            // or empty tags stay as they are.
            var replacedTitle = title
            if (!TextUtils.isEmpty(replacedTitle))
                replacedTitle = cleanTagValue(replacedTitle!!)

            var replacedArtist = artist
            if (!TextUtils.isEmpty(replacedArtist))
                replacedArtist = cleanTagValue(replacedArtist!!)

            var replacedAlbum = album
            if (!TextUtils.isEmpty(replacedAlbum))
                replacedAlbum = cleanTagValue(replacedAlbum!!)

            var replacedAlbumArtist = albumArtist
            if (!TextUtils.isEmpty(replacedAlbumArtist))
                replacedAlbumArtist = cleanTagValue(replacedAlbumArtist!!)

            var replacedGenre = genre
            if (!TextUtils.isEmpty(replacedGenre))
                replacedGenre = cleanTagValue(replacedGenre!!)

            var replacedComposer = composer
            if (!TextUtils.isEmpty(replacedComposer))
                replacedComposer = cleanTagValue(replacedComposer!!)

            // Both log messages append info.fileName with !!, so an item without an artist tag is
            // expected to have a file name.
            if (TextUtils.isEmpty(replacedArtist))
                Logger.debug(
                    tag,
                    if (TextUtils.isEmpty(replacedTitle))
                        "neither title nor artist tag found: " + info.fileName!!
                    else
                        "no artist tag found: " + info.fileName!!
                )

            // A missing title becomes the file name minus its last extension: "track01.mp3" gives
            // "track01", "a.b.ogg" gives "a.b", and a name without a dot is kept whole.
            if (TextUtils.isEmpty(replacedTitle)) {
                replacedTitle = info.fileName
                val i = replacedTitle!!.lastIndexOf('.')
                if (i != -1)
                    replacedTitle = replacedTitle.substring(0, i)
            }

            if (!TextUtils.isEmpty(replacedGenre))
                replacedGenre = MediaLookup.normalizeGenre(replacedGenre!!)

            // The "V|" or "A|" prefix makes a video item and an audio item hash different text
            // even when the rest matches.
            val sb = StringBuilder()

            if (info.video)
                sb.append("V|")
            else
                sb.append("A|")

            // Video items are keyed by location: the URI first, then folder/file, then remote id.
            // With none of these a random UUID is used, so such a video gets a new signature every
            // time it is built.
            if (info.video) {
                if (info.uriWithHeaders != null)
                    sb.append(info.uriWithHeaders!!.first.toString())
                else if (info.fileName != null && info.folderPath != null) {
                    sb.append(info.folderPath)
                    sb.append("/")
                    sb.append(info.fileName)
                } else if (info.remoteId != null) {
                    sb.append(info.remoteId)
                } else
                    sb.append(UUID.randomUUID().toString())

            } else {
                // Audio items are keyed by lowercased tags and the raw track number, e.g. title
                // "Song", no artist, album "Best", track 3 gives "A|song|<unknown>|best|3" before
                // hashing. Disc number is left out, so the same track number on two discs with the
                // same tags yields the same signature.
                sb.append(replacedTitle!!.lowercase(Locale.getDefault()))
                sb.append("|")

                sb.append(if (TextUtils.isEmpty(replacedArtist)) "<unknown>" else replacedArtist!!.lowercase(Locale.getDefault()))
                sb.append("|")

                sb.append(if (TextUtils.isEmpty(replacedAlbum)) "<unknown>" else replacedAlbum!!.lowercase(Locale.getDefault()))
                sb.append("|")

                sb.append(trackNumber)
            }

            var sig: String? = null
            try {
                // The text is UTF-8 encoded and hashed to hex by CryptoUtils; any exception drops
                // the whole item by returning null.
                val sbStr = sb.toString()
                val sigBytes = sbStr.toByteArray(Charset.forName("UTF-8"))
                sig = CryptoUtils.hashToHex(sigBytes)
            } catch (ex: Exception) {
                Logger.error(tag, "encoding error", ex)
                return null
            }

            val values = ContentValues()
            values.put("Signature", sig)
            // DateAdded is the time of this call.
            values.put("DateAdded", System.currentTimeMillis())
            if (info.fileName != null)
                values.put("FileName", info.fileName)
            // Size is stored only when positive, so the column stays unset for unknown sizes.
            if (info.size > 0L)
                values.put("Size", info.size)

            values.put(
                "Type",
                if (info.video)
                    NGMediaStore.MediaType.Video.getVal()
                else
                    NGMediaStore.MediaType.Audio.getVal()
            )
            values.put("MimeType", info.displayName)
            values.put("AudioCodec", codec.getVal())

            values.put("Title", replacedTitle)
            values.put(
                "SortTitle",
                VersionUtils.stripArticle(replacedTitle)
            )

            values.put("ArtistName", replacedArtist)

            values.put("ComposerName", replacedComposer)

            values.put("AlbumName", replacedAlbum)
            values.put("AlbumArtistName", replacedAlbumArtist)

            values.put("GenreName", replacedGenre)

            // Disc and track share one column as disc * 1000 + track, e.g. disc 2 track 5 is
            // stored as 2005; nothing is written when the track number is 0 or missing.
            if (trackNumber > 0)
                values.put(
                    "TrackNumber",
                    trackNumber + (discNumber * 1000)
                )
            if (duration > 0)
                values.put("Duration", duration)

            if (year > 0)
                values.put("Year", year)

            // Only five-star ratings are kept, truncated to whole stars, so 3.5 becomes 3.
            if (rating != null && rating.ratingStyle == RatingCompat.RATING_5_STARS)
                values.put("UserRating", rating.starRating.toInt())

            // Bit 0 is always set. Bit 1 is added when artwork bytes came with the item; otherwise
            // bit 2 marks metadata that was loaded here.
            var flags: Long = 1
            if (info.artworkBytes != null) {
                flags = flags or (1L shl 1)
            } else if (autoPopulate) {
                flags = flags or (1L shl 2)
            }

            values.put("Flags", flags)
            return values
        }

        /**
         * Touches DateModified of collection -2 and refreshes playlist artwork, but only when at
         * least one item was added.
         */
        private fun updatePlaylistTimestamp(context: Context, itemCount: Int) {
            if (itemCount > 0) {
                val values = ContentValues()
                values.put(
                    "DateModified",
                    System.currentTimeMillis()
                )
                val updateUri = NGMediaStore.Collection2.getCollectionUri(-2L)
                context.contentResolver.update(updateUri, values, null, null)

                ArtworkService.updateAllPlaylistImages(context)
            }
        }

        /**
         * Maps id to name for every Normal playlist already in the provider; a null result makes
         * syncPlaylists stop.
         */
        private fun loadPlaylistNames(context: Context): HashMap<Long, String>? {
            return ContentUtils.getIdToStringMap(
                context, NGMediaStore.Collection2.CONTENT_URI,
                "Name",
                "Type=?",
                arrayOf<String>(NGMediaStore.PlaylistType.Normal.getVal().toString()),
                null
            )
        }

        /**
         * Copies device playlists into the provider when local media import is enabled. With
         * bDeviceOnly set, only entries for this device's lookup key are loaded; otherwise null
         * keys are passed to MediaLookup. With auto import off, playlists whose names already
         * exist are skipped; with it on, a same-named playlist has all its members replaced. Each
         * playlist goes in its own batch, so one failure does not stop the others.
         */
        @JvmStatic
        fun syncPlaylists(context: Context, bDeviceOnly: Boolean) {
            if (!SettingsUtils.getLocalMediaImport(context))
                return;

            // Blocks the calling thread for one second before any playlist is read.
            SystemClock.sleep(1000);
            val ignoredPlaylists = loadPlaylistNames(context) ?: return

            var lookupKeys: ArrayList<String>? = null
            if (bDeviceOnly) {
                lookupKeys = ArrayList()
                lookupKeys.add(MediaLookup.getLookupKey(context))
            }

            val newPlaylists = MediaLookup.loadPlaylistEntries(context, lookupKeys) ?: return

            val autoPlaylistImport =
                SettingsUtils.getPlaylistAutoImport(context)

            if (!autoPlaylistImport) {
                // Removing by name drops playlists the provider already has, so only new names are
                // created below.
                for (name in ignoredPlaylists.values) {
                    newPlaylists.remove(name)
                }

            }

            if (newPlaylists.size == 0)
                return

            val resolver = context.contentResolver
            for (key in newPlaylists.keys) {

                var playlistItemsUri: Uri? = null
                var playlistUri: Uri? = null

                if (autoPlaylistImport) {
                    // Looks for an existing playlist with the same name; the first match wins, and
                    // among duplicate names the HashMap order decides which one.
                    for (ignoreId in ignoredPlaylists.keys) {
                        val ignoreName = ignoredPlaylists[ignoreId] ?: continue
                        if (key == ignoreName) {
                            playlistItemsUri =
                                    NGMediaStore.Collection2.CollectionMembers.getMembersUri(ignoreId)
                            playlistUri = NGMediaStore.Collection2.getCollectionUri(ignoreId)
                            break
                        }
                    }
                }

                val dateTime = System.currentTimeMillis()
                val values = ContentValues()
                values.put("DateModified", dateTime)

                val operations = ArrayList<ContentProviderOperation>()
                // For a new playlist the row is inserted first, and its id is read from the second
                // path segment of the returned URI to address its members.
                if (null == playlistUri) {
                    values.put("Name", key)
                    values.put("SortName", key)
                    values.put(
                        "Type",
                        NGMediaStore.PlaylistType.Normal.getVal()
                    )
                    values.put("DateAdded", dateTime)

                    val newPlaylistUri = resolver.insert(
                        NGMediaStore.Collection2.CONTENT_URI,
                        values
                    )
                    if (newPlaylistUri == null) {
                        Logger.error(tag, "error inserting playlist: " + key)
                        continue
                    }

                    Logger.debug(tag, "created new playlist: " + key)

                    playlistItemsUri = NGMediaStore.Collection2.CollectionMembers.
                        getMembersUri(newPlaylistUri.pathSegments[1].toLong())
                } else {
                    Logger.debug(
                        tag,
                        "updating datetime on existing playlist: " + key
                    )

                    // For an existing playlist the delete of all old members is queued before the
                    // inserts, so the batch clears the playlist before refilling it.
                    operations.add(
                            ContentProviderOperation.newDelete(playlistItemsUri!!)
                                    .build()
                    )

                    operations.add(
                            ContentProviderOperation.newUpdate(playlistUri)
                                    .withValues(values)
                                    .build()
                    )

                }

                // PlayOrder counts from 0 in the order MediaLookup returned the signatures.
                var playOrder = 0
                for (i in newPlaylists[key]!!.indices) {
                    val cvs = ContentValues()
                    val sig = newPlaylists[key]!![i]
                    cvs.put("Signature", sig)
                    cvs.put("PlayOrder", playOrder++)

                    operations.add(
                            ContentProviderOperation.newInsert(playlistItemsUri!!)
                                    .withValues(cvs)
                                    .build()
                    )
                }

                // A new playlist with no entries leaves the list empty, so no batch is sent; a
                // failing batch is logged and the loop moves on to the next playlist.
                if (operations.size > 0) {
                    try {
                        resolver.applyBatch(NGMediaStore.authority, operations)
                    } catch (ex: Exception) {
                        Logger.error(tag, "error importing playlist: " + key, ex);
                    }

                }

            }
        }

        /**
         * Trims leading and trailing characters up to the space code, normalizes with
         * TagTextUtils, then collapses a repeated ';' value to its first part.
         */
        private fun cleanTagValue(input: String): String {
            var output = input.trim { it <= ' ' }
            output = Normalizer.normalize(output, Normalizer.Form.NFC)

            // keep only the first part when a ';'-separated value repeats itself
            var divIdx = output.indexOf(';')
            if (divIdx > 0) {
                // "Abba;Abba" becomes "Abba", and so does "Abba;Abba;Queen", while "Abba;Queen",
                // ";Abba" and "Abba;" stay unchanged because a trailing empty part is dropped
                // before the comparison.
                val artists = output.split(";".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (artists.size > 1 && artists[0] == artists[1])
                    output = output.substring(0, divIdx)
            }
            return output

        }

        // from MediaLibraryService.9.kt
        /**
         * Requires info.uriWithHeaders to be non-null. Returns true only after writing every result field on
         * info. On a false return, info is left untouched, because those fields are assigned only
         * at the very end.
         */
        private fun loadMetadata(context: Context, info: CachedMediaInfo): Boolean {
            var retrieverPicture: ByteArray? = null
            var metadataBuilder = MediaMetadataCompat.Builder()

            // The pair's first element is the source Uri and its second is passed along to
            // setDataSource. Only the "file" scheme counts as local.
            val headersUri = info.uriWithHeaders!!.first
            val isLocalFile = headersUri.scheme == "file"
            // in case metadata fails, we will still have a path to provide
            val path = if (isLocalFile) File(headersUri.path).name else info.fileName

            // These locals are declared without values. Every one is assigned inside the try
            // before any later use, and any exception leaves through the catch's return, so the
            // code after the try sees them all set.
            var vbrFlag: String?
            var durationString: String?
            var dateString: String?
            var albumName: String?
            var trackString: String?
            var discString: String?
            var albumArtistUntrimmed: String?
            var combinedVideo: Boolean
            val embeddedAudioCodecId: String?
            var audioCodec = NGMediaStore.AudioCodec.Unknown
            val fileMimeType: String?

            val embeddedFileSize: Long

            // Released in the finally block, so the retriever is freed on success, on exception
            // and on the early return.
            var retriever = DTMediaMetadataRetriever()
            try {
                val setDataSourceStart = System.currentTimeMillis()
                retriever.setDataSource(context, info.uriWithHeaders!!.first, info.uriWithHeaders!!.second)
                Logger.debug(tag, "setDataSource took ${System.currentTimeMillis() - setDataSourceStart}ms for ${info.fileName}")

                // Only Errors from embeddedPicture are caught here, so a failed picture read still
                // lets the tag scan go on. Exceptions fall through to the outer catch.
                try {
                    retrieverPicture = retriever.embeddedPicture
                } catch (e: Error) {
                    Logger.error(tag, "getEmbeddedPicture error", e)
                }

                // Each text tag is put only when non-empty, so missing tags stay absent from the
                // built metadata rather than being stored as blanks.
                var string = retriever.extractMetadata("title")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, string)
                }

                string = retriever.extractMetadata("artist")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, string)
                }

                // Album and album artist are kept raw for normalization and disc extraction after
                // the retriever is closed.
                albumName = retriever.extractMetadata("album")
                albumArtistUntrimmed = retriever.extractMetadata("album_artist")

                string = retriever.extractMetadata("genre")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_GENRE, string)
                }

                string = retriever.extractMetadata("composer")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_COMPOSER, string)
                }

                durationString = retriever.extractMetadata("duration")
                dateString = retriever.extractMetadata("date")

                trackString = retriever.extractMetadata("track")
                discString = retriever.extractMetadata("disc")
                vbrFlag = retriever.extractMetadata("compilation")
                fileMimeType = retriever.extractMetadata("mimetype")

                // Only the exact string "1" marks video. A null or any other value means
                // audio-only.
                combinedVideo = "1" == retriever.extractMetadata("has_video")
                embeddedAudioCodecId = retriever.extractMetadata("codec_audio")
                // A missing codec tag leaves the codec Unknown, which later rejects the file.
                if (embeddedAudioCodecId != null) {
                    audioCodec = NGMediaStore.AudioCodec.fromCodecName(embeddedAudioCodecId)
                }

                // A null or unparseable size becomes -1. For example, "12ab" gives -1.
                val sizeString = retriever.extractMetadata("size")
                embeddedFileSize = sizeString?.let { sizeString ->
                    try {
                        java.lang.Long.parseLong(sizeString)
                    } catch (e: Exception) {
                        -1L
                    }
                } ?: -1L

                // Only whole numbers 1 to 5 become a 5-star user rating. "0", "6" or "4.5" are
                // dropped without logging.
                val starRatingString = retriever.extractMetadata("star_rating")
                starRatingString?.let { starRatingString ->
                    try {
                        val i = Integer.parseInt(starRatingString)
                        if (i in 1..5) {
                            val rating = i.toFloat()
                            // failures to store the rating are ignored
                            try {
                                metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, rating))
                            } catch (e: Exception) {
                            }

                        }
                    } catch (e: Exception) {
                    }
                }

                // .m4a files are treated as audio even when a video track is reported
                if (combinedVideo && info.fileName!!.endsWith(".m4a")) {
                    combinedVideo = false
                }

                // A frame is grabbed only for video with no embedded picture. The time passed is
                // -1 for local files and 0 for other schemes.
                if (retrieverPicture == null && combinedVideo) {
                    val timeUs = if (isLocalFile) -1L else 0L
                    try {
                        retrieverPicture = retriever.getFrameAtTime(timeUs)
                    } catch (e: Error) {
                        Logger.error(tag, "getFrameAtTime error", e)
                    }

                    if (retrieverPicture == null) {
                        Logger.debug(tag, "failed to get frame from video: ${path!!}")
                    } else {
                        // The rotate tag is applied only when it parses and the rotator returns
                        // non-null. Otherwise the unrotated frame is kept.
                        val degreesString = retriever.extractMetadata("rotate")
                        if (!TextUtils.isEmpty(degreesString)) {
                            try {
                                val degrees = Integer.valueOf(degreesString)
                                val rotatedPicture = BitmapRotator.rotateJpeg(retrieverPicture!!, degrees!!)
                                if (rotatedPicture != null) {
                                    retrieverPicture = rotatedPicture
                                }
                            } catch (e: Exception) {
                                Logger.error(tag, "error rotating embeddedPicture", e)
                            }

                        }
                    }
                }
            } catch (e: Exception) {
                // IllegalStateException is logged as a message only. Other exceptions are logged
                // with their stack trace.
                if (e is IllegalStateException) {
                    Logger.debug(tag, String.format("error getting metadata: %s (%s)", path, e))
                } else {
                    Logger.debug(tag, "error getting metadata: ${path!!}", e)
                }
                return false
            } finally {
                retriever.release()
            }

            // Files are rejected here even when every tag was read, including when no codec_audio
            // tag was present.
            if (audioCodec == NGMediaStore.AudioCodec.Unknown) {
                Logger.debug(tag, "ignoring file with unsupported codec=$embeddedAudioCodecId, fileName=$path")
                return false
            }

            // normalize the names and trim the numeric fields
            if (!TextUtils.isEmpty(albumName)) {
                albumName = cleanTagValue(albumName!!)
            }
            if (!TextUtils.isEmpty(albumArtistUntrimmed)) {
                albumArtistUntrimmed = cleanTagValue(albumArtistUntrimmed!!)
            }

            if (!TextUtils.isEmpty(durationString)) {
                // This trim drops leading and trailing characters at or below a space, which
                // covers control characters as well as spaces.
                durationString = durationString!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(dateString)) {
                dateString = dateString!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(trackString)) {
                trackString = trackString!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(discString)) {
                discString = discString!!.trim { it <= ' ' }
            }

            if (!TextUtils.isEmpty(durationString)) {
                try {
                    // A value such as "215.5" fails toLong. It is logged, and no duration is
                    // stored.
                    val duration = durationString!!.toLong()
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                } catch (e: Exception) {
                    Logger.error(tag, "duration parse error: ${path!!}", e)
                }

            }

            if (!TextUtils.isEmpty(dateString)) {
                // Patterns are tried in order and the first successful parse wins. For example,
                // "2004-05-06" fails the first pattern, matches the second, and gives year 2004.
                val datePatterns = arrayOf("yyyy-MM-dd'T'hh:mm:ss'Z'", "yyyy-MM-dd")
                var year: Long = -1
                for (datePattern in datePatterns) {
                    try {
                        val dateFormat = SimpleDateFormat(datePattern)
                        val cal = Calendar.getInstance()
                        cal.time = dateFormat.parse(dateString)
                        year = cal.get(Calendar.YEAR).toLong()
                        break
                    } catch (e: Exception) {
                        // continue
                    }

                }
                // A bare year such as "1999" fails both patterns and is parsed directly. A value
                // like "n/a" is logged, and no year is stored.
                if (year == (-1).toLong()) {
                    try {
                        year = dateString!!.toInt().toLong()
                    } catch (e: Exception) {
                        Logger.error(tag, "year parse error: ${path!!}", e)
                    }

                }
                if (year != (-1).toLong()) {
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year)
                }
            }

            // the disc number may be part of the album name, e.g. "(disc 2)"; pluck it out
            var albumDisc = -1L
            if (!TextUtils.isEmpty(albumName)) {
                val lowerCaseAlbum = albumName!!.lowercase(Locale.getDefault())
                var firstIndex = lowerCaseAlbum.indexOf("(disc ")
                var endExtract = ')'
                if (firstIndex == -1) {
                    firstIndex = lowerCaseAlbum.indexOf("(disk ")
                }
                if (firstIndex != -1) {
                    val lastIndex = albumName!!.indexOf(endExtract, firstIndex)
                    if (lastIndex != -1) {
                        try {
                            val pattern = Pattern.compile("\\d+")
                            val discSection = albumName!!.substring(firstIndex, lastIndex)
                            val matcher = pattern.matcher(discSection)
                            if (matcher.find()) {
                                val discNum = Integer.parseInt(matcher.group()).toLong()
                                if (discNum > 0) {
                                    albumDisc = discNum
                                }
                            }
                        } catch (e: Exception) {
                            Logger.error(tag, "disc from albumName parse error: ${path!!}", e)
                        }

                        // The album name is cut at the marker whenever a closing parenthesis
                        // follows it, even if no positive number was found inside.
                        albumName = albumName!!.substring(0, firstIndex).trim { it <= ' ' }
                    }
                }
            }

            // only override disc number when it actually exists
            var discNum = albumDisc

            var trackNum: Long = -1

            // The disc tag is read only when a track tag is also present. Without a track tag,
            // only the album-name disc can be stored.
            if (!TextUtils.isEmpty(trackString)) {
                if (!TextUtils.isEmpty(discString)) {
                    try {
                        // "1/2" keeps the part before the slash, giving disc 1. A disc tag of "0"
                        // leaves the earlier value in place.
                        val slash = discString!!.indexOf("/")
                        if (slash != -1) {
                            discString = discString.substring(0, slash).trim { it <= ' ' }
                        }
                        val discDbl = Integer.parseInt(discString).toLong()
                        if (discDbl > 0) {
                            discNum = discDbl
                        }
                    } catch (e: Exception) {
                        Logger.error(tag, "disc parse error: ${path!!}", e)
                    }

                }

                try {
                    // "05/12" gives track 5. "A5" fails to parse, is logged, and leaves trackNum
                    // at -1.
                    val slash = trackString!!.indexOf("/")
                    if (slash != -1) {
                        trackString = trackString.substring(0, slash).trim { it <= ' ' }
                    }
                    trackNum = Integer.parseInt(trackString).toLong()
                } catch (e: Exception) {
                    Logger.error(tag, "track parse error: ${path!!}", e)
                }

            }

            // -1 means "not found", so the disc and track keys are set only for parsed values.
            if (discNum != -1L) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNum)
            }
            if (trackNum != -1L) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum)
            }

            // When the compilation tag is exactly "1", the album artist is replaced by the
            // localized compilations string.
            val albumArtistTrimmed = if ("1" == vbrFlag) context.getString(R.string.library_unknown_value_compilations) else albumArtistUntrimmed

            if (!TextUtils.isEmpty(albumName)) {
                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
            }
            if (!TextUtils.isEmpty(albumArtistTrimmed)) {
                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtistTrimmed)
            }
            // The codec's value goes under a custom metadata key so it travels with the rest of
            // the metadata.
            MetadataUtils.putInt(metadataBuilder, "android.media.metadata.CODEC_AUDIO", audioCodec.value)

            // The result fields are written only here, after all parsing. displayName receives the
            // mimetype tag, and size stays -1 when the tag was missing or invalid.
            info.size = embeddedFileSize
            info.displayName = fileMimeType
            info.video = combinedVideo
            info.metadata = metadataBuilder.build()
            info.artworkBytes = retrieverPicture

            return true
        }

        /**
         * Ensures the base starts and ends with "/", then appends the path. For example, (null,
         * "a.mp3") gives "/a.mp3", and both ("music", "a") and ("/music/", "a") give "/music/a".
         */
        private fun appendPath(base: String?, path: String): String {
            var tempBase = base;
            if (tempBase == null) {
                tempBase = "/"
            }

            if (!tempBase.startsWith("/")) {
                tempBase = "/$tempBase"
            }

            if (!tempBase.endsWith("/")) {
                tempBase += "/"
            }

            return tempBase + path
        }

        // from MediaLibraryService.10.kt
		private var sInitialized = false

		/**
		 * Writes each normal playlist as <name>.m3u in the export directory: a header, a #name
		 * line, then a #filesig line and a path line per track in PlayOrder. collectionId -1
		 * exports every normal playlist, and any other value limits the query to that id. Errors
		 * are caught per playlist, so one failing playlist does not stop the rest.
		 */
		private fun exportPlaylists(context: Context, collectionId: Long) {
			val exportPath = MediaLookup.exportDirectory(context)
			val where = mutableListOf(NGMediaStore.PlaylistType.Normal.ordinal.toString())
			var selection = "Type=?"
			// The type argument stays first, so the argument order still matches the placeholders
			// in the widened selection.
			if (collectionId != -1L) {
				selection = "Type=? AND _id=?"
				where.add(collectionId.toString())
			}
			val cursor = context.contentResolver.query(NGMediaStore.Collection2.contentUri, arrayOf("_id", "Name"), selection, where.toTypedArray(), null)
			if (cursor == null) {
				Logger.error(MediaLibraryService.tag, "exportPlaylists null cursor")
				return
			}
			try {
				while (cursor.moveToNext()) {
					val id = cursor.getLong(0)
					val name = cursor.getString(1)
					val playlistCursor = context.contentResolver.query(NGMediaStore.Collection2.CollectionMembers.getMembersUri(id), arrayOf("MediaInfo.Signature", "LocalPath"), null, null, "PlayOrder")
					if (playlistCursor == null) {
						Logger.error(MediaLibraryService.tag, "exportPlaylists error getting items for collection $id")
						continue
					}
					var playlistWriter : BufferedWriter? = null
					try {
						val count = playlistCursor.count
						// Empty playlists produce no file; the finally block still closes the item
						// cursor.
						if (count == 0) {
							continue
						}
						// Control characters are stripped from the name and an existing file is
						// replaced, so two playlists with the same cleaned name write one file and
						// the later one remains.
						val playlistFile = File(exportPath, FileUtils.stripControlChars(name)+".m3u")
						if (playlistFile.exists()) playlistFile.delete()
						val fileWriter = FileWriter(playlistFile)
						playlistWriter = BufferedWriter(fileWriter)
						playlistWriter.write("#EXTM3U")
						playlistWriter.newLine()
						playlistWriter.write("#name=" + name)
						playlistWriter.newLine()
						while (playlistCursor.moveToNext()) {
							val signature = playlistCursor.getString(0)
							// A missing local path is written as an empty line, which keeps
							// signature and path lines paired.
							val path = playlistCursor.getString(1) ?: ""
							playlistWriter.write("#filesig=" + signature)
							playlistWriter.newLine()
							playlistWriter.write(path)
							playlistWriter.newLine()
						}
						Logger.debug(MediaLibraryService.tag, "exportPlaylists exported $count items to: " + playlistFile.path)
					} catch (e: Exception) {
						Logger.error(MediaLibraryService.tag, "exportPlaylists error processing items for collection $id", e)
					} finally {
						IoUtils.closeQuietly(playlistCursor)
						IoUtils.closeQuietly(playlistWriter)
					}
				}
			} catch (e: Exception) {
				Logger.error(MediaLibraryService.tag, "exportPlaylists error", e)
			} finally {
				IoUtils.closeQuietly(cursor)
			}
			Logger.debug(MediaLibraryService.tag, "exportPlaylists completed")
		}

		/**
		 * Returns the LocalPath of media row id, or null when the cursor is null, no row matches,
		 * or the query throws.
		 */
		private fun findLocalPath(context: Context, id: Long) : String? {
			var cursor: Cursor? = null
			try {
				cursor = context.contentResolver.query(NGMediaStore.Media.contentUri, arrayOf("LocalPath"), "_id=?", arrayOf(id.toString()), null)
				if (cursor == null || !cursor.moveToNext()) {
					return null
				}
				return cursor.getString(0)
			} catch (e: Exception) {
				Logger.error(MediaLibraryService.tag, "error looking up local media path", e)
			} finally {
				IoUtils.closeQuietly(cursor)
			}
			return null
		}

		private fun findIdByLocalPath(context: Context, filename: String) : Long {
			var cursor: Cursor? = null
			try {
				// A bare filename becomes a suffix pattern, e.g. song.mp3 becomes %/song.mp3 and
				// matches that file in any folder; a value ending in / is used unchanged.
				val realFilename = if (!filename.endsWith("/")) ("%/"+filename) else filename
				cursor = context.contentResolver.query(NGMediaStore.Media.contentUri, arrayOf("_id"), "LocalPath LIKE ?", arrayOf(realFilename), null, null)
				// Only the first match is used and -1 means none; query exceptions are not caught
				// here and reach the caller.
				if (cursor != null && cursor.moveToNext()) {
					return cursor.getLong(0)
				}
			} finally { IoUtils.closeQuietly(cursor) }
			return -1L
		}

		/**
		 * Sets up the sync area in a fixed order: promote a pending database, seed one if none
		 * exists, prune old MediaStore entries once, touch the sync folders, refresh the
		 * androidPlayer file, and touch the valreVel folder last.
		 */
		@JvmStatic
		fun prepareSyncDatabase(context: Context) {
			synchronized(metadataLock) {
				val externalDir = FileUtils.getAppStorageDir(context)
				Logger.debug(tag, "sync dir: " + externalDir.path)
				val externalValreVelDir = File(externalDir, "valreVel")
				val airSyncDatabaseFile = File(externalValreVelDir, "MediaDatabase.sqlite3")
				val airSyncNewDatabase = File(externalValreVelDir, "MediaDatabase.sqlite3.new")
				val airSyncValidMarker = File(externalValreVelDir, "MediaDatabase.sqlite3.valid")
				// A new database is promoted only when the .valid marker sits beside it, and the
				// marker is deleted only after a successful rename, so a failed rename is retried
				// on the next call.
				if (airSyncNewDatabase.exists() && airSyncValidMarker.exists()) {
					if (airSyncDatabaseFile.exists()) {
						airSyncDatabaseFile.delete()
					}
					if (airSyncNewDatabase.renameTo(airSyncDatabaseFile)) {
						Logger.debug(tag, "prepAirSyncDatabase: renamed .new database file")
						airSyncValidMarker.delete()
					} else {
						Logger.error(tag, "prepAirSyncDatabase: error renaming .new database file")
					}
				}
				// With no database present it is seeded from the bundled asset; a failed mkdir is
				// only logged, which leaves the copy to fail and log too.
				if (!airSyncDatabaseFile.exists()) {
					if (!externalValreVelDir.exists()) {
						if (!externalValreVelDir.mkdir()) {
							Logger.error(tag, "prepAirSyncDatabase: cannot create dir: " + externalValreVelDir.path)
						}
					}
					var `is`: InputStream? = null
					try {
						`is` = context.assets.open("sql/AirSync.sqlite3")
						if (!FileUtils.copyStreamToFile(`is`, airSyncDatabaseFile)) {
							Logger.error(tag, "prepAirSyncDatabase: error seeding " + airSyncDatabaseFile.path)
						}
					} catch (e: Exception) {
						Logger.error(tag, "prepAirSyncDatabase: error seeding AirSync db file", e)
					} finally {
						IoUtils.closeQuietly(`is`)
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Removes MediaStore file rows whose path starts with <root>/valreVel on
					// each storage root. The flag is set after the loop even if some deletes
					// threw, so this runs once and failures are not retried.
					if (!AppPrefs.getBoolean(context, PRUNED_MTP_ENTRIES_KEY, false)) {
						for (storageDir in FileUtils.getExternalStorageRoots(context)) {
							try {
								context.contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + " LIKE ?", arrayOf(storageDir.path + File.separator + "valreVel%"))
							} catch (e: Exception) {
								Logger.error(tag, "prepAirSyncDatabase: error pruning MTP entries", e)
							}
						}
						AppPrefs.putBoolean(context, PRUNED_MTP_ENTRIES_KEY, true)
					}
				}
				val importDirs = MediaLibraryService.findSyncDirectories(context)
				for (importDir in importDirs) {
					MediaLookup.touch(context, importDir)
				}
				try {
					val androidFile = File(externalValreVelDir, "androidPlayer")
					if (!androidFile.exists()) {
						androidFile.createNewFile()
					} else {
						// grow and restore the length so the file counts as modified
						val af = RandomAccessFile(androidFile, "rw")
						val flen = af.length()
						af.setLength(flen + 1)
						af.setLength(flen)
						af.close()
					}
				} catch (e: Exception) {
					Logger.error(tag, "prepAirSyncDatabase: error creating androidPlayer file", e)
				}
				// The folder itself is touched after its contents have changed.
				MediaLookup.touch(context, externalValreVelDir)
			}
		}

		/**
		 * Builds at most one valreVel folder per external files dir, skipping any entry whose
		 * volume or dir is the app storage dir itself. It tries the volume root first and then the
		 * dir, and makes sure the folder exists before adding it.
		 */
		private fun findSyncDirectories(context: Context): Array<File> {
			val dirs = ArrayList<File>()
			val externalFilesDirs = FileUtils.getExternalFilesDirs(context)
			val androidDir = FileUtils.getAppStorageDir(context)
			val androidPath = androidDir.path
			for (dir in externalFilesDirs) {
				val volume = FileUtils.getStorageRootFor(context, dir)
				var addNonAndroid = true
				if (androidPath == volume.path || androidPath == dir.path) {
					// this is the sync directory itself
					// delete any hidden volume marker
					val androidOldVolume = File(androidDir, "valreVel/hiddenVolume")
					if (androidOldVolume.exists()) {
						androidOldVolume.delete()
					}
					addNonAndroid = false
				}
				if (addNonAndroid) {
					// add the first volume/dir other than the sync directory that has a usable valreVel dir
					for (d in arrayOf(volume, dir)) {
						val valreVelDir = File(d, "valreVel")
						if (!valreVelDir.exists()) {
							// A candidate whose valreVel folder cannot be created is skipped;
							// if both candidates fail, that entry contributes nothing.
							if (!valreVelDir.mkdir()) {
								continue
							}
						}
						val dtVolume = File(valreVelDir, "hiddenVolume")
						// Below API 11 a candidate also needs a hiddenVolume marker, and if
						// creating it throws the candidate is skipped; on newer systems that
						// marker and any androidPlayer file are removed instead.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							if (!dtVolume.exists()) {
								try {
									dtVolume.createNewFile()
								} catch (e: Exception) {
									continue
								}
							}
						} else {
							if (dtVolume.exists()) dtVolume.delete()
							val dtAndroid = File(valreVelDir, "androidPlayer")
							// remove any "androidPlayer" marker file
							if (dtAndroid.exists()) dtAndroid.delete()
						}
						dirs.add(valreVelDir)
						// Stops at the first usable candidate, so the volume root wins over the
						// app dir.
						break
					}
				}
			}
			return dirs.toTypedArray()
		}

		/**
		 * Shares its value with the preference key read below as alreadySynced, the item count
		 * from an earlier sync.
		 */
		val syncName : String
			get() = LAST_METADATA_COUNT_KEY

		/**
		 * Runs only for Twist Pass holders with a signed-in Firebase user. It copies every
		 * non-local media row into a new SQLite file, closes it, then uploads the file and passes
		 * the item count to the completion listener.
		 */
		private fun uploadPlaylistMetadata(applicationContext: Context) {
			if (!PremiumUtils.hasTwistPass(applicationContext)) return
			val auth = FirebaseAuth.getInstance()
			val user = auth.currentUser ?: return
			val selection = "SourceType!=?"
			val selectionArgs = arrayOf(NGMediaStore.SourceType.Local.value.toString())
			val numItems = ContentUtils.countMatches(applicationContext, NGMediaStore.Media.contentUri, selection, selectionArgs)
			val alreadySynced = AppPrefs.getInt(applicationContext, syncName, 0)
			// Rebuilds only when the count has not dropped: with 120 stored, 118 items skips the
			// upload, while 120 or 125 rebuilds, and zero items never uploads.
			if (numItems != 0 && numItems >= alreadySynced) {
				val dbFile = File(FileUtils.getStorageDir(applicationContext), METADATA_FILENAME)
				val db : SQLiteDatabase
				try {
					// Deleting first makes every run start from an empty file, so the table check
					// only matters if that delete did not take effect.
					dbFile.delete()
					db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
					if (!SqliteUtils.tableExists(db, "Media")) {
						val schema = """
CREATE TABLE IF NOT EXISTS Media (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SourceType INTEGER,
    RemoteId TEXT,
    LocalPath TEXT UNIQUE,
    RemotePath TEXT,
    Type INTEGER NOT NULL,
    MimeType TEXT,
    AudioCodec INTEGER,
    Title TEXT NOT NULL,
    ArtistName TEXT,
    ComposerName TEXT,
    AlbumName TEXT,
    AlbumArtistName TEXT,
    GenreName TEXT,
    TrackNumber INTEGER,
    Duration INTEGER,
    Year INTEGER,
    UserRating INTEGER
);
										""".trimIndent()
						db.execSQL(schema)
					}
				} catch (e : Exception) {
					Logger.error(tag, "error creating database", e)
					return
				}
				var cursor : Cursor? = null
				try {
					cursor = applicationContext.contentResolver.query(NGMediaStore.Media.contentUri, METADATA_COLUMNS, selection, selectionArgs, NGMediaStore.Media.defaultSortOrder)
					// Returning here still runs the outer finally, which closes the db; nothing is
					// uploaded.
					if (cursor == null || cursor.count == 0) return
					val insertValues = ContentValues()
					// All rows go into one transaction: if any insert throws, endTransaction runs
					// without setTransactionSuccessful and rolls every row back, then the catch
					// logs and returns without uploading.
					db.beginTransaction()
					try {
						while (cursor.moveToNext()) {
							insertValues.clear()
							insertValues.put("SourceType", cursor.getInt(columnSourceType))
							insertValues.put("RemoteId", cursor.getString(columnRemoteId))
							if (!cursor.isNull(2)) insertValues.put("LocalPath", cursor.getString(columnLocalPath))
							if (!cursor.isNull(3)) insertValues.put("RemotePath", cursor.getString(COLUMN_REMOTE_PATH))
							insertValues.put("Type", cursor.getInt(columnType))
							if (!cursor.isNull(columnMimeType)) insertValues.put("MimeType", cursor.getString(columnMimeType))
							insertValues.put("AudioCodec", cursor.getInt(COLUMN_AUDIO_CODEC))
							insertValues.put("Title", cursor.getString(columnTitle))
							val artistName = cursor.getString(COLUMN_ARTIST_NAME)
							val composerName = cursor.getString(columnComposerName)
							val albumName = cursor.getString(COLUMN_ALBUM_NAME)
							val albumArtistName = cursor.getString(COLUMN_ALBUM_ARTIST_NAME)
							val genreName = cursor.getString(columnGenreName)
							// Names equal to <unknown> are left out, so those columns stay NULL in
							// the snapshot.
							if ("<unknown>" != artistName) insertValues.put("ArtistName", artistName)
							if ("<unknown>" != composerName) insertValues.put("ComposerName", composerName)
							if ("<unknown>" != albumName) insertValues.put("AlbumName", albumName)
							if ("<unknown>" != albumArtistName) insertValues.put("AlbumArtistName", albumArtistName)
							if ("<unknown>" != genreName) insertValues.put("GenreName", genreName)
							if (!cursor.isNull(columnTrackNumber)) insertValues.put("TrackNumber", cursor.getInt(columnTrackNumber))
							if (!cursor.isNull(columnDuration)) insertValues.put("Duration", cursor.getLong(columnDuration))
							if (!cursor.isNull(columnYear)) insertValues.put("Year", cursor.getInt(columnYear))
							if (!cursor.isNull(columnUserRating)) insertValues.put("UserRating", cursor.getInt(columnUserRating))
							// Throws on a duplicate LocalPath because that column is UNIQUE, or on
							// a null Title; rows without a local path never collide, since SQLite
							// treats NULLs as distinct.
							db.insertOrThrow("Media",null,insertValues)
						}
						db.setTransactionSuccessful() } finally { db.endTransaction() }
					// The index on (RemoteId, SourceType) is created after the bulk insert rather
					// than kept up during it.
					db.execSQL("CREATE INDEX IF NOT EXISTS MediaRemoteIdIndex ON Media (RemoteId, SourceType);")
				} catch (e : Exception) {
					Logger.error(tag, "error generating database", e)
					return
				} finally { IoUtils.closeQuietly(db)
					IoUtils.closeQuietly(cursor)
				}
				FirebaseStorage.getInstance().getReference(user.uid).child(METADATA_FILENAME).putFile(Uri.fromFile(dbFile)).addOnCompleteListener(UploadCompleteListener(applicationContext, numItems))
			}
		}

    }
}
