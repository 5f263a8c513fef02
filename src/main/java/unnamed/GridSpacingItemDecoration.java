/*
 * Adds even gutters around grid cells. Each column gets a share of the spacing on its left and
 * right, so the outer edges and the inner gaps all equal spacing. The first row gets no top gap,
 * and every cell gets spacing below.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
  private int spacing = 0;
  private boolean rtl = false;

  public GridSpacingItemDecoration (final Context context, int spacing) {
    this.spacing = spacing;
    this.rtl = UiUtils.isRtlLayout(context);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (parent.getChildAdapterPosition(view) == RecyclerView.NO_POSITION)
      return;

    int col = 0, spanCount = 1;

    if (parent.getLayoutManager() instanceof GridLayoutManager) {
      spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
      col = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
    }

    // With spacing 12 and 3 spans, the columns get left/right offsets of 12/4, 8/8 and 4/12, which
    // leaves 12px between neighbours; RTL swaps the two sides.
    int us = spacing - (spacing * col) / spanCount;
    int vs = (spacing * (col + 1)) / spanCount;

    int top = (parent.getChildAdapterPosition(view) < spanCount ? 0 : spacing);

    outRect.set(rtl ? vs : us, top, rtl ? us : vs, spacing);
  }
}
