/*
 * Shows the genres from the media store as a paged, selectable list. Each row names a genre and
 * counts its songs and albums. Once the activity exists, the fragment gets the activity-scoped
 * GenreViewModel, watches its paged genres for as long as this view lives, and passes it the
 * current filter and sort order. GenreAdapter builds one GenreViewHolder per row, and each holder
 * fills both text lines from a GenreWithCounts. Tapping a genre opens its contents under the genre
 * content URI.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.valreVel.providers.NGMediaStore

class GenresFragment : MediaListFragment<GenreWithCounts, GenresFragment.GenreViewHolder, GenreViewModel>() {

    override val titleQuantityResId = 2131689474
    override fun getSortMenuResId(): Int
        = 2131558416

    override var isListView = true
    override fun onSelectionModeChanged(value: Boolean) { isListView = value }

    /**
     * Names passed in get a "Genres" prefix, so "Sort" becomes "GenresSort" and stays apart from
     * the same name used by other lists.
     */
    override fun readPref(name: String): String {
        return "Genres$name"
    }

    /**
     * Built again on each read from the current sortOrder and sortReverse, so it follows the
     * latest sort choice.
     */
    override val filterKey: String
        get() = GenreViewModel.Companion.buildSortOrder(Pair(sortOrder, sortReverse))

    override var itemClickListener: ((GenreWithCounts) -> Unit)? = null

    // opens the contents of the chosen genre
    private val clickHandler: (GenreWithCounts) -> Unit = {
        openMedia(contentUri, it.id, it.genre.name, null, it.flags)
    }
    override val itemSelectListener: ((GenreWithCounts) -> Unit)
        get() = clickHandler

    override val contentUri: Uri
        get() = NGMediaStore.Genre.CONTENT_URI

    class GenreViewHolder(parent: ViewGroup, showSecondLine: Boolean) : ItemViewHolder<GenreWithCounts>(parent, showSecondLine, false) {

        override fun setItem(item: GenreWithCounts?) {
            super.setItem(item)
            // A genre stored under MediaStore.UNKNOWN_STRING shows the localized unknown name
            // instead; that string is looked up once and then reused from the companion.
            line1View.text = if (item?.genre?.name == MediaStore.UNKNOWN_STRING) {
                unknownArtistLabel ?: itemView.context.getString(R.string.unknown_name).also {
                    unknownArtistLabel = it
                }
            } else {
                item?.genre?.name
            }
            val context = itemView.context.applicationContext
            val trackCount = item?.let { context.resources.getQuantityString(R.plurals.NSongs, it.songCount, it.songCount) }
            val albumCount = item?.let { context.resources.getQuantityString(R.plurals.NAlbums, it.albumCount, it.albumCount) }
            line2View.text = if (item != null) "$trackCount ($albumCount)" else null
        }

        companion object {
            /**
             * Shared by every GenreViewHolder, so the resource is read only for the first unknown
             * genre bound.
             */
            private var unknownArtistLabel: String? = null
        }
    }

    class GenreAdapter(callback: IdentifiableDiffCallback<GenreWithCounts>) : SelectableAdapter<GenreWithCounts, GenreViewHolder>(callback) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
            // isLinearLayout decides whether the holder shows its second line, and the holder goes
            // through bindListeners before the adapter uses it.
            return bindListeners(GenreViewHolder(parent, isLinearLayout))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(activity as FragmentActivity).get(GenreViewModel::class.java)

        // The view model belongs to the activity and outlives this fragment, so the old observer
        // is dropped before a new one is added, and the new one is tied to this fragment's view.
        viewModel.pagedGenres.removeObservers(activity as LifecycleOwner)
        viewModel.pagedGenres.observe(viewLifecycleOwner, pagedObserver)
        // The query and order are handed over after observing starts, so the pages delivered to
        // pagedObserver match this fragment's filter and sort.
        viewModel.configure {
            setQuery(filter)
            setOrderBy(filterKey)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.genres, menu)
    }

    override fun createAdapter(): SelectableAdapter<GenreWithCounts, GenreViewHolder> {
        val adapter = GenreAdapter(IdentifiableDiffCallback())
        return adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
