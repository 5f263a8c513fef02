package unnamed

import com.valreVel.db.MediaDatabase
import com.valreVel.db.SongsViewModel

/**
 * The songs of the album whose id is hierarchy[1], ordered by track number.
 */
internal suspend fun AudioBrowserHelper.fetchTracks(
    hierarchy: Array<String>,
): List<Song> {
    val songDao = MediaDatabase.getInstance(context).songDao()
    // build query
    val queryBuilder = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
        // Expects hierarchy[1] to parse as a Long album id, otherwise this throws.
        albumId = hierarchy[1].toLong()
        orderBy = "TrackNumber ASC"
    }
    return songDao.getMediaByQuery(SongsViewModel.buildSongsQuery(queryBuilder))
}
