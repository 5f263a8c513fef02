package unnamed

import com.valreVel.db.BaseViewModel
import com.valreVel.db.MediaDatabase

internal suspend fun AudioBrowserHelper.fetchAlbumItemsById(
    hierarchy: Array<String>,
): List<AlbumModel> {
    // Rows come back in album-name order, limited to downloaded media when that preference is
    // set.
    val albumDao = MediaDatabase.getInstance(context).albumDao()
    // build query
    val queryBuilder = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
        // hierarchy[1] must be a numeric artist id; a short path or non-numeric segment throws
        // here.
        artistId = hierarchy[1].toLong()
        orderBy = "Albums.SortName" + BaseViewModel.collateClause
    }
    return albumDao.getAlbumsForQuery(AlbumDao.queries.albumsQuery(queryBuilder))
}
