package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items it holds itself. Every change goes through these
 * methods, which tell the RecyclerView what changed; subclasses create and bind the rows.
 */
public abstract class AdapterBase<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<T> items = new ArrayList<>();

    /** Replaces all items; null leaves the list empty. */
    public void setItems(Collection<? extends T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void setItems(T[] newItems) {
        setItems(newItems == null ? null : Arrays.asList(newItems));
    }

    /** A copy of the items, in order. */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void removeItem(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
