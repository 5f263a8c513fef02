/*
 * Supplies artist rows to a SelectableAdapter. Both view-holder factory entry points go through
 * one builder, which picks list or grid rows from isLinearLayout() and runs the holder through
 * bindListeners before returning it.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import unnamed.ArtistsFragment.ArtistViewHolder

class ArtistsAdapter(diffCallback: DiffUtil.ItemCallback<ArtistModel>) : SelectableAdapter<ArtistModel, ArtistViewHolder>(diffCallback) {
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        return createArtistViewHolder(parent, viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        return createArtistViewHolder(parent, viewType)
    }

    fun createArtistViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        return bindListeners(ArtistViewHolder(parent, isLinearLayout()))
    }
}
