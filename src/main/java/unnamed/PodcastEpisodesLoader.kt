/*
 * Builds the playable media items for one podcast, whose id is hierarchy[1], from the podcast
 * store's episodes, newest first. Each row becomes an item whose subtitle joins publication date,
 * duration and size with " · ". A non-null location marks the item as downloaded. Query errors and
 * a null cursor yield an empty list, while an error during iteration keeps the items built so far.
 */
package unnamed

import android.database.Cursor
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.text.format.DateUtils
import com.valreVel.providers.NGPodcastStore

internal class PodcastEpisodesLoader (private val owner: AudioBrowserHelper, private val hierarchy: Array<String>){

    fun load() : ArrayList<MediaBrowserCompat.MediaItem> {
        var cursor : Cursor?
        var items = ArrayList<MediaBrowserCompat.MediaItem>()
        try {
            // hierarchy needs at least two entries and a numeric second one. An index or
            // number-format exception is caught below and yields an empty list.
            val pid = hierarchy[1]
            // The projection order fixes the column indexes 0 to 5 read in the loop.
            cursor = owner.context.contentResolver.query(NGPodcastStore.Episodes.getPodcastEpisodesUri(pid.toLong()),
                arrayOf("_id",
                    "FullTitle",
                    "PublicationDate",
                    "Duration",
                    "Size",
                    "Location"),
                null, null,
                "PublicationDate DESC"
            )
        } catch (t: Exception) {
            Logger.error("AudioPlayerHelper", "error getting podcast episode list", t)
            return items
        }

        if(cursor == null)
            return items

        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val title = cursor.getString(1)
                var subtitle = ""
                val date = cursor.getLong(2)
                // A zero date adds nothing; otherwise it is shown with an abbreviated month and
                // without the year.
                if (date != 0L) {
                    subtitle = DateUtils.formatDateTime(owner.context, date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
                }
                val duration = cursor.getLong(3)
                if (duration > 0) {
                    // The endsWith check avoids doubling the separator, and an empty subtitle
                    // gets no leading " · ".
                    if (subtitle.isNotEmpty() && !subtitle.endsWith(" · ")) {
                        subtitle += " · "
                    }
                    // Episodes under an hour show whole minutes, e.g. 1,800,000 ms gives 30.
                    // Longer ones show elapsed time, e.g. 5,400,000 ms gives 5400 seconds,
                    // formatted as 1:30:00.
                    if (duration < 60 * 60 * 1000) {
                        subtitle += owner.context.getString(R.string.duration_minutes, duration / (60 * 1000))
                    } else {
                        subtitle += DateUtils.formatElapsedTime(duration / 1000)
                    }
                }
                val size = VersionUtils.formatSize(cursor.getLong(4))
                // A null size adds nothing to the subtitle.
                if (size != null) {
                    if (subtitle.isNotEmpty() && !subtitle.endsWith(" · ")) {
                        subtitle += " · "
                    }
                    subtitle += size
                }
                val location = cursor.getString(5)

                // The media id joins the episode id with the first two hierarchy entries, so a
                // later lookup can find the podcast again.
                val description = MediaDescriptionCompat.Builder()
                    .setMediaId(PathKeys.join(id.toString(), hierarchy[0], hierarchy[1]))
                    .setTitle(title)
                    .setSubtitle(subtitle)

                if (location != null) {
                    val extras = Bundle()
                    extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED)
                    description.setExtras(extras)
                }

                items.add(
                    MediaBrowserCompat.MediaItem(description.build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
                )
            }
        } catch (t: Exception) {
            Logger.error("AudioPlayerHelper", "error getting podcast episode list", t)
        } finally {
            // The cursor is closed whether the loop finishes or throws.
            IoUtils.close(cursor)
        }

        return items
    }

}
