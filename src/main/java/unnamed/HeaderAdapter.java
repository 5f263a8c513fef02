/*
 * Inserts header rows into a wrapped adapter's list and translates positions between the two
 * lists. headerCount decides how many headers fit the current inner count. innerPosition maps an
 * outer position to an inner one, or to -1 for a header, and each adapter callback uses it to
 * answer for headers itself or forward to the inner adapter. Changes in the inner adapter come
 * back through an observer that setInnerAdapter registers, and are relayed as full data-set
 * changes. Header rows get a reserved view type and negative ids counting down from -1000.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a list adapter and inserts header rows with one text between its items: the first before
 * the inner item at the start position, then one every interval items, at most the maximum number
 * of inserts, and only once the inner list has at least the minimum number of items.
 */
public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This fixed value marks header rows. If an inner adapter returned the same view type, its
     * rows would be created and bound as headers.
     */
    private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE + 7;

    private final String headerText;
    private int layoutRes = R.layout.list_item_header;
    private int startPosition = 0;
    /**
     * With these defaults, one header appears at position 0 whenever the inner list has at least
     * one item.
     */
    private int interval = Integer.MAX_VALUE;
    private int minimumItems = 0;
    private int maximumInserts = 1;
    @SuppressWarnings("rawtypes")
    private RecyclerView.Adapter inner = null;

    /**
     * Every inner change, even a single moved or updated item, is relayed as notifyDataSetChanged,
     * because an inner change can shift where headers fall. Item animations for inner changes are
     * therefore lost.
     */
    private final RecyclerView.AdapterDataObserver innerObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public HeaderAdapter(Context context, String headerText) {
        this.headerText = headerText;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setStartPosition(int startPosition) {
        // Negative starts are clamped to 0, and setInterval keeps the interval at least 1, so two
        // headers never fall on the same inner position.
        this.startPosition = Math.max(0, startPosition);
    }

    public void setInterval(int interval) {
        this.interval = Math.max(1, interval);
    }

    public void setMinimumItems(int minimumItems) {
        // This value is not clamped. Zero or less shows headers as soon as the inner list has an
        // item; with an empty inner list, headerCount still gives 0 because the first header
        // position is already at or past the count.
        this.minimumItems = minimumItems;
    }

    public void setMaximumInserts(int maximumInserts) {
        this.maximumInserts = maximumInserts;
    }

    @SuppressWarnings("rawtypes")
    public void setInnerAdapter(RecyclerView.Adapter adapter) {
        if (inner != null) {
            inner.unregisterAdapterDataObserver(innerObserver);
        }
        inner = adapter;
        if (inner != null) {
            // RecyclerView throws IllegalStateException if stable ids change while observers are
            // registered. So the inner adapter's setting is copied only while this adapter is not
            // yet attached.
            if (!hasObservers()) {
                setHasStableIds(inner.hasStableIds());
            }
            inner.registerAdapterDataObserver(innerObserver);
        }
        // A full refresh is needed because both the inner items and the header count may have
        // changed.
        notifyDataSetChanged();
    }

    public RecyclerView.Adapter<?> getInnerAdapter() {
        return inner;
    }

    private int innerCount() {
        return inner != null ? inner.getItemCount() : 0;
    }

    /** Number of header rows shown for the current inner count. */
    private int headerCount() {
        // With 10 inner items, start 2, interval 4 and at most 3 inserts, headers land before
        // inner items 2 and 6. The third would be at 10, which is not below the count, so there
        // are 2 headers. The long arithmetic keeps start + headers * interval from overflowing
        // when interval is Integer.MAX_VALUE.
        int count = innerCount();
        if (count < minimumItems) return 0;
        int headers = 0;
        while (headers < maximumInserts) {
            long at = startPosition + (long) headers * interval;
            if (at >= count) break;
            headers++;
        }
        return headers;
    }

    /** -1 for a header row, else the inner position of the row. */
    private int innerPosition(int position) {
        // Header k sits at outer position start + k * interval + k, pushed down by the k headers
        // before it. With start 2, interval 4 and two headers, outer 2 and 7 are headers, outer 5
        // maps to inner 4, and outer 8 maps to inner 6. headerCount is recomputed on every call.
        int headers = headerCount();
        for (int k = 0; k < headers; k++) {
            long headerAt = startPosition + (long) k * interval + k;
            if (position == headerAt) return -1;
            if (position < headerAt) return position - k;
        }
        return position - headers;
    }

    @Override
    public int getItemCount() {
        return innerCount() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        int innerPos = innerPosition(position);
        // With no inner adapter the item count is 0 and no position is ever asked for, so inner is
        // non-null on this path.
        return innerPos < 0 ? VIEW_TYPE_HEADER : inner.getItemViewType(innerPos);
    }

    @Override
    public long getItemId(int position) {
        int innerPos = innerPosition(position);
        // A header's id is -1000 minus its outer position, so a header at 2 gets -1002. The id
        // changes when the header moves.
        return innerPos < 0 ? -1000L - position : inner.getItemId(innerPos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            TextView text = findText(view);
            // If the layout has no TextView and its root is a LinearLayout, one is added. Any
            // other root leaves text null, and binding then sets nothing.
            if (text == null && view instanceof LinearLayout) {
                text = new TextView(parent.getContext());
                // Converts 16 dp to pixels for the side padding, with half of that for top and
                // bottom; at density 3 this gives 48 px and 24 px.
                int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
                text.setPadding(pad, pad / 2, pad, pad / 2);
                ((LinearLayout) view).addView(text);
            }
            return new HeaderHolder(view, text);
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            if (((HeaderHolder) holder).text != null) ((HeaderHolder) holder).text.setText(headerText);
            return;
        }
        // The position is translated again at bind time, because headers shift inner rows down.
        inner.onBindViewHolder(holder, innerPosition(position));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Header holders are handled here alone, so the inner adapter only ever sees holders it
        // created itself.
        if (!(holder instanceof HeaderHolder) && inner != null) inner.onViewRecycled(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderHolder) && inner != null) inner.onViewAttachedToWindow(holder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof HeaderHolder) && inner != null) inner.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (inner != null) inner.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (inner != null) inner.onDetachedFromRecyclerView(recyclerView);
    }

    private static TextView findText(View view) {
        // Depth-first search that returns the first TextView found, which is the root itself when
        // the root is one.
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView text;

        HeaderHolder(View itemView, TextView text) {
            super(itemView);
            this.text = text;
        }
    }
}
