/*
 * Draws a ring that fills its bounds: first a faint full circle, then an arc over it whose sweep
 * follows the drawable level, clamped to 0..100, starting at twelve o'clock and running clockwise.
 * Both paints share one color and color filter, and the track is drawn at a quarter of the ring's
 * alpha. Stroke width and oval are worked out again on every draw from the current bounds. Changes
 * to the level, color, alpha or filter invalidate the drawable so it is redrawn.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Small ring that shows a played fraction: the level (0 to 100) is the percentage of the ring
 * drawn, clockwise from the top, over a faint full ring.
 */
public class ProgressRingDrawable extends Drawable {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressRingDrawable() {
        trackPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);
        setColor(0xff808080);
    }

    public void setColor(int color) {
        ringPaint.setColor(color);
        trackPaint.setColor(color);
        // The unsigned shift takes the color's alpha byte without sign extension, and the track
        // gets a quarter of it: 0xff gives 63.
        trackPaint.setAlpha(Math.max(0, (color >>> 24) / 4));
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true reports that the drawable's look changed with the level.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The stroke is an eighth of the shorter side, at least 1 px: 64 by 48 bounds give 6 px.
        float stroke = Math.max(1f, Math.min(b.width(), b.height()) / 8f);
        trackPaint.setStrokeWidth(stroke);
        ringPaint.setStrokeWidth(stroke);
        // The stroke is centered on the path, so insetting the oval by half the stroke keeps the
        // whole ring inside the bounds.
        oval.set(b.left + stroke / 2, b.top + stroke / 2, b.right - stroke / 2, b.bottom - stroke / 2);
        canvas.drawOval(oval, trackPaint);
        // A level of 25 gives a 90 degree sweep, and any level of 100 or more gives a full circle.
        // The start angle of -90 is the top, because 0 degrees points right.
        float sweep = 360f * Math.min(100, Math.max(0, getLevel())) / 100f;
        canvas.drawArc(oval, -90f, sweep, false, ringPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        ringPaint.setAlpha(alpha);
        // This alpha holds only until the next setColor, which takes the alpha from the color
        // again.
        trackPaint.setAlpha(alpha / 4);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        trackPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
