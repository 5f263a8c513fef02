/*
 * Draws one drawable over another and crossfades them, the first fading out and the second fading
 * in as setProgress raises the progress. Both children call back through this drawable, so their
 * invalidations and scheduled runnables reach its own host, and bounds, state and level changes go
 * to both children. Each draw applies the alphas derived from the latest progress and then clears
 * it. A redraw with no new progress therefore leaves the children's alphas as they were.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Cross fade two drawables
 */
public class CrossfadeDrawable extends Drawable implements Drawable.Callback
{
    // The fade progress, cleared after each draw
    Float   progress = 0.0f;

    // The drawables to fade between
    Drawable    first = null;
    Drawable    second = null;

    /**
     * Scratch values reused by draw for the first and then the second child's alpha.
     */
    float alphaFactor;
    int alpha;

    /**
     * mutate gives each child its own state, so the alpha set during draw does not change other
     * drawables loaded from the same resource. Setting this as their callback routes their
     * invalidations through this drawable.
     */
    public CrossfadeDrawable(Drawable first, Drawable second)
    {
        this.first = first.mutate();
        this.second = second.mutate();

        this.first.setCallback(this);
        this.second.setCallback(this);
    }

    public CrossfadeDrawable(Resources res, int firstResId, Drawable second)
    {
        this(res.getDrawable(firstResId), second);
    }

    /**
     * @see android.graphics.drawable.Drawable.Callback#invalidateDrawable(Drawable)
     */

    @Override
    public void invalidateDrawable(Drawable who)
    {
        invalidateSelf();
    }

    /**
     * @see android.graphics.drawable.Drawable.Callback#scheduleDrawable(Drawable, Runnable, long)
     */

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        scheduleSelf(what, when);
    }

    /**
     * @see android.graphics.drawable.Drawable.Callback#unscheduleDrawable(Drawable, Runnable)
     */

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what)
    {
        unscheduleSelf(what);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        first.setBounds(bounds);
        second.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] stateSet)
    {
        boolean changed = false;
        if (first.isStateful())
        {
            changed = first.setState(stateSet);
        }
        if (second.isStateful())
        {
            // The setState call comes before the || so it runs even when changed is already true.
            changed = second.setState(stateSet) || changed;
        }

        return changed;
    }

    @Override
    protected boolean onLevelChange(int level)
    {
        boolean changed = first.setLevel(level);
        // As in onStateChange, setLevel is evaluated first so the second child always gets the
        // level.
        changed = second.setLevel(level) || changed;
        return changed;
    }

    /**
     * Set the progress value
     *
     * @param value The progress value
     */

    public void setProgress(float value)
    {
        progress = value;

        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return first.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return first.getIntrinsicWidth();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Work out alpha values
        if (progress != null)
        {
            // The first child fades out over the first third of progress. For example, progress
            // 0.2 gives 1 - 0.6 = 0.4 and alpha 102, and any progress of 1/3 or more clamps to 0.
            alphaFactor = 1.0f - (progress * 3);
            alphaFactor = Math.min(1.0f, Math.max(0.0f, alphaFactor));

            alpha = Math.round(alphaFactor * 255);

            first.setAlpha(alpha);
        }

        // Render the first image
        first.setBounds(getBounds());
        first.draw(canvas);

        // Render the second image
        if (progress != null)
        {
            // Adapt alpha factor from progress
            alphaFactor = progress * 3.0f;
            alphaFactor = Math.min(1.0f, Math.max(0, alphaFactor));
            alpha = Math.round(alphaFactor * 255);
        }

        if (second.isVisible())
        {
            // A LayerDrawable's visible layers are drawn one by one, and each gets the alpha and
            // bounds directly.
            if (second instanceof LayerDrawable)
            {
                LayerDrawable layers = (LayerDrawable)second;
                for (int index = 0; index < layers.getNumberOfLayers(); ++index)
                {
                    Drawable layer = layers.getDrawable(index);
                    if (layer.isVisible())
                    {
                        // Adapt alpha value
                        if (progress != null)
                            layer.setAlpha(alpha);

                        // Render
                        layer.setBounds(getBounds());
                        layer.draw(canvas);
                    }
                }
            }
            else
            {
                // Adapt alpha value
                if (progress != null)
                    second.setAlpha(alpha);

                // Render
                second.setBounds(getBounds());
                second.draw(canvas);
            }
        }

        // Clearing progress means later draws skip every setAlpha call until setProgress is called
        // again.
        progress = null;
    }

    @Override
    public int getOpacity()
    {
        // Opacity combines both children, because either may show through at a given progress.
        return Drawable.resolveOpacity(first.getOpacity(), second.getOpacity());
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }
}
