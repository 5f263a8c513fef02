/*
 * Fills in artwork for songs, albums, artists and playlists, and keeps artwork rows and image
 * files in the database consistent. Static entry points either update one item directly on a
 * background dispatcher or call requestRefresh, which binds to the service and queues message
 * codes onto the service's own HandlerThread. handleMessage runs one kind of batch per message,
 * taking each pending row through embedded pictures, remote extraction, web searches or folder
 * cover files, and then into saveMediaArtwork or saveArtistArtwork, which reuse artwork rows by
 * content hash. The companion's lock guards the shared binding state, and a delayed task drops the
 * foreground notification and unbinds five seconds after the last message.
 */
package com.valreVel.cloudPlayer

import java.util.Locale
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ArtworkCache
import unnamed.ArtworkUtils
import unnamed.AlbumDao
import unnamed.ArtistDao
import unnamed.SongDao
import unnamed.MediaInfo
import unnamed.CryptoUtils
import unnamed.ErrorReporter
import unnamed.FileUtils
import unnamed.Logger
import unnamed.PathUtil
import unnamed.PremiumUtils
import unnamed.SettingsUtils
import unnamed.backgroundDispatcher
import unnamed.AppDispatchers
import unnamed.ListUtils
import android.widget.Toast

/**
 * Runs refresh work one message at a time on its own HandlerThread. It holds a partial wake lock
 * from onCreate to onDestroy and shows a foreground notification whose text names the item being
 * worked on.
 */
class ArtworkService : Service(), Handler.Callback {

    companion object {
        val TAG = "ArtworkService"

        /**
         * Message codes sent to backHandler. requestRefresh removes any queued message with the
         * same code before sending, so each kind sits in the queue at most once.
         */
        private const val MSG_REFRESH_MEDIA = 1122
        private const val MSG_REFRESH_ALBUM = 3344
        private const val MSG_REFRESH_ARTISTS = 5566

        /**
         * Searched beside a local media file in this order, with each name tried with every
         * extension, so albumart.jpg wins over folder.jpg, and folder.png wins over cover.jpg.
         */
        private val coverNames = arrayOf("albumart", "folder", "cover", "front")
        private val imageExtensions = arrayOf("jpg", "jpeg", "png")

        /**
         * Guards instance, bound and pendingIds, which requestRefresh, the connection callback and
         * unbindService all read and reset.
         */
        private val lock = ReentrantLock()
        private var instance: ArtworkService? = null
        private var bound = false
        /**
         * Holds codes requested while the service is not connected yet. A non-null value means a
         * bind is already under way, so later requests append here instead of binding again.
         */
        private var pendingIds: MutableList<Int>? = null

        private val connection = object : ServiceConnection {
            override fun onServiceConnected(component: ComponentName, binder: IBinder?) {
                lock.withLock {
                    // The cast works because onBind hands out a LocalBinder. Codes gathered before
                    // the connection are then replayed, and removeMessages collapses duplicates
                    // still in the queue, e.g. pending [1122, 1122] leaves a single queued 1122.
                    instance = (binder as LocalBinder).service
                    pendingIds?.forEach { what -> instance?.let { it.backHandler.removeMessages(what); it.backHandler.sendEmptyMessage(what) } }
                    pendingIds = null
                }
            }

            // Only instance is cleared here; with instance null, requestRefresh routes later codes
            // through the pendingIds path.
            override fun onServiceDisconnected(component: ComponentName) {
                Logger.debug(TAG, "onServiceDisconnected")
                instance = null
            }
        }

        /**
         * Runs only while getRememberShuffle() is true. processMedia, processPendingAlbums and
         * processPendingArtists set it when they stop because artwork downloading is not allowed.
         * It is reset to false before all three kinds are requested, so a second call does nothing
         * until a pass sets it again.
         */
        fun refreshAll(context: Context) {
            if (!App.settings.getRememberShuffle()) {
                return
            }
            App.settings.setRememberShuffle(false)
            requestRefresh(context, intArrayOf(MSG_REFRESH_MEDIA, MSG_REFRESH_ALBUM, MSG_REFRESH_ARTISTS))
        }

        /**
         * Either posts straight to the connected service's handler, starts a bind that keeps whats
         * as the first pending codes, or appends whats to a bind already under way. The
         * application context keeps the binding independent of a short-lived caller.
         */
        private fun requestRefresh(context: Context, whats: IntArray) {
            val appContext = context.applicationContext
            lock.withLock {
                if (instance == null) {
                    if (pendingIds == null) {
                        pendingIds = whats.toMutableList()
                        bound = appContext.bindService(Intent(appContext, ArtworkService::class.java), connection, Context.BIND_AUTO_CREATE)
                        if (!bound) {
                            Logger.error(TAG, "error binding to ArtworkService")
                        }
                    } else {
                        whats.forEach { pendingIds?.add(it) }
                    }
                } else {
                    instance?.let { service ->
                        whats.forEach {
                            service.backHandler.removeMessages(it)
                            service.backHandler.sendEmptyMessage(it)
                        }
                    }
                }
            }
        }

        /**
         * Resets all shared binding state so the next requestRefresh binds anew. Unbinding a
         * connection that is not registered throws IllegalArgumentException, which is reported
         * rather than rethrown.
         */
        private fun unbindService(context: Context) {
            val appContext = context.applicationContext
            lock.withLock {
                if (bound) {
                    try {
                        appContext.unbindService(connection)
                    } catch (e: IllegalArgumentException) {
                        ErrorReporter.report(e)
                    }
                }
                pendingIds = null
                bound = false
                instance = null
            }
        }

        /**
         * Runs the database work on backgroundDispatcher, then shows the toast back on the main
         * dispatcher. A refresh of all three kinds is requested only if stale artwork rows were
         * removed or songs are pending.
         */
        fun extractMissingArtwork(context: Context) {
            GlobalScope.launch(Dispatchers.Main) {
                val mediaCount = withContext(backgroundDispatcher) {
                    val artworkDao = MediaDatabase.getInstance(context).artworkDao()
                    val localPaths = artworkDao.getAllLocalPaths()
                    // drop artwork records whose files are gone
                    val missingIds = localPaths.filter { !PathUtil.fileExists(it.localPath) }.map { it.id }
                    if (missingIds.isNotEmpty()) {
                        artworkDao.deleteByIds(missingIds)
                    }
                    val songDao = MediaDatabase.getInstance(context).songDao()
                    // Counts song ids with pending bit 1 set, and this is the number shown in the
                    // toast. For example, 12 flagged songs gives a toast for 12 even when no
                    // artwork row was removed.
                    val pending = songDao.getIdsWithFlags(1L).size
                    if (missingIds.isNotEmpty() || pending > 0) {
                        requestRefresh(context, intArrayOf(MSG_REFRESH_MEDIA, MSG_REFRESH_ALBUM, MSG_REFRESH_ARTISTS))
                    }
                    pending
                }
                ListUtils.showToast(context, context.getString(R.string.extracting_artwork_for_songs, mediaCount), Toast.LENGTH_SHORT)
            }
        }

        fun refreshMedia(context: Context) = requestRefresh(context, intArrayOf(MSG_REFRESH_MEDIA))

        /**
         * Album lookup is skipped only on the classic build while premium is not unlocked.
         */
        fun refreshAlbums(context: Context) {
            if (!App.CLASSIC_BUILD || PremiumUtils.isUnlocked(context)) {
                requestRefresh(context, intArrayOf(MSG_REFRESH_ALBUM))
            }
        }

        fun refreshAlbumsAndArtists(context: Context) = requestRefresh(context, intArrayOf(MSG_REFRESH_ALBUM, MSG_REFRESH_ARTISTS))

        /**
         * Records imageUrl under the album's key, then points the album and every song of that
         * album at the new artwork row. A null key or a null record id leaves both unchanged, and
         * an album with no artist is keyed with an empty artist string.
         */
        fun saveAlbumImage(context: Context, albumId: Long, imageUrl: String) {
            AppDispatchers.runInBackground {
                try {
                    val albumDao = MediaDatabase.getInstance(context).albumDao()
                    val album = albumDao.getAlbumById(albumId)
                    val identifier = ArtworkUtils.ArtworkFetcher.buildAlbumKey(album.artist ?: "", album.name) ?: return@runInBackground
                    ArtworkUtils.ArtworkFetcher.fetchArtworkRecordId(context, imageUrl, identifier)?.let {
                        albumDao.updateAlbumArtwork(albumId, it.toLong())
                        MediaDatabase.getInstance(context).songDao().updateArtworkByAlbum(albumId, it.toLong())
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "processAlbumImage error", e)
                }
            }
        }

        /**
         * A failed download (null bytes) ends quietly. Otherwise the bytes go through
         * saveArtistArtwork, which reuses an existing artwork row with the same hash.
         */
        fun saveArtistImage(context: Context, artistId: Long, imageUrl: String) {
            AppDispatchers.runInBackground {
                try {
                    val imageData = ArtworkUtils.ArtworkFetcher.downloadImageBytes(context, imageUrl) ?: return@runInBackground
                    val artistName = MediaDatabase.getInstance(context).artistDao().getArtistName(artistId)
                    saveArtistArtwork(context, artistId, artistName, imageData)
                } catch (e: Exception) {
                    Logger.error(TAG, "processArtistImage error", e)
                }
            }
        }

        /**
         * Loads the song row for mediaId and hands it to saveMediaArtwork. The media type
         * therefore decides how the image is saved, and an audio item may also give artwork to its
         * album.
         */
        fun saveMediaImage(context: Context, mediaId: Long, imageUrl: String) {
            AppDispatchers.runInBackground {
                try {
                    val imageData = ArtworkUtils.ArtworkFetcher.downloadImageBytes(context, imageUrl) ?: return@runInBackground
                    saveMediaArtwork(context, MediaDatabase.getInstance(context).songDao().getMediaById(mediaId), imageData)
                } catch (e: Exception) {
                    Logger.error(TAG, "processMediaImage error", e)
                }
            }
        }

        /**
         * Rebuilds the collage of every collection off the caller's thread; errors are logged, not
         * rethrown.
         */
        fun updateAllPlaylistImages(context: Context) {
            AppDispatchers.runInBackground {
                try {
                    val playlistIds = MediaDatabase.getInstance(context).collectionDao().getAllIds()
                    if (playlistIds.isNotEmpty()) {
                        updatePlaylistImages(context, playlistIds.toLongArray())
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "playlist artwork error", e)
                }
            }
        }

        /**
         * Runs on the calling thread and is called synchronously from processPendingAlbums on the
         * handler thread. For each collection it gathers artwork paths, builds a collage at the
         * large size, saves it at the medium size, and writes a new artwork row only when the
         * saved bytes differ from the previous file. One exception ends the whole loop, so later
         * collections are left unchanged.
         */
        fun updatePlaylistImages(context: Context, playlistIds: LongArray) {
            try {
                val songDao = MediaDatabase.getInstance(context).songDao()
                val artworkDao = MediaDatabase.getInstance(context).artworkDao()
                val collectionDao = MediaDatabase.getInstance(context).collectionDao()
                val collectionMediaDao = MediaDatabase.getInstance(context).collectionMediaDao()

                val collections = collectionDao.getByIds(playlistIds)
                // For id -2 the recent window is 14 days: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000
                // ms before now.
                for (collection in collections) {
                    // negative ids are the built-in collections
                    val bitmaps = when (collection.id) {
                        -2L -> songDao.getRecentArtworkPaths(System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000)
                        -3L -> songDao.getMostPlayedArtworkPaths()
                        -4L -> songDao.getTopRatedArtworkPaths()
                        else -> collectionMediaDao.getArtworkPaths(collection.id)
                    }

                    // No artwork paths means no collage. The collection's artwork id is cleared
                    // before its row is deleted, and the old image file is removed even when no
                    // artwork id was set.
                    if (bitmaps.isEmpty()) {
                        val artId = collection.artworkId
                        if (artId != null) {
                            collectionDao.updateArtworkId(collection.id, null)
                            artworkDao.deleteById(artId)
                        }
                        collection.artworkLocalPath?.let { ArtworkUtils.ArtworkFetcher.deleteArtwork(context, it) }
                        continue
                    }

                    // Hashed before saveBitmapAtSizes runs, because when the old path equals
                    // collageFile the save overwrites the very file being compared. A missing file
                    // gives a null signature, which forces a new record.
                    val existingSignature = collection.artworkLocalPath?.takeIf { File(it).exists() }?.let { CryptoUtils.hashToHex(File(it).readBytes()) }
                    val collageKey = ArtworkUtils.ArtworkFetcher.buildCollectionKey(collection.id) ?: continue
                    val largeSize = ArtworkUtils.ArtworkFetcher.getLargeArtworkSize(context)
                    val collage = ArtworkUtils.ArtworkFetcher.buildCollage(bitmaps, largeSize) ?: continue
                    val collageFile = ArtworkUtils.ArtworkFetcher.getArtworkFile(context, collageKey)
                    val result = ArtworkUtils.ArtworkFetcher.saveBitmapAtSizes(collage, collageFile, intArrayOf(ArtworkUtils.ArtworkFetcher.getMediumArtworkSize(context)))
                    // Freed as soon as the file is written; the bitmap is not used after this
                    // point.
                    collage.recycle()
                    if (!result.isSaved()) continue

                    // Identical hashes at the same path mean the collage did not change, so no
                    // cache entry is evicted and no row is added.
                    if (existingSignature != null && collection.artworkLocalPath == collageFile.path) {
                        val newSignature = CryptoUtils.hashToHex(File(collageFile.path).readBytes())
                        if (existingSignature == newSignature) {
                            Logger.debug(TAG, "no change in artwork for playlistId ${collection.id}")
                            continue
                        }
                    }
                    // The new collage was written under the same file name, so any cached image
                    // for that file URI would still show the old collage.
                    ArtworkCache.getInstance(context).remove(Uri.fromFile(collageFile).toString())
                    // The new row id replaces the collection's artwork id, recording the size
                    // reported by result.
                    val newArtId = ArtworkUtils.ArtworkFetcher.insertArtworkRecord(context, collageFile.path, result.getSize())
                    collectionDao.updateArtworkId(collection.id, newArtId)
                    Logger.debug(TAG, "updated artwork for playlistId ${collection.id}")
                }
            } catch (e: Exception) {
                Logger.error(TAG, "processPlaylistImage error", e)
            }
        }

        /**
         * Deduplicates by content: an existing artwork row with the same hash is reused and no
         * file is written. Otherwise the bytes are saved under the media's signature, audio
         * through decodeAndSaveArtwork and video at medium size, and any other type throws.
         * Returns false only when hashing gives null or the save fails, before any song or album
         * is touched.
         */
        private fun saveMediaArtwork(context: Context, media: MediaInfo, imageData: ByteArray): Boolean {
            val signature = CryptoUtils.hashToHex(imageData) ?: return false
            val artworkDao = MediaDatabase.getInstance(context).artworkDao()
            var artworkId = artworkDao.findIdBySignature(signature)
            if (artworkId == null) {
                val file = ArtworkUtils.ArtworkFetcher.getArtworkFile(context, media.signature)
                val result = when (media.type) {
                    NGMediaStore.MediaType.Audio.value -> ArtworkUtils.ArtworkFetcher.decodeAndSaveArtwork(context, imageData, file)
                    NGMediaStore.MediaType.Video.value -> ArtworkUtils.ArtworkFetcher.saveArtworkMediumSize(context, imageData, file)
                    else -> throw Exception("unhandled media type=${media.type}")
                }
                if (!result.isSaved()) return false
                artworkId = ArtworkUtils.ArtworkFetcher.insertArtworkRecord(context, file.path, result.getSize(), signature = signature)
            }
            MediaDatabase.getInstance(context).songDao().updateArtwork(media.id, artworkId.toLong())
            if (media.type == NGMediaStore.MediaType.Audio.value) {
                val albumDao = MediaDatabase.getInstance(context).albumDao()
                val mediaAlbumId = media.albumId
                // Holds the id returned for the "<unknown>" album name. Audio in that album never
                // passes its artwork on to the album row. Any other album, or any album when that
                // lookup is null, goes to setArtworkIdIfNull.
                val currentAlbumArtId = albumDao.getAlbumIdByName("<unknown>")
                if (currentAlbumArtId == null || mediaAlbumId != currentAlbumArtId) {
                    albumDao.setArtworkIdIfNull(media.albumId, artworkId.toLong())
                }
            }
            return true
        }

        /**
         * Follows the same hash-first flow as saveMediaArtwork, but the file is keyed by the
         * artist name and always saved at medium size. A null key returns false without touching
         * the artist row.
         */
        private fun saveArtistArtwork(context: Context, artistId: Long, artistName: String, imageData: ByteArray): Boolean {
            val signature = CryptoUtils.hashToHex(imageData) ?: return false
            var artworkId = MediaDatabase.getInstance(context).artworkDao().findIdBySignature(signature)
            if (artworkId == null) {
                val key = ArtworkUtils.ArtworkFetcher.buildArtistKey(artistName) ?: return false
                val file = ArtworkUtils.ArtworkFetcher.getArtworkFile(context, key)
                val result = ArtworkUtils.ArtworkFetcher.saveArtworkMediumSize(context, imageData, file)
                if (!result.isSaved()) return false
                artworkId = ArtworkUtils.ArtworkFetcher.insertArtworkRecord(context, file.path, result.getSize(), signature = signature)
            }
            MediaDatabase.getInstance(context).artistDao().updateArtworkId(artistId, artworkId.toLong())
            return true
        }
    }

    /**
     * Partial wake lock held for the service's whole life: acquired once in onCreate and released
     * in onDestroy.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var handlerThread: HandlerThread
    /**
     * All refresh work and stopForegroundTask run on this handler's thread, so messages are
     * processed one at a time in queue order.
     */
    private lateinit var backHandler: Handler

    /**
     * Built once on first use. It is ongoing and alert-once, so each updateNotification swaps the
     * text without a new sound or vibration.
     */
    private val notificationBuilder by lazy {
        NotificationCompat.Builder(applicationContext, "general").apply {
            setContentTitle(applicationContext.getString(R.string.app_name))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setSmallIcon(R.drawable.ic_stat_missing_art)
            setOngoing(true)
            setShowWhen(false)
            setOnlyAlertOnce(true)
        }
    }

    override fun onBind(intent: Intent): IBinder? = createBinder(intent)

    /**
     * Gives in-process callers a direct reference to the service; the companion's connection
     * relies on it to reach backHandler.
     */
    inner class LocalBinder : Binder() {
        val service: ArtworkService get() = this@ArtworkService
    }

    fun createBinder(intent: Intent): LocalBinder = LocalBinder()

    /**
     * Calling startForeground for every item promotes the service the first time and refreshes the
     * shown text afterwards, always with the same notification id.
     */
    private fun updateNotification(artist: String) {
        notificationBuilder.setContentText(artist)
        startForeground(873924, notificationBuilder.build())
    }

    override fun onCreate() {
        super.onCreate()
        Logger.debug(TAG, "onCreate")
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${this.getString(R.string.app_name)}:Artwork")
        wakeLock.acquire()
        // The thread is started before its looper is read, since Handler needs the looper of a
        // running HandlerThread.
        handlerThread = HandlerThread(TAG).apply { start() }
        backHandler = Handler(handlerThread.looper, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // quit() drops messages still queued, so requests pending at destruction are lost and have
        // to be requested again.
        handlerThread.quit()
        try {
            // release() throws if the lock is no longer held; the error is logged so onDestroy
            // still completes.
            wakeLock.release()
        } catch (e: Exception) {
            Logger.error(TAG, "WakeLock release error", e)
        }
        Logger.debug(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Posted 5000 ms after each handled message. It removes the notification and unbinds, which
     * also clears instance so later requests bind again.
     */
    private val stopForegroundTask = Runnable {
        stopForeground(true)
        ArtworkService.unbindService(applicationContext)
    }

    override fun handleMessage(msg: Message): Boolean {
        // Cancelling first and reposting at the end starts the stop timer from the last finished
        // message. With three codes queued, the task runs 5 s after the third completes.
        backHandler.removeCallbacks(stopForegroundTask)
        when (msg.what) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to keep
            // the handler thread running.
            MSG_REFRESH_MEDIA -> try { processPendingMedia() } catch (e: OutOfMemoryError) { Logger.error(TAG, "processPendingMedia oom", e) } catch (e: Exception) { Logger.error(TAG, "processPendingMedia error", e) }
            MSG_REFRESH_ALBUM -> try { processPendingAlbums() } catch (e: OutOfMemoryError) { Logger.error(TAG, "processPendingAlbums oom", e) } catch (e: Exception) { Logger.error(TAG, "processPendingAlbums error", e) }
            MSG_REFRESH_ARTISTS -> try { processPendingArtists() } catch (e: OutOfMemoryError) { Logger.error(TAG, "processPendingArtists oom", e) } catch (e: Exception) { Logger.error(TAG, "processPendingArtists error", e) }
            else -> Logger.debug(TAG, "handleMessage: unknown what=${msg.what}")
        }
        backHandler.postDelayed(stopForegroundTask, 5000)
        return true
    }

    /**
     * Repeats passes over songs with bit 1 set until a pass returns the same id list as the pass
     * before. For example, a first pass [5, 7] where only 5 finishes gives [7], then [7] again,
     * which ends the loop, so items that cannot finish do not spin forever.
     */
    private fun processPendingMedia() {
        val songDao = MediaDatabase.getInstance(applicationContext).songDao()
        var previousBatch: List<Long>? = null
        while (true) {
            val batch = songDao.getIdsWithFlags(1L)
            if (batch == previousBatch) break
            previousBatch = batch
            Logger.debug(TAG, "processPendingMedia: ${batch.size} items")
            for (mediaId in batch) {
                try {
                    processMedia(mediaId, songDao)
                } catch (e: Exception) {
                    Logger.error(TAG, "processPendingMedia error mediaId=$mediaId", e)
                }
            }
        }
    }

    /**
     * Albums flagged with bit 1 are searched while downloading is allowed. At the first album
     * where it is not, the remember flag is set so refreshAll can queue the work later. Collages
     * for -2 and -4 are rebuilt afterwards even when album lookup was skipped.
     */
    private fun processPendingAlbums() {
        if (!App.CLASSIC_BUILD || PremiumUtils.isUnlocked(applicationContext)) {
            val albumDao = MediaDatabase.getInstance(applicationContext).albumDao()
            val queryResult = albumDao.getIdsWithFlags(1L)
            Logger.debug(TAG, "processPendingAlbums: ${queryResult.size} albums")

            for (albumId in queryResult) {
                if (!SettingsUtils.shouldDownloadArtwork(applicationContext)) {
                    App.settings.setRememberShuffle(true)
                    break
                }
                try {
                    processAlbum(albumId, albumDao)
                } catch (e: Exception) {
                    Logger.error(TAG, "processPendingAlbums error albumId=$albumId", e)
                }
            }
        }
        updatePlaylistImages(applicationContext, longArrayOf(-2L, -4L))
    }

    /**
     * Same stop-and-remember rule as albums; the download setting is checked before each artist,
     * not once up front.
     */
    private fun processPendingArtists() {
        val artistDao = MediaDatabase.getInstance(applicationContext).artistDao()
        val queryResult = artistDao.getIdsWithFlags(1L)
        Logger.debug(TAG, "processPendingArtists: ${queryResult.size} artists")
        for (artistId in queryResult) {
            if (SettingsUtils.shouldDownloadArtwork(applicationContext)) {
                try {
                    processArtist(artistId, artistDao)
                } catch (e: Exception) {
                    Logger.error(TAG, "processPendingArtists error artistId=$artistId", e)
                }
            } else {
                App.settings.setRememberShuffle(true)
                break
            }
        }
    }

    /**
     * Thrown by fetchPicture once a failing URI has used up its retries; processMedia then leaves
     * a remote item pending.
     */
    private class RetryException : Exception()

    private fun processMedia(mediaId: Long, songDao: SongDao) {
        Logger.debug(TAG, "processPendingMedia: mediaId=$mediaId")

        val info = songDao.getTitleAndArtist(mediaId)
        /**
         * Shows "title - artist", or only the title when the artist is "<unknown>".
         */
        updateNotification(if (info.artistName == "<unknown>") info.title else String.format("%s - %s", info.title, info.artistName))

        var imageData: ByteArray? = null
        val media = songDao.getMediaById(mediaId)

        // flag 2: the media file has a picture, flag 4: it has none
        if (media.hasFlag(2L)) {
            imageData = ArtworkUtils.ArtworkFetcher.loadEmbeddedPicture(applicationContext, media.signature)
        }
        /**
         * Remote extraction runs only if no picture was found and bit 4 has not already ruled it
         * out. It records 4 or 2 so later passes skip it or reuse the embedded picture.
         */
        if (imageData == null && !media.hasFlag(4L)) {
            // Local files are always tried. Remote items need downloading to be allowed; otherwise
            // the remember flag is set and the item stays pending.
            if (media.localPath != null || SettingsUtils.shouldDownloadArtwork(applicationContext)) {
                try {
                    imageData = fetchPicture(media.id)
                    if (imageData == null) {
                        songDao.setFlags(media.id, 4L)
                    } else {
                        songDao.setFlags(media.id, 2L)
                    }
                } catch (e: Exception) {
                    // A remote item whose retries ran out returns with bit 1 still set. Other
                    // errors fall through to the cover-file search and may end with bit 1 cleared.
                    if (media.localPath == null && e is RetryException) {
                        return
                    }
                }
            } else {
                App.settings.setRememberShuffle(true)
                return
            }
        }
        /**
         * Only local media has a folder to search. The first existing file in coverNames ×
         * imageExtensions order is read, and both loops stop.
         */
        if (imageData == null && media.localPath != null) {
            for (coverName in coverNames) {
                if (imageData != null) break
                for (ext in imageExtensions) {
                    if (imageData != null) break
                    val coverFile = File(File(media.localPath).parentFile, "$coverName.$ext")
                    if (coverFile.exists()) {
                        imageData = FileUtils.readFileBytes(coverFile)
                    }
                }
            }
        }
        /**
         * When nothing was found, the pending bit is cleared so the item is not tried again.
         */
        if (imageData != null) {
            saveMediaArtwork(applicationContext, media, imageData)
        } else {
            songDao.clearFlags(media.id, 1L)
        }
    }

    /**
     * Returns null if the item is missing; otherwise it retries one URI. Exception messages
     * containing "4XX" wait 2, 4 and 6 minutes, and those containing "I/O error" or "5XX" wait 3,
     * 6 and 9 seconds. Both kinds share one counter, so a fourth failure of either kind throws
     * RetryException, and any other error is rethrown. Sleeping blocks the handler thread, so
     * other queued refreshes wait meanwhile.
     */
    private fun fetchPicture(mediaId: Long): ByteArray? {
        val item = NGMediaStore.Domain(applicationContext).getItem(mediaId) ?: return null
        var errorCount = 0
        while (true) {
            val uriWithHeaders = item.anyUri
            var retryAttempts = 0
            while (true) {
                try {
                    return ArtworkUtils.ArtworkFetcher.extractEmbeddedPicture(applicationContext, uriWithHeaders.first, uriWithHeaders.second)
                } catch (e: Exception) {
                    Logger.error(TAG, "getPictureFromMediaFile error mediaId=$mediaId", e)
                    when {
                        e.message?.contains("4XX") == true -> {
                            retryAttempts++
                            if (retryAttempts > 3) throw RetryException()
                            // 1 × 2 × 60000 = 120,000 ms after the first failure, and 360,000 ms
                            // after the third.
                            SystemClock.sleep(retryAttempts * 2 * 60000L)
                        }
                        e.message?.contains("I/O error") == true || e.message?.contains("5XX") == true -> {
                            retryAttempts++
                            if (retryAttempts > 3) throw RetryException()
                            // 3,000 ms, then 6,000 ms, then 9,000 ms.
                            SystemClock.sleep(retryAttempts * 1000L * 3)
                        }
                        else -> throw e
                    }
                }
            }
            errorCount++
            if (errorCount > 3) throw Exception("null uri")
            SystemClock.sleep(errorCount * 1000L * 3)
        }
    }

    /**
     * A null search result returns with the album still pending. Searching by name alone is a
     * second chance, and only when both searches give no match is the album marked done.
     */
    private fun processAlbum(albumId: Long, albumDao: AlbumDao) {
        val album = albumDao.getAlbumById(albumId)
        val artist = album.artist ?: ""
        // Untagged or overlong names are never searched; they are marked done (pending bit 1 cleared) and skipped.
        val emptyTag = album.name == "<unknown>" || artist == "<unknown>"
        val tooLong = album.name.length > 100 || artist.length > 100
        if (emptyTag || tooLong) {
            albumDao.clearFlags(album.id, 1)
            return
        }

        Logger.debug(TAG, "processPendingAlbum albumId=$albumId name=${album.name}")
        updateNotification(album.name)
        val query = ArtworkUtils.ArtworkFetcher.normalizeAlbumName(album.name)
        var searchResults = ArtworkUtils.ArtworkFetcher.searchAlbums(applicationContext, query) ?: return
        var match = ArtworkUtils.ArtworkFetcher.pickBestAlbumMatch(searchResults, album.name, query, artist)
        if (match == null) {
            searchResults = ArtworkUtils.ArtworkFetcher.searchAlbumByName(applicationContext, query) ?: return
            match = ArtworkUtils.ArtworkFetcher.pickBestAlbumMatch(searchResults, album.name, query, artist)
            if (match == null) {
                albumDao.clearFlags(album.id, 1)
                return
            }
        }
        // A null album key ends here before anything is downloaded; a null record id leaves the
        // album row unchanged.
        val albumKey = ArtworkUtils.ArtworkFetcher.buildAlbumKey(artist, album.name) ?: return
        val artworkId = ArtworkUtils.ArtworkFetcher.fetchArtworkRecordId(applicationContext, match.artworkUrl, albumKey)
        if (artworkId != null) {
            albumDao.updateAlbumArtwork(album.id, artworkId.toLong())
        }
    }

    /**
     * Names equal to the localized unknown-artist string or "<unknown>", or longer than 100
     * characters, are marked done without lookup. A null info result returns with the artist still
     * pending. A biography is stored even when no image follows. A missing URL, a failed download
     * or a placeholder image marks the artist done without artwork.
     */
    private fun processArtist(artistId: Long, artistDao: ArtistDao) {
        val name = artistDao.getArtistName(artistId)
        Logger.debug(TAG, "processPendingArtist artistId=$artistId name=$name")
        updateNotification(name)
        if (name == applicationContext.getString(R.string.unknown_artist) || name == "<unknown>" || name.length > 100) {
            artistDao.clearFlags(artistId, 1)
            return
        }
        val info = ArtworkUtils.ArtworkFetcher.parseArtistInfo(applicationContext, name) ?: return
        info.biography?.let { artistDao.updateBiography(artistId, it) }
        if (info.imageUrl == null) {
            artistDao.clearFlags(artistId, 1)
            return
        }
        val imageData = ArtworkUtils.ArtworkFetcher.downloadImageBytes(applicationContext, info.imageUrl!!)
        if (imageData == null || ArtworkUtils.ArtworkFetcher.isKnownPlaceholder(imageData)) {
            artistDao.clearFlags(artistId, 1)
        } else {
            saveArtistArtwork(applicationContext, artistId, name, imageData)
        }
    }
}
