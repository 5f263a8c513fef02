/*
 * Shows composers as a paged, selectable list or grid backed by the activity-scoped
 * ComposerViewModel. onActivityCreated re-attaches the paged-composers observer to the view
 * lifecycle and configures the query with the current filter and an ORDER BY string that filterKey
 * builds from sortOrder and sortReverse. Selecting a row opens that composer's media under the
 * composer content URI. The list or grid choice lives only in this fragment instance.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.valreVel.db.BaseViewModel
import com.valreVel.providers.NGMediaStore

class ComposersFragment : MediaListFragment<ComposerItem, ComposersFragment.ComposerViewHolder, ComposerViewModel>() {
    class ComposerViewHolder(parent: ViewGroup, showDetails: Boolean) : ItemViewHolder<ComposerItem>(parent, showDetails, false) {
        override fun setItem(item: ComposerItem?) {
            super.setItem(item)
            var name: String? = item?.getComposer()?.getName()
            // The provider's "<unknown>" marker is replaced by a localized label, read from the
            // current resources each time.
            if ("<unknown>" == name) {
                name = itemView.context.getString(R.string.unknown_composer_name)
            }
            line1View.text = name
            val context = itemView.context.applicationContext
            // The album count comes from getPlayOrder and the song count from getPosition; each
            // value both picks the plural form and fills it. For example, 2 and 15 give the album
            // text followed by the song text in parentheses.
            val numAlbums = if (item != null) context.resources.getQuantityString(R.plurals.Nalbums, item.getPlayOrder(), item.getPlayOrder()) else null
            val numSongs = if (item != null) context.resources.getQuantityString(R.plurals.Nsongs, item.getPosition(), item.getPosition()) else null
            // A null item clears the second line.
            line2View.text = if (item != null) "$numAlbums ($numSongs)" else null
        }
    }

    private var selectionListener: ((ComposerItem) -> Unit)? = null

    /**
     * Starts as a list and is held only in this field, so a new fragment instance starts as a list
     * again.
     */
    private var listMode: Boolean = true

    private val onItemSelect: (ComposerItem) -> Unit = { item: ComposerItem -> openMedia(this.contentUri, item.getId(), item.getComposer().getName(), null, item.getFlags()) }

    override val titleQuantityResId: Int get() {
        return R.plurals.Ncomposers
    }

    override fun onSelectionModeChanged(reversed: Boolean) {
        listMode = reversed
    }

    override val isListView: Boolean get() {
        return listMode
    }

    override val filterKey: String get() {
        val key: String
        // Only sort values 0, 6, 7 and 8 are mapped; any other value throws IllegalStateException.
        key = when (sortOrder) {
            0 -> "Composers.SortName " + BaseViewModel.collateClause
            6 -> "Composers.DateAdded DESC"
            7 -> "AlbumCount DESC"
            8 -> "MediaCount DESC"
            else -> throw IllegalStateException("unhandled sorting value: " + sortOrder)
        }
        val key1: String
        if (sortReverse) {
            // Reversal is applied only to the primary key built above, through
            // ContentUtils.reverseSortOrder.
            key1 = ContentUtils.reverseSortOrder(key)
        } else {
            key1 = key
        }
        val filterKey: String
        // Every order except the name sort gets the sort name added as a tiebreaker. For example,
        // 7 without reversal gives "AlbumCount DESC, Composers.SortName " plus the collate clause.
        if (sortOrder != 0) {
            filterKey = key1 + ", Composers.SortName " + BaseViewModel.collateClause
        } else {
            filterKey = key1
        }
        return filterKey
    }

    fun setSelectionListener(selectionListener: ((ComposerItem) -> Unit)?) {
        this.selectionListener = selectionListener
    }

    override val itemClickListener: ((ComposerItem) -> Unit)? get() {
        return selectionListener
    }

    override val itemSelectListener: (ComposerItem) -> Unit get() {
        return onItemSelect
    }

    override val contentUri: Uri get() {
        return NGMediaStore.Composer.CONTENT_URI
    }

    // Prefixes the given key with this list's name
    override fun readPref(name: String): String {
        return "Composers" + name
    }

    override fun createAdapter(): SelectableAdapter<ComposerItem, ComposerViewHolder> {
        return ComposersAdapter(IdentifiableDiffCallback())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(activity as FragmentActivity).get(ComposerViewModel::class.java)
        // Observers registered under the view lifecycle owner are removed before pagedObserver is
        // added, so repeated calls do not leave two observers on the same owner.
        viewModel.getPagedComposers().removeObservers(viewLifecycleOwner)
        viewModel.getPagedComposers().observe(viewLifecycleOwner, pagedObserver)
        viewModel.configure { val queryArgs = this
            queryArgs.setQuery(this@ComposersFragment.filter)
            queryArgs.setOrderBy(this@ComposersFragment.filterKey)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.composers_filter, menu)
    }

    override fun getSortMenuResId(): Int {
        return R.menu.composers_sort
    }
}
