/*
 * Measures a RecyclerView whose width or height is not exact by sizing the first item and assuming
 * every item matches it; when both dimensions are exact it defers to the standard measurement.
 */
package com.valreVel.widget;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 * Version of LinearLayoutManager that better supports wrap_content of the RecyclerView.
 */
public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final boolean heightMatchParent = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY;
        final boolean widthMatchParent = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY;
        if (widthMatchParent && heightMatchParent) {
            // layout with available space
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        int height = 0;
        int width = 0;
        // Empties the recycler's caches before taking a view for position 0.
        recycler.clear();
        final int itemCount = getItemCount();
        if (itemCount > 0) {
            // find item dimensions
            View view = recycler.getViewForPosition(0);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Measured with no space used, so the item reports its own size; margins are added by
            // hand below.
            measureChild(view, 0, 0);
            int viewWidth = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
            int viewHeight = getDecoratedMeasuredHeight(view) + params.bottomMargin + params.topMargin;
            recycler.recycleView(view);
            // Every item is assumed to match item 0: 5 vertical items 40 px high with 8 px top and
            // bottom padding give a height of 216.
            if (getOrientation() == HORIZONTAL) {
                width = itemCount * viewWidth;
                height = viewHeight;
            } else {
                width = viewWidth;
                height = itemCount * viewHeight;
            }
        }
        // An exact dimension keeps the spec size; the other uses the estimate plus padding, not
        // capped by an AT_MOST limit.
        setMeasuredDimension(
                widthMatchParent ? View.MeasureSpec.getSize(widthSpec) : (width + getPaddingLeft() + getPaddingRight()),
                heightMatchParent ? View.MeasureSpec.getSize(heightSpec) : (height + getPaddingTop() + getPaddingBottom()));
    }
}
