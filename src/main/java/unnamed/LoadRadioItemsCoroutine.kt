/*
 * Fetches radio browse items on the IO dispatcher and turns them into browser items: audio entries
 * become playable, entries with a URL become browsable folders, and headers and non-audio entries
 * without a URL are dropped.
 */
package unnamed

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaDescriptionCompat
import android.text.TextUtils
import android.util.Base64
import kotlinx.coroutines.withContext

internal suspend fun AudioBrowserHelper.loadRadioItems(
    browseUrl: String?,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) {
    val items = withContext(AppDispatchers.io()){getRadioItems(browseUrl)}
    // A null list from a failed fetch is still answered, with an empty list.
    result.sendResult(items?.mapNotNull {
        if (it.isHeader)
            return@mapNotNull null

        if (!it.isAudio && it.URL == null)
            return@mapNotNull null

        // Audio items are keyed by guide_id; folders carry their URL Base64-encoded in the
        // URL-safe alphabet, which has no '/' or '+'.
        val mediaId =
            if (it.isAudio) PathKeys.join(it.guide_id, "__RADIO__")
            else PathKeys.joinPath(
                "__RADIO__",
                Base64.encodeToString(it.URL.toByteArray(), Base64.URL_SAFE))

        val builder = MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(it.text)
        val subtitle = it.subtext
        if (!TextUtils.isEmpty(subtitle))
            builder.setSubtitle(subtitle)
        if (!TextUtils.isEmpty(it.image))
            builder.setIconUri(Uri.parse(it.image))

        MediaBrowserCompat.MediaItem(builder.build(),
            if (it.isAudio)
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            else
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    } ?: emptyList())
}
