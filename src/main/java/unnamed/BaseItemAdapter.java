/*
 * RecyclerView adapter over a cursor that adds multi-row selection, click routing and artwork
 * cleanup. Subclasses call bindItemClicks and bindCursor from their binding code. Row clicks, long
 * clicks, checkbox taps and menu-button taps are sent to an ItemActionListener, or change the
 * selected-id list while selection mode is on. Artwork requests and drawables are released when
 * holders are recycled or detached. changeCursor takes the query's sort order and, if its first
 * column is indexable, builds an AlphabetIndexer that supplies section names to the fast scroller.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.FastScroller;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * T is the concrete holder type; the untyped RecyclerView callbacks below cast to it before
 * handing holders to subclass code.
 */
public abstract class BaseItemAdapter<T extends BaseItemAdapter.ItemViewHolder>
        extends CursorRecyclerAdapter
        implements FastScroller.SectionProvider {
    /**
     * Receives all row actions; may be null, and every call site checks it.
     */
    protected ItemActionListener listener = null;
    /**
     * When true, bindItemClicks installs no long-click listener on rows.
     */
    protected boolean multiSelect = false;
    /**
     * Time in milliseconds of the last setSelectionMode call; -1 before the first.
     */
    protected long selectionTime = -1;
    protected boolean selectionMode = false;
    /**
     * Non-null exactly while selectionMode is true; the selection methods return early otherwise.
     */
    protected ArrayList<Long> selectedIds = null;
    private AlphabetIndexer indexer = null;
    /**
     * The full sort string passed to changeCursor. sortColumn is its first comma-separated term,
     * and indexColumn is that term without direction.
     */
    protected String sortValue = null;
    protected String sortColumn = null;
    protected String indexColumn = null;

    /**
     * Cursor column indexes set by subclasses; -1 means the column is absent, and bindCursor then
     * skips the flag.
     */
    protected int localColumn = -1;
    protected int explicitColumn = -1;

    /**
     * Untyped entry from the cursor adapter; it forwards to the typed overload so subclasses work
     * with T.
     */
    @Override
    public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindCursor((T) holder, cursor);
    }

    /**
     * One-way switch; rebinding all rows lets them drop the long-click behavior.
     */
    public void enableMultiSelect() {
        if (!multiSelect) {
            multiSelect = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Any call, even one with an unchanged flag, starts from an empty selection: a fresh list when
     * enabled, null when disabled.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        selectionTime = System.currentTimeMillis();
        selectedIds = (selectionMode) ? new ArrayList<Long>() : null;
        notifyDataSetChanged();
    }

    public Long[] getSelectedIds() {
        if (!selectionMode) {
            return null;
        }
        return selectedIds.toArray(new Long[selectedIds.size()]);
    }

    /** The selected ids as a primitive array; null outside selection mode. */
    public long[] getSelectedIdArray() {
        final Long[] ids = getSelectedIds();
        if (ids == null) {
            return null;
        }
        // Unboxes element by element; the ids come from a list that holds no nulls.
        final long[] result = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = ids[i];
        }
        return result;
    }

    /**
     * Works as a toggle. If every row is already selected the selection is cleared; otherwise
     * every row's id is added. For example, with 5 rows and 5 selected it becomes none, and with 3
     * of 5 selected it becomes all 5.
     */
    public void selectAll() {
        if (!selectionMode) {
            return;
        }
        final int n = getItemCount();
        if (n == 0) {
            return;
        }

        // Compared by count alone, which works because setItemSelected never adds duplicates.
        boolean allSelected = selectedIds.size() == n;
        selectedIds.clear();
        if (!allSelected) {
            for (int i = 0; i < n; i++) {
                selectedIds.add(getItemId(i));
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(getSelectedIds());
        }
    }

    /**
     * Keeps the id list free of duplicates and notifies the listener only when membership really
     * changes; outside selection mode it is a no-op.
     */
    private void setItemSelected(long id, boolean selected) {
        if (!selectionMode) {
            return;
        }
        boolean changed = false;
        if (selected) {
            if (!selectedIds.contains(id)) {
                changed = true;
                selectedIds.add(id);
            }
        } else {
            if (selectedIds.contains(id)) {
                changed = true;
                selectedIds.remove(id);
            }
        }
        if (changed && listener != null) {
            listener.onSelectionChanged(getSelectedIds());
        }
    }


    /**
     * itemFlags carries the bits set in bindCursor: 0x2 for a non-local source and 0x4 for
     * explicit content.
     */
    public interface ItemActionListener {
        void onItemClicked(int position, long itemId, String name,
                           String artworkKey, int itemFlags);
        boolean onItemLongClicked(int position, long itemId, String name);
        void onItemButtonClicked(long itemId, String name,
                                 View anchorView, int itemFlags);
        void onSelectionChanged(Long[] selectedIds);
    }

    /**
     * The view fields are looked up once per holder. Any of them is null when the row layout lacks
     * that id.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        // non-visual
        protected ArtworkCache.ArtworkRequest artworkRequest = null;
        protected String artworkKey = null;
        protected int itemFlags = 0;

        // visual
        protected final ImageView image;
        protected final CheckBox checkBox;
        protected final View selectionOverlay;
        protected final TextView titleText;
        protected final TextView subtitleText;
        protected final ImageView menuButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            selectionOverlay = itemView.findViewById(R.id.selected_overlay);
            titleText = (TextView) itemView.findViewById(R.id.line1);
            subtitleText = (TextView) itemView.findViewById(R.id.line2);
            menuButton = (ImageView) itemView.findViewById(R.id.menu);
            // The menu icon is tinted to the white foreground color whenever the layout includes
            // one.
            if (menuButton != null) {
                UiUtils.tintImageView(menuButton, itemView.getContext().getResources().getColor(R.color.WhiteFG));
            }
        }
    }

    /**
     * Must be called for each bound holder. The listeners read the holder's current id and
     * position when clicked, not at bind time, so recycled holders report the right row.
     */
    protected void bindItemClicks(final T holder, final View container) {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In selection mode a row tap toggles the checkbox and the selection together;
                // this path requires the layout to have a checkbox.
                if (selectionMode) {
                    boolean checked = !holder.checkBox.isChecked();
                    holder.checkBox.setChecked(checked);
                    setItemSelected(holder.getItemId(), checked);
                } else if (listener != null) {
                    listener.onItemClicked(holder.getPosition(), holder.getItemId(),
                            holder.titleText.getText().toString(),
                            holder.artworkKey, holder.itemFlags);
                }
            }
        });
        if (!multiSelect) {
            container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (listener != null) {
                        int pos = holder.getPosition();
                        long itemId = holder.getItemId();
                        String name = holder.titleText.getText().toString();
                        // A listener returning true marks the row selected; setItemSelected
                        // records it only if selection mode is on by then.
                        if (listener.onItemLongClicked(pos, itemId, name)) {
                            setItemSelected(itemId, true);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        if (holder.checkBox != null) {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // By the time this click listener runs the checkbox has already toggled, so
                    // its state is the wanted selection.
                    setItemSelected(holder.getItemId(), holder.checkBox.isChecked());
                }
            });
        }
        if (holder.menuButton != null) {
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        listener.onItemButtonClicked(holder.getItemId(),
                                        holder.titleText.getText().toString(),
                                        holder.menuButton, holder.itemFlags);
                    }
                }
            });
        }
    }

    public BaseItemAdapter(Context context, ItemActionListener l) {
        super(context);
        listener = l;
    }

    /**
     * Subclasses call this first to compute the row's flags before binding their own views.
     */
    public void bindCursor(T holder, Cursor cursor) {
        // Reset on every bind because holders are reused for other rows.
        holder.itemFlags = 0;
        // Any source-type value above the Local value marks the row as non-local with 0x2.
        if (localColumn != -1 && cursor.getInt(localColumn) >
                NGMediaStore.SourceType.Local.getVal()) {
            holder.itemFlags |= 0x2;
        }
        // A null explicit value counts as not explicit; only the value 1 sets 0x4.
        if (explicitColumn != -1 && !cursor.isNull(explicitColumn) &&
                cursor.getInt(explicitColumn) == 1) {
            holder.itemFlags |= 0x4;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        recycleIfDetached((T) holder);
    }

    /**
     * Releases artwork only once the adapter has no observers left; while it is still attached to
     * a list, a detached view may be reattached and keeps its artwork.
     */
    public void recycleIfDetached(final T holder) {
        if (!hasObservers()) {
            // no observers left, so release the holder's resources
            releaseHolder(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((T) holder);
    }

    /**
     * Every recycled holder is released, so its pending artwork load cannot land on a row that now
     * shows another item.
     */
    public void recycleHolder(final T holder) {
        releaseHolder(holder);
    }

    /**
     * Cancels any pending artwork load before clearing the key and image, so a late result is not
     * applied to the reused holder.
     */
    private void releaseHolder(final T holder) {
        if (holder.artworkRequest != null) {
            holder.artworkRequest.cancel();
            holder.artworkRequest = null;
        }
        holder.artworkKey = null;
        if (holder.image != null) {
            setArtwork(holder, null);
        }
    }

    /**
     * Swaps the image and keeps holder.artworkKey in step for cache drawables. A non-cache
     * drawable leaves the key unchanged.
     */
    protected void setArtwork(final T holder,
                              Drawable artworkDrawable) {
        // don't redo assigned artwork, e.g. onBindViewHolder triggered by notifyDataSetChanged.

        Drawable oldDrawable = holder.image.getDrawable();
        if (oldDrawable == artworkDrawable) {
            return;
        }
        holder.image.setImageDrawable(artworkDrawable);
        if (artworkDrawable != null &&
                artworkDrawable instanceof ArtworkCache.ArtworkDrawable) {
            holder.artworkKey =
                    ((ArtworkCache.ArtworkDrawable)artworkDrawable).getKey();
        }
        // The replaced cache drawable is marked detached only after the new one is in place.
        if (oldDrawable instanceof ArtworkCache.ArtworkDrawable) {
            ((ArtworkCache.ArtworkDrawable)oldDrawable).setAttached(false);
        }
    }


    /**
     * The old indexer is detached from its cursor before being dropped.
     */
    private void clearIndexer() {
        if (indexer != null) {
            indexer.setCursor(null);
        }
        indexer = null;
    }

    /**
     * Swaps in the new cursor and decides whether the fast scroller gets sections. For example,
     * "title ASC, album" gives sortColumn "title ASC" and indexColumn "title".
     */
    public Cursor changeCursor(Cursor cursor, String sortOrder) {
        String previousSortValue = this.sortValue;
        this.sortValue = sortOrder;

        // keep only the first sort term
        sortColumn = (sortValue != null) ? sortValue.split(",")[0] : null;
        // drop the sort direction
        indexColumn = (sortColumn != null) ? sortColumn.split(" ")[0] : null;

        // getIndexableColumns is matched against sortColumn, direction included, so subclasses
        // must list the exact first sort term.
        if (cursor != null) {
            // check indexable columns
            String[] indexables = getIndexableColumns();
            if (indexables == null ||
                    !Arrays.asList(indexables).contains(sortColumn)) {
                // not indexable, no need for Indexer code
                clearIndexer();
            } else if (indexer != null &&
                    sortValue.equals(previousSortValue)) {
                // With the same sort string the existing indexer only needs the new cursor.
                indexer.setCursor(cursor);
            } else {
                // The index is looked up by the bare column name, since the cursor does not know
                // the direction suffix.
                int idx = cursor.getColumnIndex(indexColumn);
                if (idx != -1) {
                    // Section letters are a space followed by A to Z.
                    indexer = new AlphabetIndexer(cursor, idx,
                            " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                } else {
                    Log.e("BaseItemAdapter", "could not find index for sortColumn");
                    clearIndexer();
                }
            }
        } else {
            clearIndexer();
        }
        // Indexer state is settled before the swap, so hasSections matches the cursor being
        // installed.
        return super.swapCursor(cursor);
    }

    // Subclasses may opt to override this method if they wish
    protected String[] getIndexableColumns() {
        return null;
    }

    /**
     * The fast scroller shows sections only while an indexer exists.
     */
    @Override
    public boolean hasSections() {
        return indexer != null;
   }

    @Override
    public String getSectionName(int position) {
        // Only valid when hasSections returns true; if the indexer is null this call throws.
        Object[] sections = indexer.getSections();
        if (sections == null) {
            return null;
        }
        // A position is turned into a section index; an index outside the sections array gives
        // null instead of throwing.
        int section = indexer.getSectionForPosition(position);
        if (section >= 0 && section < sections.length) {
            return sections[section].toString();
        }
        return null;
    }
}
