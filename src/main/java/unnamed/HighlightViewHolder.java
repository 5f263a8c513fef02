package unnamed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * onItemSelected paints a solid color over the item, and onItemClear restores the background captured
 * at construction.
 */
public class HighlightViewHolder extends RecyclerView.ViewHolder implements TouchStateHolder {
    protected final Drawable defaultBackground;

    public HighlightViewHolder(View v) {
        super(v);
        // Captured once, so a background set later is lost on unhighlight.
        defaultBackground = itemView.getBackground();
    }

    @Override
    public void onItemSelected() {
        int color = ThemeUtils.resolveColor(itemView.getContext(), 2130968762, Color.TRANSPARENT);
        // A theme color that is itself fully transparent is also treated as unset.
        if (color == Color.TRANSPARENT) {
            // Theme attribute not set: fall back to a translucent black.
            color = Color.argb(32, 0, 0, 0);
        } else {
            color = ColorUtils.darkenColor(color, 0.1f);
        }

        itemView.setBackgroundColor(color);
    }

    @Override
    public void onItemClear() {
        itemView.setBackground(defaultBackground);
    }
}
