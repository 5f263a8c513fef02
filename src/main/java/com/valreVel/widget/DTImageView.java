/*
 * An image view that can draw a second centered drawable under its main image, show an overlay
 * while pressed, force a fixed 0–255 alpha on the main drawable, and spin the main drawable around
 * the center of its bounds. onSizeChanged computes the rectangles for the inner drawable, the main
 * drawable and a square overlay, and onDraw uses them. Rotation is advanced from onDraw: each
 * frame calls updateRotation to step time-based state and then invalidates again, so the spin only
 * progresses while the view keeps being drawn. Pressed state is tracked in drawableStateChanged
 * only while showPressed is set.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.R;

public class DTImageView extends AppCompatImageView {

    /**
     * -1 means no alpha override; otherwise a 0–255 value that onSizeChanged and onDraw push onto
     * the main drawable.
     */
    private int alpha;
    private Drawable innerDrawable = null;
    /**
     * Centered rectangle for the main drawable, set only in onSizeChanged when a drawable exists;
     * while null, onDraw neither rotates nor re-bounds the drawable.
     */
    private Rect bounds = null;
    private boolean showPressed;
    private Drawable overlayDrawable = null;
    private boolean overlayAboveContent;
    private boolean autoRotate = false;
    private float angle = 0;
    /**
     * Milliseconds into the current sweep; duration is that sweep's length, which toggle mode
     * alternates between period and half of it.
     */
    private float elapsed = 0;
    private float duration = 1333;
    private float period = 1333; // 45RPM default
    /**
     * 1 sweeps the angle from 0 toward 360; -1 runs the same sweep backwards by inverting the
     * fraction.
     */
    private int direction = 1;
    private int rotateMode = ROTATE_MODE_CONTINUOUS;
    private static final int ROTATE_MODE_CONTINUOUS = 0;
    private static final int ROTATE_MODE_TOGGLE = 1;
    private static final int ROTATE_MODE_PULSE = 2;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Constant offset added to angle when rotating; a nonzero value alone keeps needsAnimation
     * true.
     */
    private float baseRotation = 0;
    /**
     * Zero marks that no frame has been timed yet, so the next updateRotation only records the
     * clock.
     */
    private double lastTime = 0;
    private double currentTime = 0;
    private float delta = 0;
    private float fraction = 0;
    private boolean pressed = false;
    private float alphaFraction = 0;


    public DTImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Recomputed on every animated onDraw from the current bounds and angle.
     */
    float pivotX, pivotY, rotation;

    public DTImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        alpha = -1;

        // Attribute values are read by index into the DTImageView styleable, so the indices must
        // match its declared order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTImageView, defStyle, 0);
        try {
            innerDrawable = a.getDrawable(1);
            alphaFraction = a.getFloat(0, -1);
            // A fraction of 0.5 gives round(127.5) = 128; a missing attribute yields -1, which
            // leaves the alpha override off.
            alpha = (alphaFraction >= 0) ? Math.round(alphaFraction * 255f) : -1;
            showPressed = a.getBoolean(2, false);
            overlayAboveContent = a.getBoolean(4, true);
            // Without an explicit overlay a default resource is loaded, so a normally constructed
            // view has a non-null overlay.
            if (a.hasValue(3)) {
                overlayDrawable = a.getDrawable(3);
            } else {
                // default pressed overlay
                overlayDrawable = getResources().getDrawable(2131231444);
            }
        } catch (OutOfMemoryError e) {
            // do nothing
        } finally {
            // Recycled in finally so the array is released even when loading a drawable runs out
            // of memory and the catch swallows it.
            a.recycle();
        }

    }

    /**
     * A negative id clears the inner drawable; otherwise it is centered immediately if the view
     * already has a size, or later by onSizeChanged.
     */
    public void setInnerSrc(int resId) {
        if (resId >= 0) {
            innerDrawable = getContext().getResources().getDrawable(resId);
            if (getWidth() > 0) {
                layoutInnerDrawable(getWidth(), getHeight());
            }
        } else {
            innerDrawable = null;
        }
        requestLayout();
    }

    public void setShowPressed(boolean yes) {
        showPressed = yes;
        invalidate();
    }

    /**
     * Steps the sweep by real elapsed time. Example in continuous mode with duration 1333 and a 16
     * ms frame: elapsed 16, fraction 0.012, angle 360 times the interpolated fraction. When
     * elapsed reaches duration the sweep ends: continuous mode restarts from angle 0; toggle mode
     * flips direction, making the backward sweep last period and the next forward one period *
     * 0.5; pulse mode sets direction to -1 and leaves it there, so later sweeps run 360 down to 0.
     */
    private void updateRotation() {
        currentTime = System.currentTimeMillis();
        if (lastTime == 0) {
            lastTime = currentTime;
            return;
        }
        // Frame gap is clamped to 1–299 ms, so a long pause between draws advances the sweep by at
        // most 299 ms instead of jumping.
        delta = Math.max(1f, Math.min(299f, (float) (currentTime - lastTime)));
        lastTime = currentTime;
        elapsed += delta;
        // Capping elapsed keeps fraction within 0..1 on the final frame.
        elapsed = Math.min(duration, elapsed);
        fraction = (direction > 0) ? (elapsed / duration) : (1 - elapsed / duration);
        angle = 360 * interpolator.getInterpolation(fraction);
        if (elapsed >= duration) {
            elapsed = 0;
            if (rotateMode == ROTATE_MODE_CONTINUOUS) {
                direction = 1;
                angle = 0;
            } else if (rotateMode == ROTATE_MODE_TOGGLE) {
                duration = (direction > 0) ? period : period * 0.5f;
                direction = -direction;
            } else if (rotateMode == ROTATE_MODE_PULSE) {
                direction = -1;
            }
        }
    }

    public boolean getAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean b) {
        // Reuses the current period and resets the angle; with false, angle 0 and no base rotation
        // let onDraw stop invalidating.
        startAutoRotate(b, period, true);
    }

    /**
     * Restarts the sweep at its beginning and stamps lastTime now, so the first frame's delta is
     * measured from this call. With resetAngle false and a nonzero angle, onDraw keeps advancing
     * the sweep even when b is false, until the angle returns to 0.
     */
    public void startAutoRotate(boolean b, float period, boolean resetAngle) {
        autoRotate = b;
        elapsed = 0;
        this.period = period;
        duration = this.period;
        direction = 1;
        if (resetAngle) angle = 0;
        lastTime = System.currentTimeMillis();
        invalidate();
    }

    /**
     * Clamps to 0..1 and converts, e.g. 0.4 becomes round(102) = 102, then applies it through the
     * int overload.
     */
    public void setDtAlpha(float value) {
        alphaFraction = Math.min(1, Math.max(0, value));
        alpha = Math.round(alphaFraction * 255f);
        setDtAlpha(alpha);
    }

    /**
     * Clamps to 0..255 (300 becomes 255) and applies it to the current drawable at once; onDraw
     * reapplies it each frame.
     */
    public void setDtAlpha(int alpha) {
        this.alpha = Math.min(255, Math.max(0, alpha));
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setAlpha(this.alpha);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Center-crop with an image sizes the view to the image's aspect ratio instead of the
        // default measurement.
        if (getScaleType() == ImageView.ScaleType.CENTER_CROP && getDrawable() != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            final ViewGroup.LayoutParams lp = getLayoutParams();
            // A positive fixed layout size smaller than the spec wins over the spec size.
            if (lp.width > 0 && lp.width < width) width = lp.width;
            if (lp.height > 0 && lp.height < height) height = lp.height;
            Drawable drawable = getDrawable();
            float fullWidth = drawable.getIntrinsicWidth();
            float fullHeight = drawable.getIntrinsicHeight();

            // A matching or fixed width drives the height: width 400 with a 200x100 image gives
            // height round(400 * 0.5) = 200; otherwise the width is derived from the height.
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT || lp.width > 0) {
                height = Math.round(width * (fullHeight / fullWidth));
                if (height < getSuggestedMinimumHeight())
                    height = getSuggestedMinimumHeight();
            } else {
                width = Math.round(height * (fullWidth / fullHeight));
                if (width < getSuggestedMinimumWidth()) width = getSuggestedMinimumWidth();
            }
            setMeasuredDimension(width, height);
        } else {
            // Other scale types use the default measurement, then cap each dimension at the
            // configured maximum.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int maxWidth = getMaxWidth();
            int maxHeight = getMaxHeight();
            if (width > maxWidth || height > maxHeight) {
                setMeasuredDimension(width > maxWidth ? maxWidth : width,
                        height > maxHeight ? maxHeight : height);
            }
        }
    }

    /**
     * Centers the inner drawable at its intrinsic size without padding, so a drawable larger than
     * the view extends past its edges.
     */
    private void layoutInnerDrawable(int w, int h) {
        int dw = innerDrawable.getIntrinsicWidth();
        int dh = innerDrawable.getIntrinsicHeight();
        int l = w / 2 - dw / 2;
        int t = h / 2 - dh / 2;
        innerDrawable.setBounds(l, t, l + dw, t + dh);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // With showPressed off, the pressed flag is left at its last value and no overlay is drawn
        // anyway.
        if (!showPressed) return;
        final int[] state = getDrawableState();
        boolean p = false;
        final int N = state.length;
        for (int i = 0; i < N; i++) {
            if (state[i] == android.R.attr.state_pressed) {
                p = true;
                break;
            }
        }
        // Redraws only when the pressed flag actually flips.
        boolean invalidate = (p != pressed);
        pressed = p;
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (innerDrawable != null) {
            layoutInnerDrawable(w, h);
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            final int paddingL = getPaddingLeft();
            final int paddingT = getPaddingTop();
            final int paddingR = getPaddingRight();
            final int paddingB = getPaddingBottom();
            final int width = w - paddingL - paddingR;
            final int height = h - paddingT - paddingB;
            final int dw = Math.min(drawable.getIntrinsicWidth(), width);
            final int dh = Math.min(drawable.getIntrinsicHeight(), height);
            final int l = paddingL + (width) / 2 - dw / 2;
            final int t = paddingT + (height) / 2 - dh / 2;
            bounds = new Rect(l, t, l + dw, t + dh);
        }
        if (drawable != null && alpha != -1) {
            drawable.setAlpha(alpha);
        }
        if (overlayDrawable != null) {
            // The overlay becomes a square of the smaller side, centered on the longer one; 100x60
            // gives left 20 and a 60 px square.
            if (w == h) {
                overlayDrawable.setBounds(0, 0, w, h);
            } else if (w < h) {
                int left = 0;
                int top = (h - w) / 2;
                overlayDrawable.setBounds(left, top, left + w, top + w);
            } else {
                int left = (w - h) / 2;
                int top = 0;
                overlayDrawable.setBounds(left, top, left + h, top + h);
            }
        }
    }

    private boolean needsAnimation() {
        return autoRotate || angle != 0f || baseRotation != 0f;
    }

    /**
     * Draw order: overlay below content, inner drawable unrotated, main content rotated inside
     * save/restore, then overlay above content, then a redraw request while spinning.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (showPressed && pressed && !overlayAboveContent && overlayDrawable != null) {
            overlayDrawable.draw(canvas);
        }
        final Drawable drawable = getDrawable();
        // Reapplied every frame so a replaced drawable picks up the alpha override too.
        if (drawable != null && alpha != -1) {
            drawable.setAlpha(alpha);
        }
        if (innerDrawable != null) {
            innerDrawable.draw(canvas);
        }
        canvas.save();
        if (bounds != null && needsAnimation()) {
            if (autoRotate || angle != 0) {
                updateRotation();
            }

            // Pivot is the center of the bounds, e.g. left 26 and right 74 give 50.
            pivotX = Math.round((bounds.right + bounds.left) * 0.5f);
            pivotY = Math.round((bounds.bottom + bounds.top) * 0.5f);
            rotation = baseRotation + angle;
            canvas.rotate(rotation, pivotX, pivotY);
        }
        // Only with an inner drawable is the main drawable drawn directly into the computed
        // bounds; otherwise the standard image drawing runs, still under the canvas rotation.
        if (innerDrawable != null && drawable != null) {
            if (bounds != null) {
                drawable.setBounds(bounds);
            }
            drawable.draw(canvas);
        } else {
            super.onDraw(canvas);

        }
        // Restoring before the upper overlay keeps the overlay unrotated.
        canvas.restore();
        if (showPressed && pressed && overlayAboveContent && overlayDrawable != null) {
            overlayDrawable.draw(canvas);
        }
        // Requesting another frame is what drives the animation; once the angle is 0 and
        // auto-rotate is off, drawing stops repeating.
        if (autoRotate || angle != 0) {
            invalidate();
        }
    }

}
