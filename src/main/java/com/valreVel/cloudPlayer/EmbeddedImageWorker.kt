/*
 * Runs a background job that pulls the picture embedded in one media item's source and stores it
 * once per distinct content hash. It then links that artwork id to the song and to the song's
 * album. Each job is queued under one shared unique work name with APPEND, so the jobs form a
 * single chain. enqueueAll queues one job per id returned by the song query, then shows the count
 * in a toast.
 */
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
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import unnamed.ArtworkUtils
import unnamed.CryptoUtils
import unnamed.ListUtils
import unnamed.Logger
import unnamed.SettingsUtils

class EmbeddedImageWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        try {
            loadArtwork()
        } catch (e: OutOfMemoryError) {
            Logger.error(TAG, "embedded image oom", e)
        } catch (e: Exception) {
            Logger.error(TAG, "embedded image error", e)
        }

        // The outcome of the load is not reported; the work always succeeds.
        return Result.success()
    }

    /**
     * The Result built here is discarded by doWork, so failure and retry values only end this
     * method early.
     */
    private fun loadArtwork(): Result {
        val mediaId = inputData.getLong(MEDIA_ID, 0L)
        // Zero is the default from getLong when the input key is absent, so it means no id was
        // supplied.
        if (mediaId == 0L) return Result.failure()

        val song = NGMediaStore.Domain(applicationContext).getItem(mediaId) ?: return Result.failure()
        var artData: ByteArray? = null
        var errorCount = 0
        var retryCount = 0
        // When the song has no uri, the loop sleeps 3, 6 and 9 seconds on its first three passes.
        // On the fourth pass retryCount reaches 4 and the method returns retry.
        while (true) {
            val embedded = song.uri
            if (embedded != null) {
                retryLoop@
                while (true) {
                    if (isStopped) return Result.success()
                    try {
                        artData = embedded?.let { ArtworkUtils.ArtworkFetcher.extractEmbeddedPicture(applicationContext, it.first, it.second) }
                        break@retryLoop
                    } catch (e: Exception) {
                        Logger.error(TAG, "embedded image error mediaId=$mediaId", e)
                        // Retry on 4XX errors with a longer backoff
                        if (e.message?.contains("4XX") == true) {
                            // errorCount is shared by the 4XX branch and the I/O/5XX branch, and
                            // errors are sorted only by substrings of the message. For example,
                            // three 4XX failures sleep 2, 4 and 6 minutes, and a fourth failure
                            // returns retry.
                            if (++errorCount > 3) {
                                return Result.retry()
                            }

                            // 2 min, 4 min, 6 min
                            SystemClock.sleep(errorCount * 2 * 60000L)
                        } else if (e.message?.contains("I/O error") == true ||
                            e.message?.contains("5XX") == true
                        ) {
                            if (++errorCount > 3) {
                                return Result.retry()
                            }

                            // 3 sec, 6 sec, 9 sec
                            SystemClock.sleep(errorCount * 3000L)
                        } else {
                            // Any exception whose message matches neither group ends the attempt
                            // at once, without sleeping.
                            return Result.retry()
                        }
                    }
                }
                // Reached only after a call that did not throw, but artData can still be null if
                // the extractor returned null.
                break
            } else {
                if (isStopped) return Result.success()
                // 3 sec, 6 sec, 9 sec
                if (++retryCount > 3) return Result.retry()
                SystemClock.sleep(retryCount * 3000L)
            }
        }

        if (artData == null) {
            Logger.debug(TAG, "mediaId=$mediaId no artwork")
        } else {
            val dao = MediaDatabase.getInstance(applicationContext).songDao()

            // 1 compute hash for artwork
            val hash = CryptoUtils.hashToHex(artData)

            // 2 if found hash, get existing artwork id
            var id = if (hash != null) {
                MediaDatabase.getInstance(applicationContext).artworkDao().findIdBySignature(hash)
            } else {
                null
            }

            // 3 otherwise write file and create artwork
            if (id == null) {
                // The file location is derived from the value that getSignature returns for this
                // media id.
                val artworkPath = dao.getSignature(mediaId)
                val artworkFile = ArtworkUtils.ArtworkFetcher.getArtworkFile(applicationContext, artworkPath)
                val artwork = ArtworkUtils.ArtworkFetcher.saveArtwork(applicationContext, artData, artworkFile)
                // If the save did not succeed, id stays null and neither the song nor the album is
                // changed.
                if (artwork.isSaved()) {
                    id = ArtworkUtils.ArtworkFetcher.insertArtworkRecord(
                        context = applicationContext,
                        path = artworkFile.path,
                        vibrantColor = artwork.getSize(),
                        signature = hash
                    )
                }
            }

            if (id != null) {
                // 4 assign artwork to media
                dao.updateArtwork(mediaId, id)

                // 5 update album artwork
                val updated = dao.getMediaById(mediaId).albumId
                MediaDatabase.getInstance(applicationContext).albumDao().updateAlbumArtwork(updated, id)

                Logger.debug(TAG, "mediaId=$mediaId artworkId=$id")
            }
        }

        return Result.success()
    }

    companion object {
        private val TAG = "EmbeddedImageWorker"

        private val MEDIA_ID = "mediaId"
        /**
         * With skipConstraints false, the job needs any connection when the download-artwork
         * setting is on, and an unmetered one when it is off.
         */
        fun enqueue(context: Context, mediaId: Long, skipConstraints: Boolean = false) {
            val builder = OneTimeWorkRequest.Builder(EmbeddedImageWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putLong(MEDIA_ID, mediaId).build()
                )

            if (!skipConstraints) {
                val networkType =
                    if (SettingsUtils.getDownloadArtwork(context)) NetworkType.CONNECTED else NetworkType.UNMETERED
                builder.setConstraints(
                    Constraints.Builder().setRequiredNetworkType(networkType).build()
                )
            }

            val request: OneTimeWorkRequest = builder.build()

            // APPEND chains this request after any unfinished work with the same name, so jobs for
            // different songs run one after another. The returned result is read but not awaited.
            WorkManager.getInstance(context).enqueueUniqueWork(
                TAG,
                ExistingWorkPolicy.APPEND,
                request
            ).result
        }

        fun enqueueAll(context: Context) {
            // The query and the enqueueing run on the background dispatcher. Only the toast runs
            // back on the main dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                val songCount = withContext(AppDispatchers.background()) {
                    val listSongs = MediaDatabase.getInstance(context).songDao().getIdsWithFlags(1L)
                    listSongs.forEach {
                        enqueue(context, it, false)
                    }

                    listSongs.size
                }
                val text = context.getString(R.string.scheduled_artwork_for_songs, songCount)
                ListUtils.showToast(context, text, Toast.LENGTH_SHORT)
            }
        }
    }
}
