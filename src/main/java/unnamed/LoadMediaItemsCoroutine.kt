/*
 * Loads the collections on the IO dispatcher, each already carrying its media summary, and sends
 * them to result as playlist items built with the default artwork and artworkSize.
 */
package unnamed

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.withContext

internal suspend fun AudioBrowserHelper.loadMediaItems(
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    artworkSize: Int,
) {
    val playlists = withContext(AppDispatchers.io()) { fetchCollectionItems() }
    val defaultPlaylistArt: Uri = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork)
    result.sendResult(playlists.map { AudioBrowserHelper.buildPlaylistItem(context, it, defaultPlaylistArt, artworkSize) })
}
