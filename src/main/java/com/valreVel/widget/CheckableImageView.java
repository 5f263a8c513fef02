/*
 * An image view that keeps a checked flag, exposes it as the checked drawable state and, while
 * checked, darkens its image and draws a separate checkmark drawable centred at 70% of the view's
 * size on top. Every change of the flag goes through setCheckedAnimated, which refreshes the
 * drawable state and then either starts the checkmark's animation or redraws. Clicks toggle the
 * flag before the caller's listener runs. The checkmark is registered with this view as its
 * callback so its own invalidations and frames reach the view, and its bounds are recomputed in
 * both onMeasure and onSizeChanged.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckableImageView extends AppCompatImageView implements Checkable {
    /**
     * Merged into the drawable state while checked, so state-list drawables keyed on state_checked
     * follow the flag.
     */
    private final static int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked = false;

    private Drawable checkmarkDrawable;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to append
        // state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setCheckedAnimated(boolean r, boolean animated) {
        // Setting the value it already has does nothing, so no redundant refresh or animation
        // restart happens.
        if (checked != r)
        {
            checked = r;
            refreshDrawableState();
            if (checkmarkDrawable != null) {
                // The animation runs only when moving to checked with animated true and an
                // Animatable checkmark; unchecking or a plain change just redraws, and draw shows
                // or hides the checkmark from the flag.
                if (checked && animated && checkmarkDrawable instanceof Animatable) {
                    ((Animatable) checkmarkDrawable).start();
                } else {
                    invalidate();
                }
            }
        }
    }

    @Override
    public void setChecked(boolean r) {
        // Changes through the Checkable interface, including toggle, never animate.
        setCheckedAnimated(r, false);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // The caller's listener is wrapped so the flag flips first and the listener sees the new
        // state.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
                l.onClick(v);
            }
        });
    }

    public void setCheckmarkDrawable(Drawable drawable) {
        if (checkmarkDrawable == drawable) {
            return;
        }
        // The old drawable is detached and its pending scheduled frames are dropped, so it can no
        // longer invalidate this view.
        if (checkmarkDrawable != null) {
            checkmarkDrawable.setCallback(null);
            unscheduleDrawable(checkmarkDrawable);
        }
        checkmarkDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            // A stateful drawable gets the current state at once, so it matches the checked flag
            // before the next state change.
            if (drawable.isStateful()) drawable.setState(getDrawableState());
        }

        // Bounds are only computed during measure and size change, hence the layout request.
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this the view would ignore invalidations and scheduled frames coming from the
        // checkmark.
        return super.verifyDrawable(who) || (who == checkmarkDrawable);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (checkmarkDrawable != null) checkmarkDrawable.jumpToCurrentState();
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (checkmarkDrawable != null && checkmarkDrawable.isStateful()) {
            checkmarkDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    private void updateCheckmarkBounds(int w, int h) {
        if (checkmarkDrawable == null) return;
        // Example: a 100 x 60 view gives a 70 x 42 checkmark at left 15, top 9, so bounds (15, 9,
        // 85, 51).
        double scale = 0.7;
        int width = (int) (w * scale);
        int height = (int) (h * scale);
        int left = (w - width) / 2;
        int top = (h - height) / 2;
        checkmarkDrawable.setBounds(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateCheckmarkBounds(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCheckmarkBounds(w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final Drawable drawable = getDrawable();
        // The overlay needs an image set as well as a checkmark; drawARGB with alpha 144 dims the
        // whole canvas before the checkmark is drawn.
        if (drawable != null && checkmarkDrawable != null && checked) {
            canvas.drawARGB(144, 0, 0, 0);
            // An OutOfMemoryError while drawing the checkmark is caught and ignored, leaving only
            // the darkened image.
            try {
                checkmarkDrawable.draw(canvas);
            } catch (OutOfMemoryError e) {
            }
        }
    }
}
