package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.valreVel.cloudPlayer.R;

/**
 * Cursor list of song rows: each row shows artwork (unless turned off), title, artist, track
 * number, a mark for the selected song and a drag handle. Selection, item flags and the section
 * index come from BaseItemAdapter; subclasses read their columns in bindViewHolder after calling
 * super. Rows can be dragged by their handle (RecyclerViewDragDropManager) only while
 * isPlaylistOrdered() holds.
 */
public abstract class BaseCursorAdapter extends BaseItemAdapter<BaseCursorAdapter.ViewHolder> {
    protected final boolean showArtwork;

    public static class ViewHolder extends BaseItemAdapter.ItemViewHolder implements DraggableItemViewHolder {
        protected final TextView trackNumberView;
        protected final View handleView;
        protected final View selectedIndicator;
        private final DraggableItemState dragState = new DraggableItemState();

        public ViewHolder(View itemView) {
            super(itemView);
            trackNumberView = (TextView) itemView.findViewById(R.id.track_number);
            handleView = itemView.findViewById(R.id.dragHandle);
            selectedIndicator = itemView.findViewById(R.id.selected_indicator);
        }

        @Override
        public void setDragStateFlags(int flags) {
            dragState.setFlags(flags);
        }

        @Override
        public int getDragStateFlags() {
            return dragState.getFlags();
        }

        @Override
        public DraggableItemState getDragState() {
            return dragState;
        }
    }

    public BaseCursorAdapter(Context context, ItemActionListener listener, boolean showArtwork) {
        super(context, listener);
        this.showArtwork = showArtwork;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_song, parent, false);
        ViewHolder holder = new ViewHolder(v);
        if (!showArtwork) {
            holder.image.setVisibility(View.GONE);
        }
        bindItemClicks(holder, holder.itemView);
        return holder;
    }

    @Override
    public void bindCursor(ViewHolder holder, Cursor cursor) {
        bindViewHolder(holder, cursor);
    }

    /** Binds the flags, the selection check and the handle; subclasses add their columns. */
    public void bindViewHolder(ViewHolder holder, Cursor cursor) {
        super.bindCursor(holder, cursor);

        boolean selectable = selectionMode || multiSelect;
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectionMode && selectedIds.contains(holder.getItemId()));

        // The handle is only offered while the rows are in their stored order.
        holder.handleView.setVisibility(isPlaylistOrdered() && !selectable ? View.VISIBLE : View.GONE);
    }

    /** Whether the rows show a playlist in its own order, so they may be dragged. */
    protected boolean isPlaylistOrdered() {
        return false;
    }

    // RecyclerViewDragDropManager callbacks of DraggableItemAdapter subclasses. The rows draw no
    // drag state; the moved row is told by onMoveItem and the reloaded cursor rebinds the rest.
    public void onItemDragStarted(int position) {
    }

    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }
}
