/*
 * Forwards the start and end of ItemTouchHelper drags and swipes to view holders that implement
 * TouchStateHolder; subclasses still supply the move and swipe handling.
 */
package unnamed;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class HolderAwareTouchCallback extends ItemTouchHelper.SimpleCallback {
  public HolderAwareTouchCallback(int dragDirs, int swipeDirs) {
    super(dragDirs, swipeDirs);
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int direction) {
    // 0 is the idle action state.
    if (direction != 0) {
      if (viewHolder instanceof TouchStateHolder)
        ((TouchStateHolder) viewHolder).onItemSelected();
    }

    super.onSelectedChanged(viewHolder, direction);
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);

    // This runs after super.clearView, once the interaction with this holder has ended.
    if (viewHolder instanceof TouchStateHolder)
      ((TouchStateHolder) viewHolder).onItemClear();
  }
}
