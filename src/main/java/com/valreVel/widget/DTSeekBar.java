/*
 * A seek bar that rejects touch-downs outside its accepted area, slows horizontal movement when
 * the finger is dragged above the bar, and paints two optional drawables over the standard bar.
 * onTouchEvent rewrites the event's x before passing it on, so the scaled position is what sets
 * progress. draw fills the content area with the background drawable and the progress drawable up
 * to the progress fraction.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import unnamed.R;

public final class DTSeekBar extends SeekBar {

    /**
     * True while in fine-seek mode; dragStartX is the x where that mode began and anchors the
     * scaled movement.
     */
    private volatile boolean dragging;

    private volatile float dragStartX;

    /**
     * Distances in pixels above the view's top edge, compared against the negated y.
     */
    private final int dragThreshold = 100;

    private final int midDragThreshold = 200;

    private final int farDragThreshold = 400;

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Action 0 is ACTION_DOWN; a down outside the padded area, or outside the view in
        // touch-anywhere mode, returns false so the gesture is not taken.
        if ((evt.getAction() & MotionEvent.ACTION_MASK) == 0) {
            int y = (int) evt.getY();
            int x = (int) evt.getX();
            if (!this.touchAnywhere) {
                if (y >= 0 && y < getPaddingTop() || y > getHeight() - getPaddingBottom() || x <= getPaddingLeft() || x > getWidth() - getPaddingRight()) {
                    return false;
                }
            } else if (y < 0 || y > getHeight() || x < 0 || x > getWidth()) {
                return false;
            }
        }
        // dragging above the bar scales down horizontal movement for finer seeking
        if (!this.dragging && evt.getY() * -1 > this.dragThreshold) {
            this.dragging = true;
            this.dragStartX = evt.getX();
        }
        if (this.dragging) {
            float scale = 1.0f;
            int d = ((int) evt.getY()) * -1;
            if (d > this.farDragThreshold) {
                scale = 0.1f;
            } else if (d > this.midDragThreshold) {
                scale = 0.25f;
            } else if (d > this.dragThreshold) {
                scale = 0.5f;
            } else {
                // Coming back within 100 px of the top leaves fine mode, and the next pass above
                // the threshold picks a new anchor.
                this.dragging = false;
            }
            if (this.dragging) {
                float delta = (evt.getX() - this.dragStartX) * scale;
                evt.setLocation(this.dragStartX + delta, evt.getY());
            }
        }
        super.onTouchEvent(evt);
        // Action 1 is ACTION_UP, which ends fine mode; every event reaching here is consumed by
        // returning true.
        if (evt.getAction() == 1) {
            this.dragging = false;
        }
        return true;
    }

    private boolean touchAnywhere;

    private Drawable progressDrawable;

    private Drawable backgroundDrawable;

    public DTSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Read by index into the DTSeekBar styleable; defStyle is not passed on.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DTSeekBar);
        try {
            progressDrawable = array.getDrawable(4);
            backgroundDrawable = array.getDrawable(3);
            touchAnywhere = array.getBoolean(2, false);
        } finally {
            array.recycle();
        }

    }

    /**
     * Runs after the standard drawing, so both drawables paint over the default bar.
     */
    @Override
    public void draw(Canvas c) {
        super.draw(c);
        int left = this.getPaddingLeft();
        int top = this.getPaddingTop();
        int width = this.getWidth() - left - this.getPaddingRight();
        int height = this.getHeight() - top - this.getPaddingBottom();
        Drawable drawable;
        if ((drawable = this.backgroundDrawable) != null) {
            drawable.setBounds(left, top, left + width, top + height);
            drawable.draw(c);
        }

        if ((drawable = this.progressDrawable) != null) {
            double progress = (double) this.getProgress();
            double max = (double) this.getMax();
            // The progress drawable's width is the progress fraction of the content width:
            // progress 30 of max 120 over 200 px gives 50.
            width = (int) Math.floor(progress / max * (double) width);
            drawable.setBounds(left, top, width + left, height + top);
            drawable.draw(c);
        }
    }

    public DTSeekBar(Context context) {
        this(context, (AttributeSet) null, 0);
    }

    public DTSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
