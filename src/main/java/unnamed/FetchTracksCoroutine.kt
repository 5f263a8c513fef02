package unnamed

import com.valreVel.db.MediaDatabase

/**
 * Same album query as fetchAlbumItemsById, ordered by track number.
 */
internal suspend fun AudioPlayerHelper.fetchTracks(
    hierarchy: Array<String>,
): List<GenreItem> {
    val songDao = MediaDatabase.getInstance(context).genreDao()
    // build query
    val queryBuilder = QueryArgs().apply {
        offlineOnly = AppPreferences.getDownloadedOnly(context)
        // Expects hierarchy[1] to parse as a Long album id, otherwise this throws.
        albumId = hierarchy[1].toLong()
        orderBy = "TrackNumber ASC"
    }
    return songDao.querySongs(GenreDao.query(queryBuilder))
}
