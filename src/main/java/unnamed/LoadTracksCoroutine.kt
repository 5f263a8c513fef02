/*
 * Loads the songs of the album whose id is hierarchy[1] on the IO dispatcher, in track-number
 * order, and sends each to result as a folder item with the large default artwork.
 */
package unnamed

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.withContext

internal suspend fun AudioBrowserHelper.loadTracks(
    hierarchy: Array<String>,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    artworkSize: Int,
) {
    val tracks = withContext(AppDispatchers.io()) { fetchTracks(hierarchy) }
    val defaultTrackArt: Uri = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork_large)
    result.sendResult(tracks.map { AudioBrowserHelper.buildFolderItem(it, hierarchy, defaultTrackArt, artworkSize) })
}
