package com.valreVel.cloudPlayer

import java.util.Locale
import android.content.Context
import android.os.SystemClock
import androidx.work.Data
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppDispatchers
import unnamed.AppSettings
import unnamed.ArtworkManager
import unnamed.HashUtils
import unnamed.Logger
import unnamed.Toasts
import unnamed.hqd
import unnamed.rw
import unnamed.rz
import unnamed.ru
import unnamed.sa
import unnamed.sf
import unnamed.si

class EmbeddedImageWorker : si() {
    override fun i(): a {
        try {
            loadArtwork()
        } catch (e: OutOfMemoryError) {
            Logger.e(TAG, "embedded image oom", e)
        } catch (e: Exception) {
            Logger.e(TAG, "embedded image error", e)
        }

        // The outcome of the load is not reported; the work always succeeds.
        return a.SUCCESS
    }

    /**
     * The result is ignored by the caller, so RETRY and FAILURE here only end the load early.
     */
    private fun loadArtwork(): a {
        val mediaId = c().a(MEDIA_ID, 0L)
        if (mediaId == 0L) return a.FAILURE

        val song = NGMediaStore.Domain(a()).getMedia(mediaId) ?: return a.FAILURE
        var artData: ByteArray? = null
        var errorCount = 0
        var retryCount = 0
        while (true) {
            val embedded = song.getEmbeddedArtwork()
            if (embedded != null) {
                retryLoop@
                while (true) {
                    // Checked before every attempt, so a stopped worker exits between retries
                    // without touching the database; it reports success rather than retry.
                    if (e()) return a.SUCCESS
                    try {
                        artData = embedded?.let { ArtworkManager.loadEmbeddedArtwork(a(), it.first, it.second) }
                        break@retryLoop
                    } catch (e: Exception) {
                        Logger.e(TAG, "embedded image error mediaId=$mediaId", e)
                        // Retry on 4XX errors with a longer backoff
                        if (e.message?.contains("4XX") == true) {
                            // errorCount is shared by the 4XX and the I/O/5XX branches, so a mix
                            // of both still gives up after the fourth failure in total.
                            if (++errorCount > 3) {
                                return a.RETRY
                            }

                            // 2 min, 4 min, 6 min
                            SystemClock.sleep(errorCount * 2 * 60000L)
                        } else if (e.message?.contains("I/O error") == true ||
                            e.message?.contains("5XX") == true
                        ) {
                            if (++errorCount > 3) {
                                return a.RETRY
                            }

                            // 3 sec, 6 sec, 9 sec
                            SystemClock.sleep(errorCount * 3000L)
                        } else {
                            // Any other exception is not retried here and goes straight back for
                            // the scheduler to retry.
                            return a.RETRY
                        }
                    }
                }
                // Only reached after one load attempt returned; artData may still be null, which
                // is logged as no artwork below.
                break
            } else {
                if (e()) return a.SUCCESS
                // 3 sec, 6 sec, 9 sec
                if (++retryCount > 3) return a.RETRY
                SystemClock.sleep(retryCount * 3000L)
            }
        }

        if (artData == null) {
            Logger.d(TAG, "mediaId=$mediaId no artwork")
        } else {
            val dao = MediaDatabase.getInstance(a()).mediaDao()

            // 1 compute hash for artwork
            val hash = HashUtils.hash(artData)

            // 2 if found hash, get existing artwork id
            var id = if (hash != null) {
                MediaDatabase.getInstance(a()).artworkDao().findIdByHash(hash)
            } else {
                null
            }

            // 3 otherwise write file and create artwork
            if (id == null) {
                val artworkPath = dao.getArtworkFileName(mediaId)
                val artworkFile = ArtworkManager.getArtworkFile(a(), artworkPath)
                val artwork = ArtworkManager.writeArtwork(a(), artData, artworkFile)
                // If the write fails, id stays null and the media keeps its current artwork.
                if (artwork.success) {
                    id = ArtworkManager.insertArtwork(
                        context = a(),
                        path = artworkFile.path,
                        size = artwork.size,
                        xxHash = hash
                    )
                }
            }

            if (id != null) {
                // 4 assign artwork to media
                dao.setArtworkId(mediaId, id)

                // 5 update album artwork
                val updated = dao.getAlbumId(mediaId)
                // The album takes the artwork of whichever of its songs was processed last.
                MediaDatabase.getInstance(a()).albumDao().updateArtwork(updated, id)

                Logger.d(TAG, "mediaId=$mediaId artworkId=$id")
            }
        }

        return a.SUCCESS
    }

    companion object {
        private val TAG = "EmbeddedImageWorker"

        private val MEDIA_ID = "mediaId"
        fun enqueue(context: Context, mediaId: Long, skipConstraints: Boolean = false) {
            val builder = sa.a(EmbeddedImageWorker::class.java)
                .a(
                    Data.Builder()
                        .putLong(MEDIA_ID, mediaId).build()
                )

            // Without skipConstraints the work waits for a network, and for an unmetered one
            // unless mobile data is allowed.
            if (!skipConstraints) {
                val networkType =
                    if (AppSettings.isMobileDataAllowed(context)) rz.CONNECTED else rz.UNMETERED
                builder.a(
                    ru.a().a(networkType).a()
                )
            }

            val request: sa = builder.e()

            // All requests share one unique name and APPEND, so they run one after another in
            // enqueue order.
            sf.a().a(
                TAG,
                rw.APPEND,
                request
            ).a()
        }

        fun enqueueAll(context: Context) {
            // The query and the enqueueing run on the background dispatcher; the toast is shown
            // after they finish, with the number of songs enqueued.
            GlobalScope.launch(hqd.a()) {
                val songCount = withContext(AppDispatchers.background()) {
                    val listSongs = MediaDatabase.getInstance(context).mediaDao().getPendingArtworkMedia()
                    listSongs.forEach {
                        enqueue(context, it.mediaId, it.skipConstraints)
                    }

                    listSongs.size
                }
                val text = context.getString(R.string.scheduled_artwork_for_songs, songCount)
                Toasts.show(context, text)
            }
        }
    }
}
