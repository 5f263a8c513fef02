/*
 * Builds the MediaItem lists for the browse categories from the database. Each function puts the
 * downloaded-only setting and any search text into a QueryArgs, runs the matching DAO query built
 * from it, and maps each row to a MediaItem through AudioBrowserHelper. The playlist, album and
 * artist lists work out the default artwork URI and medium artwork size once per call and share
 * them across all rows.
 */
package unnamed

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import com.valreVel.cloudPlayer.MetadataService
import com.valreVel.db.MediaDatabase

/*
 * The category lists of the browse tree and of search: playlists, genres, albums and artists as
 * browse items, optionally filtered by a search query. They query the database on the calling
 * thread (AudioBrowserHelper's loaders switch to the background dispatcher first).
 */

internal fun getPlaylistsCoroutine(context: Context, query: String?): List<MediaItem> {
    val queryArgs = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
        this.query = query
        // Only playlists take an explicit sort order, the one CollectionViewModel's companion
        // reports at call time. The other lists leave ordering to QueryArgs and their query
        // builders.
        orderBy = CollectionViewModel.Companion.getSortOrder()
    }
    val collections = MediaDatabase.getInstance(context).collectionDao()
        .queryCollections(CollectionDao.COMPANION.buildCollectionQuery(queryArgs))
    // Worked out once before mapping and passed to every row, so the resource URI and artwork size
    // are resolved once per list rather than once per item.
    val defaultArt = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork)
    val artworkSize = MetadataService.getMediumArtworkSize(context)
    return collections.map { AudioBrowserHelper.buildPlaylistItem(context, it, defaultArt, artworkSize) }
}

/**
 * Genres take no search text: the list covers every genre and is narrowed only by the
 * downloaded-only setting.
 */
internal fun getGenresCoroutine(context: Context): List<MediaItem> {
    val queryArgs = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
    }
    val genres = MediaDatabase.getInstance(context).genreDao()
        .queryGenres(GenreDao.QUERY_BUILDER.genreQuery(queryArgs))
    return genres.map { AudioBrowserHelper.buildGenreItem(context, it) }
}

internal fun getAlbumsCoroutine(context: Context, query: String?): List<MediaItem> {
    val queryArgs = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
        this.query = query
    }
    val albums = MediaDatabase.getInstance(context).albumDao()
        .getAlbumsForQuery(AlbumDao.queries.albumsQuery(queryArgs))
    val defaultArt = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork)
    val artworkSize = MetadataService.getMediumArtworkSize(context)
    return albums.map { AudioBrowserHelper.buildAlbumItem(context, it, defaultArt, artworkSize) }
}

internal fun getArtistsCoroutine(context: Context, query: String?): List<MediaItem> {
    val queryArgs = QueryArgs().apply {
        offlineOnly = SettingsUtils.getDownloadedOnly(context)
        this.query = query
    }
    val artists = MediaDatabase.getInstance(context).artistDao()
        .getArtists(ArtistDao.instance.buildArtistQuery(queryArgs))
    val defaultArt = AudioBrowserHelper.buildResourceUri(context, R.drawable.default_artwork)
    val artworkSize = MetadataService.getMediumArtworkSize(context)
    return artists.map { AudioBrowserHelper.buildArtistItem(context, it, defaultArt, artworkSize) }
}
