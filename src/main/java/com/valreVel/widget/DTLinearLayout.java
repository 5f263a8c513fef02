/*
 * Limits how large a LinearLayout can measure itself. The two-argument constructor reads width and
 * height caps from XML attributes into fields, and onMeasure narrows the incoming measure specs to
 * those caps before the parent's measurement runs. A cap of zero leaves its axis unchanged.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valreVel.cloudPlayer.R;

/**
 * LinearLayout that supports maxWidth/maxHeight
 */
public class DTLinearLayout extends LinearLayout {


    /**
     * Caps are in pixels, and zero means no cap.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;


    public DTLinearLayout(Context context) {
        super(context);
    }

    public DTLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTLinearLayout);
        try {
            // getDimension returns pixels as a float, which is rounded here, and a missing
            // attribute gives 0, so that axis has no cap.
            maxWidth = Math.round(a.getDimension(1, 0));
            maxHeight = Math.round(a.getDimension(0, 0));
        } finally {
            a.recycle();
        }
    }

    public DTLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (maxWidth > 0) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int wm = MeasureSpec.getMode(widthMeasureSpec);
            // An unbounded spec becomes AT_MOST the cap, so with a cap of 300, EXACTLY 500 becomes
            // EXACTLY 300, while AT_MOST 200 stays as it is.
            switch (wm) {
                case MeasureSpec.UNSPECIFIED:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(w, maxWidth), wm);
                    break;
            }
        }

        if (maxHeight > 0) {
            final int h = MeasureSpec.getSize(heightMeasureSpec);
            final int hm = MeasureSpec.getMode(heightMeasureSpec);
            // Height follows the same rules as width, using its own cap.
            switch (hm) {
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(h, maxHeight), hm);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
