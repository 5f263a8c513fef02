/*
 * Draws a three-line menu icon that morphs into an arrow as progress moves from 0 to 1, with
 * color, thickness, gap, sizes and spin taken from the theme's DrawerArrowToggle attributes. Each
 * setter changes the paint or a geometry field and calls invalidateSelf only when the value
 * actually changes. draw rebuilds the path on every call by interpolating lengths, offsets and
 * angles with lerp from the current progress, then centers it by translating the canvas and
 * optionally rotating it. The direction field decides whether the morph spins clockwise or
 * counter-clockwise, in some cases by following the layout direction.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawerArrowDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final int drawableSize;
    private boolean spinBars;
    private float gap;
    private float halfStrokeOffset;
    private float barLength;
    private float arrowHeadLength;
    private float arrowShaftLength;
    private final Path path = new Path();
    private static final float ARROW_ANGLE = (float)Math.toRadians(45.0D);
    private boolean flipped = false;
    private float progress;
    /**
     * Only read in draw; at 2 it takes the default case, which turns canSpin on for right-to-left
     * layouts.
     */
    private int direction = 2;

    public DrawerArrowDrawable(Context toolbarContext) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // Values come from the theme's drawerArrowStyle, falling back to the
        // Base_Widget_AppCompat_DrawerArrowToggle style; the literal defaults apply when an
        // attribute is absent.
        TypedArray a = toolbarContext.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.setColor(a.getColor(R.styleable.DrawerArrowToggle_color, 0));
        this.setThickness(a.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0F));
        this.setSpinBars(a.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        this.setGap((float) Math.round(a.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
        this.drawableSize = a.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(a.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0F));
        this.arrowHeadLength = (float) Math.round(a.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
        this.arrowShaftLength = a.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
        // The TypedArray must be recycled after the last read; every field above has already
        // copied its value.
        a.recycle();
    }

    public void setColor(int color) {
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            this.invalidateSelf();
        }

    }

    public void setThickness(float thickness) {
        if (this.paint.getStrokeWidth() != thickness) {
            this.paint.setStrokeWidth(thickness);
            // Half the stroke projected at 45°, e.g. thickness 2 gives 1 * cos 45° ≈ 0.707; draw
            // uses it to trim the centre line and to bring the outer lines together at the arrow
            // tip.
            this.halfStrokeOffset = (float) ((double) (thickness / 2.0F) * Math.cos((double) ARROW_ANGLE));
            this.invalidateSelf();
        }

    }

    public void setGap(float gap) {
        if (gap != this.gap) {
            this.gap = gap;
            this.invalidateSelf();
        }

    }

    public void setSpinBars(boolean spinBars) {
        if (this.spinBars != spinBars) {
            this.spinBars = spinBars;
            this.invalidateSelf();
        }

    }

    public void setFlipped(boolean flipped) {
        if (this.flipped != flipped) {
            this.flipped = flipped;
            this.invalidateSelf();
        }

    }

    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        boolean canSpin = false;
        // 0 and 1 are fixed directions, 3 and the default follow the layout direction
        switch (this.direction) {
            case 0:
                canSpin = false;
                break;
            case 1:
                canSpin = true;
                break;
            case 3:
                // Layout direction 0 is left-to-right and 1 is right-to-left, so case 3 spins in
                // LTR and the default case in RTL.
                if (DrawableCompat.getLayoutDirection(this) == 0) {
                    canSpin = true;
                }
                break;
            default:
                if (DrawableCompat.getLayoutDirection(this) == 1) {
                    canSpin = true;
                }
        }

        // Diagonal of a square with side arrowHeadLength, e.g. 8 gives sqrt(128) ≈ 11.31, the
        // length of each slanted head line.
        float arrowHeadBarLength = (float)Math.sqrt((double)(this.arrowHeadLength * this.arrowHeadLength * 2.0F));
        // Lengths blend from the menu state at progress 0 to the arrow state at 1; e.g. barLength
        // 18, head 11.31 and progress 0.5 give 14.66.
        float middleBarLength = lerp(this.barLength, arrowHeadBarLength, this.progress);
        float topBottomBarLength = lerp(this.barLength, this.arrowShaftLength, this.progress);
        float pathLength = (float)Math.round(lerp(0.0F, this.halfStrokeOffset, this.progress));
        float rotation = lerp(0.0F, ARROW_ANGLE, this.progress);
        // When canSpin the canvas turns 0° to 180° over the morph, otherwise -180° to 0°, so both
        // paths end in the same orientation.
        float canvasRotate = lerp(canSpin ? 0.0F : -180.0F, canSpin ? 180.0F : 0.0F, this.progress);
        // At progress 0 the rotation is 0, so width is the full length and height 0 (a horizontal
        // line); at 1 they are equal, giving 45° slopes.
        float arrowWidth = (float)Math.round((double)middleBarLength * Math.cos((double)rotation));
        float arrowHeight = (float)Math.round((double)middleBarLength * Math.sin((double)rotation));
        // rewind clears the previous frame's path but keeps its storage for reuse.
        this.path.rewind();
        // Outer lines start gap + stroke above and below centre and converge to -halfStrokeOffset,
        // so at progress 1 they meet at the tip.
        float topBottomBarOffset = lerp(this.gap + this.paint.getStrokeWidth(), -this.halfStrokeOffset, this.progress);
        float arrowEdge = -topBottomBarLength / 2.0F;
        // The centre line is centred on the origin and shortened by pathLength at both ends.
        this.path.moveTo(arrowEdge + pathLength, 0.0F);
        this.path.rLineTo(topBottomBarLength - pathLength * 2.0F, 0.0F);
        // Both outer lines start at the same left edge and mirror each other across the centre
        // line.
        this.path.moveTo(arrowEdge, topBottomBarOffset);
        this.path.rLineTo(arrowWidth, arrowHeight);
        this.path.moveTo(arrowEdge, -topBottomBarOffset);
        this.path.rLineTo(arrowWidth, -arrowHeight);
        this.path.close();
        canvas.save();
        float strokeThickness = this.paint.getStrokeWidth();
        // This local shadows the field and holds the height left after three strokes and two gaps;
        // e.g. height 24, stroke 2, gap 3 gives 12, padding (int)(3) * 2 = 6 and yOffset 2 + 3 + 1
        // + 6 = 12, the vertical centre.
        float barLength = (float)bounds.height() - 3.0F * strokeThickness - 2.0F * this.gap;
        // The int cast floors the quarter, keeping the padding an even whole number of pixels.
        float yMiddlePadding = (float)((int)(barLength / 4.0F) * 2);
        float yOffset = strokeThickness + this.gap + strokeThickness / 2.0F + yMiddlePadding;
        canvas.translate((float)bounds.centerX(), yOffset);
        if (this.spinBars) {
            // flipped XOR canSpin reverses the sense of rotation.
            canvas.rotate(canvasRotate * (float)((this.flipped ^ canSpin ? -1 : 1)));
        } else if (canSpin) {
            canvas.rotate(180.0F);
        }

        canvas.drawPath(this.path, this.paint);
        // restore undoes the translate and rotate from save, leaving the canvas as it was handed
        // in.
        canvas.restore();
    }

    public void setAlpha(int alpha) {
        if (alpha != this.paint.getAlpha()) {
            this.paint.setAlpha(alpha);
            this.invalidateSelf();
        }

    }

    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        this.invalidateSelf();
    }

    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the stroke leaves most pixels transparent.
        return -3;
    }

    public int getIntrinsicHeight() {
        return this.drawableSize;
    }

    public int getIntrinsicWidth() {
        return this.drawableSize;
    }

    /**
     * Not clamped: values outside 0..1 extrapolate every lerp in draw.
     */
    public void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            this.invalidateSelf();
        }

    }

    /**
     * Returns a at t = 0 and b at t = 1; e.g. lerp(0, 180, 0.25) = 45.
     */
    private static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }
}
