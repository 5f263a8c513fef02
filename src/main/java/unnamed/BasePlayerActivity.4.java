/*
 * Builds the shared chrome of the player screens. setupBottomSheet wires the mini player, full
 * controls, queue list and their click, seek and rating listeners inside content2, and
 * setupNavigationDrawer wires the drawer, account header, downloaded-only switch and upsell label.
 * setBottomSheetVisible shows or hides the sheet, either at once or with a 333 ms slide that moves
 * the floating button along, and keeps the root view's bottom margin and shadow in step. The
 * dragPosition field, written by the queue's touch callbacks, stops an anchor tap from collapsing
 * the sheet mid-gesture. The nested dialog fragments look up the hosting activity, do nothing when
 * detached, and otherwise forward their result to one of its methods.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.GoogleSignInActivity;
import com.valreVel.cloudPlayer.GoogleSignOutActivity;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayer.R;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

// Base for the player screens: the now-playing bottom sheet with its controls and play queue,
// the navigation drawer, and the dialogs these screens show.
public abstract class BasePlayerActivity extends BaseActivity
        implements MenuBottomSheetFragment.MenuItemListener,
        FragmentManager.c {

    private na mediaRouteSelector = null;
    public FloatingActionButton floatingButton = null;
    protected View rootView = null;

    // A color drawable whose bottom edge never goes below maxHeight.
    static class BoundedColorDrawable extends ColorDrawable
    {
        /**
         * Starts at 0, so until setMaxHeight is called every bottom edge is clipped to 0 and the
         * drawable has no height.
         */
        private int maxHeight = 0;
        public BoundedColorDrawable(int color) {
            super(color);
        }

        public void setMaxHeight(int height) {
            maxHeight = height;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Only the bottom is clamped; left, top and right pass through, so setBounds(0, 0,
            // 100, 300) with maxHeight 200 stores a bottom of 200, while a bottom of 150 stays
            // 150.
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }

    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private NavigationDrawerView navigationView = null;
    private TextView nowPlayingLabel = null;
    private View drawerHeader = null;
    private MenuItem pendingMenuItem = null;
    private SearchView searchView = null;
    /**
     * While set, a request to show the sheet is not carried out and only updatePending is raised.
     */
    private boolean isCastEnabled = false;
    /**
     * Set when a show request arrives while isCastEnabled is true, so the request is recorded
     * instead of being dropped.
     */
    private boolean updatePending = false;
    private ActionMode actionMode = null;
    /**
     * Root of the bottom sheet; null when the layout has no content2 or when setupBottomSheet
     * removed it, and every sheet helper checks it for that case.
     */
    private View contentView2 = null;
    /**
     * Stays null unless content2's layout params are the coordinator layout's nested type;
     * isSheetExpanded and syncBottomSheetState each branch on that null.
     */
    private DTBottomSheetBehavior bottomSheetBehavior = null;
    private View altAnchorView = null;
    private ImageView artworkView = null;
    private Drawable artworkPlaceholder = null;
    private ImageView playStateIcon = null;
    private CrossfadeDrawable playStateDrawable = null;
    /**
     * Holds the pause layer at index 0 and the play layer at index 1, in the order they are built
     * in setupBottomSheet.
     */
    private LayerDrawable backgroundLayers = null;
    private TextView titleView = null;
    private TextView artistView = null;
    private View loadingView = null;
    private DTSlidingQueueView slidingQueueView = null;
    private RatingBar ratingBar = null;
    private TextView titleArtistView = null;
    private TextView titleOnlyView = null;
    private TextView artistOnlyView = null;
    private TextView positionView = null;
    private TextView albumView = null;
    private DTSeekBar seekBar = null;
    private ImageView albumArt = null;
    private RepeatingImageButton nextButton = null;
    private ImageView flagIcon = null;
    private ImageView flagIconAlt = null;
    private ImageView nextButton2 = null;
    private RepeatingImageButton nextButton3 = null;
    private ImageView favoriteIcon = null;
    private ImageView thumbsIcon = null;
    private ImageView skipSilenceIcon = null;
    private ImageView imageLevelView = null;
    private DialogBase altSkipView = null;
    private ImageView altIconA = null;
    private TextDrawable speedController = null;
    private View altContainer = null;
    private View overlayView = null;
    private View overlayInner = null;
    private RecyclerView queueList = null;
    /**
     * Its queue is the one that the queue list's move and swipe callbacks change by adapter
     * position.
     */
    private ArrayPlayQueue.PlayQueueAdapter queueHelper = null;
    private pc itemTouchHelper = null;
    /**
     * Non-null from the moment a queue item's touch state becomes non-zero until its clear
     * callback runs; the anchor tap reads it to keep the sheet open.
     */
    private Integer dragPosition = null;
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat.h mediaControls = null;

    public static class AddToPlaylistDialog extends BaseDialogFragment {

        @Override
        protected void onItemSelected(int item) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Bundle args = getArguments();
            String[] items = getItems();
            // Both id arrays come from the arguments as serialized Long arrays, and the tapped
            // index is used in items, playlistIds and nothing else, so items and playlistIds must
            // hold the same count in the same order.
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
            // The whole itemIds array is passed on with the single chosen playlist id and its
            // label.
            activity.addToPlaylist(playlistIds[item], items[item], itemIds);
        }

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Bundle args = getArguments();
            // The positive button skips the listed playlists and hands the same item ids to the
            // picker instead.
            activity.showPlaylistPicker((Long[]) args.getSerializable("itemIds"));
        }
    }

    public static class BanFolderDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Bundle args = getArguments();
            // A missing FolderId argument yields -1, which is still posted as the folder id.
            long folderId = args.getLong("FolderId", -1L);
            // Message code 21 is posted with the id boxed as a Long; the handling of that code is
            // left to postMessage.
            activity.postMessage(21, Long.valueOf(folderId), true);
        }
    }

    public static class DeleteConfirmDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            boolean isChecked = isCheckboxChecked();
            // The checkbox state is stored as a preference before the delete runs, so it persists
            // even if the deletion later fails.
            AppPrefs.putBoolean(context, "DeleteFromCloud", isChecked);

            Bundle args = getArguments();
            DeleteInfo deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            // The same flag is also copied into the DeleteInfo from the arguments, so
            // confirmDelete sees the choice without reading the preference.
            deleteInfo.deleteFromCloud = isChecked;

            activity.confirmDelete(deleteInfo);
        }
    }

    public static class BatteryOptimizationDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) return;
            // The do-not-show choice is saved before the settings screen opens, so it is kept even
            // when that screen cannot be started.
            ensureArguments();
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivity(intent);
            } catch (Exception e) {
                // Any exception from starting the settings activity, such as no activity handling
                // the action, is logged and swallowed, leaving the dialog's close as the only
                // effect.
                Logger.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }

        @Override
        protected void onNegativeClick() {
            // Dismissing with the negative button also saves the do-not-show choice, so the
            // checkbox works whichever button is pressed.
            ensureArguments();
        }

        /**
         * Writes BatteryOptDoNotShow as true only when the checkbox is ticked; an unticked box
         * never writes false, so a saved true is never cleared here.
         */
        private void ensureArguments() {
            Activity activity = getActivity();
            if (activity == null) return;
            if (!isCheckboxChecked()) return;
            AppPrefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }
    }

    public static class AirPlayFragment extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // Sends the text typed into the dialog's main input.
            activity.postStatusUpdate(getMainInputText());
        }

        @Override
        protected void onNegativeClick() {
            // The negative button and cancelling share one path, so both end in the same call on
            // the activity.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.mediaRouter.a(0);
            }
        }
    }

    private void setupBottomSheet() {
        Resources resources = getResources();
        Context context = getApplicationContext();
        contentView2 = (View) findViewById(R.id.content2);
        // Layouts without content2 get no sheet; every later field set up here stays null.
        if (contentView2 == null) return;
        boolean includeAd = isAdSupported();
        // When isAdSupported is false the sheet view is taken out of its parent and the method
        // returns before any listener or field is set.
        if (!includeAd) {
            ViewGroup parent = (ViewGroup) contentView2.getParent();
            parent.removeView(contentView2);
            contentView2 = null;
            return;
        }

        // Outlines exist from API 21; an empty outline leaves the sheet with no elevation shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            contentView2.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setEmpty();
                }
            });
        }
        // Returning true consumes every touch, so taps and drags on the sheet or overlay never
        // reach views drawn beneath them.
        View.OnTouchListener blackHole = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        contentView2.setOnTouchListener(blackHole);
        // The sheet behavior is attached only when content2 sits in a coordinator layout with the
        // matching params type.
        if (contentView2.getLayoutParams() instanceof CoordinatorLayout.e) {
            bottomSheetBehavior = DTBottomSheetBehavior.b(contentView2);
            bottomSheetBehavior.a(sheetCallback);
        }

        altAnchorView = contentView2.findViewById(R.id.altAnchor);
        // Without a sheet behavior the anchor has no click listener, and the sheet stays as it is.
        if (bottomSheetBehavior != null) {
            altAnchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only states 4 and 3 are acted on; in any other state, such as while dragging
                    // or settling, the tap does nothing.
                    int state = bottomSheetBehavior.b();
                    if (state == 4) { // collapsed
                        bottomSheetBehavior.b(3); // expanded
                    } else if (state == 3) { // expanded
                        if (dragPosition != null) return; // ignore while a queue item is being dragged or swiped
                        bottomSheetBehavior.b(4); // collapsed
                    }
                }
            });
        }

        playStateIcon = (ImageView) altAnchorView.findViewById(R.id.menu_play_pause);

        // create play/state morph drawable
        Drawable[] layers = new Drawable[2];
        // Index 0 is the pause image and index 1 the play image; the crossfade drawable wraps both
        // layers.
        layers[0] = ae.b(context, R.drawable.ic_pause_animatable);
        layers[1] = ae.b(context, R.drawable.ic_play_animatable);
        backgroundLayers = new LayerDrawable(layers);
        playStateDrawable = new CrossfadeDrawable(resources, R.drawable.play_pause, backgroundLayers);
        playStateIcon.setImageDrawable(playStateDrawable);
        // The play/pause icon shares controlsClickListener with the controls and menu panel
        // children, so that listener must tell them apart by view.
        playStateIcon.setOnClickListener(controlsClickListener);

        artworkView = (ImageView) altAnchorView.findViewById(R.id.artwork);
        artworkPlaceholder = ae.b(context, R.drawable.zero_cover_placeholder);
        // The glyph is the lower layer and the placeholder is drawn over it; artworkPlaceholder
        // keeps a handle to that upper layer.
        Drawable[] playDrawable = new Drawable[2];
        playDrawable[0] = ae.b(context, R.drawable.zero_cover_glyph);
        playDrawable[1] = artworkPlaceholder;
        artworkView.setImageDrawable(new LayerDrawable(playDrawable));
        artworkView.setOnClickListener(moreMenuClickListener);

        titleView = (TextView) altAnchorView.findViewById(R.id.mini_title);
        // A selected TextView is needed for marquee text to scroll, if the layout sets marquee
        // ellipsizing.
        titleView.setSelected(true);

        artistView = (TextView) altAnchorView.findViewById(R.id.mini_artist);
        artistView.setSelected(true);

        loadingView = altAnchorView.findViewById(R.id.loading);

        slidingQueueView = (DTSlidingQueueView) contentView2.findViewById(R.id.queue);
        // The queue view gets the cache's default cover for items whose artwork is not ready, then
        // its data source and listener.
        slidingQueueView.setDefaultCover(ArtworkCache.getInstance().getDefaultCover());
        slidingQueueView.setDataSource(queueDataSource);
        slidingQueueView.setListener(queueListener);

        ratingBar = (RatingBar) contentView2.findViewById(R.id.rating);
        if (ratingBar != null) {
            // The rating row, meaning the rating bar's parent, shows when the RatingVisible
            // preference is true or unset, and is gone otherwise.
            boolean canHide = AppPrefs.getBoolean(context, "RatingVisible", true);
            View container = (View) ratingBar.getParent();
            container.setVisibility(canHide ? View.VISIBLE : View.GONE);
            ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
        }

        // These four views are optional in the layout and are null-checked before use; the seek
        // bar below is not.
        titleArtistView = (TextView) contentView2.findViewById(R.id.title_artist);
        titleOnlyView = (TextView) contentView2.findViewById(R.id.title);
        artistOnlyView = (TextView) contentView2.findViewById(R.id.artist);
        positionView = (TextView) contentView2.findViewById(R.id.current_position);
        albumView = (TextView) contentView2.findViewById(R.id.album);

        if (titleArtistView != null) titleArtistView.setSelected(true);
        if (titleOnlyView != null) titleOnlyView.setSelected(true);
        if (artistOnlyView != null) artistOnlyView.setSelected(true);

        seekBar = (DTSeekBar) contentView2.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        ViewGroup controlsView = (ViewGroup) contentView2.findViewById(R.id.controls_panel);
        if (controlsView != null) {
            albumArt = (ImageView) controlsView.findViewById(R.id.album_art);
            flagIcon = (ImageView) controlsView.findViewById(R.id.flag);
            nextButton = (RepeatingImageButton) controlsView.findViewById(R.id.next);
            nextButton2 = (ImageView) controlsView.findViewById(R.id.next_10s);
            nextButton3 = (RepeatingImageButton) controlsView.findViewById(R.id.next_30s);
            flagIconAlt = (ImageView) controlsView.findViewById(R.id.flag_alt);
            favoriteIcon = (ImageView) controlsView.findViewById(R.id.favorite);
            thumbsIcon = (ImageView) controlsView.findViewById(R.id.thumbs);
            skipSilenceIcon = (ImageView) controlsView.findViewById(R.id.skip_silence);
            // Every direct child of the controls panel gets the shared click listener, including
            // children that are not stored in a field.
            for (int i = 0; i < controlsView.getChildCount(); ++i) {
                View child = controlsView.getChildAt(i);
                child.setOnClickListener(controlsClickListener);
            }
        }

        ViewGroup menuPanel = (ViewGroup) contentView2.findViewById(R.id.menu_panel);
        if (menuPanel != null) {
            // Every view in the menu panel is optional and null-checked before it is used.
            altSkipView = (DialogBase) menuPanel.findViewById(R.id.alt_skip);
            if (altSkipView != null) {
                altSkipView.setRouteSelector(mediaRouteSelector);
            }
            altIconA = (ImageView) menuPanel.findViewById(R.id.alt_icon);
            if (altIconA != null) {
                Context viewContext = altIconA.getContext();
                // The text drawable uses the speed text size dimension and the theme controls
                // color, with the icon's own context.
                speedController = new TextDrawable(viewContext, R.dimen.speed_text_size,
                        R.color.theme_controls);
                altIconA.setImageDrawable(speedController);
            }

            altContainer = (View) menuPanel.findViewById(R.id.alt_container);
            // When a menu panel exists, thumbsIcon and skipSilenceIcon are looked up again there
            // and replace any views found in the controls panel.
            thumbsIcon = (ImageView) menuPanel.findViewById(R.id.thumbs);
            skipSilenceIcon = (ImageView) menuPanel.findViewById(R.id.skip_silence);
            imageLevelView = (ImageView) menuPanel.findViewById(R.id.window);
            for (int i = 0; i < menuPanel.getChildCount(); ++i) {
                View child = menuPanel.getChildAt(i);
                child.setOnClickListener(controlsClickListener);
            }
        }

        overlayView = contentView2.findViewById(R.id.overlay);
        // The overlay consumes all touches with the same listener as the sheet.
        overlayView.setOnTouchListener(blackHole);
        overlayInner = overlayView.findViewById(R.id.overlay_panel);

        // The queue list is looked up across the whole activity, not only inside content2.
        queueList = (RecyclerView) findViewById(R.id.play_queue);
        queueList.a(new DividerItemDecoration(queueList.getContext()));
        // A fixed-size list lets the RecyclerView skip a relayout when only its adapter contents
        // change.
        queueList.setHasFixedSize(true);
        queueList.setLayoutManager(new LinearLayoutManager(context));

        // drag up/down to reorder, swipe towards the end to remove
        pc.d swipeCallback = new pc.d(3, 32) {
            @Override
            public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Moves the queue entry from the dragged holder's adapter position to the target's
                // and returns true to report the move as done.
                queueHelper.getQueue().move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void a(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swipe direction is ignored; the entry at the swiped holder's adapter
                // position is removed.
                queueHelper.getQueue().remove(viewHolder.getAdapterPosition());
            }

            @Override
            public void b(RecyclerView.ViewHolder viewHolder, int actionState) {
                // A zero action state is passed to super without touching dragPosition; any other
                // value marks the holder and stores that value, so dragPosition is non-null for
                // the whole gesture.
                if (actionState != 0) {
                    if (viewHolder instanceof TouchStateHolder) {
                        TouchStateHolder dragViewHolder = (TouchStateHolder) viewHolder;
                        dragViewHolder.onItemSelected();
                    }
                    dragPosition = actionState;
                }
                super.b(viewHolder, actionState);
            }

            @Override
            public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Super runs first, then the holder's visual state is cleared, and last of all
                // dragPosition is reset.
                super.d(recyclerView, viewHolder);
                if (viewHolder instanceof TouchStateHolder) {
                    TouchStateHolder dragViewHolder = (TouchStateHolder) viewHolder;
                    dragViewHolder.onItemClear();
                }
                // the sheet may collapse on click again
                dragPosition = null;
            }
        };
        itemTouchHelper = new pc(swipeCallback);
        itemTouchHelper.a(queueList);

        DragStarter dragStarter = new DragStarter() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Lets the adapter start a drag on a holder, for example from a handle, through
                // the same helper attached to the list.
                itemTouchHelper.b(viewHolder);
            }
        };

        // The adapter is made only after the touch helper exists, since its drag starter calls
        // that helper.
        queueHelper = new ArrayPlayQueue.PlayQueueAdapter(context, dragStarter);
        queueList.setAdapter(queueHelper);

        FastScroller scroller = (FastScroller) overlayView.findViewById(R.id.fastscroller);
        scroller.setRecyclerView(queueList);

        // When the sheet already reads as expanded, or when there is no behavior and content2
        // exists, the sheet callback gets state 3 and the sheet is shown; the show can still be
        // refused by setBottomSheetVisible.
        if (isSheetExpanded()) {
            sheetCallback.a(contentView2, 3);
            showBottomSheet(true);
        }
    }

    private boolean isSheetMoving() {
        // With no sheet behavior the sheet is never moving.
        if (bottomSheetBehavior == null) return false;
        int state = bottomSheetBehavior.b();
        return (state == 1) || (state == 2); // dragging or settling
    }

    protected boolean isBottomSheetVisible() {
        // False when the sheet was never set up or was removed, so the visibility check is safe to
        // call in those cases.
        return (contentView2 != null && contentView2.getVisibility() == View.VISIBLE);
    }

    private void showBottomSheet(boolean show) {
        // The sheet is shown or hidden at once, with no animation.
        setBottomSheetVisible(show, false);
    }

    protected void setBottomSheetVisible(boolean show, boolean animate) {
        // avoid redundant calls
        if (isBottomSheetVisible() == show) {
            return;
        }

        if (show) {
            // While isCastEnabled is set, a show request only raises updatePending; a hide request
            // is not affected.
            if (isCastEnabled) {
                updatePending = true;
                return;
            }
            // nothing to show without a play queue
            if (playerService == null || playerService.getPlayQueue() == null)
                return;
        } else {
            // Before hiding, an expanded and visible sheet is collapsed.
            syncBottomSheetState(false, false);
        }

        // The anchor's layout height is the distance the sheet slides and the bottom margin given
        // to the root view; with a height of 56, showing runs the sheet from 56 to 0 and the
        // floating button from 0 to -56.
        int height = altAnchorView.getLayoutParams().height;
        if (animate) {
            ValueAnimator animation = ValueAnimator.ofFloat(show ? height : 0, show ? 0 : height);
            animation.setDuration(333);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float offset = (float) animation.getAnimatedValue();
                    contentView2.setTranslationY(offset);
                    if (floatingButton != null) {
                        // The floating button moves by offset minus height, so it ends at -height
                        // when shown and at 0 when hidden, keeping it just above the sheet.
                        floatingButton.setTranslationY(offset - height);
                    }
                }
            });
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (show) {
                        // The sheet is made visible before the first frame so that the slide in
                        // can be seen.
                        contentView2.setVisibility(View.VISIBLE);
                    } else {
                        // When hiding, the margin is cleared at once so content fills the space as
                        // the sheet slides out.
                        TextMeasure.setMarginBottom(rootView, 0);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (show) {
                        // When showing, the margin is added only at the end, so content does not
                        // jump before the sheet is in place.
                        TextMeasure.setMarginBottom(rootView, height);
                    } else {
                        contentView2.setVisibility(View.GONE);
                    }
                    ((DrawShadowFrameLayout) rootView).setShadowVisible(show);
                }
            });
            animation.start();
        } else {
            // Without animation, visibility, shadow, margin and button offset are all set in one
            // step, with no translation applied to the sheet itself.
            contentView2.setVisibility(show ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout) rootView).setShadowVisible(show);
            TextMeasure.setMarginBottom(rootView, show ? height : 0);
            if (floatingButton != null) {
                floatingButton.setTranslationY(show ? -height : 0);
            }
        }
    }

    protected boolean isSheetExpanded() {
        if (bottomSheetBehavior != null) {
            return (bottomSheetBehavior.b() == 3); // expanded
        } else {
            // Without a sheet behavior an existing sheet always counts as expanded.
            return (contentView2 != null);
        }
    }

    /**
     * The animate argument picks the target: true asks for state 3 and false for state 4;
     * keepSorting is not read.
     */
    protected void syncBottomSheetState(boolean animate, boolean keepSorting) {
        // Nothing changes when the sheet already matches the target or is not visible, and a sheet
        // without a behavior is left alone.
        if ((isSheetExpanded() != animate) && isBottomSheetVisible()) {
            if (bottomSheetBehavior == null) {
                return;
            } else if (animate) {
                bottomSheetBehavior.b(3); // expanded
            } else {
                bottomSheetBehavior.b(4); // collapsed
            }
        }
    }

    private void loadArtwork(PlayableItem track, int state) {
        // With no track given, state is used as an index into the service's queue, and only an
        // ArrayPlayQueue can serve that lookup.
        if (track == null) {
            PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;
            if (playQueue instanceof ArrayPlayQueue) {
                ArrayPlayQueue arrayPlayQueue = (ArrayPlayQueue) playQueue;
                track = arrayPlayQueue.getItem(state);
            }
        }
        if (null == track) {
            Logger.error("BasePlayerActivity", "getArtwork: null item");
            return;
        }
        // Returns early when the cache already holds the artwork at size 1.
        if (ArtworkCache.getInstance().isCached(track, 1)) return;
        ArtworkCache.ArtworkDrawable artwork = ArtworkCache.getInstance().getArtwork(track, 1);
        if (artwork != null) {
            // The drawable is marked as no longer pending, and postInvalidate lets the queue view
            // redraw it, including from a thread other than the UI thread.
            artwork.setPending(false);
            if (slidingQueueView != null) {
                slidingQueueView.postInvalidate();
            }
        }
    }

    private void setupNavigationDrawer() {
        // The toolbar's navigation listener is set before any drawer check, so it is set even when
        // no drawer is built.
        toolbar.setNavigationOnClickListener(navigationClickListener);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (null == drawerLayout) return;

        navigationView = (NavigationDrawerView) drawerLayout.findViewById(R.id.navigation_drawer);

        // don't create drawer if it's not in the layout
        if (null == navigationView) {
            drawerLayout = null;
            return;
        }

        // Drawer mode 0 means the drawer view is removed and the toolbar shows the back indicator.
        boolean isEnabled = (getDrawerMode() != 0);
        if (!isEnabled) {
            // remove drawer
            ViewGroup parent = (ViewGroup) navigationView.getParent();
            parent.removeView(navigationView);
            updateNavigationIndicator(true);
            drawerLayout = null;
            navigationView = null;
            return;
        }
        // The header is the first header view; when it is null the profile and more buttons are
        // not wired.
        drawerHeader = navigationView.getHeaderView(0);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void b(View view) {
                super.b(view);
            }

            @Override
            public void a(View drawerView) {
                super.a(drawerView);
            }

            @Override
            public void a(int newState) {
                super.a(newState);
            }

            @Override
            public void a(View drawerView, float slideOffset) {
                super.a(drawerView, slideOffset);
                // On any drawer slide, an expanded search action view loses focus.
                if ((pendingMenuItem != null) && (MenuItems.isActionViewExpanded(pendingMenuItem))) {
                    SearchView searchView = (SearchView) MenuItems.getActionView(pendingMenuItem);
                    searchView.clearFocus();
                }
                // dismiss CAB
                if (actionMode != null) {
                    actionMode.c();
                }
            }
        };
        drawerLayout.a(drawerToggle);

        toolbar.setNavigationOnClickListener(navigationClickListener);
        final Context context = getApplicationContext();
        navigationView.setCheckedItem(getDrawerMode());
        navigationView.setNavigationItemSelectedListener(
                new NavigationDrawerView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Tapping the downloaded-only row toggles its switch, whose change
                        // listener below saves the setting.
                        if (item.getItemId() == R.id.toggle_downloaded) {
                            SwitchCompat switchView = (SwitchCompat) item.getActionView();
                            switchView.toggle();
                            refreshCurrentFragment();
                        } else {
                            onDrawerItemSelected(item.getItemId());
                        }
                        return true;
                    }
                });

        refreshAccountItems();
        if (drawerHeader != null) {
            View profileButton = (View) drawerHeader.findViewById(R.id.profile_button);
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (App.isClassicBuild) {
                        startSignIn();
                    } else {
                        // Request code 1025 is the same code GoogleSignInDialog uses for this
                        // activity's result.
                        startActivityForResult(new Intent(context, GoogleSignInActivity.class), 1025);
                    }
                }
            });
            View moreButton = (View) drawerHeader.findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to the tag_sign_out view found in the parent of the
                    // tapped button.
                    PopupMenu menu = new PopupMenu(view.getContext(), ((View) view.getParent()).findViewById(R.id.tag_sign_out));
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            final int itemId = menuItem.getItemId();
                            if (itemId == R.id.sign_out) {
                                if (App.isClassicBuild) {
                                    auq.a().a(BasePlayerActivity.this).a(new gbr<Void>() {
                                        @Override
                                        public void a(gbv<Void> task) {
                                            // Once the sign-out task completes, the account items
                                            // are refreshed.
                                            refreshAccountItems();
                                        }
                                    });
                                } else {
                                    // Request code 1026 marks the sign-out activity's result.
                                    startActivityForResult(new Intent(context, GoogleSignOutActivity.class), 1026);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    menu.inflate(R.menu.sign_out_menu);
                    menu.show();
                }
            });
        }

        SwitchCompat switchView = (SwitchCompat) navigationView.getMenu().findItem(R.id.toggle_downloaded).getActionView();
        // The switch starts from the stored downloaded-only setting, and each change writes it
        // back before the current fragment is refreshed.
        switchView.setChecked(SettingsUtils.getDownloadedOnly(context));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                SettingsUtils.setDownloadedOnly(context, isChecked);
                refreshCurrentFragment();
            }
        });

        nowPlayingLabel = (TextView) navigationView.findViewById(R.id.upsell);
        if (nowPlayingLabel != null) {
            View list = navigationView.findViewById(R.id.design_navigation_view);
            // With premium access the upsell label is removed and the list padding goes to 0;
            // otherwise the padding equals the label's height so the last items are not hidden
            // under it.
            if (PremiumUtils.hasPremiumAccess(context)) {
                ViewGroup parent = (ViewGroup) nowPlayingLabel.getParent();
                parent.removeView(nowPlayingLabel);
                nowPlayingLabel = null;
                TextMeasure.setPaddingBottom(list, 0);
            } else {
                int height = nowPlayingLabel.getLayoutParams().height;
                TextMeasure.setPaddingBottom(list, height);
                // The label reads as a premium offer in the classic build or when ad fill is not
                // idle, and as a watch-ad offer otherwise; the click below tests the same
                // condition.
                int buttonText = App.isClassicBuild || !PremiumUtils.isAdFillIdle(context) ? R.string.act_go_premium : R.string.watch_ad;
                nowPlayingLabel.setText(buttonText);
                nowPlayingLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!App.isClassicBuild && PremiumUtils.isAdFillIdle(context)) {
                            drawerLayout.f(Gravity.START);
                            Intent intent = new Intent(context, GoogleSignInActivity.class);
                            intent.putExtra("Trial", true);
                            // Sign-in starts with the Trial extra and request code 1028.
                            launchForResult(intent, 1028, 250);
                        } else {
                            // When the fast_buy_enabled check passes, the default SKU is bought
                            // directly; otherwise the purchase drawer item is used.
                            if (hid.a().a("fast_buy_enabled"))
                            {
                                purchaseProduct(PremiumUtils.DEFAULT_SKU);
                            }
                            else
                            {
                                onDrawerItemSelected(R.id.purchase_premium);
                            }
                        }
                    }
                });
            }
        }

        if (!AppPrefs.getBoolean(context, "DrawerDisplayed", false)) {
            // The flag is written before the drawer call, so this step runs only while
            // DrawerDisplayed is unset in the preferences.
            AppPrefs.putBoolean(context, "DrawerDisplayed", true);
            drawerLayout.e(Gravity.START);
        }

        drawerToggle.a();

        // clear / set up back navigation icons
        FragmentManager fm = getSupportFragmentManager();
        // The back indicator depends on the fragment manager count being above 0.
        boolean hasBack = fm.e() > 0;
        updateNavigationIndicator(hasBack);
    }

    @Override
    protected void onPurchasesHandled() {
        super.onPurchasesHandled();
        Context context = getApplicationContext();
        // The same removal as in setupNavigationDrawer; navigationView is set whenever
        // nowPlayingLabel is non-null, since the label is only found through it.
        if (nowPlayingLabel != null && PremiumUtils.hasPremiumAccess(context)) {
            View list = navigationView.findViewById(R.id.design_navigation_view);
            ViewGroup parent = (ViewGroup) nowPlayingLabel.getParent();
            parent.removeView(nowPlayingLabel);
            TextMeasure.setPaddingBottom(list, 0);
            nowPlayingLabel = null;
        }
        // Account items are refreshed after every purchase update, even when the label is already
        // gone.
        refreshAccountItems();
    }

    public static class ConfirmFragment extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // A confirmed dialog runs the same action as the finish-and-remove menu item.
            activity.handleMenuAction(R.id.menu_finish_and_remove);
        }
    }

    public static class GoogleSignInDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // Uses request code 1025, the same as the drawer's profile button.
            activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class),
                    1025);
        }
    }
}
