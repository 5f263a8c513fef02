/*
 * Queries the collection rows in the collection view's sort order, limited to downloaded media
 * when that setting is on, and fills in each row's media summary in place before returning them.
 */
package unnamed

import com.valreVel.db.MediaDatabase

internal suspend fun AudioBrowserHelper.fetchCollectionItems(): List<CollectionItem> {
    val collectionDao = MediaDatabase.getInstance(context).collectionDao()
    val songDao = MediaDatabase.getInstance(context).songDao()
    val mediaDao = MediaDatabase.getInstance(context).collectionMediaDao()
    // build query
    val queryBuilder = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
        orderBy = CollectionViewModel.Companion.getSortOrder()
    }
    val collection = collectionDao.queryCollections(CollectionDao.COMPANION.buildCollectionQuery(queryBuilder))
    collection.forEach {
        // Ids -2, -3 and -4 take duration stats straight from the songs; for -2 the cutoff is now
        // minus 1000*60*60*24*14 ms, fourteen days.
        val media = when (it.id) {
            -2L -> songDao.getDurationStatsSince(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 14)
            -3L -> songDao.playedDurationStats
            -4L -> songDao.highRatedDurationStats
            else -> mediaDao.getMediaSummary(it.id)
        }
        it.item = media
    }
    return collection
}
