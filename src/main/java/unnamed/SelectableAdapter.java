/*
 * Drives a RecyclerView from either a paged list or a plain list diffed in the background, and
 * adds item selection, a selected id, drag reordering and fast-scroller section names on top. The
 * constructor creates one backing differ, and its diff results return through one
 * ListUpdateCallback that turns them into adapter notifications; getItemCount and getItem read
 * whichever differ exists. Selection is a list of items matched by getId: the listeners installed
 * by bindListeners change it, and bindItemViewHolder reads it to draw checked state. Drag moves
 * only permute an index array that getItem applies, until the next diffed move drops it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.AsyncPagedListDiffer;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.widget.CheckableImageView;
import com.valreVel.widget.FastScroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SelectableAdapter<T extends Identifiable, VH extends ItemViewHolder<T>> extends RecyclerView.Adapter<VH> implements FastScroller.SectionProvider {

    public static final Companion Companion = new Companion(null);
    /**
     * Maps the first adapter position of each section to its name; getSectionName picks the
     * greatest key at or below a position.
     */
    private HashMap<Integer, String> sections;
    private boolean selectionMode;
    /**
     * Id marked as current; each real change rebinds every row with payload 1.
     */
    private Long selectedId;
    /**
     * Set in onAttachedToRecyclerView: false only when the layout manager is a GridLayoutManager.
     */
    private boolean linearLayout;
    /**
     * Maps displayed positions to indices in the differ's list while a drag is pending; null means
     * positions map one-to-one.
     */
    private int[] order;
    private Function1<? super T, Unit> onItemClick;
    private Function1<? super T, Unit> onSecondaryClick;
    private Function1<? super T, Boolean> longClickFilter;
    private Function1<? super VH, Unit> onTouchDown;
    /**
     * Receives the selection size after setSelectedItems and after each real add or remove;
     * setSelectionMode clears the selection without calling it.
     */
    private Function1<? super Integer, Unit> onCountChanged;

    @java.lang.Override
    public void onBindViewHolder(VH viewHolder, int i) {
        bindItemViewHolder(viewHolder, i);
    }

    @java.lang.Override
    public void onBindViewHolder(VH viewHolder, int i, List<Object> list) {
        bindItemViewHolder(viewHolder, i, list);
    }

    @java.lang.Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    @java.lang.Override
    public void onViewDetachedFromWindow(VH viewHolder) {
        detachHolder(viewHolder);
    }

    @java.lang.Override
    public void onViewRecycled(VH viewHolder) {
        recycleHolder(viewHolder);
    }

    /**
     * Shared by whichever differ exists, so every diff result reaches the RecyclerView as
     * fine-grained notifications.
     */
    private final ListUpdateCallback observer;
    private final AsyncListDiffer<T> sortedList;
    private final AsyncPagedListDiffer<T> pagedList;
    /**
     * Currently selected items, not the displayed data; getSelectedItems hands out this live list.
     */
    private final List<T> items;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    public SelectableAdapter(DiffUtil.ItemCallback diffCallback, boolean paged, int mask, DefaultConstructorMarker constructorMarker) {
        // Bit 2 of the mask marks paged as omitted, in which case the paged list is the default.
        this(diffCallback, (mask & 2) != 0 ? true : paged);
    }

    /**
     * Defaults to paged mode.
     */
    public SelectableAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this(diffCallback, true);
    }

    public SelectableAdapter(DiffUtil.ItemCallback<T> diffCallback, boolean paged) {
        super();
        this.observer = new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                // While a drag order is pending, a move reported by the differ is not forwarded.
                // The order is dropped either way, so getItem reads the differ's list unmapped
                // again.
                if (order == null)
                    notifyItemMoved(fromPosition, toPosition);
                order = null;
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                notifyItemRangeChanged(position, count, payload);
            }
        };
        Intrinsics.checkParameterIsNotNull(diffCallback, "diffCallback");
        AsyncListDiffer<T> sortedListWrapper = null;
        // Exactly one backing list exists. paged selects the paged list, otherwise the sorted list is
        // used. The submit method that matches the other mode silently does nothing.
        if (!paged) {
            sortedListWrapper = new AsyncListDiffer<T>(this.observer, new AsyncDifferConfig.Builder<T>(diffCallback).build());
        }
        this.sortedList = sortedListWrapper;
        this.pagedList = paged ? new AsyncPagedListDiffer<T>(this.observer, new AsyncDifferConfig.Builder<T>(diffCallback).build()) : null;
        this.items = new ArrayList<T>();
    }

    public final void setSections(HashMap<Integer, String> sections) {
        this.sections = sections;
    }

    public final Function1<T, Unit> getOnItemClick() {
        return (Function1<T, Unit>) this.onItemClick;
    }

    public final void setOnItemClick(Function1<? super T, Unit> listener) {
        this.onItemClick = listener;
    }

    public final Function1<T, Unit> getOnSecondaryClick() {
        return (Function1<T, Unit>) this.onSecondaryClick;
    }

    public final void setOnSecondaryClick(Function1<? super T, Unit> listener) {
        this.onSecondaryClick = listener;
    }

    public final Function1<T, Boolean> getLongClickFilter() {
        return (Function1<T, Boolean>) this.longClickFilter;
    }

    public final void setLongClickFilter(Function1<? super T, Boolean> listener) {
        this.longClickFilter = listener;
    }

    public final void setOnCountChanged(Function1<? super Integer, Unit> listener) {
        this.onCountChanged = listener;
    }

    public final Function1<VH, Unit> getOnTouchDown() {
        return (Function1<VH, Unit>) this.onTouchDown;
    }

    public final void setOnTouchDown(Function1<? super VH, Unit> listener) {
        this.onTouchDown = listener;
    }

    protected final boolean isLinearLayout() {
        return this.linearLayout;
    }

    public final List<T> getSelectedItems() {
        return this.items;
    }

    /**
     * Replaces the whole selection and rebinds every row, because any row may change checked
     * state; duplicate ids in the input are kept as given, unlike with addSelected.
     */
    public final void setSelectedItems(List<? extends T> list) {
        Intrinsics.checkParameterIsNotNull(list, "value");
        this.items.clear();
        this.items.addAll((Collection<? extends T>) list);
        
        Function1<? super Integer, Unit> countListener = this.onCountChanged;
        if (countListener != null) {
            Integer p1 = Integer.valueOf(this.items.size());
            Unit unit = countListener.invoke(p1);
        }
        notifyDataSetChanged();
    }

    public final boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Clears the selection whichever way the mode goes. Rows are rebound when leaving the mode,
     * which drops checked marks, or when a touch handler exists, since drag-handle visibility
     * depends on the mode; entering the mode without a handler changes nothing already drawn.
     */
    public final void setSelectionMode(boolean value) {
        this.selectionMode = value;
        this.items.clear();
        if (!value || this.onTouchDown != null) {
            notifyDataSetChanged();
        }
    }

    public final Long getSelectedId() {
        return this.selectedId;
    }

    public final void setSelectedId(Long value) {
        // areEqual treats two nulls as equal, so setting null again triggers no refresh.
        boolean changed = !Intrinsics.areEqual((Object) this.selectedId, (Object) value);
        this.selectedId = value;
        if (changed) {
            // The payload lets a binder that inspects payloads treat this as a partial update; the
            // base bind here does not read it.
            notifyItemRangeChanged(0, getItemCount(), (Object) 1);
        }
    }

    /**
     * The differ diffs off the main thread and delivers the result through observer.
     */
    public final void setPagedListListener(PagedList<T> pagedList) {
        AsyncPagedListDiffer<T> it = this.pagedList;
        
        if (null != it) {
            AsyncPagedListDiffer<T> p1 = it;
            p1.submitList(pagedList);
        }
    }

    public final void submitList(final List<? extends T> list) {
        AsyncListDiffer<T> it = this.sortedList;
        
        if (null != it) {
            
            it.submitList((List<T>) (List) list);
        }
    }

    /**
     * Linear scan that matches by getId rather than equals, so a fresh instance of a selected item
     * still counts as selected.
     */
    private final boolean containsItem(T id) {
        Iterator<T> iterator = this.items.iterator();
        
        while (iterator.hasNext()) {
            T next = iterator.next();
            T item = next;
            if (item.getId() == ((Identifiable) id).getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores an id already present, so the selection holds no duplicates from this path and the
     * count listener fires only on a real add.
     */
    private final void addSelected(T id) {
        if (containsItem(id)) {
            return;
        }
        this.items.add(id);
        
        Function1<? super Integer, Unit> countListener = this.onCountChanged;
        if (countListener != null) {
            Integer p1 = Integer.valueOf(this.items.size());
            Unit unit = countListener.invoke(p1);
        }
    }

    /**
     * The containsItem check means the count listener fires only when something was removed; only
     * the first entry with a matching id is taken out.
     */
    private final void removeSelected(T id) {
        if (!containsItem(id)) {
            return;
        }
        Iterator<T> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == ((Identifiable) id).getId()) {
                iterator.remove();
                break;
            }
        }
        
        Function1<? super Integer, Unit> countListener = this.onCountChanged;
        if (countListener != null) {
            Integer p1 = Integer.valueOf(this.items.size());
            Unit unit = countListener.invoke(p1);
        }
    }

    @java.lang.Override
    public int getItemCount() {
        // The constructor always creates one of the two differs, so this throw only guards an
        // impossible state.
        if (this.pagedList == null && this.sortedList == null) {
            Intrinsics.throwNpe();
        }
        return this.pagedList != null ? this.pagedList.getItemCount() : (this.sortedList.getCurrentList().size());
    }

    /**
     * In paged mode the result can be null for a placeholder that has not loaded, which
     * bindItemViewHolder and the listeners allow for.
     */
    public final T getItem(int index) {
        int[] it = this.order;
        
        // map the displayed position through the pending drag order
        if (null != it)
            index = it[index];
        
        AsyncPagedListDiffer<T> p0 = this.pagedList;
        if (null == p0 && null == this.sortedList) {
            Intrinsics.throwNpe();
        }
        return (null != p0) ? p0.getItem(index) : this.sortedList.getCurrentList().get(index);
    }

    /**
     * Moves one row by swapping neighbours in the order array from fromPosition toward toPosition,
     * so the moved entry lands at toPosition and those between shift one step. For example,
     * starting from [0,1,2,3], a move from 0 to 2 swaps (0,1) then (1,2), giving [1,2,0,3], so
     * position 2 now shows item 0.
     */
    public final void moveItem(int fromPosition, int toPosition) {
        int[] it = this.order;
        
        if (null == it) {
            // The identity order is sized to the item count at the first move and is not resized
            // while it is pending.
            int[] initialOrder = new int[getItemCount()];
            for (int i = 0,n = initialOrder.length ; i < n ; i++) {
                initialOrder[i] = i;
            }
            this.order = initialOrder;
        }
        if (fromPosition < toPosition) {
            for (int it2 = fromPosition,end = toPosition ; it2 < end ; ++it2) {
                int[] itIndex = order;
                if (itIndex != null) {
                    ListUtils.swap(itIndex, it2, it2 + 1);
                }
            }
        } else {
            // Moving up, e.g. 3 to 1 on [0,1,2,3]: end2 is 2, swaps (3,2) then (2,1) give
            // [0,3,1,2], and the loop stops when it3 reaches end2. If fromPosition equals
            // toPosition, neither branch swaps.
            int end2 = toPosition + 1;
            if (fromPosition >= end2) {
                for (int it3 = fromPosition ; ; it3--) {
                    int[] itIndex = order;
                    if (itIndex != null) {
                        ListUtils.swap(itIndex, it3, it3 - 1);
                    }
                    if (it3 == end2) {
                        break;
                    }
                }
            }
        }
        // Only the animation is reported; the differ's list itself is unchanged, and getItem
        // applies the order.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The base version always throws, so any usable subclass overrides it and should pass the new
     * holder through bindListeners.
     */
    public VH createItemViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        throw sneakyThrow(new Exception("not implemented"));
    }

    public void bindItemViewHolder(VH vh, int i, List<Object> list) {
        Intrinsics.checkParameterIsNotNull(vh, "holder");
        Intrinsics.checkParameterIsNotNull(list, "payloads");
        // Goes through getItem, so a pending drag order is applied before binding.
        T item = getItem(i);
        vh.setItem(item);
        
        // A row shows as checked only in selection mode; outside it, stale entries in the
        // selection draw nothing.
        boolean checked = item != null && this.selectionMode && containsItem(item);
        CheckableImageView checkableImageView = vh.getArtworkView();
        Intrinsics.checkExpressionValueIsNotNull(checkableImageView, "holder.imageView");
        checkableImageView.setChecked(checked);
        View view = vh.itemView;
        Intrinsics.checkExpressionValueIsNotNull(view, "holder.itemView");
        view.setSelected(checked);
        View view2 = vh.getSelectionView();
        if (view2 != null) {
            int visibility;
            // The drag handle is VISIBLE (0) only outside selection mode with a touch handler set,
            // otherwise GONE (8). showHandle is only ever 0 or 1, so the throw branch is never
            // taken.
            int showHandle = !this.selectionMode && this.onTouchDown != null ? 1 : 0;
            if (showHandle != 1) {
                if (showHandle != 0) {
                    throw new NoWhenBranchMatchedException();
                }
                visibility = 8;
            } else {
                visibility = 0;
            }
            view2.setVisibility(visibility);
        }
    }

    public void bindItemViewHolder(VH vh, int i) {
        Intrinsics.checkParameterIsNotNull(vh, "holder");
        // An empty payload list makes this a full bind.
        bindItemViewHolder(vh, i, (List<java.lang.Object>) new ArrayList());
    }

    /**
     * Each listener reads holder.getItem() when the event fires, so a recycled holder acts on
     * whatever item is bound at that moment. It returns the holder so createItemViewHolder can
     * return the call's result.
     */
    protected final VH bindListeners(final VH holder) {
        Intrinsics.checkParameterIsNotNull(holder, "vh");
        holder.itemView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Identifiable t = (Identifiable) holder.getItem();
                if (null != t) {
                    Identifiable it = t;
                    // In selection mode a tap toggles membership and animates the check in place
                    // instead of rebinding; outside it, the tap goes to onItemClick.
                    if (isSelectionMode()) {
                        boolean z = !containsItem((T) it);
                        if (z) {
                            addSelected((T) it);
                        } else {
                            removeSelected((T) it);
                        }
                        holder.getArtworkView().setCheckedAnimated(z, true);
                        View view2 = holder.itemView;
                        Intrinsics.checkExpressionValueIsNotNull(view2, "vh.itemView");
                        view2.setSelected(z);
                    } else {
                        Function1<T, Unit> onItemClick = getOnItemClick();
                        
                        if (null != onItemClick) {
                            Identifiable p1 = it;
                            Unit unit = (Unit) ((Function1) onItemClick).invoke(p1);
                        }
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener((View.OnLongClickListener) new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                // A long press does anything only when the row has an item and a filter is set. A
                // true result adds the item to the selection without turning selection mode on, so
                // the caller decides when to enter it.
                if (null != holder.getItem() && getLongClickFilter() != null) {
                    Function1<T,Boolean> longClickFilter = getLongClickFilter();
                    
                    if (longClickFilter == null) {
                        Intrinsics.throwNpe();
                    }
                    
                    T item = holder.getItem();
                    if (item == null) {
                        Intrinsics.throwNpe();
                    }
                    
                    boolean res = longClickFilter.invoke(item).booleanValue();
                    if (res) {
                        T selected = holder.getItem();
                        if (selected == null) {
                            Intrinsics.throwNpe();
                        }
                        addSelected(selected);
                        holder.getArtworkView().setCheckedAnimated(true, true);
                        View view2 = holder.itemView;
                        Intrinsics.checkExpressionValueIsNotNull(view2, "vh.itemView");
                        view2.setSelected(true);
                    }
                    // Returning the filter's result leaves a rejected long press unconsumed.
                    return res;
                }
                return false;
            }
        });
        holder.getOptionView().setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Identifiable t = (Identifiable) holder.getItem();
                
                if (t != null) {
                    Identifiable obj = t;
                    Function1<T, Unit> onSecondaryClick = getOnSecondaryClick();
                    
                    if (null != onSecondaryClick) {
                        Unit unit = (Unit) ((Function1) onSecondaryClick).invoke(obj);
                    }
                }
            }
        });
        
        View view = holder.getSelectionView();
        
        if (null != view) {
           view.setOnTouchListener((View.OnTouchListener) new View.OnTouchListener() {
               @Override
               public final boolean onTouch(View view, MotionEvent motionEvent) {
                   Intrinsics.checkExpressionValueIsNotNull((Object) motionEvent, "motionEvent");
                   // Reacts only to ACTION_DOWN (0), the start of a touch on the handle. Returning
                   // false leaves the event unconsumed, so the view keeps its normal touch
                   // handling.
                   if (motionEvent.getActionMasked() == 0) {
                       Function1<VH, Unit> onTouchDown = getOnTouchDown();

                       if (null != onTouchDown) {
                    
                           VH p1 = holder;
                           Unit unit = onTouchDown.invoke( p1);
                       }
                   }
                   return false;
               }
           });
        }
        return holder;
    }

    /**
     * While a RecyclerView is observing, artwork is kept on detach and released in recycleHolder;
     * it is released here only once no observer is registered.
     */
    public void detachHolder(VH vh) {
        Intrinsics.checkParameterIsNotNull(vh, "holder");
        super.onViewDetachedFromWindow(vh);
        if (!hasObservers()) {
            releaseHolder(vh);
        }
    }

    /**
     * Every recycled holder drops its artwork, so a reused holder never shows the previous item's
     * image.
     */
    public void recycleHolder(VH vh) {
        Intrinsics.checkParameterIsNotNull(vh, "holder");
        super.onViewRecycled(vh);
        releaseHolder(vh);
    }

    /**
     * Cancels any pending artwork load before clearing the references, so a late result is not
     * delivered to a holder now bound to another item.
     */
    private final void releaseHolder(VH holder) {
        ArtworkCache.ArtworkRequest it = holder.getArtworkRequest();
        
        if (null != it) {
            ArtworkCache.ArtworkRequest p0 = it;
            p0.cancel();
        }
        holder.setArtworkRequest(null);
        holder.setArtwork(null);
    }

    @java.lang.Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
        // Evaluated only at attach time; a layout manager swapped later is not noticed.
        this.linearLayout = !(recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @java.lang.Override
    public boolean hasSections() {
        
        HashMap<Integer, String> hashMap = this.sections;
        
        Integer size;
        if (null != hashMap) {
            size = hashMap.size();
        } else {
            size = null;
        }
        
        return size != null && size.intValue() > 0;
    }

    @java.lang.Override
    public String getSectionName(int position) {
        
        HashMap<Integer, String> hashMap = this.sections;
        if (hashMap == null) {
            Intrinsics.throwNpe();
        }
        
        Set<Integer> keys = hashMap.keySet();
        List positions = CollectionsKt.sorted((Iterable) keys);
        // binarySearch returns -(insertion point) - 1 on a miss. With keys [0,10,25] and position
        // 12, it returns -3, and -(-3) - 2 = 1 selects key 10; position 10 matches index 1
        // exactly. A position below the first key is clamped to index 0.
        int index = java.util.Collections.binarySearch((List<Integer>) positions, Integer.valueOf(position));
        // a negative index means no exact match: use the section starting before the position
        int section = (index < 0 ? ((Number) positions.get(Math.max(0, -index - 2))).intValue() : ((Number) positions.get(index)).intValue());
        HashMap<Integer, String> hashMap2 = this.sections;
        if (hashMap2 == null) {
            Intrinsics.throwNpe();
        }
        
        String name = hashMap2.get(Integer.valueOf(section));
        if (name == null) {
            Intrinsics.throwNpe();
        }
        
        return name;
    }

    // throws a checked exception without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // E is inferred as RuntimeException at the call site and the cast is erased at runtime, so
        // the exception passed in propagates as is. The RuntimeException return type only lets
        // callers write throw sneakyThrow(...).
        throw (E) thrown;
    }

}
