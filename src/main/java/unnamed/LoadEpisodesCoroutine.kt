/*
 * Loads the albums of the artist whose id is hierarchy[1] on the IO dispatcher, then turns each
 * into a browser item, passing the default artwork and artworkSize, and sends the list to result.
 */
package unnamed

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.withContext

internal suspend fun AudioBrowserHelper.loadEpisodes(
    hierarchy: Array<String>,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    artworkSize: Int,
) {
    val episodes = withContext(AppDispatchers.io()) { fetchAlbumItemsById(hierarchy) }
    val defaultAlbumArt: Uri = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork)
    result.sendResult(episodes.map { AudioBrowserHelper.buildAlbumItem(context, it, defaultAlbumArt, artworkSize) })
}
