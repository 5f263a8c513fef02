/*
 * Turns subscribed podcasts into browsable items: queryPodcasts runs on the IO dispatcher, and
 * each pair becomes an item whose id joins "__PODCASTS__" with the podcast id.
 */
package unnamed

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaDescriptionCompat
import kotlinx.coroutines.withContext

internal suspend fun AudioBrowserHelper.loadPodcasts(
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
){
    val podcasts = withContext(AppDispatchers.io()) { queryPodcasts(this@loadPodcasts) }
    // The title is the first string of the pair and the subtitle is the last, the episode-count
    // label that queryPodcasts builds.
    result.sendResult(podcasts.map { podcast ->
        val builder = MediaDescriptionCompat.Builder()
            .setMediaId(PathKeys.joinPath("__PODCASTS__", podcast.first.toString()))
            .setTitle(podcast.second.first())
            .setSubtitle(podcast.second.last())

        MediaBrowserCompat.MediaItem(
            builder.build(),
            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
    })
}
