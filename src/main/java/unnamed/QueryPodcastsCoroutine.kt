/*
 * Reads subscribed podcasts from the podcast content provider, sorted by title without regard to
 * case, and returns pairs of podcast id and a two-string array holding the title and an
 * episode-count label. A null cursor or any exception returns the list built so far, which may be
 * empty, and the cursor is closed in a finally block.
 */
package unnamed

import android.provider.BaseColumns
import com.valreVel.providers.NGPodcastStore

//Pair<Podcast ID,<Podcast Title,Episode Count>>

internal suspend fun queryPodcasts(helper: AudioBrowserHelper): List<Pair<Long, Array<String>>> {

    val list = ArrayList<Pair<Long, Array<String>>>()
    try {
        val cursor =
            helper.context.contentResolver.query(
                NGPodcastStore.Podcasts.getSubscribedPodcastsUri(),
                arrayOf(
                    BaseColumns._ID,
                    "FullTitle",
                    "EpisodeCount",
                    "UnlistenedCount",
                    "ArtworkPath"
                ),
                null,
                null,
                "FullTitle COLLATE NOCASE"
            ) ?: return list
        try {
            while (cursor.moveToNext()) {
                var id = cursor.getLong(0)
                var title = cursor.getString(1)

                val episodeCount = cursor.getInt(2)
                val unlistenedCount = cursor.getInt(3)
                val artworkPath = cursor.getInt(4)

                val resources = helper.context.resources
                // The count picks the plural form and also fills the format argument.
                var episodes = resources.getQuantityString(
                    R.plurals.episodes,
                    episodeCount, episodeCount
                )
                // With unlistenedCount 3 and episodeCount 10, the label becomes "<label for 10>
                // (<new label for 3>)"; a count of 0 leaves it unchanged.
                if (unlistenedCount > 0)
                    episodes = String.format(
                        "%s (%s)", episodes,
                        resources.getQuantityString(
                            R.plurals.new_episodes,
                            unlistenedCount, unlistenedCount
                        )
                    )

                list.add(Pair(id, arrayOf(title, episodes)))
            }
        } finally {
            IoUtils.closeQuietly(cursor)
        }
    } catch (e: Exception) {
        Logger.error("AudioPlayerHelper", "error getting podcast list", e)
    }
    return list
}
