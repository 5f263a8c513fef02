/*
 * Shows a folder's contents as one mixed list of sub-folders and songs, backed by a
 * MixedListViewModel that is configured with the fragment's filter, sort key and folder id.
 * FolderViewHolder renders each row by its type, and FolderAdapter can refresh just the
 * selected-song icon without a full rebind. Clicking a sub-folder hands it to FoldersActivity, and
 * clicking a song queues every listed song. Selection expands folders into their song ids through
 * the view model. The listeners read viewModel, which onActivityCreated assigns.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.valreVel.cloudPlayer.ArrayPlayQueue
import com.valreVel.cloudPlayer.FoldersActivity
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FoldersFragment : MediaListFragment<Identifiable, FoldersFragment.FolderViewHolder, MixedListViewModel>() {
    companion object {
        private val folderIdKey = "FolderId"
    }

    /**
     * Items are diffed through IdentifiableDiffCallback; the fragment builds this adapter with
     * selectable set to false.
     */
    class FolderAdapter(callback: IdentifiableDiffCallback<Identifiable>, selectable: Boolean) : SelectableAdapter<Identifiable, FolderViewHolder>(callback, selectable) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = bindListeners(FolderViewHolder(parent, isLinearLayout))
        override fun onBindViewHolder(holder: FolderViewHolder, position: Int, payloads: MutableList<Any>) {
            // Empty payloads mean a full rebind. Payloads [1, 1] only toggle the icon, while [1,
            // 2] toggle it and then also do a full bind.
            var fullBind = payloads.isEmpty()
            // payload 1 only refreshes the icon of the selected song; anything else needs a full bind
            for (payload in payloads) {
                if (payload == 1) {
                    val item = holder.item
                    val selected = item is Song && item.id == selectedId
                    holder.iconView?.visibility = if (selected) View.VISIBLE else View.GONE
                } else {
                    fullBind = true
                }
            }
            if (fullBind) {
                super.onBindViewHolder(holder, position, payloads)
                val item = holder.item
                val selected = item is Song && item.id == selectedId
                // Repeated after super so that a full bind also leaves the icon matching
                // selectedId; folder rows never show it.
                holder.iconView?.visibility = if (selected) View.VISIBLE else View.GONE
            }
        }
    }

    class FolderViewHolder(parent: ViewGroup, multiSelect: Boolean) : ItemViewHolder<Identifiable>(parent, multiSelect) {
        companion object {
            /**
             * Shared by all holders and filled only while null, so every later holder reuses the
             * first value even when it comes from another context.
             */
            private var defaultArtwork: Drawable? = null
            private var unknownArtistLabel: String? = null
        }

        init {
            if (defaultArtwork == null) defaultArtwork = ResourcesCompat.getDrawable(parent.context.resources, R.drawable.thin_default_art, parent.context.theme)
        }

        override fun setItem(item: Identifiable?) {
            super.setItem(item)

            when (item) {
                is FolderItem -> {
                    setArtwork(defaultArtwork)
                    with(line1View) {
                        text = item.folder.name
                    }

                    val context = itemView.context
                    val sb = StringBuilder()

                    // The media count and the sub-folder count are each shown only when positive,
                    // joined by a comma; with neither it is empty.
                    if (item.position > 0) {
                        sb.append(context.resources.getQuantityString(R.plurals.items, item.position, item.position))
                    }

                    if (item.playOrder > 0) {
                        if (sb.isNotEmpty()) {
                            sb.append(", ")
                        }
                        sb.append(context.resources.getQuantityString(R.plurals.selected_items, item.playOrder, item.playOrder))
                    }

                    line2View.text = sb.toString()
                }

                is Song -> {
                    val path = item.fileName

                    // Without a file name the row shows title and artist; with one it shows the
                    // path and the formatted size, which is blank when size is null.
                    if (path == null) {
                        with(line1View) {
                            text = item.title
                        }

                        var artist: String? = item.artistName
                        // The literal "<unknown>" artist is replaced by a localized label, which
                        // is fetched once and then kept in the companion.
                        if (artist == "<unknown>") {
                            if (unknownArtistLabel == null) {
                                unknownArtistLabel = itemView.context.getString(R.string.unknown_artist_name)
                            }
                            artist = unknownArtistLabel!!
                        }

                        line2View.text = artist
                    } else {
                        with(line1View) {
                            text = path
                        }

                        line2View.text = item.size?.let { android.text.format.Formatter.formatFileSize(itemView.context, it) }
                    }

                    // Song artwork loads in both branches; folder rows keep the shared default
                    // drawable.
                    loadArtwork(item.artworkPath)
                }
            }
        }

        override fun clearArtwork() {
            // Resets to the cache's list default, not to the folder drawable held in the
            // companion.
            setArtwork(ArtworkCache.getInstance().defaultListArtwork)
        }
    }

    override fun getDefaultSort() = 13
    override val titleQuantityResId = R.plurals.selected_folders
    override fun createAdapter(): SelectableAdapter<Identifiable, FolderViewHolder> = FolderAdapter(IdentifiableDiffCallback<Identifiable>(), false)
    override fun getSortMenuResId() = R.menu.folders_sorts

    override val contentUri: Uri
        get() = NGMediaStore.Media.CONTENT_URI

    /**
     * Loads the song ids off the main thread, then plays them from index 0; a null result plays
     * nothing.
     */
    override val refreshAction: () -> Unit = {
        launch {
            val songIds = withContext(backgroundContext()) { viewModel.loadIds() }
            if (songIds != null) playItems(songIds.toTypedArray(), 0, true)
        }
    }

    /**
     * Rebuilt from sortOrder and sortReverse on each read, and passed to the view model as
     * orderBy.
     */
    override val filterKey get() = NextGenSongsFragment.buildSortOrder(sortOrder, sortReverse)

    /**
     * Stored in the fragment arguments under folderIdKey; it must be set before onActivityCreated
     * for the query to use it.
     */
    var folderId: Long?
        get() = getArgLong(folderIdKey)
        set(value) = setArgLong(folderIdKey, value)

    /**
     * A folder opens after animDuration through the activity's uiHandler; nothing happens if the
     * host is not a FoldersActivity.
     */
    override val itemClickListener: ((Identifiable) -> Unit)? = {
        when (it) {
            is FolderItem -> (activity as? FoldersActivity)?.apply { uiHandler.postDelayed({ showFolder(it) }, MediaListFragment.animDuration) }
            is Song -> {
                // The queue holds every loaded song id in view-model order; when songs is null the
                // list is empty.
                val all = arrayListOf<Long>().apply { viewModel.songs.value?.forEach { song -> add(song.id) } }
                // The start index is the clicked song's position, or -1 when its id is not in the
                // list.
                val queue = ArrayPlayQueue(all, all.indexOf(it.id), NGMediaStore.Domain::class.java)
                (activity as? BasePlayerActivity)?.apply { setPlayQueue(queue, true) }
            }
        }
    }

    override val itemSelectListener: ((Identifiable) -> Unit)? = {
        when (it) {
            is FolderItem -> openMedia(NGMediaStore.Folder.CONTENT_URI, it.id, it.folder.name, null, it.flags)
            is Song -> openMedia(NGMediaStore.Media.CONTENT_URI, it.id, it.title, null, it.sortKey)
        }
    }

    /**
     * Folders expand to the ids collectSongIds returns, songs add their own id, and other items
     * are skipped. Ids are not deduplicated, so a song selected together with its folder appears
     * twice.
     */
    override fun getSelectedIds(): Array<Long> = arrayListOf<Long>().apply { adapter.selectedItems.forEach { song -> if (song is FolderItem) addAll(viewModel.collectSongIds(song.id)) else if (song is Song) add(song.id) } }.toTypedArray()

    /**
     * List or grid, as last switched in this fragment.
     */
    override val isListView get() = isSelectable

    /**
     * Returns "Folders" for any name.
     */
    override fun readPref(name: String): String = "Folders"

    /**
     * Starts true and follows the last value passed to onSelectionModeChanged; isListView returns
     * it.
     */
    private var isSelectable: Boolean = true

    override fun onSelectionModeChanged(selected: Boolean) {
        isSelectable = selected
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With an empty back stack the view model and observers are scoped to the activity, so the
        // list outlives this fragment; otherwise they are scoped to this fragment.
        val isFirstSong = (activity as BaseActivity).isBackStackEmpty
        viewModel = if (isFirstSong) ViewModelProviders.of(activity as FragmentActivity).get(MixedListViewModel::class.java)
        else ViewModelProviders.of(this).get(MixedListViewModel::class.java)
        val key: LifecycleOwner = if (isFirstSong) activity as LifecycleOwner else this
        // Dropping this owner's observers first keeps a repeated call from attaching listObserver
        // twice, for example to a shared activity-scoped model.
        viewModel.mediator.removeObservers(key)
        viewModel.mediator.observe(key, listObserver)
        // The model queries with the filter, sort key and folderId as they stand at this call.
        viewModel.configure {
            query = filter
            orderBy = filterKey
            folderId = this@FoldersFragment.folderId
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates the files menu without calling super.
        inflater.inflate(R.menu.content_files_menu, menu)
    }

    /**
     * Runs after super so that these settings take effect: the size and name sorts are shown and
     * album is hidden, and any item the menu lacks is skipped by the safe calls.
     */
    override fun updateSortMenu(menu: Menu) {
        super.updateSortMenu(menu)
        menu.findItem(R.id.menu_sort_by_size)?.isVisible = true
        menu.findItem(R.id.menu_sort_by_album)?.isVisible = false
        menu.findItem(R.id.menu_sort_by_name)?.isVisible = true
    }
}
