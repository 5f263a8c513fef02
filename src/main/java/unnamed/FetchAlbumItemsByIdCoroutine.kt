package unnamed

import com.valreVel.db.MediaDatabase

internal suspend fun AudioPlayerHelper.fetchAlbumItemsById(
    hierarchy: Array<String>,
): List<AlbumModel> {
    // Rows come back in track-number order, limited to downloaded media when that preference is
    // set.
    val albumDao = MediaDatabase.getInstance(context).genreDao()
    // build query
    val queryBuilder = QueryArgs().apply {
        offlineOnly = AppPreferences.getDownloadedOnly(context)
        // hierarchy[1] must be a numeric album id; a short path or non-numeric segment throws
        // here.
        albumId = hierarchy[1].toLong()
        orderBy = "TrackNumber ASC"
    }
    return albumDao.querySongs(GenreDao.query(queryBuilder))
}
