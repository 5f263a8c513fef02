/*
 * Builds the player interface for the activities that extend this class: a bottom sheet with a
 * now-playing bar, artwork, seek bar, playback controls and a reorderable play queue, and a
 * navigation drawer with sign-in links, a downloaded-only switch and an upgrade banner. Each init
 * method looks up views by id, stores them in fields and hooks them to listener fields. A view
 * missing from the layout leaves its field null, and later code has to allow for that. The queue's
 * drag state, held in a shared field, controls whether a tap on the bar collapses the sheet. The
 * static dialog fragments at the end act only through their host activity and do nothing once
 * getActivity() returns null.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.DTBottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.drawable.PlayPauseQueueDrawable;
import com.valreVel.drawable.TextDrawable;
import com.valreVel.util.Prefs;
import com.valreVel.util.ViewUtils;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.DividerItemDecoration;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.ItemTouchHelperViewHolder;
import com.valreVel.widget.OnStartDragListener;
import com.valreVel.widget.SheetListeners;

/**
 * getNavigationId() and isPlayerSheetEnabled() decide whether the drawer and the player sheet are
 * set up at all; the class also registers as a back stack listener and a sheet state listener.
 */
public abstract class BasePlayerActivity extends BaseActivity implements
        FragmentManager.OnBackStackChangedListener, SheetListeners.OnSheetStateListener {
    /**
     * Request codes for startActivityForResult; the three values are distinct, so the result
     * handler can tell auth, sign-out and trial results apart.
     */
    protected static final int RC_AUTH = 1025;
    protected static final int RC_SIGNOUT = 1026;
    protected static final int RC_START_TRIAL = 1024;

    /**
     * Boolean extra put on the sign-in intent when the upgrade banner starts a trial.
     */
    protected static final String EXTRA_OPEN_TRIAL = "Trial";

    /**
     * Despite the EXTRA prefix, these two are Prefs keys: the first records that the drawer was
     * opened automatically once, and the second decides whether the rating row shows (default
     * true).
     */
    private static final String EXTRA_DRAWER_DISPLAYED = "DrawerDisplayed";
    private static final String EXTRA_RATING_VISIBLE = "RatingVisible";

    private static boolean sInitialized = false;

    /**
     * Built the first time a secondary control row is found, then reused for the cast button.
     */
    private MediaRouteSelector mMediaRouteSelector;

    private NavigationView mNavigationView = null;
    private TextView mUpgradeBanner = null;
    private View mBottomSheet = null;
    private DTBottomSheetBehavior mBottomSheetBehavior = null;

    private View mBottomBar = null;
    private ImageView mBarMoreButton = null;
    private Drawable mBarMoreDrawable = null;
    private ImageView mBarPlayPauseButton = null;
    private PlayPauseQueueDrawable mBarPlayPauseDrawable = null;
    private LayerDrawable mQueueMusicDrawable = null;

    private TextView mBarTitleView = null, mBarArtistView = null;
    private View mBufferingView = null;

    private DTSlidingQueueView mQueueView = null;

    private RatingBar mRatingBar = null;
    private TextView mTitleArtistView = null, mTitleView = null, mArtistView = null,
            mTimeView = null, mDurationView = null;
    private DTSeekBar mSeekBar = null;

    private ImageView mRepeatButton = null, mPrevButton = null, mReplayButton = null,
            mForwardButton = null, mPlayPauseButton = null, mNextButton = null, mShuffleButton = null,
            mFavoriteButton = null, mEqualizerButton = null;
    private MediaRouteButton mCastButton = null;
    private ImageView mSpeedButton = null;
    private TextDrawable mSpeedDrawable = null;
    private View mShareButton = null;

    private View mPlayQueueContainer = null, mPlayQueueTitle = null;
    private RecyclerView mPlayQueueList = null;
    /**
     * Assigned after the touch helper is created; the helper callbacks read this field only when
     * gestures arrive, so the later assignment still works.
     */
    private ArrayPlayQueue.QueueAdapter mPlayQueueAdapter = null;
    private ItemTouchHelper mPlayQueueTouchHelper = null;
    /**
     * Holds the ItemTouchHelper action state while a queue row is being dragged or swiped, and
     * null otherwise; set in onSelectedChanged and cleared in clearView.
     */
    private Integer mPlayQueueDragState = null;

    /**
     * Returns at once if the layout has no player_sheet; if isPlayerSheetEnabled() is false it
     * detaches the sheet from its parent and nulls mBottomSheet, so every other sheet field stays
     * null too.
     */
    private void initPlayerSheet() {
        final Resources r = getResources();
        final Context context = getApplicationContext();

        mBottomSheet = findViewById(R.id.player_sheet);
        if (mBottomSheet == null) return;
        if (!isPlayerSheetEnabled()) {
            ((ViewGroup) mBottomSheet.getParent()).removeView(mBottomSheet);
            mBottomSheet = null;
            return;
        }

        // With an empty outline the sheet casts no elevation shadow; ViewOutlineProvider needs API
        // 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBottomSheet.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setEmpty();
                }
            });
        }

        // Consumes touches so they don't reach the views underneath
        final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        // The same blocker is attached to the play queue container further down.
        mBottomSheet.setOnTouchListener(touchBlocker);

        // mBottomSheetListener is registered here and is also called by hand at the end of this
        // method.
        mBottomSheetBehavior = DTBottomSheetBehavior.a(mBottomSheet);
        mBottomSheetBehavior.a(mBottomSheetListener);

        mBottomBar = mBottomSheet.findViewById(R.id.player_bar);
        mBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 4 = collapsed, 3 = expanded
                int state = mBottomSheetBehavior.a();
                // Collapsing is skipped while mPlayQueueDragState is non-null, so a tap on the bar
                // during a queue drag or swipe leaves the sheet as it is; any other value from a()
                // is ignored.
                if (state == 4)
                    mBottomSheetBehavior.b(3);
                else if (state == 3 && mPlayQueueDragState == null)
                    mBottomSheetBehavior.b(4);
            }
        });

        mBarPlayPauseButton = (ImageView) mBottomBar.findViewById(R.id.npbar_play_pause);
        mQueueMusicDrawable = (LayerDrawable) r.getDrawable(R.drawable.ic_queue_music_36dp);
        mBarPlayPauseDrawable = new PlayPauseQueueDrawable(r, R.drawable.ic_play_pause_circle_outline_white_36dp, mQueueMusicDrawable);
        mBarPlayPauseButton.setImageDrawable(mBarPlayPauseDrawable);
        mBarPlayPauseButton.setOnClickListener(mControlClickListener);

        mBarMoreButton = (ImageView) mBottomBar.findViewById(R.id.npbar_more);
        // The more button's image must be a LayerDrawable with at least two layers, or this cast
        // or index fails; only layer 1 is kept.
        mBarMoreDrawable = ((LayerDrawable) mBarMoreButton.getDrawable()).getDrawable(1);
        mBarMoreButton.setOnClickListener(mMoreClickListener);

        mBarTitleView = (TextView) mBottomBar.findViewById(R.id.npbar_title);
        // setSelected(true) lets a single-line TextView with marquee ellipsizing scroll its text
        // without having focus; the other title views get the same treatment.
        mBarTitleView.setSelected(true);
        mBarArtistView = (TextView) mBottomBar.findViewById(R.id.npbar_artist);
        mBarArtistView.setSelected(true);

        mBufferingView = mBottomBar.findViewById(R.id.npbar_buffering);

        mQueueView = (DTSlidingQueueView) mBottomSheet.findViewById(R.id.player_artwork);
        mQueueView.setDefaultCover(ArtworkManager.getInstance().getDefaultCover());
        mQueueView.setDataSource(mQueueItemProvider);
        mQueueView.setListener(mQueueListener);

        mRatingBar = (RatingBar) mBottomSheet.findViewById(R.id.rating);
        if (mRatingBar != null) {
            // Defaults to visible when the preference has never been set; the rating bar's parent
            // is hidden, not just the bar itself.
            boolean visible = Prefs.getBoolean(context, EXTRA_RATING_VISIBLE, true);
            ((View) mRatingBar.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
            mRatingBar.setOnRatingBarChangeListener(mRatingListener);
        }

        mTitleArtistView = (TextView) mBottomSheet.findViewById(R.id.title_artist);
        mTitleView = (TextView) mBottomSheet.findViewById(R.id.title);
        mArtistView = (TextView) mBottomSheet.findViewById(R.id.artist);
        mTimeView = (TextView) mBottomSheet.findViewById(R.id.time_current);
        mDurationView = (TextView) mBottomSheet.findViewById(R.id.time_total);

        // These three views are optional per layout; mSeekBar is used without a null check, so
        // every sheet layout must contain time_progress.
        if (mTitleArtistView != null)
            mTitleArtistView.setSelected(true);
        if (mTitleView != null)
            mTitleView.setSelected(true);
        if (mArtistView != null)
            mArtistView.setSelected(true);

        mSeekBar = (DTSeekBar) mBottomSheet.findViewById(R.id.time_progress);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);

        ViewGroup w;
        w = (ViewGroup) mBottomSheet.findViewById(R.id.primary_controls);
        if (w != null) {
            mRepeatButton = (ImageView) w.findViewById(R.id.button_repeat);
            mReplayButton = (ImageView) w.findViewById(R.id.button_replay10);
            mPrevButton = (ImageView) w.findViewById(R.id.button_prev);
            mPlayPauseButton = (ImageView) w.findViewById(R.id.button_playpause);
            mNextButton = (ImageView) w.findViewById(R.id.button_next);
            mForwardButton = (ImageView) w.findViewById(R.id.button_forward30);
            mShuffleButton = (ImageView) w.findViewById(R.id.button_shuffle);
            mFavoriteButton = (ImageView) w.findViewById(R.id.button_favorite);
            mEqualizerButton = (ImageView) w.findViewById(R.id.button_equalizer);

            // Every direct child of the row gets the shared mControlClickListener, including
            // children with no field of their own; the listener receives the clicked view.
            for (int i = 0; i < w.getChildCount(); i++) {
                final View child = w.getChildAt(i);
                child.setOnClickListener(mControlClickListener);
            }
        }
        w = (ViewGroup) mBottomSheet.findViewById(R.id.secondary_controls);
        if (w != null) {
            mCastButton = (MediaRouteButton) w.findViewById(R.id.button_cast);
            // The selector matches routes that support remote playback.
            if (mMediaRouteSelector == null)
                mMediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
            mCastButton.setRouteSelector(mMediaRouteSelector);
            mSpeedButton = (ImageView) w.findViewById(R.id.button_speed);
            if (mSpeedButton != null) {
                mSpeedDrawable = new TextDrawable(mSpeedButton.getContext(), R.dimen.speed_text_size, R.color.speed_text_color);
                mSpeedButton.setImageDrawable(mSpeedDrawable);
            }
            mShareButton = w.findViewById(R.id.button_share);
            mFavoriteButton = (ImageView) w.findViewById(R.id.button_favorite);

            mEqualizerButton = (ImageView) w.findViewById(R.id.button_equalizer);

            for (int i = 0; i < w.getChildCount(); i++) {
                final View child = w.getChildAt(i);
                child.setOnClickListener(mControlClickListener);
            }
        }

        mPlayQueueContainer = mBottomSheet.findViewById(R.id.play_queue_container);
        mPlayQueueContainer.setOnTouchListener(touchBlocker);
        mPlayQueueTitle = mPlayQueueContainer.findViewById(R.id.play_queue_title);
        // Looked up on the whole activity rather than inside mPlayQueueContainer.
        mPlayQueueList = (RecyclerView) findViewById(R.id.play_queue_recyclerview);
        mPlayQueueList.addItemDecoration(new DividerItemDecoration(mPlayQueueList.getContext()));
        mPlayQueueList.setHasFixedSize(true);
        mPlayQueueList.setLayoutManager(new LinearLayoutManager(context));
        // Rows are dragged up or down to reorder them and swiped toward the end edge to remove
        // them; both act on the adapter's play queue.
        mPlayQueueTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.END) {
            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                // The holder's clear hook runs only when it implements ItemTouchHelperViewHolder;
                // resetting mPlayQueueDragState here lets the bar's tap collapse the sheet again.
                if (vh instanceof ItemTouchHelperViewHolder)
                    ((ItemTouchHelperViewHolder) vh).onItemClear();
                mPlayQueueDragState = null;
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                // Moves the item using the current adapter positions of both holders; returning
                // true tells ItemTouchHelper the move was accepted.
                mPlayQueueAdapter.getPlayQueue().moveItem(vh.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
                // The IDLE transition is left to clearView, so mPlayQueueDragState keeps the drag
                // or swipe state until the gesture has fully ended.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (vh instanceof ItemTouchHelperViewHolder)
                        ((ItemTouchHelperViewHolder) vh).onItemSelected();
                    mPlayQueueDragState = actionState;
                }
                super.onSelectedChanged(vh, actionState);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int swipeDir) {
                // Removes the item at the swiped holder's current adapter position.
                mPlayQueueAdapter.getPlayQueue().removeItem(vh.getAdapterPosition());
            }
        });
        mPlayQueueTouchHelper.attachToRecyclerView(mPlayQueueList);
        // The listener lets the adapter's rows start a drag themselves through the touch helper.
        mPlayQueueAdapter = new ArrayPlayQueue.QueueAdapter(context, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder vh) {
                mPlayQueueTouchHelper.startDrag(vh);
            }
        });
        mPlayQueueList.setAdapter(mPlayQueueAdapter);

        FastScroller fs = (FastScroller) mPlayQueueContainer.findViewById(R.id.play_queue_fast_scroller);
        fs.setRecyclerView(mPlayQueueList);

        // Sheet is already expanded: apply the expanded state right away
        if (mBottomSheetBehavior.a() == 3) {
            // The listener is called directly with 3 so that the views and the queue list match a
            // sheet that is already at that state when setup runs.
            mBottomSheetListener.a(mBottomSheet, 3);
            setQueueVisible(true);
        }
    }

    /**
     * True only when a() returns 1 or 2; with no sheet behavior, because the sheet is missing or
     * disabled, the result is false.
     */
    private boolean isPlayerSheetMoving() {
        if (mBottomSheetBehavior != null) {
            // 1 = dragging, 2 = settling
            int behaviorState = mBottomSheetBehavior.a();
            return (behaviorState == 1 || behaviorState == 2);
        }
        return false;
    }

    /**
     * Leaves drawerLayout null in three cases: the layout has no drawer, the drawer has no
     * navigation view, or getNavigationId() is 0; code outside this method can test drawerLayout
     * for null.
     */
    private void initNavigationDrawer() {
        toolbar.setNavigationOnClickListener(navClickListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        if (drawerLayout == null) return;

        mNavigationView = (NavigationView) drawerLayout.findViewById(R.id.navigation);
        if (mNavigationView == null) {
            drawerLayout = null;
            return;
        }

        // With sign-in disabled and exactly one header, that header is passed to the navigation
        // view's a() before the header count is checked again below.
        if (App.sSignInDisabled && mNavigationView.getHeaderCount() == 1) {
            View navHeader = mNavigationView.getHeaderView(0);
            mNavigationView.a(navHeader);
        }

        // For a navigation id of 0 the navigation view is removed and the toolbar shows the home
        // indicator instead of a drawer toggle.
        if (getNavigationId() == 0) {
            ((ViewGroup) mNavigationView.getParent()).removeView(mNavigationView);
            setHomeIndicator(true);

            drawerLayout = null;
            mNavigationView = null;
            return;
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Sliding the drawer clears focus from an expanded search view and ends any open
                // action mode.
                if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem))
                    ((SearchView) MenuItemCompat.getActionView(searchMenuItem)).clearFocus();
                if (actionMode != null)
                    actionMode.finish();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        toolbar.setNavigationOnClickListener(navClickListener);

        final Context context = getApplicationContext();

        mNavigationView.setCheckedItem(getNavigationId());
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The downloaded-only item toggles its switch instead of navigating; toggle()
                // fires the checked-change listener set further down, which saves the setting and
                // refreshes, and the fragment is then refreshed here as well. Every item returns
                // true, so each one is shown as selected.
                if (item.getItemId() == R.id.nav_downloaded_only) {
                    SwitchCompat sw = (SwitchCompat) item.getActionView();
                    sw.toggle();
                    refreshCurrentFragment();
                } else
                    navigateToSection(item.getItemId());
                return true;
            }
        });

        refreshNavigationDrawer();

        if (mNavigationView.getHeaderCount() > 0) {
            final View navHeader = mNavigationView.getHeaderView(0);
            navHeader.findViewById(R.id.signin_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(context, GoogleSignInActivity.class), RC_AUTH);
                }
            });
            navHeader.findViewById(R.id.signout_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the signout_text view, found through the clicked
                    // view's parent, so that view must sit beside the click target.
                    PopupMenu popup = new PopupMenu(v.getContext(), ((View) v.getParent()).findViewById(R.id.signout_text));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean handled = false;
                            if (item.getItemId() == R.id.menu_signout) {
                                // Only menu_signout is handled; any other item returns false.
                                startActivityForResult(new Intent(context, GoogleSignOutActivity.class), RC_SIGNOUT);
                                handled = true;
                            }
                            return handled;
                        }
                    });
                    popup.inflate(R.menu.signout);
                    popup.show();
                }
            });
        }

        MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.nav_downloaded_only);
        final SwitchCompat sw = (SwitchCompat) menuItem.getActionView();
        // The switch starts from the stored setting; setChecked runs before the listener is
        // attached, so it triggers no save or refresh.
        sw.setChecked(AppSettingsHelper.isDownloadedOnly(context));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettingsHelper.setDownloadedOnly(context, isChecked);
                refreshCurrentFragment();
            }
        });

        mUpgradeBanner = (TextView) mNavigationView.findViewById(R.id.upgrade_banner);
        if (mUpgradeBanner != null) {
            final View mainView = mNavigationView.findViewById(R.id.design_navigation_view);
            // For purchased users the banner is removed and the menu's bottom padding is reset to
            // 0; otherwise the padding equals the banner's layout height, leaving room for the
            // banner.
            if (PurchaseChecker.isPurchased(context)) {
                ((ViewGroup) mUpgradeBanner.getParent()).removeView(mUpgradeBanner);
                ViewUtils.setBottomPadding(mainView, 0);
                mUpgradeBanner = null;
            } else {
                ViewUtils.setBottomPadding(mainView, mUpgradeBanner.getLayoutParams().height);
                // The label is picked once at setup, but the click handler checks sign-in and
                // trial availability again when clicked, so a trial that has become unavailable
                // since then leads to the upgrade section.
                mUpgradeBanner.setText(!App.sSignInDisabled && PurchaseChecker.isTrialAvailable(context) ?
                        R.string.start_free_trial : R.string.upgrade);
                mUpgradeBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!App.sSignInDisabled && PurchaseChecker.isTrialAvailable(context)) {
                            // The drawer is closed first, and the sign-in intent flagged with
                            // EXTRA_OPEN_TRIAL is scheduled with a delay of 250 under
                            // RC_START_TRIAL instead of being started at once.
                            drawerLayout.closeDrawer(GravityCompat.START);
                            Intent intent = new Intent(context, GoogleSignInActivity.class);
                            intent.putExtra(EXTRA_OPEN_TRIAL, true);
                            scheduleIntentMessage(intent, RC_START_TRIAL, 250);
                        } else
                            navigateToSection(R.id.nav_upgrade);

                    }
                });
            }
        }

        // Open the drawer once on first launch
        if (!Prefs.getBoolean(context, EXTRA_DRAWER_DISPLAYED, false)) {
            // The flag is written before the drawer opens, so the automatic opening happens on the
            // first setup only, even if the activity is recreated.
            Prefs.setBoolean(context, EXTRA_DRAWER_DISPLAYED, true);
            drawerLayout.openDrawer(GravityCompat.START);
        }

        // Aligns the toggle icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        FragmentManager fm = getFragmentManager();
        // The home indicator is shown only when the fragment back stack is not empty.
        setHomeIndicator(fm.getBackStackEntryCount() > 0);
    }

    /**
     * Plain holder that pairs a media Uri with its item id and title.
     */
    private static class MediaRef {
        protected Uri uri;
        protected long itemId;
        protected String title;

        public MediaRef(Uri uri, long itemId, String title) {
            this.uri = uri;
            this.itemId = itemId;
            this.title = title;
        }
    }

    /**
     * The arguments carry "itemIds" and "playlistIds" as serialized Long arrays.
     */
    public static class PlaylistPickerDialog extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            // The positive button opens the new-playlist dialog for the same item ids.
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null)
                activity.showNewPlaylistDialog((Long[]) getArguments().getSerializable("itemIds"));
        }

        @Override
        protected void onPlaylistItemClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Bundle args = getArguments();
            String[] playlistNames = getItemTitles();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
            // which indexes both the playlist ids and the titles, so the two arrays must match in
            // order and length; for example, which = 2 plays playlistIds[2] under the name
            // playlistNames[2].
            activity.playPlaylist(playlistIds[which], playlistNames[which], itemIds);
        }
    }

    public static class DeleteFromCloudDialog extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            // The checkbox choice is saved under "DeleteFromCloud" and copied into the DeleteInfo
            // before the delete is confirmed; with no activity, nothing is saved.
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                boolean deleteFromCloud = isCheckboxChecked();
                Prefs.setBoolean(context, "DeleteFromCloud", deleteFromCloud);
                DeleteInfo info = (DeleteInfo) getArguments().getSerializable("deleteInfo");
                info.deleteFromCloud = deleteFromCloud;
                activity.onDeleteSelectionConfirmed(info);
            }
        }
    }

    public static class FolderActionDialog extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null)
                activity.runFolderAction(21, getArguments().getLong("FolderId", -1L), true);
        }
    }

    public static class RateAppFragment extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                String packageName = activity.getPackageName();
                try {
                    // Tries the store app's market URI first; if no activity handles it, the
                    // ActivityNotFoundException leads to the web store page for the same package.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        }
    }

    public static class PlaybackSpeedFragment extends ActionDialogFragment {
        /**
         * Maps a slider index to a speed in steps of 0.1 starting at 0.5: index 0 gives 0.5, index
         * 5 gives 1.0 and index 15 gives 2.0.
         */
        private float indexToSpeed(int index) {
            return 0.5f + (float) index / 10.0f;
        }

        @Override
        protected void onSpeedToggled(int index, boolean fromUser) {
            // Only changes made by the user send a command, so setting the slider from code sends
            // nothing.
            if (!fromUser)
                return;

            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null && activity.mediaController != null) {
                Bundle params = new Bundle();
                params.putFloat("Speed", indexToSpeed(index));
                // The speed goes to mediaController as a "SetSpeed" command with the value under
                // "Speed"; nothing is sent without a controller.
                activity.mediaController.sendCommand("SetSpeed", params, null);
            }
        }

        @Override
        protected String formatSpeedLabel(int progress) {
            // Formats with one decimal in the default locale, so index 5 gives "1.0x"; some
            // locales print a comma instead of the point.
            return String.format("%.1fx", indexToSpeed(progress));
        }

        @Override
        protected void onPositiveClick() {
            // The positive button opens StoreActivity.
            Activity activity = getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                activity.startActivity(new Intent(context, StoreActivity.class));
            }
        }
    }

    public static class SignInDialog extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null)
                activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), RC_AUTH);
        }
    }
}
