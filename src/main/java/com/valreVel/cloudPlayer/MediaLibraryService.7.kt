/*
 * Runs a bound media library service whose static request methods turn scan, sync, export and
 * parcel jobs into Intents and hand them to the running instance, or queue them and bind the
 * service first. The shared lock, instance, pendingIntents and isScanning state in the companion
 * coordinate that hand-off, and unbindAndReset clears it so the next request binds again.
 * Separately, the service can open a SQLite metadata database, fetched for the signed-in Firebase
 * user when no readable local copy exists. loadCloudMetadata then reads one Media row from it into
 * a CachedMediaInfo as MediaMetadataCompat fields.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.util.Pair
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.concurrent.TimeUnit
import unnamed.AppFlags
import unnamed.AppLog
import unnamed.IoUtils
import unnamed.ListUtils
import unnamed.PathUtil
import unnamed.ShapeParcelable
import unnamed.Source
import unnamed.StorageUtil
import unnamed.fx
import unnamed.gby
import unnamed.hij
import unnamed.putInt
import unnamed.wr

class MediaLibraryService : Service(), Handler.Callback {

    /**
     * Nullable until assigned; no code here creates or starts it.
     */
    private var handlerThread: HandlerThread? = null
    /**
     * Stays null until openCloudDatabase succeeds; loadCloudMetadata returns false while it is
     * null.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Each of these lists is built empty on first access and typed as a read-only List.
     */
    private val pendingSignatures: List<String> by lazy { ArrayList<String>() }
    private val pendingRemoteIds: List<String> by lazy { ArrayList<String>() }
    private val pendingPaths: List<String> by lazy { ArrayList<String>() }
    private val stateStore: fx.c by lazy { fx.c() }

    private var wakeLock: PowerManager.WakeLock? = null

    // Opens the cloud metadata database, downloading it for the signed-in user when no local copy exists.
    private fun openCloudDatabase(context: Context) {
        // Without the flag the method does nothing, so the database stays null and every metadata
        // lookup returns false.
        if (!AppFlags.hasTwistPass(context)) {
            return
        }
        // A database that is already open is kept, which makes repeated calls cheap and means the
        // file is opened at most once per service instance.
        if (this.database != null) {
            return
        }

        val databaseFile = File(StorageUtil.getStorageDir(context), METADATA_FILENAME)
        // The fetch runs only when no readable file is at the path; an existing copy is opened as
        // is and is never refreshed here.
        if (!PathUtil.isReadableFile(databaseFile.path)) {
            val auth = FirebaseAuth.getInstance()
            // No signed-in user means nothing is fetched and nothing is opened.
            val user = auth.currentUser ?: return

            val storageRef = hij.a().a(user.a()).a(METADATA_FILENAME)
            val downloadTask = storageRef.a(databaseFile)
            try {
                // The task is passed to gby.a with a 30-second limit; any exception ends the call
                // with the database still null, so a later call tries again.
                gby.a(downloadTask, 30, TimeUnit.SECONDS)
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
            builder.putInt("android.media.metadata.CODEC_AUDIO", cursor.getInt(codecColumn))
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
     * Lets a client in the same process that binds to the service call it directly through
     * getService.
     */
    inner class LocalBinder : Binder() {
        fun getService() = this@MediaLibraryService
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
     * Carries a single long id through a Parcel.
     */
    class IdParcel(val collectionId: Long) : ShapeParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(collectionId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<IdParcel> = object : Parcelable.Creator<IdParcel> {
                override fun createFromParcel(source: Parcel): IdParcel {
                    return IdParcel(source)
                }

                override fun newArray(size: Int): Array<IdParcel?> {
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

    /**
     * Pairs a source's id and type with the signatures and remote ids already recorded for it.
     */
    private class SourceSnapshot(val sourceId: Long, val sourceType: NGMediaStore.SourceType, val existingSignatures: List<String>, val existingRemoteIds: List<String>)

    companion object {
        /**
         * These lateinit values must be assigned before first use; reading one earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var tag: String

        private const val playlistsFolder = "Playlists"
        private lateinit var METADATA_FILENAME: String

        private lateinit var extraFlags: String
        private lateinit var extraSourceType: String
        private lateinit var extraPlaylistId: String
        private lateinit var parcelableExtraKey: String

        private lateinit var actionScanStorage: String
        private lateinit var actionScanLocalStorage: String
        private lateinit var actionScanCloudStorage: String
        private lateinit var actionScanUri: String
        private lateinit var actionScanAirSync: String
        private lateinit var actionExportPlaylists: String

        /**
         * Column list for the Media query; the integer fields below are indexes into it and must
         * match its order.
         */
        private lateinit var mediaColumns: Array<String>

        private var columnRemoteId: Int = 0
        private var columnLocalPath: Int = 0
        private var columnType: Int = 0
        private var columnMimeType: Int = 0
        private var codecColumn: Int = 0
        private var columnTitle: Int = 0
        private var artistColumn: Int = 0
        private var columnComposerName: Int = 0
        private var albumColumn: Int = 0
        private var albumArtistColumn: Int = 0
        private var columnGenreName: Int = 0
        private var columnTrackNumber: Int = 0
        private var columnDuration: Int = 0
        private var columnYear: Int = 0
        private var columnUserRating: Int = 0

        fun getSyncFlags(): Int {
            return flagFull
        }

        fun getDefaultFlags(): Int {
            return flagIncremental
        }

        /**
         * True while an instance is recorded; unbindAndReset clears it.
         */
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
                // unbindService throws for a connection that is not bound, is handed to wr.a
                // instead of propagating.
                if (isScanning) {
                    try {
                        applicationContext.unbindService(connection)
                    } catch (e: IllegalArgumentException) {
                        wr.a(e)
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

        fun requestRescan(context: Context) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanLocalStorage
            dispatchIntent(context, intent)
        }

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

        fun requestUriScan(context: Context, uri: Uri) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionScanUri
            intent.data = uri
            dispatchIntent(context, intent)
        }

        fun requestItemSync(context: Context, playlistId: Long?) {
            val intent = Intent(context, MediaLibraryService::class.java)
            intent.action = actionExportPlaylists
            if (playlistId != null) {
                intent.putExtra(extraPlaylistId, playlistId)
            }
            dispatchIntent(context, intent)
        }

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
            ArtworkService.refresh(context)
            return rowsInserted
        }
    }
}
