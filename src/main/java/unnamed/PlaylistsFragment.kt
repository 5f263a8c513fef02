/*
 * Lists playlists as a paged grid or list, where built-in statistics playlists carry negative ids.
 * On first creation it refreshes the artwork of two of those built-ins. It then binds the
 * activity-scoped CollectionViewModel's paged collections to the view lifecycle and applies the
 * filter and sort order. Each PlaylistViewHolder shows the name and, in list mode, a summary line.
 * When the item has no summary yet, that line is loaded off the main thread and cached on the
 * item. The options menu offers a new playlist unless the activity was opened to pick content.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.ArtworkService
import com.valreVel.db.MediaDatabase
import com.valreVel.providers.NGMediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistsFragment : MediaListFragment<CollectionItem, PlaylistsFragment.PlaylistViewHolder, CollectionViewModel>() {
    /**
     * Fixed once at construction from the view model, so it does not follow later sort changes.
     */
    override val filterKey: String = CollectionViewModel.Companion.getSortOrder()
    // The fab plays every playlist of the list.
    override val refreshAction: (() -> Unit) = {
        (activity as BasePlayerActivity).playAll(null)
    }
    override val titleQuantityResId: Int = 2131689480
    override val layoutId: Int? = 2131492967
    /**
     * List or grid is kept in the settings rather than on the fragment, so the choice survives
     * re-creating the fragment; unset, it follows the settings' lists-instead-of-grids.
     */
    override var isListView: Boolean
        get() = App.settings.isPlaylistsListView
        set(value) {
            App.settings.isPlaylistsListView = value
        }

    override fun onSelectionModeChanged(value: Boolean) { isListView = value }

    /**
     * Names passed in get a "Playlists" prefix, so "Sort" becomes "PlaylistsSort".
     */
    override fun readPref(name: String): String {
        return "Playlists$name"
    }

    override fun inflateLayoutId(context: Context): Int {
        // When shouldShowUpsell holds for this context, another layout replaces the parent's
        // choice; otherwise the parent decides.
        return if (shouldShowUpsell(context)) {
            2131493074
        } else super.inflateLayoutId(context)
    }

    override var itemClickListener: ((CollectionItem) -> Unit)? = null

    // opens the contents of the chosen playlist; pinned collections get flag 4
    private val clickHandler: (CollectionItem) -> Unit = {
        with(it) {
            // A pinned value of true gives flag 4; false or null both give 0, because null == true
            // is false.
            this@PlaylistsFragment.openMedia(contentUri, id, collection.name, null,
                if (collection.pinned == true) 4 else 0)
        }
    }

    override val itemSelectListener: ((CollectionItem) -> Unit)
        get() = clickHandler

    override val contentUri: Uri
        get() = NGMediaStore.Collection2.CONTENT_URI

    class PlaylistAdapter(callback: IdentifiableDiffCallback<CollectionItem>) : SelectableAdapter<CollectionItem, PlaylistViewHolder>(callback) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
            return bindListeners(PlaylistViewHolder(parent, isLinearLayout))
        }
    }

    class PlaylistViewHolder(parent: ViewGroup, private val showSecondLine: Boolean) : ItemViewHolder<CollectionItem>(parent, showSecondLine) {

        init {
            // In grid mode the second line is hidden once at creation, and setItem never writes to
            // it.
            if (!showSecondLine) {
                line2View.visibility = View.GONE
            }
        }

        override fun clearArtwork() {
            // The placeholder follows the layout: list artwork when the second line shows, grid
            // artwork otherwise.
            setArtwork(if (showSecondLine) ArtworkCache.getInstance().defaultListArtwork else ArtworkCache.getInstance().defaultGridArtwork)
        }

        override fun setItem(item: CollectionItem?) {
            super.setItem(item)
            val title = item?.collection?.name
            val context = itemView.context.applicationContext
            line1View.text = title

            if (!showSecondLine) {
                // do nothing
            } else {

                // The summary is queried only when the item has none cached. The result is stored
                // in item.item, so later binds of the same item take the else branch and skip the
                // database.
                if (item != null && item.item == null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        // The queries run on ioDispatcher while the coroutine resumes on Main, so
                        // line2View is only touched on the main thread.
                        val stats = withContext(ioDispatcher) {
                            val songDao = MediaDatabase.getDatabase(context).songDao()
                            // For id -2 the cut-off is now minus 1000*60*60*24*14 = 1,209,600,000
                            // ms; any id other than -2, -3 or -4 gets its summary from
                            // collectionMediaDao.
                            val mediaDao = MediaDatabase.getDatabase(context).collectionMediaDao()

                            // negative ids stand for the built-in playlists backed by song statistics:
                            // recently added (last 14 days), most played, top rated
                            when (item.id) {
                                -2L -> songDao.getDurationStatsSince(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 14)
                                -3L -> songDao.playedDurationStats
                                -4L -> songDao.highRatedDurationStats
                                else -> mediaDao.getMediaSummary(item.id)
                            }
                        }
                        item.item = stats
                        // The holder may have been rebound to another item while the query ran.
                        // The text is written only if it still shows this item, but the cached
                        // summary is kept either way.
                        if (this@PlaylistViewHolder.item == item) {
                            line2View.text = stats.describe(context)
                        }
                    }
                } else {
                    val info = item?.item?.describe(context)
                    line2View.text = info
                }
            }
            // Runs on every bind, whichever path set the summary; a null item passes a null
            // remoteId.
            loadArtwork(item?.remoteId)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Artwork for the built-ins -3 and -4 is refreshed only on first creation, not when state
        // is restored. The work uses the application context.
        if (savedInstanceState == null) {
            activity?.applicationContext?.let {
                runOnIo {
                    ArtworkService.updatePlaylistImages(it, longArrayOf(-3L, -4L))
                }
            }
        }

        viewModel = ViewModelProviders.of(activity as FragmentActivity).get(CollectionViewModel::class.java)

        viewModel.pagedCollections.removeObservers(activity as LifecycleOwner)
        viewModel.pagedCollections.observe(viewLifecycleOwner, pagedObserver)
        viewModel.configure {
            setQuery(filter)
            setOrderBy(filterKey)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.playlists, menu)
        menu.findItem(R.id.new_playlist)?.let {
            // The item is hidden only when the activity is a BaseActivity that reports a pick
            // intent; any other activity leaves it visible.
            it.isVisible = !((activity as? BaseActivity)?.isPickIntent() ?: false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than new_playlist falls through to the parent; new_playlist opens the
        // dialog and is marked handled.
        if (item.itemId != R.id.new_playlist) return super.onOptionsItemSelected(item)
        (activity as BasePlayerActivity).showNewPlaylistDialog(null)
        return true
    }

    override fun createAdapter(): SelectableAdapter<CollectionItem, PlaylistViewHolder> {
        val adapter = PlaylistAdapter(IdentifiableDiffCallback())
        return adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
