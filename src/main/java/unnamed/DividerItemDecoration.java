/*
 * Draws the theme's list divider drawable after each visible child of a RecyclerView that uses a
 * LinearLayoutManager: below each row when vertical, or to the right of each column when
 * horizontal. getItemOffsets reserves a gap of the divider's intrinsic size on that same side. The
 * draw methods then place the drawable exactly in that gap, across the padded extent of the list.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider = null;

  public DividerItemDecoration (final Context context) {
    final int[] attrs = new int[] { android.R.attr.listDivider };
    // Recycling in finally returns the TypedArray even if reading the drawable throws.
    final TypedArray ta = context.obtainStyledAttributes(attrs);

    try {
      divider = ta.getDrawable(0);
    } finally {
      ta.recycle();
    }
  }

  @Override
  public void onDraw (Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    if (getOrientation(parent) == LinearLayoutManager.VERTICAL)
      drawVertical(canvas, parent);
    else
      drawHorizontal(canvas, parent);
  }

  public void drawVertical (Canvas canvas, RecyclerView recyclerView) {
    final int left = recyclerView.getPaddingLeft();
    final int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
    final int dataCount = recyclerView.getChildCount();

    for (int i = 0; i < dataCount; i++) {
      final View child = recyclerView.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts just past the child's bottom margin and follows its vertical
      // translation. For example, bottom 100, bottomMargin 8 and translationY 2.4 give top 110,
      // and a 2px divider then ends at 112.
      final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
      final int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
  }

  public void drawHorizontal (Canvas canvas, RecyclerView recyclerView) {
    final int top = recyclerView.getPaddingTop();
    final int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
    final int dataCount = recyclerView.getChildCount();

    for (int i = 0; i < dataCount; i++) {
      final View child = recyclerView.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // This is the horizontal mirror of drawVertical: it uses the right edge, the right margin
      // and the X translation.
      final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
      final int right = left + divider.getIntrinsicWidth();

      divider.setBounds(left, top, right, bottom);
      divider.draw(canvas);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
      outRect.bottom = divider.getIntrinsicHeight();
    } else {
      outRect.right = divider.getIntrinsicWidth();
    }
  }

  /**
   * The cast throws ClassCastException for any layout manager that is not a LinearLayoutManager or
   * a subclass such as GridLayoutManager.
   */
  private int getOrientation (RecyclerView parent) {
    return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
  }

}
