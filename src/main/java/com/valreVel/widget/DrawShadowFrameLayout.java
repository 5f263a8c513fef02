/*
 * Draws a dark gradient band along the bottom edge, painted over the children, and can fade it in
 * or out. The band's height and whether it starts visible come from attributes. The gradient is
 * rebuilt on each size change because it depends on the view height. A Property wraps shadowAlpha
 * so an ObjectAnimator can drive the fade, and each animated value triggers a redraw. The
 * will-not-draw flag is kept in step with visibility, so no drawing pass is spent when there is no
 * band to paint.
 */
package com.valreVel.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import unnamed.R;
import androidx.core.view.ViewCompat;

/**
 * View that can draw a gradient overlay on the bottom of the view with an animatable alpha value.
 */
public class DrawShadowFrameLayout extends FrameLayout {
    /**
     * The band is darkest at the bottom edge, fades by the midpoint, and is fully transparent at
     * its top.
     */
    private static final int shadowStartColor = Color.parseColor("#37000000");
    private static final int shadowMidColor = Color.parseColor("#14000000");
    private static final int shadowEndColor = Color.parseColor("#00000000");

    private int width, height;

    private Paint shadowPaint;

    private int shadowSize;
    private boolean shadowVisible;

    private ObjectAnimator shadowAnimator;
    private float shadowAlpha = 1;

    /**
     * The setter requests a redraw on the next animation frame, so each value the animator sets is
     * actually drawn.
     */
    private static Property<DrawShadowFrameLayout, Float> alphaProperty
            = new Property<DrawShadowFrameLayout, Float>(Float.class, "shadowAlpha") {
        @Override
        public Float get(DrawShadowFrameLayout object) {
            return object.shadowAlpha;
        }

        @Override
        public void set(DrawShadowFrameLayout object, Float value) {
            object.shadowAlpha = value;
            ViewCompat.postInvalidateOnAnimation(object);
        }
    };

    public DrawShadowFrameLayout(Context context) {
        this(context, null, 0);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        shadowAlpha = 1;
        shadowPaint = null;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DrawShadowFrameLayout, 0, 0);

        try {
            shadowSize = a.getDimensionPixelSize(0, 0);
            shadowVisible = a.getBoolean(1, true);
        } finally {
            a.recycle();
        }

        // The band is painted from draw(). The framework can skip draw() for a layout marked
        // will-not-draw, so the flag stays off only while there is a visible band to show.
        setWillNotDraw(!shadowVisible || shadowSize == 0);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setDither(true);
    }

    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        width = w;
        height = h;

        updateShader();
    }

    private void updateShader() {
        // The gradient runs upward from y = height to height - shadowSize. CLAMP keeps the end
        // colours beyond that span.
        shadowPaint.setShader(new LinearGradient(0, height, 0, height - shadowSize,
                new int[]{
                        shadowStartColor,
                        shadowMidColor,
                        shadowEndColor
                },
                new float[]{0, 0.5f, 1},
                Shader.TileMode.CLAMP));
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The band is drawn while visible, or while an animator exists so that a fade-out can
        // still be seen.
        if ((shadowVisible || shadowAnimator != null) && shadowSize > 0) {
            // Alpha is mapped from 0..1 to 0..255. For example, 0.5 gives 127.
            shadowPaint.setAlpha((int) (shadowAlpha * 255));
            canvas.drawRect(0, height - shadowSize, width, height, shadowPaint);
        }
    }

    public void setShadowVisible(boolean shadowVisible) {
        setShadowVisibleAnimated(shadowVisible, false);
    }

    /**
     * Cancels any running fade first. With animation and a non-zero band, it fades from 0 to 1
     * when showing or from 1 to 0 when hiding, over 1000 ms. Otherwise alpha is reset to full at
     * once, and a hidden band is simply not drawn.
     */
    public void setShadowVisibleAnimated(boolean shadowVisible, boolean animated) {
        this.shadowVisible = shadowVisible;

        if (shadowAnimator != null) {
            shadowAnimator.cancel();
            shadowAnimator = null;
        }

        if (animated && shadowSize != 0) {
            shadowAnimator = ObjectAnimator.ofFloat(this, alphaProperty, shadowVisible ? 0 : 1, shadowVisible ? 1 : 0);
            shadowAnimator.setDuration(1000);
            shadowAnimator.start();
        } else {
            shadowAlpha = 1;
        }

        ViewCompat.postInvalidateOnAnimation(this);
        // When hiding with animation, drawing stays enabled so the fade-out can be drawn.
        setWillNotDraw((!this.shadowVisible && shadowAnimator == null) || shadowSize == 0);
    }
}
