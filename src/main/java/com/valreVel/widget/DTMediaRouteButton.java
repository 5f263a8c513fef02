/*
 * A media route button that limits its measured width to a styled maximum, returns false instead
 * of throwing when showing its dialog fails with IllegalStateException, and ignores every enable
 * or disable request.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import unnamed.R;
import androidx.mediarouter.app.MediaRouteButton;

public class DTMediaRouteButton extends MediaRouteButton {

    /**
     * Integer.MAX_VALUE means no cap when the attribute is absent.
     */
    private int maxWidth = Integer.MAX_VALUE;

    public DTMediaRouteButton(Context context, AttributeSet attrs) {
        // default style attribute
        this(context, attrs, 2130969035);
    }

    /**
     * The style attribute is also used as the default style when reading the max-width attribute.
     */
    public DTMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTMediaRouteButton, defStyle, 0);
        try {
            maxWidth = a.getDimensionPixelSize(0, maxWidth);
        } finally {
            a.recycle();
        }
    }

    public DTMediaRouteButton(Context context) {
        this(context, null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is capped; the measured height is kept as the superclass set it.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int maxWidth = this.maxWidth;
        if (width > maxWidth) {
            setMeasuredDimension(width > maxWidth ? maxWidth : width, height);
        }
    }

    /**
     * The exception is reported to the caller as false, as if no dialog was shown.
     */
    @Override
    public boolean showDialog() {
        try {
            return super.showDialog();
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    /**
     * Empty override: the enabled state can no longer be changed through this method.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // never disable this button
    }

}
