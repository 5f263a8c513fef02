package unnamed

import com.valreVel.db.MediaDatabase

internal suspend fun AudioPlayerHelper.fetchCollectionItems(): List<CollectionItem> {
    val collectionDao = MediaDatabase.getInstance(context).searchDao()
    val songDao = MediaDatabase.getInstance(context).genreDao()
    val mediaDao = MediaDatabase.getInstance(context).infoDao()
    // build query
    val queryBuilder = QueryArgs().apply {
        offlineOnly = AppPreferences.getDownloadedOnly(context)
        orderBy = CollectionViewModel.sortOrder()
    }
    // Sort order follows the collection screen and respects the downloaded-only preference.
    val collection = collectionDao.queryCollections(SearchDao.buildCollectionQuery(queryBuilder))
    collection.forEach {
        // Negative ids mark built-in collections that resolve through the song DAO; any other id
        // loads its own media summary.
        val media = when (it.id) {
            -2L -> songDao.getMediaItem(GenreDao.specialId)
            -3L -> songDao.allSongs
            -4L -> songDao.allSongsSorted
            else -> mediaDao.getMediaSummary(it.id)
        }
        it.item = media
    }
    return collection
}
