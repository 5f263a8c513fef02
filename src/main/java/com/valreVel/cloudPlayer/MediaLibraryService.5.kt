/*
 * Imports media into the library from cloud storage accounts, local folders, single files and m3u
 * playlists, inside an Android Service that also acts as a Handler.Callback. Cloud import reads
 * bits from its flags argument, holds a high-performance Wi-Fi lock while each selected source is
 * imported, logs the traffic used, and may then start pending downloads. Local import walks
 * folders, compares lowercased paths with those already stored for the local source, and imports
 * only new audio files and playlists whose names are not yet known. buildContentValues turns
 * cached remote file info into row values and uses the mutable signature list in SourceSnapshot to
 * drop duplicates within one pass.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.TrafficStats
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.Process
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore.SourceType
import java.io.File
import java.util.Locale
import unnamed.ArtworkUtils
import unnamed.FileSizeUtils
import unnamed.IoUtils
import unnamed.Logger
import unnamed.MediaLookup
import unnamed.SettingsUtils
import unnamed.WebserviceHelper

class MediaLibraryService : Service(), Handler.Callback {

    private var handlerThread: HandlerThread? = null
    private var wakeLock: PowerManager.WakeLock? = null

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
        // With no linked cloud account the method ends here, and neither downloads nor
        // unbindAndReset are started.
        if (!SettingsUtils.isAnyCloudLinked(context)) {
            return
        } else {
            if (trackCount > 0) {
                DownloadService.startPending(context)
            }
            if (full || SettingsUtils.shouldDownloadArtwork(context)) {
                unbindAndReset(context)
            }
            return
        }
    }

    class ImportMarker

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
            val values = buildMediaValues(context, info)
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
                    ArtworkUtils.ArtworkFetcher.saveEmbeddedPicture(context, location, artworkBytes)
                }
                values.put("SourceId", state.sourceId)
                values.put("RemoteId", info.remoteId)
                values.put(
                    "RemotePath",
                    appendPath(info.folderPath, info.fileName)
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
            var existingPaths = MediaDatabase.getInstance(context).getGenreDao().getPathsForSource(sourceId)
            // Stored paths are lowercased with the default locale, matching traverseFolder's
            // comparison, so a stored /Music/A.mp3 matches a found /music/a.mp3.
            existingPaths = existingPaths.map { it.lowercase(Locale.getDefault()) }
            val audioFiles = ArrayList<String>()
            val playlistFiles = ArrayList<String>()
            traverseFolder(context, folder, existingPaths, audioFiles, playlistFiles)
            Logger.debug(logTag, "importMediaFromFolder: found ${audioFiles.size} new files")
            val trackCount = importFilePaths(context, audioFiles, sourceId.toLong())
            recordImportCount(context, trackCount)
            if (playlistFiles.size > 0) {
                val existingPlaylists = loadExistingPaths(context)
                // If loading existing playlists returns null, no playlists are imported in this
                // pass.
                if (existingPlaylists != null) {
                    for (path in playlistFiles) {
                        val playlistFile = File(path)
                        // Playlists are matched by file name without extension, so a.m3u is
                        // skipped when a playlist named a already exists, whichever folder it came
                        // from.
                        if (!existingPlaylists.containsValue(FileSizeUtils.stripExtension(playlistFile.name))) {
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
            val existingPaths = MediaDatabase.getInstance(context).getGenreDao().getPathsForSource(sourceId).map { it.lowercase(Locale.getDefault()) }
            // Uses the same lowercased comparison as the folder import, so a file whose path
            // differs only in case from a stored one is not imported again.
            if (!existingPaths.contains(filePath.lowercase(Locale.getDefault()))) {
                val files = ArrayList<String>()
                files.add(filePath)
                val count = importFilePaths(context, files, sourceId.toLong())
                recordImportCount(context, count)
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
            MediaLookup.savePlaylist(context, FileSizeUtils.stripExtension(file.name), content, file.lastModified())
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

    /**
     * Hands bound clients in the same process the running service instance itself, so they can
     * call its methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }

    companion object {
        private lateinit var logTag: String

        /**
         * The flag fields are bit masks. importFromCloudStorage tests each one against its flags
         * argument with a bitwise and.
         */
        private var flagFull: Int
        private var flagIncremental: Int
        private var flagMetadata: Int
        private var instance: MediaLibraryService? = null
        lateinit var actionItemSync: String
            private set

        private val columnSourceType: Int
        private var columnType: Int
        private var artistColumn: Int
        private var albumArtistColumn: Int
    }

    /**
     * Holds per-source state for one import pass. existingSignatures is mutable because
     * buildContentValues appends each accepted signature to it.
     */
    private class SourceSnapshot(
        val sourceId: Long,
        val sourceType: SourceType,
        val existingSignatures: MutableList<String>,
        val existingRemoteIds: List<String>
    )
}
