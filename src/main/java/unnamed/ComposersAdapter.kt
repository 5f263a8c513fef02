/*
 * Supplies composer rows to a SelectableAdapter. Both view-holder factory entry points go through
 * one builder, which chooses list or grid rows from isLinearLayout() and runs the holder through
 * bindListeners before returning it.
 */
package unnamed

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import unnamed.ComposersFragment.ComposerViewHolder

class ComposersAdapter(diffCallback: DiffUtil.ItemCallback<ComposerItem>) : SelectableAdapter<ComposerItem, ComposerViewHolder>(diffCallback) {
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ComposerViewHolder {
        return createComposerViewHolder(parent, viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComposerViewHolder {
        return createComposerViewHolder(parent, viewType)
    }

    fun createComposerViewHolder(parent: ViewGroup, viewType: Int): ComposerViewHolder {
        return bindListeners(ComposerViewHolder(parent, isLinearLayout()))
    }
}
