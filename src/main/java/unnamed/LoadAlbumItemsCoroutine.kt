/*
 * Runs the album query on the IO dispatcher, filtered by the downloaded-only setting and the genre
 * id. Once withContext returns, it maps each album to an item and sends the whole list to the
 * browser result in one call.
 */
package unnamed

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.db.MediaDatabase
import kotlinx.coroutines.withContext

/** Sends the albums of one genre (hierarchy[1] is the genre id) as browsable items. */
internal suspend fun loadAlbumItemsCoroutine(
    helper: AudioBrowserHelper,
    hierarchy: Array<String>,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    artworkSize: Int,
) {
    val context = helper.context
    val albums = withContext(AppDispatchers.io()) {
        val queryArgs = QueryArgs().apply {
            offlineOnly = SettingsUtils.getDownloadedOnly(context)
            // toLong throws NumberFormatException on a non-numeric id, and hierarchy must hold at
            // least two entries.
            genreId = hierarchy[1].toLong()
        }
        MediaDatabase.getInstance(context).albumDao().getAlbumsForQuery(AlbumDao.queries.albumsQuery(queryArgs))
    }
    val defaultAlbumArt: Uri = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork)
    result.sendResult(albums.map { AudioBrowserHelper.buildAlbumItem(context, it, defaultAlbumArt, artworkSize) })
}
