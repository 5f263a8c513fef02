/*
 * Imports audio, and optionally video, from the device MediaStore and from a OneDrive account into
 * the app's media database, showing progress in a foreground notification. Local files come from
 * MediaStore cursors or a caller's list. They are filtered against the paths already recorded for
 * the source and then passed to importFilePaths, which removes duplicates by content signature and
 * inserts rows in batches through bulkInsertValues. The OneDrive import pages through change sets
 * with a RootPathResolver: it deletes removed items, skips known remote ids and name-plus-size
 * duplicates, and stores the delta link after each page so later runs only fetch changes. Every
 * import first resolves a source id through findOrCreateSourceId and ends by passing its inserted
 * count to updateSyncCount.
 */
package com.valreVel.cloudPlayer

import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.provider.MediaStore
import android.text.TextUtils
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import java.io.File
import unnamed.AppSettings
import unnamed.ArtworkCache
import unnamed.BannedFolders
import unnamed.IoUtils
import unnamed.Logger
import unnamed.MediaFiles
import unnamed.OneDriveClient
import unnamed.PathUtils
import unnamed.SimpleParcelable

class MediaLibraryService : Service(), Handler.Callback {

    private var handlerThread: HandlerThread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Gives clients bound in the same process the service instance itself, so they can call its
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MediaLibraryService = this@MediaLibraryService
    }

    class Marker

    /**
     * Carries a single Long through a Parcel: writeToParcel writes exactly one long and the
     * private constructor reads exactly one, so the two must stay in step.
     */
    class LongParcel(val value: Long) : SimpleParcelable {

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
                0))

        startForeground(notificationId, stateStore.build())
    }

    /**
     * Imports audio first and reports its count; the video rows are inserted through the same
     * source id, but their count is not passed to updateSyncCount.
     */
    private fun importLocalLibrary(context : Context) {
        if (!AppSettings.isLocalImportEnabled(context))
            return

        val sourceId : Long = findOrCreateSourceId(context, NGMediaStore.SourceType.Local, null) ?: return

        var cursor : Cursor? = null
        try {
            // Only the DATA column is requested, which importFromCursor reads as column 0. The
            // album,artist order sets the order in which tracks are imported and progress is
            // shown.
            cursor = context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA), audioSelection, null, "album,artist")
            if (cursor != null) {
                val count = importFromCursor(context, cursor, sourceId)
                updateSyncCount(context, count)
            } else {
                Logger.error(logTag, "google audio query returned null")
            }
        } finally {
            // Closing in finally releases the cursor even if the import throws; the same variable
            // is then reused for the video query.
            IoUtils.closeQuietly(cursor)
        }

        if (AppSettings.isVideoImportEnabled(context)) {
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
        val bannedPaths = MediaDatabase.getInstance(context).genreDao.getLocalPaths(sourceId).map { it.toLowerCase() }
        val paths = ArrayList<String>()

        while (cursor.moveToNext()) {
            val path = cursor
                    .getString(0)
            val lc = path.toLowerCase()
            if (!bannedPaths.contains(lc) && !paths.contains(path) && MediaFiles.isMediaFile(File(path)))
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


        val bannedPaths = MediaDatabase.getInstance(context).genreDao.getLocalPaths(sourceId).map { it.toLowerCase() }
        val newPaths = ArrayList<String>()

        for (path in paths) {
            val lc = path.toLowerCase()
            if (!bannedPaths.contains(lc) && MediaFiles.isMediaFile(File(path)))
                newPaths.add(path)
        }

        val count = importFilePaths(context, newPaths, sourceId)
        updateSyncCount(context, count)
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
        val primaryList = MediaDatabase.getInstance(context).genreDao.getSignatures(NGMediaStore.MediaType.Audio.value)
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
                val folderPath = PathUtils.getFolderPath(context, file.parent)

                if (!TextUtils.isEmpty(folderPath) && BannedFolders.isBannedFolder(context, folderPath!!)) {
                    Logger.debug(logTag, "skipping banned folder: ${file.path}")
                    continue
                }

                val metadata = CachedMediaInfo(file)
                // A null result from loadMetadata skips the file without logging.
                val cv = loadMetadata(context, metadata) ?: continue

                val signature = cv.getAsString("Signature")

                if (!primaryList.contains(signature) && !processedList.contains(signature)) {
                    processedList.add(signature)

                    metadata.artworkBytes?.let {
                        ArtworkCache.saveEmbeddedPicture(context, signature, it)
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
                    val genreDao = MediaDatabase.getInstance(context).genreDao
                    // A matching entry is relinked only when its recorded localPath no longer
                    // exists; if that file still exists, the new path is a true duplicate and is
                    // only logged.
                    val orphan = genreDao.findBySignature(signature)
                    if (orphan != null && orphan.localPath != null && !PathUtils.fileExists(orphan.localPath)) {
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
        db.mediaDao.deleteBySourceId(sourceId)
    }

    /**
     * existingRemoteIds is mutable so the OneDrive loop can add each id it imports, which keeps an
     * item that appears on more than one page from being imported twice in one run.
     */
    private class SourceSnapshot(val sourceId: Long, val sourceType: NGMediaStore.SourceType,
                                 val existingSignatures: List<String>, val existingRemoteIds: MutableList<String>)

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
                db.genreDao.getSignatures(NGMediaStore.MediaType.Audio.value).toMutableList(),
                db.genreDao.getRemoteIds(sourceId).toMutableList()
        )
    }

    /**
     * The value compared against selectSignatures() is the extension of name; a name without an
     * extension never matches.
     */
    private fun isInPrimaryList(name: String): Boolean {
        val signature = PathUtils.getExtension(name)
        return signature != null && selectSignatures().contains(signature)
    }

    /**
     * importOneDrive uses this to set aside items whose extension is in getPendingPaths() for the
     * artwork pass instead of importing them as media.
     */
    private fun isInSecondaryList(name: String): Boolean {
        val signature = PathUtils.getExtension(name)
        return signature != null && getPendingPaths().contains(signature)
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
                val mediaId = db.genreDao.findMediaId(snapshot.sourceId, remoteId)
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
            return MediaDatabase.getInstance(context).genreDao.findByNameAndSize(name, fileSize) != null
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
        var accountId = AppSettings.getOneDriveUserId(context)
        var oneDrive = AppSettings.getOneDriveClient(context)

        var result = 0

        if (oneDrive == null) {
            // cleanup if we had previously logged in but they logged out
            if (accountId != null) {
                // Clearing the delta link and user id before removing the media means a later
                // login starts with a full import.
                AppSettings.setOneDriveDeltaLink(context, accountId, null)
                AppSettings.setOneDriveUserId(context, null)
                removeSource(context, sourceType, accountId)
            }
            return result
        }

        // On first use the account's userPrincipalName becomes the stored account id; if it cannot
        // be obtained, nothing is stored and 0 is returned.
        if (accountId == null) {
            val accountInfo = oneDrive.accountInfo
            if (accountInfo == null) {
                Logger.error(logTag, "error getting $sourceType info")
                return result
            }

            accountId = accountInfo.userPrincipalName
            if (TextUtils.isEmpty(accountId)) {
                Logger.error(logTag, "$sourceType driveInfo has empty userId")
                return result
            }
            AppSettings.setOneDriveUserId(context, accountId)
        }

        val snapshot = loadSourceSnapshot(context, sourceType, accountId) ?: return result

        showImportNotification(context, sourceType)


        // The stored link is read once before the loop and kept for the final log and for deciding
        // whether a forced rescan may overwrite it.
        val deltaLink = AppSettings.getOneDriveDeltaLink(context, accountId)
        if (deltaLink == null && !forceFullRescan)
            Logger.debug(logTag, "$sourceType first time import")

        val importList = ArrayList<ContentValues>()

        var previousUpdateTime: Long = 0
        var secondaryList: ArrayList<OneDriveClient.DriveItem>? = null

        val strategy = OneDriveClient.RootPathResolver()
        // A forced rescan starts from a null delta link so getChanges lists everything again.
        strategy.deltaLink = if (forceFullRescan) null else deltaLink

        // The safe call makes a null client end the loop after a logout or a data abort. Deletions
        // from each page are applied before its new items.
        while (oneDrive?.getChanges(strategy, allSignatures(), snapshot.existingRemoteIds) == true) {

            deleteRemovedItems(context, snapshot, strategy.deletedIds)

            for (item in strategy.items) {
                if (isInSecondaryList(item.mName)) {
                    if (secondaryList == null)
                        secondaryList = ArrayList<OneDriveClient.DriveItem>()
                    secondaryList.add(item)
                    continue
                }

                // Remote ids are lowercased before comparison, and the same lowercase form is
                // added to the snapshot after a successful load.
                val remoteId = item.mId.toLowerCase()
                if (snapshot.existingRemoteIds.contains(remoteId))
                    continue

                if (isDuplicateByNameAndSize(context, item.mName, item.mSize)) {
                    Logger.debug(logTag, "skipping duplicate from $sourceType: ${item.mName}")
                    continue
                }
                oneDrive = AppSettings.getOneDriveClient(context)    //check again in case the user has logged out while processing
                if (oneDrive == null)
                    break
                // If neither the caller nor the settings allow data use, the client is set to
                // null, which stops the outer loop and skips saving the delta link, the final log
                // and the artwork pass.
                if (canUseData || AppSettings.canUseData(context)) {
                    val metadata = CachedMediaInfo(null, item.mName, item.mSize, item.mMimeType, item.mMetadata, item.mId, strategy.resolvePath(item.mParentId))

                    if (metadata.folderPath != null && BannedFolders.isBannedFolder(context, metadata.folderPath)) {
                        Logger.debug(logTag, "skipping banned folder from ${snapshot.sourceType}: ${metadata.folderPath}/${metadata.fileName}")
                        continue
                    }

                    // Without metadata from the drive or a cached copy, loadCloudMetadata gets the
                    // item's stream source to read; an item that has no stream source is skipped.
                    if (item.mMetadata == null && !hasCachedMetadata(snapshot.sourceType, metadata)) {
                        metadata.uriWithHeaders = item.streamSource
                        if (metadata.uriWithHeaders == null) {
                            Logger.error(logTag, "error getting $sourceType uri: ${item.mName}")
                            continue
                        }
                    }

                    val cv = loadCloudMetadata(context, snapshot, metadata)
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
                AppSettings.setOneDriveDeltaLink(context, accountId, strategy.deltaLink)


            if (!strategy.hasMore())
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
        updateSyncCount(context, result)

        // import artwork for secondaryList items
        if (oneDrive != null && secondaryList != null) {
            // When prepareSyncDatabase returns null, the artwork pass is skipped and the import
            // count is still returned.
            val m = prepareSyncDatabase(context) ?: return result

            for (item in secondaryList) {
                val name = PathUtils.removeExtension(item.mName)
                // An item is skipped when its name without the extension already appears as a
                // value in m.
                if (m.containsValue(name)) continue
                val uri = item.streamSource
                if (uri == null) {
                    Logger.error(logTag, "error getting $sourceType uri: ${item.mName}")
                    continue
                }

                // Passes the two parts of the item's stream source to importSourceArtwork under
                // the extension-free name.
                importSourceArtwork(context, name, uri.first, uri.second)
            }
        }

        return result
    }

}
