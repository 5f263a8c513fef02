/*
 * Binds song rows, building each SongViewHolder with the adapter's layout flag. It shows the
 * selection icon only on the row whose songId equals selectedId. A bind whose payloads are all 1
 * updates just that icon; any other payload, or none, does a full bind and then sets the icon.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import unnamed.NextGenSongsFragment.SongViewHolder

class SongsAdapter(callback: DiffUtil.ItemCallback<Song>)
    : SelectableAdapter<Song, SongViewHolder>(callback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        bindListeners(SongViewHolder(parent, isLinearLayout)) as SongViewHolder

    override fun onBindViewHolder(holder: SongViewHolder, i: Int, payloads: MutableList<Any>) {
        // For example, payloads [1] update only the icon; [1, "x"] update the icon, then do a full
        // bind; an empty list goes straight to a full bind.
        var changes = payloads.isEmpty()
        if (!payloads.isEmpty()) {
            payloads.forEach {
                when (it) {
                    // selection changed: only the selection icon needs an update
                    1 -> {
                        val isSelected = holder.item?.songId == selectedId
                        holder.iconView?.let {
                            it.visibility = if (isSelected) View.VISIBLE else View.GONE
                        }
                    }
                else -> changes = true
                }
            }
        }

        if (changes) {
            // The full payload list goes to the superclass, including any 1 entries already
            // handled above.
            super.onBindViewHolder(holder, i, payloads)
            // The icon is set again after the superclass bind, so the row's selection state always
            // matches its current item.
            val isSelected = holder.item?.songId == selectedId
            holder.iconView?.let {
                it.visibility = if (isSelected) View.VISIBLE else View.GONE
            }
        }
    }
}
