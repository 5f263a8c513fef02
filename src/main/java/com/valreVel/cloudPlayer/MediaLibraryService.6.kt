/*
 * Keeps the on-device AirSync SQLite media database and the app's NGMediaStore content provider in
 * step, in both directions. A call to scanAirSyncDatabase with a parcel pushes one change, either
 * a track's metadata or a playlist's membership, into the AirSync file and then asks SyncService
 * for a sync. A call with no parcel runs a full scan. That scan remaps or deletes stale track
 * paths, hands found files to importLocalFiles, exchanges ratings and play counts gated by a
 * timestamp kept in AppPrefs, and copies changed playlists into the provider. Every path closes
 * the database and calls MediaIdQuery.finishDatabase on the same file at the end.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Binder
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.util.Pair
import com.valreVel.providers.NGMediaStore
import com.valreVel.sync.SyncService
import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import unnamed.AppLog
import unnamed.AppPrefs
import unnamed.CloudFile
import unnamed.DatabaseUtil
import unnamed.IoUtils
import unnamed.ItemRef
import unnamed.MediaIdQuery
import unnamed.PathUtil
import unnamed.ShapeParcelable
import unnamed.StorageUtil
import unnamed.ijb

class MediaLibraryService : Service(), Handler.Callback {
    private val builderDelegate = ijb(this)

    /**
     * Runs prepareSyncDatabase first, then opens the AirSync file read-write and returns quietly
     * if it is missing or cannot be opened. A non-null user selects push mode, which returns
     * before the scan. Any return inside either mode still passes through a finally block that
     * closes the database and calls finishDatabase.
     */
    private fun scanAirSyncDatabase(context: Context, user: Any?) {
        val resolver = context.contentResolver

        prepareSyncDatabase(context)
        val dir = StorageUtil.getAppStorageDir(context)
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

                    val mediaId = findMediaIdByPath(db, path)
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
                            var args = arrayOf("%/" + item.feed)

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

                    val storage = StorageUtil.getStorageDirs(context)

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
                            newPath = PathUtil.findOnStorage(path, storage)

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
                                val mediaId = findMediaIdByPath(db, path)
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
                        val modTime = String.format(Locale.US, " AND (ModificationDate > %d)", latestModTime)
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
                            MediaIdQuery.createPlaylist(context, null, playlist)
                        } else {
                            MediaIdQuery.updatePlaylist(context, null, collectionId, playlist)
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

    /**
     * Carries a single collection id across a Parcel. The private constructor reads back exactly
     * the one long that writeToParcel writes.
     */
    class IdParcel(val collectionId: Long) : ShapeParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(collectionId)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<IdParcel> = object : Parcelable.Creator<IdParcel> {
                override fun createFromParcel(source: Parcel): IdParcel = IdParcel(source)

                override fun newArray(size: Int): Array<IdParcel?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    inner class LocalBinder : Binder() {

        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    companion object {
        /**
         * These lateinit values must be assigned before scanAirSyncDatabase runs. Reading one
         * earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var logTag: String
        private lateinit var actionItemSync: String
        private var flagMetadata = 0
        /**
         * Preference key for the millisecond timestamp. It is written by push mode and by the pull
         * step, and read to gate the first-run fill and the pull.
         */
        private lateinit var lastModificationKey: String
        /**
         * Path prefix that the scan strips from relative Location values before looking for the
         * file again under the storage directory.
         */
        private lateinit var airSyncDirectory: String
    }


}
