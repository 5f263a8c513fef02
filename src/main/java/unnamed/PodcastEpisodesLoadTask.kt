/*
 * Loads a podcast's episode list on the background context and then delivers it to the waiting
 * media browser result.
 */
package unnamed

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.withContext

internal class PodcastEpisodesLoadTask (private val owner: AudioBrowserHelper,
                                        private val hierarchy: Array<String>,
                                        private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>){

    /**
     * The result is sent after withContext returns, back on the caller's context.
     */
    suspend fun run() {
        val items = withContext(backgroundContext()) {
            PodcastEpisodesLoader(owner, hierarchy).load()
        }
        result.sendResult(items)
    }
}
