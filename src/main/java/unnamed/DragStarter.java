package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/** Told by a list adapter when the user grabs an item's drag handle, to start dragging it. */
public interface DragStarter {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
