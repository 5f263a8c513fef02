/*
 * Frame that hosts one SeekBar as its first child and sizes itself for that bar lying on its side.
 * It swaps width and height when measuring the child and when placing it.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;

public class VerticalSeekBarWrapper extends FrameLayout {
	public VerticalSeekBarWrapper(final Context context) {
		this(context, null, 0);
	}

	public VerticalSeekBarWrapper(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalSeekBarWrapper(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(final int w, final int h) {
        final View child = getChildAt(0);
        // With an exact width or no child, normal frame measuring applies.
        if (child == null || MeasureSpec.getMode(w) == MeasureSpec.EXACTLY) {
            super.onMeasure(w, h);
            return;
        }
        // The specs are passed swapped, so the child's measured height becomes this view's width
        // and its width this view's height.
        child.measure(h, w);
        final int height = child.getMeasuredHeight(), width = child.getMeasuredWidth();
        setMeasuredDimension(
        		ViewCompat.resolveSizeAndState(height, w, 0),
        		ViewCompat.resolveSizeAndState(width, h, 0));
	}

    // the child seek bar is rotated, so width and height are swapped here
    @Override
    protected void onSizeChanged(final int h, final int w, final int oldH, final int oldW) {
        // The first child must be a SeekBar, or this cast fails.
        final SeekBar child = (SeekBar)getChildAt(0);
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            		MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            final int trackHeight = child.getPaddingTop() + child.getPaddingBottom() + child.getThumbOffset() * 2;
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = w;
            lp.height = LayoutParams.WRAP_CONTENT;
            child.setLayoutParams(lp);
        	// These translations center the long child over the frame: a frame 60 wide and 400
        	// tall (h 60, w 400) gives X -170 and, with trackHeight up to 60, Y 170.
        	ViewCompat.setTranslationX(child, - 0.5f * (w - h));
        	ViewCompat.setTranslationY(child, Math.max(0, 0.5f * (w - Math.max(h, trackHeight))));
        }
        super.onSizeChanged(h, w, oldH, oldW);
    }
}
