package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The onboarding pages' background: a sky gradient with clouds drifting sideways while started.
 * The clouds also move against the page's vertical scroll (setScrollOffset). Variant 0 is the day
 * sky of the first page, any other variant the dusk sky of the second.
 */
public class CloudBackground extends Drawable implements Animatable {
    private static final long FRAME_DELAY_MS = 33;
    // Cloud layout in fractions of the bounds: x, y, radius; speeds in bounds widths per second.
    private static final float[][] CLOUDS = {
            {0.15f, 0.20f, 0.10f}, {0.60f, 0.35f, 0.14f}, {0.85f, 0.65f, 0.09f}, {0.35f, 0.80f, 0.12f}};
    private static final float[] SPEEDS = {0.010f, 0.006f, 0.014f, 0.008f};

    private final int topColor;
    private final int bottomColor;
    private final Paint skyPaint = new Paint();
    private final Paint cloudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running = false;
    private long startTime = 0;
    private int scrollOffset = 0;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (running) {
                invalidateSelf();
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
            }
        }
    };

    public CloudBackground(Context context, int variant) {
        // The pages' white texts stay readable on the sky and on the clouds, wherever they drift.
        topColor = variant == 0 ? 0xFF2456A8 : 0xFF2C3E7A;
        bottomColor = variant == 0 ? 0xFF2E6AB8 : 0xFFE8A87C;
        cloudPaint.setColor(variant == 0 ? 0xFF4A80C8 : 0xFF1F2B57);
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        startTime = SystemClock.uptimeMillis();
        scheduleSelf(frame, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(frame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        skyPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, topColor, bottomColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, skyPaint);
        float seconds = running ? (SystemClock.uptimeMillis() - startTime) / 1000f : 0f;
        int w = b.width();
        int h = b.height();
        for (int i = 0; i < CLOUDS.length; i++) {
            float r = CLOUDS[i][2] * w;
            // Drifts right and wraps around, one cloud radius outside the bounds on each side.
            float x = ((CLOUDS[i][0] + SPEEDS[i] * seconds) % 1f) * (w + 2 * r) - r;
            float y = CLOUDS[i][1] * h + scrollOffset * (0.2f + 0.1f * i);
            canvas.drawCircle(b.left + x, b.top + y, r * 0.6f, cloudPaint);
            canvas.drawCircle(b.left + x + r * 0.5f, b.top + y + r * 0.1f, r * 0.45f, cloudPaint);
            canvas.drawCircle(b.left + x - r * 0.5f, b.top + y + r * 0.15f, r * 0.4f, cloudPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        skyPaint.setAlpha(alpha);
        cloudPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        skyPaint.setColorFilter(colorFilter);
        cloudPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
