/*
 * Creates album rows whose compact or full layout follows the adapter's list layout setting.
 */
package unnamed

import android.view.ViewGroup

class AlbumsAdapter(diffCallback: ItemDiffCallback<AlbumSummary>)
    : MediaAdapter<AlbumSummary, AlbumsFragment.AlbumViewHolder>(diffCallback) {
    override fun createHolder(parent: ViewGroup, viewType: Int) = setupHolder(AlbumsFragment.AlbumViewHolder(parent, isListLayout()))
}
