/*
 * An image view drawn on a filled circle with a shadow that, when inflated without an image, shows
 * a spinning progress indicator. The color and radius constructor builds the circular background:
 * from Lollipop on, a plain oval plus elevation gives the shadow; earlier, a ShadowOvalShape
 * paints a radial gradient ring in a software layer, and padding plus an enlarged measured size
 * leave room for it. The progress drawable is started and stopped in step with the view's own
 * visibility and with window attachment. Animation start and end callbacks are forwarded to a
 * listener set from outside.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.core.view.ViewCompat;

// an ImageView on a circular background with a drop shadow

public class CircleImageView extends ImageView {
    /**
     * Stays null unless onFinishInflate created it, which is why every lifecycle hook checks it
     * first.
     */
    private CircularProgressDrawable progressDrawable = null;
    private Animation.AnimationListener animationListener;
    /**
     * In pixels; set in the constructor and written again with the same value by the
     * ShadowOvalShape constructor.
     */
    private int shadowRadius;

    public CircleImageView(Context context, int color, float radius) {
        super(context);

        final float density = getContext().getResources().getDisplayMetrics().density;
        // Radius is in dp: radius 20 at density 2 gives a diameter of 80 pixels.
        final int diameter = (int) (radius * density * 2);
        // At density 2 the shadow is offset 3 pixels down and its radius is 7 pixels.
        int shadowYOffset = (int) (1.75f * density);
        int shadowXOffset = (int) (0.0f * density);
        shadowRadius = (int) (3.5f * density);

        ShapeDrawable shapeDrawable;
        if (isLollipopOrLater()) {
            shapeDrawable = new ShapeDrawable(new OvalShape());
            // Here the platform draws the shadow from the elevation, so no padding or extra
            // measured size is needed.
            ViewCompat.setElevation(this, 4.0f * density);
        } else {
            OvalShape circle = new ShadowOvalShape(shadowRadius, diameter);
            shapeDrawable = new ShapeDrawable(circle);
            // Shadow layers on shapes render only in software on these older versions, so the
            // view's layer is switched to software.
            ViewCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
            shapeDrawable.getPaint().setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, 0x1E000000);
            // Insets the image by the shadow radius on every side so it stays inside the circle.
            setPadding(shadowRadius, shadowRadius, shadowRadius, shadowRadius);
        }
        shapeDrawable.getPaint().setColor(color);
        setBackgroundDrawable(shapeDrawable);
    }

    /**
     * This constructor ignores defStyle and sets no circular background; only the color and radius
     * constructor does.
     */
    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public CircleImageView(Context context) {
        this(context, null, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The progress spinner is only created when XML supplied no image.
        if (getDrawable() == null) {
            progressDrawable = new CircularProgressDrawable(getContext());
            progressDrawable.setStyle(CircularProgressDrawable.LARGE);
            progressDrawable.setAlpha(0xff);

            setImageDrawable(progressDrawable);

            // If inflated hidden, the spinner is started later by onVisibilityChanged or
            // onAttachedToWindow.
            if (getVisibility() == View.VISIBLE) {
                progressDrawable.setVisible(true, false);
                progressDrawable.start();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes reported for ancestors are ignored; only this view's own changes
        // start or stop the spinner.
        if (changedView == this && progressDrawable != null) {
            boolean isVisible = visibility == View.VISIBLE;
            if (isVisible) {
                progressDrawable.start();
            } else {
                progressDrawable.stop();
            }
            progressDrawable.setVisible(isVisible, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progressDrawable != null) {
            boolean isVisible = getVisibility() == VISIBLE;
            progressDrawable.setVisible(isVisible, false);
            if (isVisible) {
                progressDrawable.start();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopped on detach so the spinner does not keep animating without a window.
        if (progressDrawable != null) {
            progressDrawable.stop();
            progressDrawable.setVisible(false, false);
        }
    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isLollipopOrLater()) {
            // Pre-Lollipop each side grows by twice the shadow radius, e.g. 80 + 14 = 94 pixels at
            // density 2.
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight() + shadowRadius * 2);
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    public void setBackgroundColorRes(int colorResource) {
        setBackgroundColor(getContext().getResources().getColor(colorResource));
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only a ShapeDrawable background is recoloured; for any other background the call changes
        // nothing and the default View handling is not invoked.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable)getBackground()).getPaint().setColor(color);

        }
    }

    class ShadowOvalShape extends OvalShape {
        private RadialGradient shadowGradient;
        private Paint shadowPaint = new Paint();
        private int diameter;

        public ShadowOvalShape(int shadowRadius, int diameter) {
            super();
            // Writes the enclosing view's field, so the gradient and the drawn ring use the same
            // radius.
            CircleImageView.this.shadowRadius = shadowRadius;
            this.diameter = diameter;
            // The gradient fades from its first colour to transparent over shadowRadius pixels and
            // is clamped beyond that.
            shadowGradient = new RadialGradient(this.diameter / 2, this.diameter / 2,
                    CircleImageView.this.shadowRadius, new int[] { 0x3D000000, 0x00000000 },
                    null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shadowGradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final int viewWidth = CircleImageView.this.getWidth();
            final int viewHeight = CircleImageView.this.getHeight();
            // The shadow circle of radius diameter/2 + shadowRadius is drawn first, then the
            // filled circle with the drawable's paint; at density 2 with diameter 80 that is 47
            // and 40, both centred on the view.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2,
                    (diameter / 2) + CircleImageView.this.shadowRadius, shadowPaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2,
                    (diameter / 2), paint);
        }
    }
}
