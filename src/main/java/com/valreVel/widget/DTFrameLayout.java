/*
 * A frame layout that can force itself square, optionally taller by a fixed number of pixels,
 * using the DTFrameLayout styleable attributes read in the two-argument constructor.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.R;

public class DTFrameLayout extends FrameLayout {
    private boolean square;
    private int extraHeight;

    public DTFrameLayout(Context context) {
        super(context);
        square = false;
        extraHeight = 0;
    }

    public DTFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DTFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DTFrameLayout);
        try {
            // Index 0 is the square flag and index 1 the extra height, a dimension rounded to
            // whole pixels.
            square = ta.getBoolean(0, false);
            extraHeight = Math.round(ta.getDimension(1, 0.0f));
        } finally {
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (square) {
            // The smaller of the two spec sizes is taken and their modes are ignored: width 300,
            // height 500 and extraHeight 40 give exactly 300 x 340.
            int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size + extraHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Not square: measured as a plain frame layout, each side by its own spec.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
