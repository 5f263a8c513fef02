/*
 * Binds to the audio player service and reflects its media session in the now-playing UI, while
 * routing button clicks, seek-bar drags and rating changes back as transport controls or custom
 * session commands. The service connection is the entry point. It sets mediaController and
 * transportControls, which the listeners below rely on. It also registers the media callback,
 * applies any pending action or cast route, and on disconnect clears these and either rebinds at
 * once or defers the rebind while paused. Nested dialog fragments call back into the hosting
 * activity, and the license callback can raise a dialog after a denial.
 */
package com.valreVel.cloudPlayer;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.LicensePrefs;
import com.valreVel.util.Prefs;
import com.valreVel.util.TextViewUtils;
import com.valreVel.widget.DTActionCardView;
import com.valreVel.widget.DTSlidingQueueView;
import com.google.android.exoplayer2.mediacodec.SuperSoundMediaCodec;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.util.ArrayList;

public abstract class BasePlayerActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, DTActionCardView.OnSheetStateListener {
    private static boolean sInitialized = false;

    /**
     * Static, so all instances of subclasses share it; it is added to the bottom bar height when
     * updateContentPadding computes the content's bottom padding.
     */
    protected static int bottomOffset = 0;

    /**
     * Read on service disconnect to choose between rebinding now or deferring it through
     * rebindPending.
     */
    private boolean paused = false;
    protected View contentView = null;
    /**
     * Gates updateContentPadding; while false the content view keeps whatever bottom padding it
     * already has.
     */
    private boolean contentPaddingEnabled = false;

    private android.support.design.widget.q navigationView = null;
    private MenuItem castMenuItem = null;

    private ImageView albumArt = null;
    private Drawable albumArtDrawable = null;

    private TextView subtitleView = null;

    private View bufferingView = null;
    private DTSlidingQueueView queueView = null;
    private TextView titleArtistView = null;

    private MediaRouteButton mediaRouteButton = null;

    /**
     * Set when the service drops while the activity is paused, so the rebind waits instead of
     * running in the background.
     */
    private boolean rebindPending = false;
    private AudioPlayerService playerService = null;
    protected android.support.v4.media.session.MediaControllerCompat mediaController = null;
    protected android.support.v4.media.session.MediaControllerCompat.TransportControls transportControls = null;
    /**
     * Cast route requested before a service was connected; it is applied once on the next connect
     * and then cleared.
     */
    private MediaRouter.RouteInfo pendingRoute = null;

    /**
     * Action waiting for the service connection; it is cleared after every connect, even when no
     * metadata let it take effect.
     */
    private String pendingAction = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A finishing activity skips all setup, so no controller or callback is attached to an
            // activity that is being torn down.
            if (isFinishing())
                return;

            // The cast holds only for the binder this service hands to local clients; the
            // controller and transport controls are taken from it before any UI update uses them.
            AudioPlayerService.PlayerBinder binder = (AudioPlayerService.PlayerBinder) service;
            playerService = binder.getService();

            mediaController = playerService.getMediaController();
            transportControls = mediaController.getTransportControls();

            // Update UI
            PlayQueue queue = playerService.getPlayQueue();
            updateForQueue(queue);

            MediaMetadataCompat metadata = mediaController.getMetadata();
            // Null metadata means nothing is loaded, so the queue stays hidden and any pending
            // action is dropped when it is cleared below.
            if (metadata != null) {
                setQueueVisible(true);

                updateNowPlaying(metadata, mediaController.getPlaybackState());

                if (pendingAction != null) {
                    collapseOrExpandSheet(true, false);

                    // The overlay opens in up-next mode only when the action is UP_NEXT and the
                    // queue is an ArrayPlayQueue; any other pending action, or UP_NEXT with
                    // another queue type, animates it with false.
                    boolean upNext = "com.valreVel.cloudPlayer.UP_NEXT".equals(pendingAction)
                            && queue instanceof ArrayPlayQueue;
                    animateOverlay(upNext, false);
                }
            }

            // Listen for changes
            mediaController.registerCallback(mediaCallback);

            // Register with media session
            MediaControllerCompat.setMediaController(BasePlayerActivity.this, mediaController);

            // Clear pending action
            pendingAction = null;

            // Set pending route
            if (pendingRoute != null) {
                // Applying the stored route here and nulling it right after makes a route chosen
                // before the connection take effect exactly once.
                setCastRoute(pendingRoute);
                pendingRoute = null;
            }

            requestUpdate(15);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The controller is detached from the activity and its callback removed before the
            // field is nulled, since the unregister call needs the old reference.
            setQueueVisible(false);
            MediaControllerCompat.setMediaController(BasePlayerActivity.this, null);
            mediaController.unregisterCallback(mediaCallback);
            transportControls = null;
            mediaController = null;
            playerService = null;

            // Example: if the service dies while the activity is in the background, only
            // rebindPending is set; otherwise rebindPlayerService(true) runs immediately.
            if (paused) {
                rebindPending = true;
            } else {
                rebindPlayerService(true);
            }
        }
    };

    /**
     * Each callback forwards only the part that changed and passes null for the other, so
     * updateNowPlaying has to merge partial updates.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            updateNowPlaying(metadata, null);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateNowPlaying(null, state);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            Log.d("BasePlayerActivity", "onSessionEvent: " + event);
            // The queue is null once the service is gone; a queue-change event still passes that
            // null to updateForQueue, while the shuffle and repeat events are skipped.
            final PlayQueue queue = playerService != null ? playerService.getPlayQueue() : null;

            if ("PlayQueueChanged".equals(event)) {
                updateForQueue(queue);
            } else if ("ShuffleToggled".equals(event)) {
                if (queue != null)
                    updateQueueIcon(queue.isShuffleEnabled());
            } else if ("RepeatToggled".equals(event)) {
                if (queue != null)
                    updateRepeatIcon(queue.getRepeatMode());
            } else if ("PermissionRequest".equals(event)) {
                ensureStoragePermission(1115788050);
            }
        }
    };

    /**
     * Color drawable whose bottom edge never goes past clipHeight. Example: with
     * setMaxHeight(300), setBounds(0, 0, 100, 500) yields a bottom of 300. Before setMaxHeight is
     * called the limit is 0, so with top 0 the drawable has zero height.
     */
    private static class ClippedColorDrawable extends ColorDrawable {
        private int clipHeight = 0;
        public ClippedColorDrawable(int color) {
            super(color);
        }
        public void setMaxHeight(int h) {
            clipHeight = h;
        }
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, Math.min(bottom, clipHeight));
        }
    }

    /**
     * Gives a title only when the current fragment is a PlayerFragment; it returns null for any
     * other fragment or for none.
     */
    private String getCurrentFragmentTitle() {
        final Fragment f = getCurrentFragment();
        if (f instanceof PlayerFragment) {
            PlayerFragment pf = (PlayerFragment) f;
            return pf.getTitle();
        }
        return null;
    }

    private void updateContentPadding() {
        if (contentPaddingEnabled) {
            // The padding is the bottom bar height plus bottomOffset while canLeaveFragment()
            // holds, and 0 otherwise.
            TextViewUtils.setBottomPadding(contentView,
                    canLeaveFragment() ? getBottomBarHeight() + bottomOffset : 0);
        }
    }

    private MediaMetadataCompat currentMetadata = null;

    private PlaybackStateCompat playbackState = null;

    /**
     * -1 is the sentinel for "no dragged position waiting to be sent"; the seek-bar listener sets
     * it during a drag and resets it after each seek and on release.
     */
    private long mPendingPosition = -1L;

    /**
     * True only between the start and end of a seek-bar touch.
     */
    private boolean autoPlayPending = false;

    /**
     * Seek-bar progress runs on a 0..1000 scale that is mapped onto the track duration in
     * milliseconds.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private long lastTapTime = 0;
        private boolean seekPending = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromTouch) {
            if (!fromTouch || mediaController == null
                    || transportControls == null) return;

            Log.d("BasePlayerActivity", "onProgressChanged: " + progress);
            long d = mediaController.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            // Multiplying before dividing keeps precision in long arithmetic. Example: duration
            // 240000 ms at progress 250 gives 240000 * 250 / 1000 = 60000 ms.
            long pos = d * progress / 1000L;

            // Stored before the display refresh so the time label follows the finger even when the
            // seek itself is held back.
            mPendingPosition = pos;
            updateProgressDisplay();

            // Seek at most every 250 ms while dragging; the last position is applied on release
            long now = SystemClock.elapsedRealtime();
            // Example: drag events at 1000, 1100 and 1300 ms seek at 1000, only store the position
            // at 1100, then seek at 1300. The 1300 seek clears the stored position, so release
            // sends nothing extra.
            if ((now - lastTapTime) > 250) {
                lastTapTime = now;
                transportControls.seekTo(pos);
                mPendingPosition = -1L;
            } else {
                seekPending = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d("BasePlayerActivity", "onStartTrackingTouch");
            // Zeroing lastTapTime lets the first move of a new drag seek at once, and message 3 is
            // removed from the handler while the finger is down.
            lastTapTime = 0L;
            autoPlayPending = true;
            seekPending = false;
            mPendingPosition = -1L;
            handler.removeMessages(3);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d("BasePlayerActivity", "onStopTrackingTouch");
            // Only a throttled, unsent position is applied on release. If a later move already
            // sought, mPendingPosition is -1 even though seekPending stayed true.
            if (seekPending && mPendingPosition != -1L)
                transportControls.seekTo(mPendingPosition);
            autoPlayPending = false;
            // autoPlayPending is cleared before updateProgress so the refresh sees the touch as
            // finished.
            updateProgress();
            mPendingPosition = -1L;
        }
    };

    /**
     * onClick returns early when the controller or transport controls are null, so the helper
     * methods here can use them without checks.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {

        public void toggleRepeat() {
            // The service answers on the handler with the new repeat mode as an ordinal, which is
            // mapped through RepeatMode.values(); a missing key falls back to ordinal 0.
            mediaController.sendCommand("ToggleRepeat", null,
                    new ResultReceiver(handler) {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            int v = resultData.getInt("repeat_mode", 0);
                            updateRepeatIcon(PlayQueue.RepeatMode.values()[v]);
                        }
                    }
            );
        }

        public void replay10() {
            mediaController.sendCommand("Replay10", null, null);
        }

        // With a queue view present and under 5000 ms played, or no playback state at all, the
        // queue view slides back. Example: at 3 s it slides, while at 12 s the call goes to
        // skipToPrevious.
        public void skipPrevious() {
            if (queueView != null) {
                final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
                if (playbackState == null || PlaybackPositionHelper.getCurrentPosition(playbackState) < 5000) {
                    queueView.slideToPrevious();
                    return;
                }
            }

            transportControls.skipToPrevious();
        }

        public void playPause() {
            final PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            // A missing playback state counts as STATE_NONE, so the button then issues play.
            final int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                transportControls.pause();
            } else {
                transportControls.play();
            }
        }

        public void skipNext() {
            if (queueView != null) {
                // With a queue view the skip goes through its slide rather than straight to the
                // transport controls.
                queueView.slideToNext();
            } else {
                transportControls.skipToNext();
            }
        }

        public void forward30() {
            mediaController.sendCommand("Forward30", null, null);
        }

        public void toggleShuffle() {
            // The reply carries the new shuffle flag, read as false when absent, and that value
            // drives the icon.
            mediaController.sendCommand("ToggleShuffle", null,
                    new ResultReceiver(handler) {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            final boolean b = resultData.getBoolean("shuffle_flag", false);
                            updateQueueIcon(b);
                        }
                    }
            );
        }

        @Override
        public void onClick(View v) {
            if (mediaController == null || transportControls == null) {
                Log.e("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }

            final Context context = getApplicationContext();

            switch (v.getId()) {
                case R.id.button_repeat:
                    toggleRepeat();
                    break;
                case R.id.button_prev:
                    skipPrevious();
                    break;
                case R.id.button_playpause:
                    playPause();
                    break;
                case R.id.button_next:
                    skipNext();
                    break;
                case R.id.button_shuffle:
                    toggleShuffle();
                    break;
                case R.id.button_replay10:
                    replay10();
                    break;
                case R.id.button_forward30:
                    forward30();
                    break;
                case R.id.button_share:
                    // Radio items share their share URI as plain text. Other items share their
                    // local file as an audio stream, and a toast is shown when the needed URI or
                    // path is absent.
                    MediaItem item = playerService.getCurrentItem();
                    if (item instanceof RadioTimeHelper.RadioItem) {
                        Uri extra = ((RadioTimeHelper.RadioItem) item).getShareUri();
                        if (extra != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra.toString());
                            startActivity(Intent.createChooser(intent, null));
                        } else {
                            Toast toast = Toast.makeText(context,
                                    R.string.radio_share_error, Toast.LENGTH_LONG);
                            // The toast sits at the bottom, lifted by the button's height.
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                        }
                    } else {
                        final String path = item.getLocalPath();
                        if (path != null) {
                            File file = new File(path);
                            // The file is made readable for every user, not only its owner, before
                            // its file URI goes to the receiving app.
                            file.setReadable(true, false);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            startActivity(Intent.createChooser(intent, null));
                        } else {
                            Toast toast = Toast.makeText(context,
                                    R.string.cloud_share_unsupported, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                        }
                    }
                    break;
                case R.id.button_speed:
                    // Maps speed to a seek-bar step of 0.1 with 0.5 at step 0. Example: 1.0 gives
                    // 10 - 5 = 5, and 1.25 gives (int) 12.5 - 5 = 7.
                    final int progress = (int) (playerService.getPlaybackSpeed() * 10) - 5;
                    final boolean isPremium = PurchaseChecker.isPremium(context);
                    final int layout = isPremium ? R.layout.dialog_discrete_seekbar : R.layout.dialog_speed_upgrade;
                    final ActionDialogFragment df = new PlaybackSpeedFragment()
                            .setSeekBarLayout(layout, 15, progress)
                            .setTitle(R.string.playback_speed);

                    // Non-premium users get the upgrade layout plus a button that opens the store.
                    if (!isPremium)
                        df.setPositiveButton(R.string.open_store);
                    df.show(getFragmentManager(), "PlaybackSpeedDialog");
                    break;
                case R.id.button_favorite:
                    mediaController.sendCommand("ToggleFavorite", null, null);
                    break;
                case R.id.button_equalizer:
                    final Intent intent = new Intent(context, EqualizerActivity.class);
                    startActivity(intent);
                    break;
                case R.id.npbar_play_pause:
                    // While the bottom sheet is expanded this button toggles the mini player
                    // instead of playback.
                    if (isBottomSheetExpanded())
                        toggleMiniPlayerVisibility();
                    else
                        playPause();
                    break;
            }
        }
    };

    /**
     * Expects serialized Long arrays under "itemIds" and "playlistIds". The playlist ids line up
     * by index with the names from getItems, so a click at index which picks both.
     */
    public static class PlaylistPickerDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Bundle args = getArguments();
                Long[] itemIds = (Long[]) args.getSerializable("itemIds");
                activity.showNewPlaylistDialog(itemIds);
            }
        }

        @Override
        protected void onPlaylistItemClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Bundle args = getArguments();
                String[] plNames = getItems();
                Long[] itemIds = (Long[]) args.getSerializable("itemIds");
                Long[] plIds = (Long[]) args.getSerializable("playlistIds");
                activity.playPlaylist(plIds[which], plNames[which], itemIds);
            }
        }
    }

    private Long pendingItemId = null;

    private DeleteInfo pendingDeleteInfo = null;

    /**
     * Set by the share listener each time the menu opens, capturing the item the menu acts on.
     */
    private MediaItem currentItem = null;

    /**
     * Builds the player menu for the current item. Media-store items lose only the ringtone entry
     * when they have no local path. Items from any other domain lose five entries. The save-queue
     * entry stays only for an ArrayPlayQueue, and the SuperSound entry is dropped when
     * SuperSoundMediaCodec.h() is false.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (playerService == null)
                return;
            currentItem = playerService.getCurrentItem();
            if (currentItem == null)
                return;

            // The grid column count is read from resources so the sheet follows the device
            // configuration.
            DTActionCardView b = DTActionCardView.newInstance(R.menu.player,
                    view.getContext().getApplicationContext().getResources().getInteger(R.integer.grid_columns));

            if (currentItem.getDomain() instanceof NGMediaStore.Domain) {
                if (currentItem.getLocalPath() == null) {
                    b.removeItem(R.id.menu_set_as_ringtone);
                }
            } else {
                b.removeItem(R.id.menu_set_as_ringtone);
                b.removeItem(R.id.menu_browse_artist);
                b.removeItem(R.id.menu_browse_album);
                b.removeItem(R.id.menu_add_to_playlist);
                b.removeItem(R.id.menu_delete);
            }

            final PlayQueue queue = playerService != null ? playerService.getPlayQueue() : null;
            final boolean isSaved = queue instanceof ArrayPlayQueue;
            if (!isSaved)
                b.removeItem(R.id.menu_save_play_queue);

            if (!SuperSoundMediaCodec.h())
                b.removeItem(R.id.menu_supersound);
            b.show(getSupportFragmentManager(), "PlayerMenu");
        }
    };

    private AnimatorSet animatorSet = null;

    /**
     * The checkbox state is saved as the "DeleteFromCloud" preference and copied into the
     * DeleteInfo passed in the arguments before the deletion is confirmed.
     */
    public static class DeleteFromCloudDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                boolean deleteFromCloud = isChecked();
                Prefs.putBoolean(context, "DeleteFromCloud", deleteFromCloud);

                Bundle args = getArguments();
                DeleteInfo deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
                deleteInfo.deleteFromCloud = deleteFromCloud;
                activity.onDeleteSelectionConfirmed(deleteInfo);
            }
        }
    }

    /**
     * Only user changes reach the session. The float is truncated, so 3.5 gives 3 stars, and any
     * value outside 1..5, such as 0.5 truncated to 0, sends an unrated five-star rating.
     */
    private RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating,
                                    boolean fromUser) {
            if (fromUser) {
                int ratingInt = (int) rating;
                RatingCompat stars;
                if (ratingInt >= 1 && ratingInt <= 5)
                    stars = RatingCompat.newStarRating(5, ratingInt);
                else
                    stars = RatingCompat.newUnratedRating(5);
                transportControls.setRating(stars);
            }
        }
    };

    public static class FolderActionDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                // The folder id comes from the "FolderId" argument, or -1 when that argument is
                // missing.
                activity.showDialog(21,
                        Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
            }
        }
    }

    public static class SignInDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.startActivityForResult(new Intent(activity.getApplicationContext(),
                        GoogleSignInActivity.class), 1025);
            }
        }
    }

    public static class SettingsNavFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.startNavActivity(R.id.nav_settings);
            }
        }
    }

    /**
     * Both the positive and negative buttons record "do not show again", but only when the
     * checkbox is ticked.
     */
    public static class BatteryOptimizationDialog extends ActionDialogFragment {
        private void markBatteryOptDismissed() {
            Activity activity = getActivity();
            if (activity != null && isChecked()) {
                Prefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
            }
        }

        @Override
        protected void performAction() {
            Activity activity = getActivity();
            if (activity != null) {
                markBatteryOptDismissed();
                // Starting the settings screen can throw when no activity handles this intent, so
                // the failure is logged instead of crashing.
                try {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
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

    /**
     * Bundles a URI, item id and title into one operation argument, as OpenUriFragment does when
     * it passes one to performOperation.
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

    private LicenseCheckerCallback licenseCallback = new LicenseCheckerCallback() {
        @Override
        public void applicationError(int reason) {
            Log.e("BasePlayerActivity", "applicationError: " + reason);
        }

        // Apart from logging and the finishing check, an allowed license takes no action.
        @Override
        public void allow(final int reason) {
            Log.d("BasePlayerActivity", "allow: " + reason);
            Activity activity = BasePlayerActivity.this;
            if (activity.isFinishing())
                return;
        }

        @Override
        public void dontAllow(int reason) {
            Log.d("BasePlayerActivity", "dontAllow: " + reason);
            Activity activity = BasePlayerActivity.this;
            if (activity.isFinishing())
                return;

            // Retry results are ignored. Other denials show dialog 24 only when the last check was
            // more than a day ago. Example: a check 30 hours back shows it, while one 2 hours back
            // does not.
            if (reason != Policy.RETRY) {
                Context context = activity.getApplicationContext();
                long checkTime = LicensePrefs.getLastCheckTime(context);
                if (System.currentTimeMillis() - checkTime > DateUtils.DAY_IN_MILLIS) {
                    showDialog(24, null, false);
                }
            }
        }
    };

    /**
     * The constructor fills ids, uri, positions and queue, while items stays null until set
     * elsewhere.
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

    public static class OpenUriFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                // The input text becomes the title, and the item id defaults to -1 when no
                // "itemId" argument exists.
                activity.performOperation(26, new MediaRef((Uri) getArgument("uri"),
                        getLongArgument("itemId", -1L), getInputText()));
            }
        }
    }

}
