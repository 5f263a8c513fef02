/*
 * Holds the views of one list row or grid cell, together with the item bound to it, and loads that
 * cell's artwork through ArtworkCache. The constructor inflates one of two layouts depending on
 * showIcon. For the icon layout it builds a ripple background whose selected-state colour comes
 * from the theme; for the other layout it shows the option view. loadArtwork uses a cached
 * drawable when there is one, and otherwise starts a load whose callback applies the image only if
 * the holder is still at the position it had when the request was made. setArtwork marks the
 * cached drawable it replaces as no longer in use.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.widget.CheckableImageView;
import com.zendesk.sdk.R;

import kotlin.jvm.internal.Ref;

public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {
    private final CheckableImageView artworkView;
    /**
     * Set by loadArtwork when a load starts, and can also be set from outside through
     * setArtworkRequest.
     */
    private ArtworkCache.ArtworkRequest artworkRequest;
    private final View container;
    private final ImageView iconView;
    private T item;
    private final ImageView optionView;
    private final View selectionView;
    private final TextView subtitleView;
    private final TextView titleView;

    protected final TextView getLine1View() {
        return this.titleView;
    }

    protected final TextView getLine2View() {
        return this.subtitleView;
    }

    public final ImageView getIconView() {
        return this.iconView;
    }

    public final CheckableImageView getArtworkView() {
        return this.artworkView;
    }

    public final ImageView getOptionView() {
        return this.optionView;
    }

    public final View getSelectionView() {
        return this.selectionView;
    }

    public final void setArtworkRequest(ArtworkCache.ArtworkRequest artworkRequest) {
        this.artworkRequest = artworkRequest;
    }

    public final ArtworkCache.ArtworkRequest getArtworkRequest() {
        return this.artworkRequest;
    }

    public final T getItem() {
        return this.item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    /**
     * Has no effect before Lollipop or when the container's background is not a RippleDrawable.
     * mutate() keeps the colour change from reaching other drawables that share the same loaded
     * state. The single state list applies the colour to the enabled state.
     */
    protected final void setRippleColor(int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        View view = this.container;
        Drawable background = view != null ? view.getBackground() : null;
        if (!(background instanceof RippleDrawable)) {
            return;
        }
        background.mutate();
        int[] colors = {color};
        int[][] states = new int[][]{{android.R.attr.state_enabled}};
        ((RippleDrawable) background).setColor(new ColorStateList(states, colors));
    }

    public final void setArtwork(Drawable drawable) {
        Drawable current = this.artworkView.getDrawable();
        // Setting the drawable that is already shown returns early, so that drawable is not marked
        // as unused while it is still displayed.
        if (current == drawable) {
            return;
        }
        this.artworkView.setImageDrawable(drawable);
        // The previous cached drawable is released only after the new one has been set.
        if (current instanceof ArtworkCache.ArtworkDrawable) {
            ((ArtworkCache.ArtworkDrawable) current).setInUse(false);
        }
    }

    protected void clearArtwork() {
        setArtwork(null);
    }

    public final void loadArtwork(String str) {
        if (str == null) {
            // A null path sets one ripple colour and clears the image; a non-null path sets
            // another ripple colour before the image is loaded.
            setRippleColor(-16777216);
            clearArtwork();
            return;
        }
        setRippleColor(-1);
        String key = "file://" + str;
        ArtworkCache.ArtworkDrawable artworkDrawable = ArtworkCache.getInstance().getCached(key, 0);
        if (artworkDrawable != null) {
            setArtwork(artworkDrawable);
            return;
        }
        // The layout position is captured when the request is made. Example: a request made at
        // position 5 whose holder is rebound to position 12 before the load ends has its drawable
        // released and not shown.
        final Ref.IntRef requestedPosition = new Ref.IntRef();
        requestedPosition.element = getLayoutPosition();
        this.artworkRequest = ArtworkCache.getInstance().load(key, 0, new ArtworkCache.ArtworkListener() {
            @Override
            public final void onArtworkLoaded(ArtworkCache.ArtworkDrawable artworkDrawable2) {
                // A failed load clears the artwork only if the holder is still at the requested
                // position, so a newer image set after rebinding is kept.
                if (artworkDrawable2 == null) {
                    if (ItemViewHolder.this.getLayoutPosition() == requestedPosition.element) {
                        ItemViewHolder.this.clearArtwork();
                    }
                } else if (ItemViewHolder.this.getLayoutPosition() != requestedPosition.element) {
                    // The holder was rebound while loading; drop the result.
                    artworkDrawable2.setInUse(false);
                } else {
                    // A new image starts fully transparent and fades in to full opacity over 100
                    // ms.
                    ItemViewHolder.this.getArtworkView().setAlpha(0.0f);
                    ItemViewHolder.this.setArtwork(artworkDrawable2);
                    ItemViewHolder.this.getArtworkView().animate().alpha(1.0f).setDuration(100L);
                }
            }
        });
    }

    public ItemViewHolder(ViewGroup parent, boolean showIcon) {
        // Artwork is shown by default.
        this(parent, showIcon, true);
    }

    public ItemViewHolder(ViewGroup parent, boolean showIcon, boolean showArtwork) {
        super(LayoutInflater.from(parent.getContext()).inflate(showIcon ? 2131493001 : 2131492927, parent, false));
        this.container = this.itemView.findViewById(2131296390);
        this.titleView = (TextView) this.itemView.findViewById(R.id.line1);
        this.subtitleView = (TextView) this.itemView.findViewById(2131296546);
        this.iconView = (ImageView) this.itemView.findViewById(2131296720);
        this.artworkView = (CheckableImageView) this.itemView.findViewById(R.id.image);
        this.optionView = (ImageView) this.itemView.findViewById(2131296703);
        this.selectionView = this.itemView.findViewById(2131296438);
        Context context = this.itemView.getContext();
        if (showIcon) {
            CheckableImageView artworkView = this.artworkView;
            // In the icon layout, the artwork view is VISIBLE (0) or GONE (8) depending on
            // showArtwork.
            artworkView.setVisibility(showArtwork ? 0 : 8);
            boolean isDark = SettingsUtils.isDarkTheme(context);
            int previewBackgroundColor = -16777216;
            int colorPrimary = ThemeUtils.resolveColor(context, 2130968762, -16777216);
            // The selected-state colour is the theme's primary colour, lightened by 0.1 in a dark
            // theme and darkened by 0.1 otherwise. The ripple uses the mask colour at alpha 64 out
            // of 255.
            int rippleBackgroundColor = isDark ? ColorUtils.lightenColor(colorPrimary, 0.1f) : ColorUtils.darkenColor(colorPrimary, 0.1f);
            if (isDark) {
                previewBackgroundColor = -1;
            }
            int rippleColor = androidx.core.graphics.ColorUtils.setAlphaComponent(previewBackgroundColor, 64);
            // Before Lollipop, a plain selector background is used instead of a ripple.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                View view = this.itemView;
                view.setBackground(UiUtils.createSelectorBackground(0, rippleColor, rippleBackgroundColor));
            } else {
                // A selected row shows rippleBackgroundColor, and every other state shows a fully
                // transparent colour; leaving the selected state fades out over 800 ms. The
                // ripple's mask is a solid previewBackgroundColor.
                StateListDrawable states = new StateListDrawable();
                int[] selectedState = {android.R.attr.state_selected};
                states.addState(selectedState, new ColorDrawable(rippleBackgroundColor));
                ColorDrawable transparent = new ColorDrawable(0);
                transparent.setAlpha(0);
                states.addState(new int[0], transparent);
                states.setExitFadeDuration(800);
                View view2 = this.itemView;
                view2.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), states, new ColorDrawable(previewBackgroundColor)));
            }
            ImageView imageView = this.iconView;
            if (imageView != null) {
                UiUtils.tintImageView(imageView, context.getResources().getColor(2131099826));
            }
        } else {
            // The layout without an icon makes the option view visible.
            ImageView imageView2 = this.optionView;
            imageView2.setVisibility(0);
        }
        CheckableImageView artworkView2 = this.artworkView;
        ArtworkCache artworkCache = ArtworkCache.getInstance(context);
        // This runs for both layouts, so each layout must contain the artwork view and the option
        // view.
        artworkView2.setCheckmarkDrawable(artworkCache.getCheckmarkDrawable());
        UiUtils.tintImageView(this.optionView, context.getResources().getColor(2131099825));
    }
}
