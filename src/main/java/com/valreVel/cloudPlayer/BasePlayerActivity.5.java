/*
 * Keeps a player activity's now-playing controls in step with AudioPlayerService, which is reached
 * through playerService once bound. Incoming metadata and playback state are held in fields while
 * the player sheet is open; otherwise they are rendered into the rating, title, time, transport,
 * cast and speed views. Buffering display, delayed updates and playlist creation go through
 * handler messages that carry a weak reference to the activity, and other work goes through
 * numbered postTask calls. Nested dialog fragments pass their button presses back to the activity,
 * and small value holders carry play and delete requests.
 */
package com.valreVel.cloudPlayer;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.ui.GradientController;
import com.valreVel.ui.PlaybackControls;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.CursorHelper;
import com.valreVel.util.Prefs;
import com.valreVel.util.TextViewUtils;
import com.valreVel.util.TimeFormat;
import com.valreVel.widget.BottomSheetLayout;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.google.firebase.auth.FirebaseAuth;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for player screens; it listens for back-stack changes and bottom-sheet state
 * changes on top of BaseActivity.
 */
public abstract class BasePlayerActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener,
        BottomSheetLayout.OnSheetStateListener {
    private static boolean staticFlag = false;
    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Preference key recording that the cloud playlists prompt has already been offered;
     * shouldShowCloudPrompt reads and sets it.
     */
    protected static String cloudPlaylistsPromptedKey = "CloudPlaylistsPrompted";
    protected View contentView = null;
    private android.support.design.widget.q designWidget = null;
    private MenuItem menuItem = null;
    private ActionMode actionMode = null;

    private ImageView backdropView = null;
    private GradientController gradientController = null;
    private TextView titleView2 = null;
    private TextView artistView2 = null;
    private View bufferingView = null;
    private DTSlidingQueueView queueView = null;
    private RatingBar ratingBar = null;
    private TextView titleArtistView = null;
    private TextView artistView = null;
    private TextView albumView = null;
    private TextView currentTimeView = null;
    private TextView countView = null;
    private DTSeekBar progressBar = null;
    private ImageView albumArtView = null;
    private ImageView prevButton = null;
    private ImageView playButton = null;
    private ImageView forwardButton = null;
    private ImageView playPauseControl = null;
    private ImageView nextButton = null;
    private ImageView favoriteButton = null;
    private MediaRouteButton mediaRouteButton = null;
    private ImageView castButton = null;
    private PlaybackControls playbackControls = null;
    private View localPlaybackView = null;
    /**
     * Null until the service connection delivers the service, so most methods check it before use.
     */
    private AudioPlayerService playerService = null;
    /**
     * Reused list of the menu's items other than media route and search, rebuilt by
     * filterMenuItems.
     */
    private ArrayList<MenuItem> filteredMenuItems = null;
    /**
     * Route chosen before the service was bound, kept here because it could not be passed on yet.
     */
    private MediaRouter.RouteInfo pendingRoute = null;
    /**
     * Metadata held while the player sheet is open instead of being rendered.
     */
    private MediaMetadataCompat currentMetadata = null;
    private PlaybackStateCompat playbackState = null;
    /**
     * While true, updateNowPlaying skips its progress refresh even with the bottom sheet expanded.
     */
    private boolean autoPlayPending = false;

    /**
     * Dialog whose positive button opens the app's store listing, using the package name as the
     * id.
     */
    public static class RateAppFragment extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    // no store app installed, fall back to the browser
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        }
    }

    /**
     * Applies new metadata and/or playback state, where either argument may be null to leave that
     * part alone. While the player sheet is open the values are only stored; otherwise the stored
     * copies are cleared and views are updated, but only if the service has a play queue.
     */
    private void updateNowPlaying(MediaMetadataCompat metadata, PlaybackStateCompat state) {
        if (isPlayerSheetOpen()) {
            if (metadata != null) {
                currentMetadata = metadata;
            }
            if (state != null) {
                playbackState = state;
            }
        } else {
            if (metadata != null) {
                currentMetadata = null;
            }
            if (state != null) {
                playbackState = null;
            }
            PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;
            if (playQueue != null) {
                if (metadata != null) {
                    // Metadata changed, so controls are refreshed and the queue view redrawn
                    // before the per-item fields are filled in.
                    refreshControls(true, true);
                    if (queueView != null) {
                        queueView.invalidate();
                    }
                    RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
                    // No user rating in the metadata hides both the rating row and the favorite
                    // button.
                    if (rating == null) {
                        if (ratingBar != null) {
                            ((View) ratingBar.getParent()).setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);
                        }
                        if (favoriteButton != null) {
                            favoriteButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        switch (rating.getRatingStyle()) {
                            case RatingCompat.RATING_HEART: {
                                if (ratingBar != null) {
                                    ((View) ratingBar.getParent()).setVisibility(View.GONE);
                                    ratingBar.setVisibility(View.GONE);
                                }
                                if (favoriteButton != null) {
                                    favoriteButton.setVisibility(View.VISIBLE);
                                    // Heart ratings drive the favorite button only: image level 1
                                    // when hearted, 0 otherwise.
                                    favoriteButton.setImageLevel(rating.hasHeart() ? 1 : 0);
                                }
                                break;
                            }
                            case RatingCompat.RATING_5_STARS: {
                                float stars = rating.getStarRating();
                                if (ratingBar != null) {
                                    // The row around the rating bar follows the RatingVisible
                                    // preference, which defaults to shown, while the bar itself is
                                    // always made visible.
                                    boolean showRating = Prefs.getBoolean(getApplicationContext(), "RatingVisible", true);
                                    ((View) ratingBar.getParent()).setVisibility(showRating ? View.VISIBLE : View.GONE);
                                    ratingBar.setRating(stars);
                                    ratingBar.setVisibility(View.VISIBLE);
                                }
                                if (favoriteButton != null) {
                                    favoriteButton.setVisibility(View.VISIBLE);
                                    // Only a full 5-star rating lights the favorite button; 4.5
                                    // stars gives level 0.
                                    favoriteButton.setImageLevel(stars == 5.0f ? 1 : 0);
                                }
                                break;
                            }
                        }
                    }
                    String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    // An empty or missing artist is replaced by the unknown-artist string before
                    // any view is filled.
                    if (TextUtils.isEmpty(artist)) {
                        artist = getString(R.string.unknown_artist);
                    }
                    if (titleView2 != null) {
                        titleView2.setText(title);
                    }
                    if (artistView2 != null) {
                        artistView2.setText(artist);
                    }
                    if (titleArtistView != null) {
                        if (title == null) {
                            title = "";
                        }
                        // Builds "title - artist" and sets the part from the title's end onward in
                        // a thin typeface; for "Song" and "Band" the span runs from 4 to 11,
                        // covering " - Band".
                        SpannableString s = new SpannableString(artist != null ? title + " - " + artist : title);
                        if (artist != null) {
                            s.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // Text is compared first so an unchanged label is not reset.
                        if (!titleArtistView.getText().toString().equals(s.toString())) {
                            titleArtistView.setText(s);
                        }
                    } else {
                        // Without the combined view, artistView gets the title and albumView gets
                        // the artist, each set only when different.
                        if (artistView != null && !artistView.getText().equals(title)) {
                            artistView.setText(title);
                        }
                        if (albumView != null && !albumView.getText().equals(artist)) {
                            albumView.setText(artist);
                        }
                    }
                    // A duration of zero or less is treated as a live stream: the progress bar is
                    // hidden, the time reads "--:--" and the count shows the live label.
                    long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    if (progressBar != null) {
                        progressBar.setVisibility(duration <= 0 ? View.INVISIBLE : View.VISIBLE);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(duration <= 0 ? "--:--" : "00:00");
                    }
                    if (countView != null) {
                        if (duration <= 0) {
                            countView.setText(R.string.live);
                        } else {
                            // Duration is in milliseconds and is formatted in seconds, so 185000
                            // becomes 185.
                            countView.setText(TimeFormat.formatDuration(getApplicationContext(), duration / 1000));
                        }
                        TextViewUtils.adjustWidth(countView);
                    }

                    String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    // A media id starting with the podcast prefix and a colon marks a podcast
                    // item.
                    boolean isPodcast = mediaId != null && mediaId.startsWith(NGPodcastStore.MEDIA_ID_PREFIX + ":");
                    // Podcasts swap previous/next for playButton and forwardButton; previous and
                    // next also need the queue to have an item in that direction.
                    prevButton.setVisibility(!isPodcast && playQueue.hasPrevious() ? View.VISIBLE : View.GONE);
                    nextButton.setVisibility(!isPodcast && playQueue.hasNext() ? View.VISIBLE : View.GONE);
                    playButton.setVisibility(isPodcast ? View.VISIBLE : View.GONE);
                    forwardButton.setVisibility(isPodcast ? View.VISIBLE : View.GONE);

                    if (castButton != null && localPlaybackView != null) {
                        // The cast button replaces the local playback view only for podcasts on
                        // Android 6.0 (M) or later.
                        boolean showControls = isPodcast && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                        castButton.setVisibility(showControls ? View.VISIBLE : View.GONE);
                        localPlaybackView.setVisibility(showControls ? View.GONE : View.VISIBLE);
                    }
                }
                if (state != null) {
                    int playbackState = state.getState();
                    // Any pending message 2 is removed first so at most one is queued; leaving
                    // buffering within 200 ms cancels it.
                    updateHandler.removeMessages(2);
                    if (playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                        Message msg = updateHandler.obtainMessage(2);
                        // The weak reference lets a still-queued message not keep the activity
                        // from being collected.
                        msg.obj = new WeakReference<>(this);
                        updateHandler.sendMessageDelayed(msg, 200);
                    } else {
                        // reset back to normal
                        if (artistView2.getVisibility() == View.GONE) {
                            // Undoes the buffering display only if artistView2 was hidden for it.
                            artistView2.setVisibility(View.VISIBLE);
                            bufferingView.setVisibility(View.GONE);
                        }
                    }
                    // Buffering counts as playing, so the pause image stays shown while data
                    // loads.
                    boolean isPlaying = playbackState == PlaybackStateCompat.STATE_PLAYING ||
                            playbackState == PlaybackStateCompat.STATE_BUFFERING;
                    playPauseControl.setImageLevel(isPlaying ? 1 : 0);
                    backdropView.setImageLevel(isPlaying ? 1 : 0);
                    // The playing flag is passed as the shuffle argument of updateFragmentFilter.
                    updateFragmentFilter(isPlaying, playerService.getCurrentItem());
                }
                if (playbackControls != null) {
                    // Speed is shown to one decimal place with an x suffix, so 1.5 reads "1.5x";
                    // the decimal mark follows the default locale.
                    playbackControls.setSpeedText(String.format("%.1fx", playerService.getPlaybackSpeed()));
                }
                if (isBottomSheetExpanded() && !autoPlayPending) {
                    updateProgress();
                }
            }
        }
    }

    /**
     * Hands the route to the service when bound, else keeps it in pendingRoute. The cast button is
     * enabled only for a null route or one that is default or Bluetooth.
     */
    private void setCastRoute(MediaRouter.RouteInfo route) {
        if (playerService != null) {
            playerService.setMediaRoute(route);
        } else {
            pendingRoute = route;
        }
        if (castButton != null) {
            castButton.setEnabled(route == null || route.isDefaultOrBluetooth());
        }
    }

    /**
     * Collects every item of the menu except the media route and search items, emptying the
     * previous list first.
     */
    private void filterMenuItems(Menu menu) {
        if (filteredMenuItems == null) {
            filteredMenuItems = new ArrayList<>();
        } else {
            filteredMenuItems.clear();
        }
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            if (itemId != R.id.media_route_menu_item && itemId != R.id.search_menu_item) {
                filteredMenuItems.add(item);
            }
        }
    }

    /**
     * Has an effect only on a light theme: applyTint paints the icon opaque black, otherwise the
     * filter is cleared. On other themes the icon is left as it is.
     */
    private void setIconTint(ImageView imageView, boolean applyTint) {
        if (isLightTheme()) {
            if (applyTint) {
                imageView.setColorFilter(0xff000000);
            } else {
                imageView.clearColorFilter();
            }
        }
    }

    private void startPlayRequest(final PlayRequest pr) {
        // Posts task 17 and passes whether the request has no items list yet.
        postTask(17, pr, pr.items == null);
    }

    /**
     * The repeat mode's value becomes the image level of albumArtView, and it is tinted black on a
     * light theme only when repeat is off.
     */
    private void updateRepeatIcon(PlayQueue.RepeatMode mode) {
        albumArtView.setImageLevel(mode.getValue());
        setIconTint(albumArtView, mode == PlayQueue.RepeatMode.None);
    }

    /**
     * With no item given, the item at index size of an ArrayPlayQueue is used instead. If that
     * still yields nothing, the call only logs.
     */
    private void loadArtwork(MediaItem item, int size) {
        if (item == null) {
            PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;
            if (playQueue instanceof ArrayPlayQueue) {
                item = ((ArrayPlayQueue) playQueue).getItem(size);
            }
        }
        if (item == null) {
            Log.e("BasePlayerActivity", "getArtwork: null item");
            return;
        }
        // Artwork of kind 1 is loaded only when not already present, and only if a load task is
        // available.
        if (!ArtworkManager.getInstance().hasArtwork(item, 1)) {
            ArtworkManager.ArtworkLoadTask task = ArtworkManager.getInstance().getLoadTask(item, 1);
            if (task != null) {
                task.start(false);
                if (queueView != null) {
                    // postInvalidate is used because it may be called from a thread other than the
                    // UI thread.
                    queueView.postInvalidate();
                }
            }
        }
    }

    /**
     * Dialog whose positive button creates a playlist named by the typed text from the Long[]
     * stored under "itemIds" in its arguments.
     */
    public static class CreatePlaylistDialog extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Long[] itemIds = (Long[]) getArguments().getSerializable("itemIds");
                activity.createPlaylist(getInputText(), itemIds);
            }
        }
    }

    private void postDeferredUpdate(Object deferredUpdate) {
        // Posts task 12 with the update object and a true flag.
        postTask(12, deferredUpdate, true);
    }

    /**
     * Ends any action mode first, even when the name turns out empty. An empty or null name is
     * logged and dropped; otherwise message 9 carries a pair of a weak activity reference and the
     * (name, itemIds) pair.
     */
    private void createPlaylist(final String name, final Long[] itemIds) {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (TextUtils.isEmpty(name)) {
            Log.d("BasePlayerActivity", "empty playlist name");
        } else {
            // Removing a pending message 9 means rapid repeated confirmations leave only the
            // newest request queued.
            playlistHandler.removeMessages(9);
            Message msg = playlistHandler.obtainMessage(9);
            Pair<String, Long[]> pair = new Pair<>(name, itemIds);
            msg.obj = new Pair<>(new WeakReference<>(this), pair);
            playlistHandler.sendMessage(msg);
        }
    }

    /**
     * Applies only when the content fragment is a NowPlayingFragment. The filter id is the current
     * item's id when shuffle is true and the item belongs to NGMediaStore.Domain; in every other
     * case it is -1.
     */
    private void updateFragmentFilter(boolean shuffle, MediaItem current) {
        Fragment fragment = getContentFragment();
        if (fragment instanceof NowPlayingFragment) {
            long filterItem = shuffle && current != null
                    && (current.getDomain() instanceof NGMediaStore.Domain) ? ((Long) current.getId()) : -1;
            ((NowPlayingFragment) fragment).setFilterItemId(filterItem);
        }
    }

    // Looks up the source type of every media item; returns false if any item is missing.
    private static boolean resolveSources(final Context context, final DeleteInfo deleteInfo) {
        // mediaIds must be non-null, since its length is read; an empty array returns true with
        // both flags false.
        boolean hasLocal = false;
        boolean hasCloud = false;
        for (int i = 0; i < deleteInfo.mediaIds.length; ++i) {
            int sourceType = CursorHelper.queryInt(context,
                    NGMediaStore.MediaTable.CONTENT_URI,
                    "SourceType",
                    "_id=?",
                    new String [] { String.valueOf(deleteInfo.mediaIds[i]) }, null, -1);
            // queryInt's default of -1 means no row was found, which aborts the lookup and leaves
            // the flags on deleteInfo unchanged.
            if (sourceType == -1) {
                return false;
            } else if (sourceType == NGMediaStore.SourceType.Local.getValue()) {
                hasLocal = true;
            } else {
                hasCloud = true;
            }
            // Once both kinds are seen the rest cannot change the result, so the loop stops.
            if (hasLocal && hasCloud) {
                break;
            }
        }
        deleteInfo.hasLocal = hasLocal;
        deleteInfo.hasCloud = hasCloud;
        return true;
    }

    /**
     * Dialog whose positive button posts task 21 with the FolderId argument, or -1 if it is
     * absent.
     */
    public static class FolderActionDialog extends ActionDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.postTask(21,
                        getArguments().getLong("FolderId", -1L), true);
            }
        }
    }

    public static class BatteryOptimizationDialog extends ActionDialogFragment {
        /**
         * The do-not-show preference is written only when the dialog's checkbox is ticked,
         * whichever button was pressed.
         */
        private void markBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity != null && isCheckboxChecked()) {
                Prefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
            }
        }

        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity != null) {
                markBatteryOptDismissed();
                try {
                    // Any failure to open the battery optimization settings screen is caught and
                    // logged so the dialog's click cannot crash the activity.
                    Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("BasePlayerActivity", "error starting battery opt settings", e);
                }
            }
        }

        @Override
        protected void onNegativeClick() {
            markBatteryOptDismissed();
        }
    }

    private void showLicenseError() {
        // Reuses RateAppFragment, so the positive button here also opens the store listing.
        RateAppFragment rateAppFragment = new RateAppFragment();
        rateAppFragment.setTitle(R.string.license_error_title)
                .setMessage(R.string.license_error_message)
                .setPositiveButton(R.string.open_play_store).setNegativeButton(R.string.dismiss);
        rateAppFragment.show(getFragmentManager(), "LicenseErrorDialog");
    }

    private void updateShortcuts() {
        // Launcher shortcuts exist only from Android 7.1 (N_MR1) on, so older versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final Context context = getApplicationContext();
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List<ShortcutInfo> existing = shortcutManager.getDynamicShortcuts();
            boolean hasDynamic = existing != null && existing.size() > 0;
            List<ShortcutInfo> dynamicShortcuts = new ArrayList<>();
            {
                // The up-next shortcut reopens this same activity class with CLEAR_TOP and
                // SINGLE_TOP and the UP_NEXT action.
                Intent intent = new Intent(context, getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("com.valreVel.cloudPlayer.UP_NEXT");
                String label = context.getString(R.string.up_next);
                dynamicShortcuts.add(new ShortcutInfo.Builder(context, "up_next")
                        .setShortLabel(label)
                        .setLongLabel(label)
                        .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_up_next_24dp))
                        .setIntent(intent)
                        .setRank(4)
                        .build());
            }
            // If dynamic shortcuts already exist, only up_next is added or updated by id and the
            // others are kept. Otherwise the whole set is replaced: up_next rank 4, recently_added
            // 3, top_rated 2, and either podcasts or radio at rank 1.
            if (hasDynamic) {
                shortcutManager.addDynamicShortcuts(dynamicShortcuts);
            } else {
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
                    // The playlists shortcuts start a new task and differ only in the PlaylistId
                    // extra, here -2 and below -4.
                    intent.putExtra("PlaylistId", -2L);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    String label = context.getString(R.string.recently_added);
                    dynamicShortcuts.add(new ShortcutInfo.Builder(context, "recently_added")
                            .setShortLabel(label)
                            .setLongLabel(label)
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_recently_added_24dp))
                            .setIntent(intent)
                            .setRank(3)
                            .build());
                }
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
                    intent.putExtra("PlaylistId", -4L);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    String label = context.getString(R.string.top_rated);
                    dynamicShortcuts.add(new ShortcutInfo.Builder(context, "top_rated")
                            .setShortLabel(label)
                            .setLongLabel(label)
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_top_rated_24dp))
                            .setIntent(intent)
                            .setRank(2)
                            .build());
                }
                // Podcasts replace radio as the rank-1 shortcut when App.podcastsEnabled is set.
                if (App.podcastsEnabled) {
                    {
                        Intent intent = new Intent(Intent.ACTION_MAIN, null, context, PodcastsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        String label = context.getString(R.string.my_podcasts);
                        dynamicShortcuts.add(new ShortcutInfo.Builder(context, "my_podcasts")
                                .setShortLabel(label)
                                .setLongLabel(label)
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_my_podcasts_24dp))
                                .setIntent(intent)
                                .setRank(1)
                                .build());
                    }
                } else {
                    {
                        Intent intent = new Intent(Intent.ACTION_MAIN, null, context, RadioActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        String label = context.getString(R.string.radio);
                        dynamicShortcuts.add(new ShortcutInfo.Builder(context, "radio")
                                .setShortLabel(label)
                                .setLongLabel(label)
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_radio_24dp))
                                .setIntent(intent)
                                .setRank(1)
                                .build());
                    }
                }
                shortcutManager.setDynamicShortcuts(dynamicShortcuts);
            }
        }
    }

    /**
     * Reschedules message 3 so only the latest request is pending. The fresh message is not queued
     * yet, so removeMessages clears only older ones.
     */
    private void scheduleUpdate(final long delayMillis) {
        Message msg = updateHandler.obtainMessage(3);
        msg.obj = new WeakReference<>(this);
        updateHandler.removeMessages(3);
        updateHandler.sendMessageDelayed(msg, delayMillis);
    }

    private void postMetadataRefresh(Object arg) {
        // Posts task 13; the flag is true only when the argument is a metadata object.
        postTask(13, arg, arg instanceof MediaMetadataCompat);
    }

    /**
     * With unbind set, the current connection is dropped first. The service is then started
     * explicitly, so it is created and outlives the binding, and bound with flags 0, which does
     * not create it on its own.
     */
    private void rebindPlayerService(boolean unbind) {
        Context context = getApplicationContext();
        if (unbind) {
            context.unbindService(serviceConnection);
        }
        Intent intent = new Intent().setClass(context, AudioPlayerService.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, 0);
    }

    /**
     * True only when nobody is signed in to Firebase and the prompt was never offered. It sets the
     * preference as it returns true, so the prompt is given at most once until that preference is
     * cleared.
     */
    private boolean shouldShowCloudPrompt(Context context) {
        boolean showPrompt = false;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null &&
                !Prefs.getBoolean(context, cloudPlaylistsPromptedKey, false)
                ) {
            Prefs.putBoolean(context, cloudPlaylistsPromptedKey, true);
            showPrompt = true;
        }
        return showPrompt;
    }

    /**
     * Sends the scan request as an in-process local broadcast, and only when cloud storage is
     * enabled.
     */
    private static void scanCloudStorage(final Context context) {
        if (AppSettingsHelper.isCloudStorageEnabled(context)) {
            Intent intent = new Intent("com.valreVel.action.SCAN_CLOUD_STORAGE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Plain holder pairing a content Uri with an item id and title.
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
     * Play request fields as passed in; the constructor leaves items null, which startPlayRequest
     * checks.
     */
    private static class PlayRequest {
        protected long[] ids = null;
        protected Uri uri = null;
        protected int[] positions = null;
        protected ArrayPlayQueue queue = null;
        protected ArrayList<Object> items = null;

        protected PlayRequest(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.ids = ids;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    /**
     * Serializable delete request. The Uri is stored as a string, and the flags hasLocal and
     * hasCloud are filled in by resolveSources.
     */
    private static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;

        /**
         * Transient, so after deserialization it is null and getUri parses uriStr again on first
         * use.
         */
        private transient Uri cachedUri = null;

        public DeleteInfo() {
        }

        /**
         * uri must be non-null because it is converted with toString at once.
         */
        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * Meaningful only after resolveSources has set the flags; before that both queries return
         * false.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean hasBothSources() {
            return hasCloud && hasLocal;
        }
    }
}
