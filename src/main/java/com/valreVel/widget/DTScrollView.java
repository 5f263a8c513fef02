/*
 * A scroll view that forwards each scroll position change, after the framework has handled it, to
 * a single optional listener.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DTScrollView extends ScrollView {
    public DTScrollView(Context context) {
        this(context,null);
    }

    public DTScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public DTScrollView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
    }

    /**
     * Only one listener is held; setting another replaces it and null stops notifications.
     */
    protected OnScrollListener listener = null;

    public static interface OnScrollListener {
        public void onScroll(int l,int t,int oldl,int oldt);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first so the view's scroll state is updated before the listener sees
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScroll(l,t,oldl,oldt);
        }
    }
}
