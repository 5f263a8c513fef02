package unnamed

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import com.valreVel.db.MediaDatabase
import com.valreVel.db.SongsViewModel
import kotlinx.coroutines.withContext

/**
 * Sends the songs of one folder (the folder and offline filter are in queryArgs) as playable
 * items whose media ids carry the folder path, so that playing one plays the folder from it.
 */
internal suspend fun loadChildrenCoroutine(
    helper: AudioBrowserHelper,
    queryArgs: QueryArgs,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
    hierarchy: Array<String>,
    artworkSize: Int,
) {
    val songs = withContext(AppDispatchers.io()) {
        MediaDatabase.getInstance(helper.context).songDao()
            .getMediaByQuery(SongsViewModel.buildSongsQuery(queryArgs, true))
    }
    val defaultArt: Uri = AudioBrowserHelper.buildResourceUri(helper.context, R.drawable.default_artwork)
    result.sendResult(songs.map { AudioBrowserHelper.buildFolderItem(it, hierarchy, defaultArt, artworkSize) })
}
