/*
 * Shows a paged list of songs, either all media or the members of one collection, and wires list
 * events to playback, reordering and opening a song. The collection, artist, genre and composer
 * ids live in the fragment arguments. onActivityCreated copies those ids, the filter text and a
 * sort clause from buildSortOrder into an AlbumViewModel and observes its paged list. When the
 * back stack is empty, the view model and its observer are scoped to the activity; otherwise they
 * are scoped to the fragment. A nonnegative collectionId enables selection, play-order sorting and
 * the playlist sort item.
 */
package unnamed

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.valreVel.db.BaseViewModel
import com.valreVel.providers.NGMediaStore
import java.util.Locale

private inline val layoutId6 get() = R.layout.fragment_recyclerview_fab

class NextGenSongsFragment : MediaListFragment<Song, NextGenSongsFragment.SongViewHolder, AlbumViewModel>() {

    /**
     * The adapter passes its isLinearLayout flag as artworkEnabled, so this flag picks the list
     * placeholder over the grid placeholder in clearArtwork.
     */
    class SongViewHolder(parent: ViewGroup, private val artworkEnabled: Boolean)
        : ItemViewHolder<Song>(parent, artworkEnabled) {

        companion object {
            /**
             * Shared by every holder: the localized string is looked up on the first song whose
             * artist is "<unknown>", and later rows reuse it.
             */
            private var unknownArtistLabel: String? = null
        }

        override fun clearArtwork() {
            val artworkCache = ArtworkCache.getInstance()
            val artworkDrawable =
                if (artworkEnabled)
                    artworkCache.defaultListArtwork
                else
                    artworkCache.defaultGridArtwork

            setArtwork(artworkDrawable)
        }

        /**
         * A null item sets both text lines to null and passes a null path to loadArtwork.
         */
        override fun setItem(item: Song?) {
            super.setItem(item)
            line1View.text = item?.title
            line2View.text =
                if (item?.artistName == "<unknown>") {
                    unknownArtistLabel =
                        unknownArtistLabel ?: itemView.context.getString(R.string.unknown_artist)
                    unknownArtistLabel
                } else {
                    item?.artistName
                }
            loadArtwork(item?.artworkPath)
        }
    }

    override var isListView = true
    override fun onSelectionModeChanged(value: Boolean) { isListView = value }
    override val titleQuantityResId get() = R.plurals.Nsongs

    /**
     * Does nothing when the fragment is detached or has no collection id; otherwise the database
     * move runs on a background dispatcher, off the calling thread.
     */
    private val moveHandler: (Int, Int) -> Unit = { fromPosition, toPosition ->
        activity?.applicationContext?.let { context ->
            collectionId?.let { id ->
                AppDispatchers.runInBackground(MoveSongAction(context, id, fromPosition, toPosition))
            }
        }
    }

    override var itemClickListener: ((Song) -> Unit)? = SongClickHandler(this)

    private val fabClickHandler = FabClickHandler(this)

    /**
     * Exposed as itemSelectListener; it opens the song under contentUri, so inside a collection
     * the collection's members URI is used.
     */
    private val songLongClickHandler: (Song) -> Unit = { song ->
        openMedia(
            contentUri,
            song.id,
            song.title,
            null,
            song.sortKey
        )
    }

    override val layoutId get() = layoutId6

    /**
     * For example, id 5 gives the members URI of collection 5; id -2 makes the let return null,
     * and a missing id does too, so both fall back to Media.CONTENT_URI.
     */
    override val contentUri
        get() = collectionId?.let { id ->
            if (id >= 0)
                NGMediaStore.Collection2.CollectionMembers.getMembersUri(id)
            else
                null
        } ?: NGMediaStore.Media.CONTENT_URI

    /**
     * For example, sortOrder 2 not reversed gives "Media.Year DESC, Media.SortTitle" followed by
     * the collate clause.
     */
    override val filterKey get() = buildSortOrder(sortOrder,sortReverse)

    /**
     * Ids are checked in the order collection, artist, genre, composer. With collection id 12 and
     * artist id 7 both set, name "Sort" gives "SongsSort-CollectionId-12". Locale.US keeps the
     * digits ASCII.
     */
    override fun readPref(name: String): String {
        var key = "Songs$name"
        // only the first argument that is set goes into the key
        for (argKey in arrayOf(collectionIdKey, artistIdKey, genreIdKey, composerIdKey)) {
            val id = getArgLong(argKey) ?: continue
            key += String.format(Locale.US, "-%s-%d", argKey, id)
            break
        }
        return key
    }

    override val onItemMoved get() = moveHandler
    override val itemSelectListener get() = songLongClickHandler

    override val refreshAction get() = fabClickHandler

    override fun createAdapter() = SongsAdapter(IdentifiableDiffCallback())

    /**
     * Any observers already tied to the owner are removed before observing again. With an
     * activity-scoped owner, this stops each recreated view from adding another observer to the
     * same list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val isBackStackEmpty = (activity as BaseActivity).isBackStackEmpty
        viewModel = if (isBackStackEmpty) {
            ViewModelProviders.of(activity as FragmentActivity).get(AlbumViewModel::class.java)
        } else {
            ViewModelProviders.of(this).get(AlbumViewModel::class.java)
        }

        // The lifecycle owner matches the view model's scope, so the observation lasts exactly as
        // long as the view model's holder.
        val owner: LifecycleOwner = if (isBackStackEmpty) activity as LifecycleOwner else this

        viewModel.pagedList.removeObservers(owner)
        viewModel.pagedList.observe(owner, pagedObserver)
        // Only the values current at this moment go into the view model; this method does not
        // forward later argument changes.
        viewModel.configure {
            query = filter
            orderBy = this@NextGenSongsFragment.filterKey
            genreId = this@NextGenSongsFragment.genreId
            artistId = this@NextGenSongsFragment.artistId
            composerId = this@NextGenSongsFragment.composerId
            collectionId = this@NextGenSongsFragment.collectionId
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.media_collection, menu)
    }

    override fun getSortMenuResId() = R.menu.musicitemlist_sort

    // the sort menu's items give buildSortOrder's sorting values, as on SongsFragment
    override fun sortFromMenuId(menuId: Int) = SongsFragment.SORTS.firstOrNull { it[0] == menuId }?.get(1) ?: defaultSort

    /**
     * A null menu does nothing. The playlist item is shown only for nonnegative collection ids,
     * the only case where getDefaultSort picks play order.
     */
    override fun updateSortMenu(menu: Menu?) {
        SongsFragment.SORTS.forEach { menu?.findItem(it[0])?.isChecked = it[1] == sortOrder }
        menu?.findItem(R.id.sort_playlist)?.isVisible =
            (collectionId ?: -1) >= 0
    }

    // a real collection sorts by play order, special negative ids by date added, play count or rating
    override fun getDefaultSort() =
        (collectionId ?: -1L).let { id ->
            when {
                // For example, collection 3 gives 10, which buildSortOrder turns into
                // "Collection_Media.PlayOrder" with no title key; -2 gives 6, which becomes
                // "Media.DateAdded DESC" plus the title key.
                id >= 0 -> 10
                id == -2L -> 6
                id == -3L -> 5
                id == -4L -> 4
                else -> super.getDefaultSort()
            }
        }

    val itemLayoutId get() = R.layout.top_level_media_row

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val genreIdKey = "GenreId"
        private val artistIdKey = "ArtistId"
        private val composerIdKey = "ComposerId"
        private val collectionIdKey = "CollectionId"

        // sort clause for a sorting value; most sortings add the title as secondary key
        fun buildSortOrder(sortType: Int, reverse: Boolean): String {
            // An unmapped value throws IllegalStateException, so every sorting value the menus can
            // produce needs a branch here.
            val sortOrder = when (sortType) {
                0 -> "Media.SortTitle" + BaseViewModel.collateClause
                9 -> "Media.TrackNumber ASC"
                1 -> "Artists.SortName" + BaseViewModel.collateClause
                2 -> "Media.Year DESC"
                3 -> "Media.Duration DESC"
                4 -> "Media.UserRating DESC"
                5 -> "Media.PlayCount DESC"
                6 -> "Media.DateAdded DESC"
                13 -> "Media.FileName" + BaseViewModel.collateClause
                10 -> "Collection_Media.PlayOrder"
                else -> throw IllegalStateException("unhandled sorting value: $sortType")
            }.let {
                // Only the primary clause is reversed; the secondary title key appended below
                // keeps its own order.
                if (reverse) ContentUtils.reverseSortOrder(it) else it
            }
            val secondarySortOrder =
                when (sortType) {
                    // Value 0 already sorts by title, and 10 and 13 take no tie-breaker, so these
                    // three return the primary clause alone.
                    0,
                    10,
                    13 -> null
                    else -> "Media.SortTitle" + BaseViewModel.collateClause
                }
            return secondarySortOrder?.let {
                "$sortOrder, $it"
            } ?: sortOrder
        }
    }


    var genreId: Long?
        get() = getArgLong(genreIdKey)
        set(value) {
            setArgLong(genreIdKey, value)
        }

    var artistId: Long?
        get() = getArgLong(artistIdKey)
        set(value) {
            setArgLong(artistIdKey, value)
        }

    var composerId: Long?
        get() = getArgLong(composerIdKey)
        set(value) {
            setArgLong(composerIdKey, value)
        }

    var collectionId: Long?
        get() = getArgLong(collectionIdKey)
        set(value) {
            setArgLong(collectionIdKey, value)
            // A null id counts as -1, so clearing the collection also turns selection off.
            selectionEnabled = (value ?: -1) >= 0
        }
}
