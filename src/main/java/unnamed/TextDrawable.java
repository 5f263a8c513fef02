/*
 * Draws a single line of text centred in its bounds. The size comes from a dimension resource and
 * the colour from a colour state list. setText measures the text once into textBounds, and draw
 * uses those bounds to centre it vertically. onStateChange picks the colour for the current state.
 * The alpha set by setAlpha is kept on the paint and combined with the colour's own alpha each
 * time the text is drawn.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class TextDrawable extends Drawable
{
    // The paint to draw the text
    private Paint   paint;

    // The text color
    private ColorStateList  textColor = null;
    /**
     * The colour resolved from textColor for the last state seen, with -1 used when no entry
     * matches.
     */
    private int currentColor;

    // The text to display
    private CharSequence    text = "";

    // The bounds of the text drawn at the origin
    private Rect    textBounds = new Rect();

    // The baseline offset for the text
    private float baselineOffset = 0;

    public TextDrawable(Context context, int textSizeId, int textColorId)
    {
        currentColor = -1;
        Resources res = context.getResources();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);

        // Set text size
        paint.setTextSize(res.getDimensionPixelSize(textSizeId));

        // Add a half-dip baseline offset by default
        baselineOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, res.getDisplayMetrics());

        // Set text color
        textColor = ContextCompat.getColorStateList(context, textColorId);
        // The colour is resolved now so that a draw before any state change still has one.
        currentColor = textColor.getColorForState(getState(), -1);
    }

    private void updateTextBounds()
    {
        // The bounds are measured at the origin, so top is usually negative (above the baseline).
        paint.getTextBounds(text.toString(), 0, text.length(), textBounds);
    }

    public void setText(CharSequence newValue)
    {
        if (newValue == null)
            newValue = "";

        // Equal text returns early with no re-measure and no invalidation. Null is treated as the
        // empty string.
        if (!newValue.equals(text))
        {
            text = newValue;

            updateTextBounds();

            invalidateSelf();
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet)
    {
        // Returns true only when the resolved colour differs from the current one.
        int newColor = textColor.getColorForState(stateSet, -1);
        if (currentColor != newColor)
        {
            currentColor = newColor;
            return true;
        }

        return false;
    }

    @Override
    public boolean isStateful()
    {
        return textColor.isStateful();
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect b = getBounds();
        int alpha = paint.getAlpha();
        paint.setColor(currentColor);
        // setColor replaces the paint alpha with the colour's, so the saved alpha is multiplied
        // back in. For example, paint alpha 128 and colour alpha 128 give 128 * 128 / 255 = 64.
        paint.setAlpha(alpha * (currentColor >>> 24) / 255);

        float tx = b.centerX();
        // Subtracting the text's vertical centre moves the baseline so the glyphs sit centred. For
        // example, text bounds from -20 to 4 have centre -8, so the baseline lies 8 pixels below
        // the centre, plus the half-dip offset.
        float ty = b.centerY() + baselineOffset - textBounds.exactCenterY();
        canvas.drawText(text, 0, text.length(), tx, ty, paint);
        // Restoring the saved alpha keeps getAlpha and later draws independent of the text colour.
        paint.setAlpha(alpha);
    }

    @Override
    public int getOpacity()
    {
        if (paint.getColorFilter() != null)
        {
            // Return the most restrictive alpha
            return PixelFormat.TRANSLUCENT;
        }

        // Across each alpha channels, choose the most restrictive
        int alpha = paint.getAlpha();
        // The colour's alpha decides only when the paint is fully opaque. Either way, the result
        // is only TRANSPARENT or TRANSLUCENT, never OPAQUE.
        if (alpha == 0xff)
            alpha = currentColor >>> 24;

        if (alpha == 0x00)
            return PixelFormat.TRANSPARENT;
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha()
    {
        return paint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha)
    {
        // A redraw is requested only when the alpha actually changes.
        if (paint.getAlpha() != alpha)
        {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
