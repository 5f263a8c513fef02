/*
 * Draws an animated barber-pole bar: a repeating tile texture scrolls sideways, clipped to the
 * shape of the pole drawable. Each frame the pole is drawn into an offscreen bitmap, the texture
 * shader is painted over it with SRC_IN so it appears only where the pole is opaque, and the
 * result is drawn over the background. onSizeChanged must run before draw, since it creates the
 * offscreen bitmap and sets every drawable's bounds. A Handler message loop shifts the texture and
 * invalidates while the animating flag is set, driven by visibility changes and window attachment.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import unnamed.R;

public class DTBarberPole extends View {

    Paint bitmapPaint;
    Paint shaderPaint;
    Bitmap offscreenBitmap;
    Canvas offscreenCanvas;
    BitmapShader textureShader;
    boolean animating = false;
    /**
     * Current texture shift in pixels; it counts down by step and wraps back to stripeWidth below
     * zero.
     */
    float offsetX = 5;
    float step = 1f;
    Drawable poleDrawable;
    /**
     * Width of one tile, which is the repeat period of the shader, so a shift of exactly this much
     * looks identical to no shift.
     */
    int stripeWidth = 0;
    Bitmap texture;

    // vertical position at which the offscreen bitmap is drawn, matching the background bounds
    int offsetY = 0;

    public DTBarberPole(Context context) {
        this(context, null, 0);
    }

    public DTBarberPole(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTBarberPole(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        texture = BitmapFactory.decodeResource(getResources(), R.drawable.barbertile);
        stripeWidth = texture.getWidth();
        poleDrawable = getResources().getDrawable(R.drawable.barberpole);
        textureShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        shaderPaint.setShader(textureShader);
        // SRC_IN keeps the texture only where the pole already drew opaque pixels.
        shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void draw(Canvas canvas) {
        getBackground().draw(canvas);

        if (offscreenCanvas == null) {
            // the offscreen canvas only exists once onSizeChanged has run
            Log.e("DTBarberPole",
                    "NPE protection for MR-498. This is an error though, please report if you "
                        + "see anything weird in the UI.");
            return;
        }

        offscreenCanvas.drawARGB(0, 0, 0, 0);
        poleDrawable.draw(offscreenCanvas);

        offscreenCanvas.save();
        // Shifting left by offsetX still covers the full width because shaderRect is one stripe
        // wider: with stripeWidth 20, offsetX 5 and width 100 it spans -5 to 115.
        offscreenCanvas.translate(-offsetX, 0);
        offscreenCanvas.drawRect(shaderRect, shaderPaint);
        offscreenCanvas.restore();

        // Drawn at offsetY so the pole lines up with the background bounds set in onSizeChanged.
        canvas.drawBitmap(offscreenBitmap, 0, offsetY, bitmapPaint);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            start();
        } else {
            stop();
        }
    }

    public void start() {
        animating = true;
        // The first frame comes after 16 ms; handleMessage then reschedules itself every 32 ms.
        animationHandler.sendEmptyMessageDelayed(0, 16);
    }

    public void stop() {
        // Only clears the flag; the handler stops rescheduling at its next message.
        animating = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Frames dropped on detach start again if the pole is still meant to animate.
        if (animating) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view is not drawn, so no frame stays pending; animating is kept for reattach.
        animationHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With stripeWidth 20 and step 1 the offset runs 5, 4, ..., 0, then -1 wraps to 20.
            offsetX -= step;
            if (offsetX < 0) { offsetX = stripeWidth; }
            postInvalidate();

            // Clearing pending messages first keeps at most one frame queued even if start was
            // called several times.
            animationHandler.removeMessages(0);
            if (animating) animationHandler.sendEmptyMessageDelayed(0, 32);
        }
    };

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightMeasureSpec = texture.getHeight() + getPaddingTop() + getPaddingBottom();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    Rect shaderRect;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Drawable background = getBackground();
        int drawableHeight = background.getIntrinsicHeight();
        // Centres the background vertically, then shifts by the top padding: height 40, drawable
        // 24 and padding 2 give offsetY 10 and bounds 10 to 34.
        offsetY = (h - drawableHeight) / 2 + getPaddingTop();
        background.setBounds(0, offsetY, w, drawableHeight + offsetY);
        // Math.max keeps both sizes at least 1, since a bitmap cannot be created with a zero
        // dimension.
        offscreenBitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, drawableHeight), Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);
        poleDrawable.setBounds(0, 0, w, drawableHeight);
        // One stripe wider than the view so the translated rectangle in draw still covers the
        // whole width.
        shaderRect = new Rect(0, 0, w + stripeWidth, drawableHeight);
    }

}
