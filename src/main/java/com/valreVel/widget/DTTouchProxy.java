/*
 * Forwards its own touches to another view, found by id among the parent's views during layout.
 * Before handing an event over, it flattens the y coordinate to 0 and keeps the x. If no target is
 * found, touches get this view's default handling.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import unnamed.R;

/**
 * View that proxies touch events on top of another.
 */
public class DTTouchProxy extends View {
    private int destinationId;
    private View destination;

    public DTTouchProxy(Context context) {
        this(context, null, 0);
    }

    public DTTouchProxy(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTTouchProxy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        destinationId = -1;
        destination = null;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTTouchProxy);

        try {
            // Without the attribute, -1 is kept, meaning no target, and every layout logs an
            // error.
            destinationId = a.getResourceId(0, -1);
        } finally {
            a.recycle();
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        ViewParent parent = getParent();

        if (parent != null && parent instanceof ViewGroup && destinationId != -1) {
            // The lookup is repeated on each layout and searches the parent's subtree. If the id
            // is not found, destination is null and touches are not forwarded.
            destination = (((ViewGroup) getParent())).findViewById(destinationId);
        } else {
            Log.e("DTTouchProxy", "no destination");
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (destination != null) {
            // The same event object is modified, so the target sees only the horizontal position.
            event.setLocation(event.getX(), 0);
            return destination.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }
}
