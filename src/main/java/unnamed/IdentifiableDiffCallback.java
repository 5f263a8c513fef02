/*
 * DiffUtil item callback: two items are the same row when their getId values match, and unchanged
 * when equals holds.
 */
package unnamed;

import androidx.recyclerview.widget.DiffUtil;

public final class IdentifiableDiffCallback<T extends Identifiable> extends DiffUtil.ItemCallback<T> {
    @Override
    public boolean areItemsTheSame(T oldItem, T newItem) {
        return oldItem.getId() == newItem.getId();
    }

    @Override
    public boolean areContentsTheSame(T oldItem, T newItem) {
        return oldItem.equals(newItem);
    }
}
