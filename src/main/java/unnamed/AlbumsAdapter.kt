/*
 * Creates album rows whose compact or full layout follows the adapter's list layout setting.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil

class AlbumsAdapter(diffCallback: DiffUtil.ItemCallback<AlbumModel>)
    : SelectableAdapter<AlbumModel, AlbumsFragment.AlbumViewHolder>(diffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = bindListeners(AlbumsFragment.AlbumViewHolder(parent, isLinearLayout()))
}
