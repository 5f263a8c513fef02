/*
 * Shows the artist library as a paged, selectable list or grid. onActivityCreated takes the
 * activity-scoped ArtistViewModel, moves the paged-artists observer onto the view lifecycle, and
 * pushes the filter, sort key and track-artists flag into its query. updateMultiSelect changes
 * that flag later through the same configure call. The flag is kept in the fragment arguments and
 * also picks the content URI handed to openMedia when a row is selected.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.valreVel.cloudPlayer.App
import com.valreVel.providers.NGMediaStore

class ArtistsFragment : MediaListFragment<ArtistModel, ArtistsFragment.ArtistViewHolder, ArtistViewModel>() {
    /**
     * A showDetails of true means list rows with a second text line; false hides that line for
     * grid cells.
     */
    class ArtistViewHolder(parent: ViewGroup, showDetails: Boolean) : ItemViewHolder<ArtistModel>(parent, showDetails) {
        private val showDetails: Boolean

        init {
            this.showDetails = showDetails
            if (!showDetails) {
                line2View.visibility = View.GONE
            }
        }

        override fun clearArtwork() {
            // The placeholder artwork follows the layout, so list rows and grid cells each get
            // their own default size.
            setArtwork(if (showDetails) ArtworkCache.getInstance().getDefaultListArtwork() else ArtworkCache.getInstance().getDefaultGridArtwork())
        }

        override fun setItem(item: ArtistModel?) {
            super.setItem(item)
            val context = itemView.context.applicationContext
            var name: String? = item?.getArtist()?.getName()
            // The provider's "<unknown>" marker is replaced by a localized label, fetched once
            // through the application context and then reused by every holder.
            if ("<unknown>" == name) {
                if (cachedUnknownLabel == null) cachedUnknownLabel = context.getString(R.string.unknown_artist_name)
                name = cachedUnknownLabel
            }
            line1View.text = name
            if (showDetails) {
                // A null item clears the second line, so a recycled row does not keep its old
                // counts.
                if (item == null) line2View.text = null
                if (item != null) {
                    val albumCount: Int? = item.getAlbumCount()
                    if (albumCount != null) {
                        // The plural form is chosen by the count, and String.format then inserts
                        // the same count into that form.
                        val albumCountTxt: String = String.format(context.resources.getQuantityString(R.plurals.Nalbums, albumCount), albumCount)
                        line2View.text = albumCountTxt
                    }
                }
                // When both counts are present the song count follows the album count in
                // parentheses, as on the composer rows.
                if (item != null) {
                    val songCount: Int? = item.getMediaCount()
                    if (songCount != null) {
                        val songCountTxt: String = String.format(context.resources.getQuantityString(R.plurals.Nsongs, songCount), songCount)
                        line2View.text = if (item.getAlbumCount() != null) "${line2View.text} ($songCountTxt)" else songCountTxt
                    }
                }
            }
            loadArtwork(item?.getArtworkLocalPath())
        }

        companion object {
            /**
             * This label is shared across all ArtistViewHolder instances.
             */
            private var cachedUnknownLabel: String? = null
        }
    }

    /**
     * Set from outside through setSelectionListener and exposed as itemClickListener. It stays
     * null until someone sets it.
     */
    private var selectionListener: ((ArtistModel) -> Unit)? = null

    /**
     * The row's id is opened against the current contentUri, so the same selection resolves under
     * either the track-artist URI or the album-artist URI, depending on the argument flag.
     */
    private val onItemSelect: (ArtistModel) -> Unit = { item: ArtistModel -> openMedia(this.contentUri, item.getId(), item.getArtist().getName(), null, item.getFlags()) }

    override val titleQuantityResId: Int get() {
        return R.plurals.Nartists
    }

    override val isListView: Boolean get() {
        return App.settings.isArtistsListView
    }

    override fun onSelectionModeChanged(isSelection: Boolean) {
        // The passed value is written to the shared artists list-view setting, which isListView
        // reads back.
        App.settings.isArtistsListView = isSelection
    }

    val recyclerBottom: Boolean
        get() = getArgBoolean(QUERY_TRACK_ARTISTS) ?: false

    fun updateMultiSelect(artistsTrackArtists: Boolean) {
        // The flag is stored first so it is kept even before an activity is attached. The view
        // model is configured only when one is attached; otherwise onActivityCreated applies the
        // stored flag later.
        setArgBoolean(QUERY_TRACK_ARTISTS, artistsTrackArtists)
        if (activity == null) return
        viewModel.configure { setQueryTrackArtists(artistsTrackArtists) }
    }

    override val filterKey: String get() {
        // The sort order and the reverse flag are combined into the ORDER BY string by
        // ArtistViewModel.buildSortOrder.
        return ArtistViewModel.Companion.buildSortOrder(Pair(sortOrder, sortReverse))
    }

    fun setSelectionListener(selectionListener: ((ArtistModel) -> Unit)?) {
        this.selectionListener = selectionListener
    }

    override val itemClickListener: ((ArtistModel) -> Unit)? get() {
        return selectionListener
    }

    override val itemSelectListener: (ArtistModel) -> Unit get() {
        return onItemSelect
    }

    override val contentUri: Uri get() {
        // True selects the Artist CONTENT_URI, and false selects albumArtistsUri.
        return if (recyclerBottom) NGMediaStore.Artist.CONTENT_URI else NGMediaStore.Artist.albumArtistsUri
    }

    // Prefixes the given key with this list's name
    override fun readPref(name: String): String {
        return "Artists" + name
    }

    override fun createAdapter(): SelectableAdapter<ArtistModel, ArtistViewHolder> {
        return ArtistsAdapter(IdentifiableDiffCallback())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to the activity. Observers registered with the activity as
        // owner are removed before pagedObserver is attached to the view lifecycle.
        viewModel = ViewModelProviders.of(activity as FragmentActivity).get(ArtistViewModel::class.java)
        viewModel.getPagedArtists().removeObservers(activity as LifecycleOwner)
        viewModel.getPagedArtists().observe(viewLifecycleOwner, pagedObserver)
        // Query, order and track-artists flag are set together in one configure block from the
        // fragment's current state.
        viewModel.configure { val queryArgs = this
            queryArgs.setQuery(this@ArtistsFragment.filter)
            queryArgs.setOrderBy(this@ArtistsFragment.filterKey)
            queryArgs.setQueryTrackArtists(recyclerBottom)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.artists_filter, menu)
    }

    override fun getSortMenuResId(): Int {
        return R.menu.artists_sort
    }

    companion object {
        /**
         * Argument key under which the track-artists flag is stored in the fragment's arguments.
         */
        private val QUERY_TRACK_ARTISTS = "QueryTrackArtists"
    }
}
