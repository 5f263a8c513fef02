/*
 * Shows the albums list or grid, scoped by optional composer, artist and genre ids. Those ids are
 * stored in the fragment arguments and fed into an AlbumsViewModel when the activity is created.
 * The fragment observes the ViewModel's paged album list with the inherited pagedObserver, and
 * AlbumsAdapter renders each album with AlbumViewHolder. Tapping an album opens it in the player
 * activity; selecting one opens it through the album content URI.
 */
package unnamed

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import com.valreVel.db.AlbumsViewModel
import kotlinx.coroutines.launch
import com.valreVel.cloudPlayer.App
import com.valreVel.providers.NGMediaStore

class AlbumsFragment: MediaListFragment<AlbumModel,
                                        AlbumsFragment.AlbumViewHolder,
                                        AlbumsViewModel>() {

    /**
     * Argument keys under which the optional filter ids are kept.
     */
    companion object {
        private var composerKey = "ComposerId"
        private var artistKey = "ArtistId"
        private var genreKey = "GenreId"
    }

    override val titleQuantityResId get() = R.plurals.n_albums

    override val isListView get() = App.settings.isAlbumsListView
    override fun onSelectionModeChanged(selectionModeEnabled: Boolean) {
        App.settings.isAlbumsListView = selectionModeEnabled
    }

    /**
     * The key is derived from both the current sort order and its reverse flag, so changing either
     * one yields a different key.
     */
    override val filterKey: String get() = AlbumsViewModel.orderBy(Pair(sortOrder, sortReverse))

    /**
     * These ids are read only in onActivityCreated, so set them before the fragment's activity is
     * created for them to reach the ViewModel.
     */
    fun getComposerId(): Long? = getArgLong(composerKey)
    fun setComposerId(id: Long?) { setArgLong(composerKey, id) }

    fun getArtistId(): Long? = getArgLong(artistKey)
    fun setArtistId(id: Long?) { setArgLong(artistKey, id) }

    fun getGenreId(): Long? = getArgLong(genreKey)
    fun setGenreId(id: Long?) { setArgLong(genreKey, id) }

    private var onItemClick: (AlbumModel) -> Unit = { item ->
        val activity = activity as? BasePlayerActivity

        if(activity != null) {
            launch {
                val artwork = item.artworkLocalPath
                activity.openAlbum(item.id,
                    item.album.name,
                    artwork?.let { "file://$it" })
            }
        }
    }

    /**
     * This replaces the default handler; itemClickListener reads the field on every access, so it
     * returns whichever callback was set last.
     */
    fun setOnItemClick(callback: (AlbumModel) -> Unit) {
        onItemClick = callback
    }

    /**
     * Selection opens the album under contentUri, passing its id, name and flags and no artwork.
     */
    private val onItemSelect: (AlbumModel) -> Unit = { it: AlbumModel ->
        openMedia(contentUri, it.id, it.album.name, null, it.flags)
    }

    override val itemClickListener get() = onItemClick
    override val itemSelectListener get() = onItemSelect

    override val contentUri: Uri get() = NGMediaStore.Album.CONTENT_URI
    /**
     * Prefixes the given name with "Albums", e.g. "Sort" becomes "AlbumsSort".
     */
    override fun readPref(name: String)  = "Albums" + name

    override fun createAdapter() = AlbumsAdapter(IdentifiableDiffCallback())

    class AlbumsAdapter(callback: DiffUtil.ItemCallback<AlbumModel>)
        : SelectableAdapter<AlbumModel, AlbumViewHolder>(callback, true) { // paged: AlbumsViewModel.albums is a PagedList

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            // The adapter's linear-layout state becomes the holder's showTrackCount flag, which
            // picks list or grid rendering.
            return bindListeners(AlbumViewHolder(parent, isLinearLayout()))
        }
    }

    /**
     * With showTrackCount true the holder renders a list row with a track count; otherwise it
     * renders a grid cell tinted with the artwork colour.
     */
    class AlbumViewHolder(parent: ViewGroup, private val showTrackCount: Boolean)
        : ItemViewHolder<AlbumModel>(parent, showTrackCount, false) {

        companion object {
            /**
             * These labels are shared by every holder and resolved from the application context
             * the first time an "<unknown>" value is seen.
             */
            private var unknownAlbumLabel: String? = null
            private var unknownArtistLabel: String? = null
        }

        override fun clearArtwork() {
            // The default artwork matches the layout, list or grid, so a cleared cell keeps the
            // right shape.
            val bitmap = if(showTrackCount)
                ArtworkCache.getInstance().getDefaultListArtwork()
            else
                ArtworkCache.getInstance().getDefaultGridArtwork()

            setArtwork(bitmap)
        }

        override fun setItem(item: AlbumModel?) {
            super.setItem(item)
            val context = itemView.context.applicationContext

            var name = item?.album?.name
            // The store reports missing album names as the literal "<unknown>", which is shown as
            // the localized label instead.
            if(name == "<unknown>") {
                if(unknownAlbumLabel == null) {
                    unknownAlbumLabel = context.getString(R.string.unknown_album)
                }
                name = unknownAlbumLabel
            }

            var subtitle = item?.artistName
            if(subtitle == "<unknown>") {
                if(unknownArtistLabel == null) {
                    unknownArtistLabel = context.getString(R.string.unknown_artist)
                }
                subtitle = unknownArtistLabel
            }

            line1View.text = name

            loadArtwork(item?.artworkLocalPath)

            if(showTrackCount) {
                // The n_tracks plural chosen for mediaCount is filled with that count and appended
                // to the artist in parentheses, e.g. a count of 12 gives "Artist (12 …)".
                if(item != null) {
                    val trackCount = item.mediaCount
                    val nTracksFormat = context.resources.getQuantityString(R.plurals.n_tracks, trackCount)
                    val nTracksStr = String.format(nTracksFormat, trackCount)
                    subtitle = String.format("%s (%s)", subtitle, nTracksStr)
                }
            } else {
                // Without artwork colour the cell uses black. Under a light theme the title gets a
                // darkened copy of the colour, or plain black, and the subtitle gets the raw
                // colour. Under a dark theme text colours are left unchanged.
                val color = item?.artworkVibrantColor ?: Color.BLACK

                if(!SettingsUtils.isDarkTheme(context)) {
                    line1View.setTextColor(if(color != Color.BLACK) ColorUtils.darkenDefault(color) else Color.BLACK)
                    line2View.setTextColor(color)
                }
            }
            line2View.text = subtitle
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity as BaseActivity
        // When the back stack is empty, both the ViewModel and the observer lifecycle are scoped
        // to the activity, so they are shared across fragments. Otherwise both belong to this
        // fragment.
        val isNested = activity.isBackStackEmpty()
        viewModel = if(isNested)
            ViewModelProviders.of(this.activity as FragmentActivity).get(AlbumsViewModel::class.java)
        else
            ViewModelProviders.of(this@AlbumsFragment).get(AlbumsViewModel::class.java)

        val lifecycleOwner = if(isNested) this.activity as LifecycleOwner else this@AlbumsFragment

        // Clears observers left on the same owner by an earlier call, so the paged observer is
        // attached only once.
        viewModel.albums.removeObservers(lifecycleOwner)
        viewModel.albums.observe(lifecycleOwner, pagedObserver)

        // Pushes the current text filter, sort key and the three argument ids into the ViewModel
        // in one configuration step.
        viewModel.configure {
            setQuery(this@AlbumsFragment.filter)
            setOrderBy(filterKey)
            setComposerId(this@AlbumsFragment.getComposerId())
            setArtistId(this@AlbumsFragment.getArtistId())
            setGenreId(this@AlbumsFragment.getGenreId())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.abs_albums_list, menu)
    }

    override fun getSortMenuResId(): Int = R.menu.options_albums_list
}
