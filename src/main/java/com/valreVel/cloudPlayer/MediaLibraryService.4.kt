/*
 * Imports music from linked Dropbox and Google Drive accounts into the NGMediaStore library,
 * inside an Android service that bound clients reach through LocalBinder. Both import methods
 * follow the same path: get the client and account id, or remove the source if the client is gone;
 * load a snapshot of stored remote ids; page through remote changes from a saved cursor or change
 * id; filter entries; queue ContentValues and bulk insert them in batches; save the position after
 * each page. Files matching the secondary list are held back and linked by name after the main
 * pass. The snapshot's existingRemoteIds grows as items are queued, so repeats later in the same
 * run are skipped.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.text.TextUtils
import android.util.Pair
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.DropboxActivity
import com.dropbox.core.BadRequestException
import com.dropbox.core.DbxApiException
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.RateLimitException
import unnamed.AppLog
import unnamed.BannedFolders
import unnamed.CloudSettings
import unnamed.DefaultParcelable
import unnamed.DropboxDeletedEntry
import unnamed.DropboxFileEntry
import unnamed.DropboxListResult
import unnamed.GoogleDriveClient
import unnamed.PathUtils
import unnamed.ServiceDelegate
import java.util.ArrayList

/**
 * Handles bound clients through LocalBinder; the two private import methods each return how many
 * new items were inserted.
 */
class MediaLibraryService : Service(), Handler.Callback {

    private var wakeLock: PowerManager.WakeLock? = null
    private var handlerThread: HandlerThread? = null
    private val delegate: ServiceDelegate

    /**
     * Handed to clients bound in the same process; getService returns the enclosing service so
     * callers can call it directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MediaLibraryService {
            return this@MediaLibraryService
        }
    }

    /**
     * Carries one Long through a Parcel; the private constructor must read exactly what
     * writeToParcel writes, a single long.
     */
    class LongValueParcel(val value: Long) : DefaultParcelable {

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

    /**
     * Library state for one source, read before an import. existingRemoteIds is mutable because
     * the loops add each queued id, so a file met again in the same run is not queued twice.
     */
    private class SourceSnapshot(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: MutableList<String>
    )

    /**
     * Called to import media from Dropbox.
     */
    private fun importDropbox(context: Context, full: Boolean, use_data: Boolean): Int {
        val source = NGMediaStore.SourceType.Dropbox
        var store = CloudSettings.getDropboxClient(context)
        var uid = CloudSettings.getDropboxUid(context)
        /**
         * With no client, the account counts as unlinked. The saved cursor and uid are cleared and
         * the source's items removed, so a later link starts as a first-time import. The method
         * returns 0 either way.
         */
        if (store == null) {
            // remove previous Dropbox uid/cursor if store no longer exists
            if (uid != null) {
                CloudSettings.setDropboxCursor(context, uid, null)
                CloudSettings.setDropboxUid(context, null)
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
            CloudSettings.setDropboxUid(context, uid)
        }
        /**
         * A null snapshot ends the run before any listing or notification.
         */
        val snapshot = loadSourceSnapshot(context, source, uid) ?: return 0

        // incremental import starts with same cursor from previous import unless full is true
        val cursor = CloudSettings.getDropboxCursor(context, uid)
        if (cursor == null && !full) {
            AppLog.info(logTag, "$source first time import")
        }
        showImportNotification(context, source)
        /**
         * Created only when a secondary file appears, which keeps the pass after the loop cheap to
         * skip.
         */
        var extraArtPendingList: ArrayList<DropboxFileEntry>? = null
        val pendingImport = ArrayList<ContentValues>()
        val pathsList = ArrayList<String>()
        /**
         * result holds both the current page and the outcome. Code sets it to null to abort, and
         * after the loop a non-null value is what allows the summary log and the secondary pass.
         */
        var result: DropboxListResult? = null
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
                    if (entry is DropboxDeletedEntry) {
                        if (isInPrimaryList(lcPath)) {
                            pathsList.add(lcPath)
                        }
                    } else if (entry is DropboxFileEntry) {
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
                        store = CloudSettings.getDropboxClient(context)
                        if (store == null) {
                            // Clearing result aborts the run. The break only leaves the entry
                            // loop. The check after the page then leaves the outer loop without
                            // saving this page's cursor, so the next run reads the page again.
                            result = null
                            break
                        }
                        // make sure we can use data
                        if (!use_data && !CloudSettings.canUseData(context)) {
                            AppLog.info(logTag, "aborting $source import because !canUseData")
                            result = null
                            break
                        }
                        var path = entry.pathDisplay
                        // A display path such as /Music/Album/song.mp3 becomes
                        // Music/Album/song.mp3, so the folder is taken from a relative path.
                        if (path.startsWith("/")) path = path.substring(1)
                        val folder = PathUtils.getParentFolder(path)
                        val info = ImportItem(null, fileName, entry.size, null, null, lcPath, folder)
                        // skip files in banned folders
                        if (info.folder != null && BannedFolders.isBanned(context, info.folder)) {
                            AppLog.info(
                                logTag,
                                "skipping banned folder from ${snapshot.sourceType}: ${info.folder}/${info.name}"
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
                                info.uri = Pair<Uri, Map<String, String>>(uri, null)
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
                                info.name
                            )
                            // Bulk media inserts
                            if (pendingImport.size > batchSize) {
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
                    CloudSettings.setDropboxCursor(context, uid, result.cursor)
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
                if (invalidate) DropboxActivity.onInvalidAccessToken(context)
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
        setImportCount(context, imported)

        if (result != null && extraArtPendingList != null) {
            // link the secondary files whose names are not in the library yet
            val existingNames = getExistingNames(context)
            if (existingNames != null) {
                for (fm in extraArtPendingList) {
                    val fileName = fm.name
                    val name = PathUtils.removeExtension(fileName)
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
                    appendUri(context, name, uri.first, uri.second)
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
        var store = CloudSettings.getGoogleDriveClient(context)
        // Unlike Dropbox, the uid is only read from settings and never fetched from the server.
        val uid = CloudSettings.getGoogleDriveUid(context)
        var imported = 0
        if (store == null) {
            // remove previous Google Drive uid/change id if store no longer exists
            if (uid != null) {
                CloudSettings.setGoogleDriveChangeId(context, uid, null)
                CloudSettings.setGoogleDriveUid(context, null)
                removeSource(context, source, uid)
            }
            return 0
        }

        val snapshot = loadSourceSnapshot(context, source, uid) ?: return 0
        showImportNotification(context, source)
        val changeId = CloudSettings.getGoogleDriveChangeId(context, uid)
        if (changeId == null && !full) {
            AppLog.info(logTag, "$source first time import")
        }
        var extraArtPendingList: ArrayList<GoogleDriveClient.Item>? = null
        val pendingImport = ArrayList<ContentValues>()
        // ListState carries the change id, each page's items and removed ids, and the folder
        // lookup across listChanges calls.
        val state = GoogleDriveClient.ListState()
        // a full import starts without a saved change id
        state.mChangeId = if (full) null else changeId
        // Each true return means state holds a new page. A false return ends the loop without
        // saving a change id.
        while (store!!.listChanges(state, getDriveQueryTerms(), snapshot.existingRemoteIds)) {
            // Removals here run before the page's items, the reverse of the Dropbox order.
            deleteRemovedItems(context, snapshot, state.mRemovedIds)
            for (item in state.mItems) {
                // Secondary matching uses the item's name, since Drive items carry no path.
                if (isInSecondaryList(item.mName)) {
                    if (extraArtPendingList == null) extraArtPendingList = ArrayList()
                    extraArtPendingList.add(item)
                } else {
                    // Drive ids are lowercased, so they are compared and stored in the same case
                    // as the other entries in existingRemoteIds.
                    val id = item.mId.toLowerCase()
                    if (!snapshot.existingRemoteIds.contains(id)) {
                        if (isDuplicateByNameAndSize(context, item.mName, item.mSize)) {
                            AppLog.info(logTag, "skipping duplicate from $source: " + item.mName)
                        } else {
                            // make sure store hasn't disconnected
                            store = CloudSettings.getGoogleDriveClient(context)
                            if (store == null) {
                                break
                            }
                            // make sure we can use data
                            if (!use_data && !CloudSettings.canUseData(context)) {
                                AppLog.info(logTag, "aborting $source import because !canUseData")
                                // Setting store to null marks the abort. The page check, the
                                // summary log and the secondary pass all test store, and this
                                // page's change id is not saved.
                                store = null
                                break
                            }
                            // The folder comes from the parent id through state, which resolves it
                            // into a path that the banned-folder check can use.
                            val folder = state.getFolderPath(item.mParentId)
                            val info = ImportItem(null, item.mName, item.mSize, null, null, item.mId, folder)
                            // skip files in banned folders
                            if (info.folder != null && BannedFolders.isBanned(context, info.folder)) {
                                AppLog.info(
                                    logTag,
                                    "skipping banned folder from ${snapshot.sourceType}: ${info.folder}/${info.name}"
                                )
                            } else {
                                if (!loadCloudMetadata(snapshot.sourceType, info)) {
                                    // getUri returns the uri with its headers, or null. A null
                                    // skips only this item.
                                    info.uri = store.getUri(item.mId)
                                    if (info.uri == null) {
                                        AppLog.error(logTag, "error getting $source uri: " + item.mName)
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
                                        info.name
                                    )
                                    // Bulk media inserts
                                    if (pendingImport.size > batchSize) {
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
                CloudSettings.setGoogleDriveChangeId(context, uid, state.mChangeId)
            }
            if (!state.hasMore()) break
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
        setImportCount(context, imported)

        if (store != null && extraArtPendingList != null) {
            // link the secondary files whose names are not in the library yet
            val existingNames = getExistingNames(context)
            if (existingNames != null) {
                for (item in extraArtPendingList) {
                    val name = PathUtils.removeExtension(item.mName)
                    if (existingNames.containsValue(name)) continue
                    // Each link is built from the item id. A failure skips only that file.
                    val uri = store.getUri(item.mId)
                    if (uri == null) {
                        AppLog.error(logTag, "error getting $source uri: " + item.mName)
                        continue
                    }
                    appendUri(context, name, uri.first, uri.second)
                }
            }
        }
        return imported
    }
}
