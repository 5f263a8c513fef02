/*
 * Serves a media browser tree to allowed clients: onGetRoot checks the caller and returns the root
 * id with content-style extras, onLoadChildren turns a parent media id into a list of MediaItems,
 * and onSearch runs text queries over albums, artists and playlists. Root children are built
 * synchronously from enabled-screen settings, while every other handled branch detaches the result
 * and sends it later from a coroutine launched on the main dispatcher. The companion's load
 * functions switch to a background dispatcher for the queries. Its build functions turn model rows
 * into MediaItems whose media ids, made with PathKeys.join, come back later as parentMediaId
 * values.
 */
package unnamed

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.util.Base64
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result
import com.valreVel.cloudPlayer.MetadataService
import com.valreVel.providers.NGMediaStore
import com.valreVel.providers.NGPodcastStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioBrowserHelper(val context: Context) {

    /**
     * Only onGetRoot consults this; it checks the package name and uid against the allowed-callers
     * XML resource.
     */
    private val validator = CallerValidator(this.context, R.xml.allowed_callers)

    fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): BrowserRoot? {
        // Returning null refuses the connection for a caller the validator rejects, so no root id
        // is handed out.
        return if(this.validator.isCallerAllowed(clientPackageName, clientUid)) {
            // Root-level extras advertise search and content-style support; the two hints of 1 ask
            // for list layout for browsable and playable children unless an item sets its own hint
            // in its extras, as the grid root items do.
            val extras = Bundle().also {
                it.putBoolean("android.media.browse.SEARCH_SUPPORTED", true)

                it.putBoolean(
                    "android.media.browse.CONTENT_STYLE_SUPPORTED",
                    true
                )

                // 1 = list style
                it.putInt(
                    "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    1
                )

                it.putInt(
                    "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                    1
                )
            }

            // __ROOT__ is the id onLoadChildren later receives for the top level.
            BrowserRoot("__ROOT__", extras)
        } else {
            null
        }
    }

    fun onLoadChildren(
        app: Application,
        parentMediaId: String,
        result: Result<List<MediaItem>>,
    ) {
        // Computed once before dispatch, even for branches that never use it, so every icon in one
        // response asks for the same size.
        val artworkSize = MetadataService.getMediumArtworkSize(this.context)
        // Exact ids are matched before the prefix checks in else, so a bare __PODCASTS__ lists
        // podcasts while a longer id starting with it lists episodes. __RADIO__ and __FOLDERS__
        // have no exact branch and always go through the prefix path.
        when (parentMediaId) {
            "__BY_ALBUM__" -> {
                // detach must be called before onLoadChildren returns; it lets sendResult be
                // called later from the coroutine instead of during this call.
                result.detach()
                GlobalScope.launch(Dispatchers.Main) {
                    result.sendResult(loadAlbums(this@AudioBrowserHelper.context))
                }
            }
            "__BY_ARTIST__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Main) {
                    result.sendResult(loadArtists(this@AudioBrowserHelper.context))
                }
            }
            "__BY_PLAYLIST__" -> {
                // Unlike the album, artist and genre branches, the playlist loader receives result
                // and artworkSize and sends the result itself.
                result.detach()
                GlobalScope.launch(Dispatchers.Main) {
                    this@AudioBrowserHelper.loadMediaItems(result, artworkSize)
                }
            }
            "__BY_GENRE__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Main) {
                    result.sendResult(loadGenres(this@AudioBrowserHelper.context))
                }
            }
            "__PODCASTS__" -> {
                result.detach()
                GlobalScope.launch(Dispatchers.Main) {
                    this@AudioBrowserHelper.loadPodcasts(result)
                }
            }
            "__ROOT__" -> {
                // Root entries appear in this fixed order, each only if its screen is enabled in
                // settings.
                val enabledScreens = SettingsUtils.getEnabledScreens(this.context)
                val rootItems = mutableListOf<RootItem>()

                if (enabledScreens.contains("radio")) {
                    rootItems.add(RootItem("__RADIO__", R.string.label_radio))
                }
                // Podcasts also need subscriptions: the entry is added only when countMatches on
                // the subscribed-podcasts URI returns more than zero, so with none it stays hidden
                // even when the screen is enabled.
                if (enabledScreens.contains("podcasts") &&
                    ContentUtils.countMatches(this.context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), null, null) > 0) {
                    rootItems.add(RootItem("__PODCASTS__", R.string.label_podcasts))
                }
                if (enabledScreens.contains("playlists")) {
                    rootItems.add(RootItem("__BY_PLAYLIST__", R.string.label_playlists, true))
                }
                if (enabledScreens.contains("folders")) {
                    rootItems.add(RootItem("__FOLDERS__", R.string.label_folders))
                }
                if (enabledScreens.contains("genres")) {
                    rootItems.add(RootItem("__BY_GENRE__", R.string.label_genres))
                }
                if (enabledScreens.contains("albums")) {
                    rootItems.add(RootItem("__BY_ALBUM__", R.string.label_albums, true))
                }
                if (enabledScreens.contains("artists")) {
                    rootItems.add(RootItem("__BY_ARTIST__", R.string.label_artists, true))
                }

                // Every root entry is browsable; those marked gridStyle get their own browsable
                // hint of 2, replacing the list hint from onGetRoot for their children.
                val mediaItems = rootItems.map {
                    MediaItem(MediaDescriptionCompat.Builder()
                        .setMediaId(it.mediaId)
                        .setTitle(this.context.getString(it.titleResId))
                        .also { builder ->
                            if(it.gridStyle) {
                                val extras = Bundle().also { bundle ->
                                    // 2 = grid style
                                    bundle.putInt(
                                        "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                                        2,
                                    )
                                }

                                builder.setExtras(extras)
                            }
                        }
                        .build(), MediaItem.FLAG_BROWSABLE)
                }

                // Sent directly without detach because the list is already complete.
                result.sendResult(mediaItems)
            }
            else -> {
                // Split once here and passed to the podcast, folder, genre, artist and album
                // loaders; the radio branch reads its second segment instead.
                val id = PathKeys.splitPath(parentMediaId)
                when {
                    parentMediaId.startsWith("__RADIO__") -> {
                        result.detach()
                        // The country travels as URL-safe Base64 of UTF-8 text so it can sit
                        // inside a path segment; when getSecondSegment returns null, country stays
                        // null and loadRadioItems receives null.
                        val secondSegment = PathKeys.getSecondSegment(parentMediaId)
                        val country = secondSegment?.let {
                            val data = Base64.decode(it, Base64.URL_SAFE)
                            String(data, Charsets.UTF_8)
                        }

                        GlobalScope.launch(Dispatchers.Main) {
                            this@AudioBrowserHelper.loadRadioItems(country, result)
                        }
                    }
                    parentMediaId.startsWith("__PODCASTS__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Main) {
                            PodcastEpisodesLoadTask(this@AudioBrowserHelper, id, result).run()
                        }
                    }
                    parentMediaId.startsWith("__FOLDERS__") -> {
                        result.detach()
                        val folderId = PathKeys.getSecondSegment(parentMediaId)

                        // Folder queries follow the downloaded-only setting; when no second
                        // segment is returned, folderId stays null.
                        val queryArgs = QueryArgs().also {
                            it.offlineOnly = SettingsUtils.getDownloadedOnly(this.context)
                            it.folderId = folderId?.toLong()
                        }

                        GlobalScope.launch(Dispatchers.Main) {
                            loadChildrenCoroutine(this@AudioBrowserHelper, queryArgs, result, id, artworkSize)
                        }
                    }
                    parentMediaId.startsWith("__BY_GENRE__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Main) {
                            loadAlbumItemsCoroutine(this@AudioBrowserHelper, id, result, artworkSize)
                        }
                    }
                    parentMediaId.startsWith("__BY_ARTIST__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Main) {
                            this@AudioBrowserHelper.loadEpisodes(id, result, artworkSize)
                        }
                    }
                    parentMediaId.startsWith("__BY_ALBUM__") -> {
                        result.detach()
                        GlobalScope.launch(Dispatchers.Main) {
                            this@AudioBrowserHelper.loadTracks(id, result, artworkSize)
                        }
                    }
                }
            }
        }
    }

    fun onSearch(
        query: String,
        extras: Bundle?,
        result: Result<List<MediaItem>>
    ) {
        Logger.log("AudioPlayerHelper", "onSearch: $query")

        // Detached before launching so the three lookups can finish after onSearch returns.
        result.detach()
        GlobalScope.launch(Dispatchers.Main) {
            val albums = loadAlbums(this@AudioBrowserHelper.context, query)
            val artists = loadArtists(this@AudioBrowserHelper.context, query)
            val playlists = loadPlaylists(this@AudioBrowserHelper.context, query)

            // Results are concatenated in the order albums, artists, playlists; the alias path
            // below runs only when all three lookups come back empty.
            if(albums.isNotEmpty() || artists.isNotEmpty() || playlists.isNotEmpty()) {
                result.sendResult(albums + artists + playlists)
            } else {
                // The query is lowercased with the default locale before the alias lookup, so
                // different capitalizations of the same text match one key; without an alias the
                // empty combined list is sent.
                val aliasedQuery = aliases[query.lowercase(Locale.getDefault())]
                if(aliasedQuery == null) {
                    result.sendResult(albums + artists + playlists)
                } else {
                    val aliasedAlbums = loadAlbums(this@AudioBrowserHelper.context, aliasedQuery)
                    val aliasedArtists = loadArtists(this@AudioBrowserHelper.context, aliasedQuery)
                    val aliasedPlaylists = loadPlaylists(this@AudioBrowserHelper.context, aliasedQuery)
                    result.sendResult(aliasedAlbums + aliasedArtists + aliasedPlaylists)
                }
            }
        }
    }

    /**
     * Describes one root entry: the media id onLoadChildren later matches, the string resource for
     * its title, and whether its children use grid style.
     */
    data class RootItem(val mediaId: String, val titleResId: Int, val gridStyle: Boolean = false)

    companion object {
        // Alternative spellings searched when a query finds nothing
        private val aliases = mapOf(
            "odessa" to "odesza",
        )

        internal fun buildResourceUri(context: Context, resId: Int): Uri {
            val res = context.resources
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build()
        }

        /**
         * Builds a playable song item whose media id joins the song id with the given ids, keeping
         * the path of the containing list attached. An optional group title is sent as a
         * group-title hint so hosts can show section headers.
         */
        internal fun buildFolderItem(song : Song, ids : Array<String>, localUri : Uri, artworkSize : Int, groupTitle : String? = null) : MediaItem {
            val builder = MediaDescriptionCompat.Builder()
                .setMediaId(PathKeys.join(song.id.toString(), *ids))
                .setTitle(song.title)
                .setSubtitle(song.artistName)
                .setIconUri(
                    song.artworkPath?.let {
                        // With artworkPath "a" and artworkSize 300 the icon is fileUri + "a-300";
                        // with no path, localUri is used.
                        Uri.parse(NGMediaStore.fileUri + it + "-" + artworkSize)
                    } ?: localUri,
                )

            if(groupTitle != null) {
                val extras = Bundle().also {
                    it.putString(
                        "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                        groupTitle,
                    )
                }

                builder.setExtras(extras)
            }

            return MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE)
        }

        /**
         * Builds a browsable album item whose id joins __BY_ALBUM__ and the album id, the form the
         * __BY_ALBUM__ prefix branch of onLoadChildren splits to load tracks. The "<unknown>"
         * placeholder is replaced by localized text for album and artist names.
         */
        internal fun buildAlbumItem(context : Context, item : AlbumModel, localUri : Uri, artworkSize: Int, groupTitle : String? = null) : MediaItem {
            val builder = MediaDescriptionCompat.Builder()
                .setMediaId(PathKeys.join(null, "__BY_ALBUM__", item.id.toString()))
                .setTitle(if (item.album.name == "<unknown>") context.getString(R.string.unknown_album) else item.album.name)
                .setSubtitle(if (item.artistName == "<unknown>") context.getString(R.string.unknown_artist) else item.artistName)
                .setIconUri(
                    item.album.artworkId?.let {
                        Uri.parse(NGMediaStore.fileUri + it + "-" + artworkSize)
                    } ?: localUri,
                )

            // Extras are created only when needed: pinned == true (null counts as not pinned) adds
            // download status 2, and a group title adds its hint; with neither, no extras are set.
            var extras : Bundle? = null

            if(item.pinned == true) {
                extras = Bundle().also { bundle ->
                    // 2 = downloaded
                    bundle.putLong(
                        "android.media.extra.DOWNLOAD_STATUS",
                        2L,
                    )
                }
            }

            if(groupTitle != null) {
                if(extras == null) {
                    extras = Bundle()
                }

                extras.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupTitle,
                )
            }

            if(extras != null) {
                builder.setExtras(extras)
            }

            return MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE)
        }

        /**
         * Unlike albums, artist items always carry extras, because the grid browsable hint of 2 is
         * set unconditionally; pinned status and group title are added to the same bundle.
         */
        internal fun buildArtistItem(context : Context, item : ArtistModel, localUri : Uri, artworkSize: Int, groupTitle : String? = null) : MediaItem {
            val builder = MediaDescriptionCompat.Builder()
                .setMediaId(PathKeys.join(null, "__BY_ARTIST__", item.id.toString()))
                .setTitle(if (item.artist.name == "<unknown>") context.getString(R.string.unknown_artist) else item.artist.name)
                .setIconUri(
                    item.artist.artworkId?.let {
                        Uri.parse(NGMediaStore.fileUri + it + "-" + artworkSize)
                    } ?: localUri,
                )

            val extras = Bundle().also {
                it.putInt(
                    "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    2,
                )
                if(item.pinned == true) {
                    it.putLong(
                        "android.media.extra.DOWNLOAD_STATUS",
                        2L,
                    )
                }
                if(groupTitle != null) {
                    it.putString(
                        "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                        groupTitle,
                    )
                }
            }

            builder.setExtras(extras)

            return MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE)
        }

        /**
         * Playlists are flagged playable rather than browsable; the id's first argument is "0"
         * where other builders pass null, and the subtitle is null when item.item is null.
         */
        internal fun buildPlaylistItem(context : Context, item : CollectionItem, localUri : Uri, artworkSize: Int) : MediaItem {
            val builder = MediaDescriptionCompat.Builder()
                .setMediaId(PathKeys.join("0", "__BY_PLAYLIST__", item.id.toString()))
                .setTitle(item.collection.name)
                .setSubtitle(item.item?.describe(context))
                .setIconUri(
                    item.collection.artworkId?.let {
                        Uri.parse(NGMediaStore.fileUri + it + "-" + artworkSize)
                    } ?: localUri,
                )

            // Only a pinned collection gets extras, carrying download status 2.
            if(item.collection.pinned == true) {
                val extras = Bundle().also { bundle ->
                    bundle.putLong(
                        "android.media.extra.DOWNLOAD_STATUS",
                        2L,
                    )
                }

                builder.setExtras(extras)
            }

            return MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE)
        }

        /**
         * Each count both picks the plural form and fills the format, so with songCount 12 and
         * albumCount 3 the subtitle is the 12-song text followed by the 3-album text in
         * parentheses.
         */
        internal fun buildGenreItem(context : Context, item : GenreWithCounts) : MediaItem {
            val songCount = context.resources.getQuantityString(
                R.plurals.song_count,
                item.songCount,
                item.songCount
            )
            val albumCount = context.resources.getQuantityString(
                R.plurals.album_count,
                item.albumCount,
                item.albumCount
            )

            val builder = MediaDescriptionCompat.Builder()
                .setMediaId(PathKeys.join(null, "__BY_GENRE__", item.id.toString()))
                .setTitle(
                    if (item.genre.name == "<unknown>") context.getString(R.string.unknown_genre) else item.genre.name,
                )
                .setSubtitle("$songCount ($albumCount)")

            // Genre children are hinted as a grid with browsable hint 2.
            val extras = Bundle().also { bundle ->
                bundle.putInt(
                    "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    2,
                )
            }

            builder.setExtras(extras)

            return MediaItem(builder.build(), MediaItem.FLAG_BROWSABLE)
        }

        /**
         * Each loader moves the query to the background dispatcher and resumes on the caller's
         * dispatcher, which is Main for the launches above; query defaults to null for browsing
         * and onSearch passes the search text.
         */
        suspend fun loadPlaylists(context : Context, query : String? = null) : List<MediaItem> = withContext(AppDispatchers.background()) { getPlaylistsCoroutine(context, query) }

        suspend fun loadGenres(context : Context) : List<MediaItem> = withContext(AppDispatchers.background()) { getGenresCoroutine(context) }

        suspend fun loadAlbums(context : Context, query : String? = null) : List<MediaItem> = withContext(AppDispatchers.background()) { getAlbumsCoroutine(context, query) }

        suspend fun loadArtists(context : Context, query : String? = null) : List<MediaItem> = withContext(AppDispatchers.background()) { getArtistsCoroutine(context, query) }
    }
}
