/*
 * Draws an endlessly scrolling loading backdrop: a black fill, two horizontally repeating tile
 * layers, and a cap image on top of the first layer. Once started, the drawable schedules itself
 * as a Runnable every 15 ms. Each run invalidates, and each draw advances the scroll by the time
 * elapsed since the previous frame. Visibility changes restart or cancel this frame loop.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;

public class LoadingAnimDrawable
        extends Drawable
        implements Animatable, Drawable.Callback, Runnable {
    private int tileCount = -1;

    private Drawable capDrawable = null;
    private Drawable tileDrawable = null;

    private int bottomOffset = -1;
    private int topOffset = -1;
    private int spacing = -1;

    /**
     * Extra downward shift in pixels, added to both layers and to the cap.
     */
    private int verticalOffset = 0;

    private boolean running;
    private Rect bounds = new Rect();

    /**
     * Horizontal scroll in pixels, wrapped back to 0 past the tile width; a lastFrameTime of 0
     * means no frame has been drawn since a reset.
     */
    private int scrollOffset = 0;
    private long lastFrameTime = 0;

    private static final int FRAME_DURATION = 15;

    private Rect drawRect = new Rect();

    public LoadingAnimDrawable(Context context, int tileCount) {
        this.tileCount = tileCount;

        Resources res = context.getResources();

        tileDrawable = res.getDrawable(2131230889);
        ((BitmapDrawable) tileDrawable).setTileModeX(Shader.TileMode.REPEAT);

        capDrawable = res.getDrawable(2131230888);
        ((BitmapDrawable) capDrawable).setGravity(Gravity.CENTER_HORIZONTAL);

        // Dips are converted to pixels with rounding; at density 2.0, 15 dp gives (int)(30.5) = 30
        // px.
        float density = res.getDisplayMetrics().density;
        bottomOffset = (int) (15.0f * density + 0.5f);
        topOffset = (int) (150.0f * density + 0.5f);
        spacing = (int) (100.0f * density + 0.5f);
    }

    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        if (lastFrameTime == 0) {
            scrollOffset = 0;
        } else {
            float deltaMillis = SystemClock.uptimeMillis() - lastFrameTime;
            // Advances by the elapsed time divided by 15 ms, but by at least 1 px: a 45 ms gap
            // moves 3 px, and a 5 ms gap still moves 1 px.
            scrollOffset += (int) Math.max(1.0f, Math.round(deltaMillis / FRAME_DURATION));

            if (scrollOffset > tileDrawable.getIntrinsicWidth()) {
                scrollOffset = 0;
            }
        }

        lastFrameTime = SystemClock.uptimeMillis();

        final Rect drawRect = this.drawRect;
        drawRect.set(bounds);

        final int bandWidth = drawRect.right - drawRect.left;
        // The rect is widened rightward and the canvas is shifted left by this amount, so the
        // visible part is the tail of the strip, moved by scrollOffset. For example, width 400,
        // tileCount 2 and scroll 10 give 810.
        final int pastScreenOffset = bandWidth * tileCount + scrollOffset;

        canvas.drawARGB(255, 0, 0, 0);

        // First tile layer
        int Y = verticalOffset + bottomOffset;
        drawRect.right += pastScreenOffset;
        // Shrinking the bottom by Y and translating down by Y keeps the layer's bottom at the
        // bounds' bottom while its top starts Y pixels lower.
        drawRect.bottom -= Y;
        canvas.save();
        canvas.translate(-pastScreenOffset, Y);
        tileDrawable.setBounds(drawRect);
        tileDrawable.draw(canvas);
        canvas.restore();

        // Cap
        drawRect.set(bounds);
        // The cap is one intrinsic height tall and is shifted by the same amount as the first
        // layer, so it sits on that layer's top edge.
        drawRect.bottom = drawRect.top + capDrawable.getIntrinsicHeight();
        canvas.save();
        canvas.translate(0.0f, verticalOffset + bottomOffset);
        capDrawable.setBounds(drawRect);
        capDrawable.draw(canvas);
        canvas.restore();

        // Second tile layer
        int secondOffset = pastScreenOffset + spacing;
        // The second layer scrolls with an extra spacing shift and starts topOffset, not
        // bottomOffset, below the vertical offset.
        int H = verticalOffset + topOffset;
        drawRect.set(bounds);
        drawRect.right += secondOffset;
        drawRect.bottom -= H;
        canvas.save();
        canvas.translate(-secondOffset, H);
        tileDrawable.setBounds(drawRect);
        tileDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return Drawable.resolveOpacity(tileDrawable.getOpacity(), capDrawable.getOpacity());
    }

    // Animatable

    @Override
    public void start() {
        if (!running) {
            running = true;

            scheduleNextFrame();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void scheduleNextFrame() {
        // Removing any pending post first keeps at most one frame callback queued.
        unscheduleSelf(this);
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
    }

    // Runnable implementation
    @Override
    public void run() {
        // Redraws and then queues the next frame, so once scheduled the loop repeats every 15 ms
        // until stop or hiding unschedules it.
        invalidateSelf();
        scheduleNextFrame();
    }

    // Drawable overrides
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (changed || restart) {
                // Zeroing lastFrameTime makes the next draw reset the scroll to 0 instead of
                // jumping by the whole hidden interval.
                lastFrameTime = 0;
                scheduleNextFrame();
            }
        } else {
            unscheduleSelf(this);
        }

        return changed;
    }

    // Drawable.Callback implementation
    @Override
    public void invalidateDrawable(Drawable drawable) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }
}
