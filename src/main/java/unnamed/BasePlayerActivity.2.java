/*
 * Abstract base for player screens that wires on-screen controls (buttons, seek bar, rating bar,
 * press-and-hold buttons and an overflow menu) to the activity's MediaControllerCompat and its
 * transport controls, and updates the UI from session callbacks and custom-action results. Most
 * actions go through mediaController and transportControls. The click and seek-bar listeners
 * return early while either is null, but the repeat and rating listeners use them without that
 * check. Nested dialog fragments call back into their host through getActivity(), so they must be
 * shown from a BasePlayerActivity, or a BaseActivity for the upgrade and permission dialogs.
 * onCreate sets up window-inset handling, an optional media route selector and, in the free build,
 * a license verifier. The seek and press-and-hold listeners share pendingPosition, seekTracking
 * and uiHandler with the position display.
 */
package unnamed;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.EqualizerActivity;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public abstract class BasePlayerActivity extends BaseActivity implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.c {
    /**
     * One static evaluator shared by every instance of the activity.
     */
    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Set by the inset listener in onCreate to the latest top system window inset. Because it is
     * static, it outlives any single activity instance and stays 0 until insets are first applied.
     */
    protected static int systemTopInset = 0;

    /**
     * Built in onCreate only when isAdSupported() returns true, and stays null otherwise.
     */
    private RouteSelector mediaRouteSelector;

    private boolean isResumed = false;
    protected View contentView2 = null;
    private ArtLoader artworkLoader = null;
    private boolean isCastEnabled = false;
    private boolean updatePending = false;
    private View altAnchorView = null;
    private DTSlidingQueueView slidingQueueView = null;
    private TextView titleOnlyView = null;
    private TextView artistOnlyView = null;
    private TextView albumView = null;
    private RepeatingImageButton nextButton3 = null;
    private ImageView skipSilenceIcon = null;
    /**
     * Supplies the current item and the play queue. The session callback and the menu listener
     * fall back to null when it is not set.
     */
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    protected MediaControllerCompat.h transportControls = null;
    /**
     * Reset to null by the ad listener when an ad fails to load, leaves the app or closes.
     */
    private SleepTimer batteryOptDialog = null;

    /**
     * Clamps the bottom edge to maxHeight so the color fills only a top strip of its view. With
     * maxHeight still 0, a view at top 0 gets a bottom of 0 and draws nothing. After
     * setMaxHeight(72), a 300 px tall view gets bounds that end at 72.
     */
    static class BoundedColorDrawable extends ColorDrawable {
        private int maxHeight = 0;

        public BoundedColorDrawable(final int color) {
            super(color);
        }

        /**
         * Does not re-apply bounds itself, so the new limit takes effect on the next setBounds
         * call.
         */
        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        @Override
        public void setBounds(int left, int top, final int right, final int bottom) {
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }

    /**
     * Confirming forwards one fixed item id to the activity's handleMenuItem.
     */
    public static class ConfirmMenuActionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            // getActivity() is null once the fragment is detached, so the click is dropped. The
            // cast throws if the host is not a BasePlayerActivity.
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.handleMenuItem(2131296674);
        }
    }

    /**
     * Plain holder pairing a Uri with an id and a label. Its fields are protected, so code in the
     * same package reads them directly.
     */
    static class UriEntry {
        protected Uri uri;
        protected long id;
        protected String label;

        public UriEntry(Uri uri, long id, String label) {
            this.uri = uri;
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Needs a Long[] under "itemIds" for both buttons. List taps also need a Long[] under
     * "playlistIds" whose order and length match getItems(), because one position indexes both
     * arrays.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The positive button passes the item ids to createPlaylist instead of picking an
            // existing playlist.
            activity.createPlaylist((Long[]) getArguments().getSerializable("itemIds"));
        }

        @Override
        protected void onItemClick(int position) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Bundle arguments = getArguments();
            String[] playlistNames = getItems();
            Long[] itemIds = (Long[]) arguments.getSerializable("itemIds");
            // For example, tapping the third row passes playlistIds[2] with playlistNames[2]. A
            // null element in playlistIds would throw while unboxing through longValue().
            activity.addToPlaylist(((Long[]) arguments.getSerializable("playlistIds"))[position].longValue(),
                    playlistNames[position], itemIds);
        }
    }

    public static class DeleteDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            // The checkbox choice is saved under DeleteFromCloud and copied onto the DeleteInfo
            // before deleteItems runs, so the deletion sees the current choice.
            boolean deleteFromCloud = isChecked();
            Prefs.put(context, "DeleteFromCloud", deleteFromCloud);
            DeleteInfo info = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            info.deleteFromCloud = deleteFromCloud;
            activity.deleteItems(info);
        }
    }

    public static class FolderActionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            // A missing "FolderId" argument becomes -1, which is boxed and passed to showDialog
            // with code 21.
            activity.showDialog(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }
    }

    public static class RequestStorageDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            // Starts the upgrade flow for UPGRADE_PRODUCT. toggleSkipSilence also uses this class
            // as its upgrade prompt.
            activity.startUpgrade(PremiumUtils.UPGRADE_PRODUCT);
        }
    }

    /**
     * The seek bar sends speed changes to the session as they happen. The positive button only
     * gets upgrade text for users without full access, and pressing it starts the upgrade.
     */
    public static class PlaybackSpeedDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.startUpgrade(PremiumUtils.UPGRADE_PRODUCT);
        }

        @Override
        protected void onSeekBarChanged(int progress, boolean fromUser) {
            // Progress set in code, such as the initial value passed in by the click listener, is
            // ignored, so opening the dialog sends no speed.
            if (!fromUser) {
                return;
            }
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null && activity.mediaController != null) {
                Bundle bundle = new Bundle();
                bundle.putFloat("Speed", toSpeed(progress));
                // Passes the action name "SetSpeed" and the speed bundle to mediaController.a,
                // with no result receiver.
                activity.mediaController.a("SetSpeed", bundle, null);
            }
        }

        @Override
        protected String getSeekBarLabel(int progress) {
            // For example, progress 7 gives "1.2x". String.format uses the default locale, so the
            // decimal separator can be a comma.
            return String.format("%.1fx", Float.valueOf(toSpeed(progress)));
        }

        // seek bar steps of 0.1x starting at 0.5x
        private float toSpeed(int progress) {
            // Progress 0 gives 0.5, 5 gives 1.0 and 15 gives 2.0.
            return progress / 10.0F + 0.5F;
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            // The permission result arrives in the activity's permission-result callback with this
            // request code, which that callback must match.
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1115788051);
        }
    }

    /**
     * Both buttons first store the do-not-show choice. The positive button then opens the system
     * battery optimization settings.
     */
    public static class BatteryOptimizationDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            saveDoNotShowChoice();
            try {
                // Catching Exception covers devices where no activity handles this settings
                // action, for example ActivityNotFoundException.
                activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            } catch (Exception e) {
                Logger.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }

        @Override
        protected void onNegativeClick() {
            saveDoNotShowChoice();
        }

        private void saveDoNotShowChoice() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The preference is written only when the box is ticked, so an unticked box leaves any
            // earlier value in place.
            if (!isChecked()) {
                return;
            }
            Prefs.put(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }
    }

    public static class TextEntryDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.onTextEntered(getInputText());
        }

        @Override
        protected void onNegativeClick() {
            // The negative button and a cancel both end in mediaRouter.disconnect(0).
            onDialogCancelled();
        }

        @Override
        protected void onDialogCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.mediaRouter.disconnect(0);
            }
        }
    }

    private MediaControllerCompat.a sessionCallback = new MediaControllerCompat.a() {
        @Override
        public void b(final int shuffleMode) {
            // Only the value 1 turns the icon state on. Any other value, such as 0 or 2, turns it
            // off.
            boolean newFavoritesState = (shuffleMode == 1);
            updateFavoriteIcon(newFavoritesState);
        }

        @Override
        public void a(final String event, Bundle args) {
            Logger.debug("BasePlayerActivity", "onSessionEvent: " + event);
            // Read once before branching. postQueueUpdate receives null when no player service is
            // set.
            PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;

            // Calling equals on the constant means a null event simply matches nothing. Events
            // other than these two are only logged.
            if ("PlayQueueChanged".equals(event)) {
                postQueueUpdate(playQueue);
            } else if ("PermissionRequest".equals(event)) {
                requestStorageAccess(1115788050);
            }
        }

        @Override
        public void a(final int repeatMode) {
            // Takes the same path as the result of the ToggleRepeat action further down.
            applyRepeatMode(repeatMode);
        }
    };
    private MediaMetadataCompat currentMetadata = null;
    private PlaybackStateCompat currentPlaybackState = null;

    /**
     * -1 means no throttled seek position is waiting. seekTracking is true only from touch start
     * to touch stop.
     */
    private long pendingPosition = -1;
    private boolean seekTracking = false;
    /**
     * While dragging, sends at most one seek every 250 ms and remembers the last skipped position,
     * so the release can send it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private long lastSeekTime = 0;
        private boolean seekPending = false;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStartTrackingTouch");
            // Clearing lastSeekTime lets the first move of every drag send at once. Pending
            // uiHandler messages with what 3 are removed here, and schedulePositionUpdate runs
            // again on release.
            lastSeekTime = 0;
            seekTracking = true;
            seekPending = false;
            pendingPosition = -1;
            uiHandler.removeMessages(3);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && mediaController != null && transportControls != null) {
                Logger.debug("BasePlayerActivity", "onProgressChanged: " + progress);
                long duration = mediaController.c().d(MediaMetadataCompat.METADATA_KEY_DURATION);
                // Progress is in thousandths of the duration. For example, a duration of 240000 ms
                // at progress 250 gives 60000. The product is computed in long, and a missing
                // duration of 0 gives 0.
                long position = (duration * progress) / 1000L;
                pendingPosition = position;
                updatePosition();
                long now = SystemClock.elapsedRealtime();
                // Example: moves at 1000, 1100 and 1400 ms of elapsed time. The move at 1000 is
                // sent, the move at 1100 comes 100 ms later and is held as pending, and the move
                // at 1400 comes 400 ms after the last send, so it is sent and clears
                // pendingPosition.
                if (now - lastSeekTime > 250) {
                    lastSeekTime = now;
                    transportControls.a(position);
                    pendingPosition = -1;
                } else {
                    // don't seek, we already performed one less than 250ms ago
                    seekPending = true;
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStopTrackingTouch");
            // A held position is sent only if the last move was skipped. If the final move was
            // sent, pendingPosition is already -1, so nothing is sent twice even though
            // seekPending stays true.
            if (seekPending && pendingPosition != -1) {
                transportControls.a(pendingPosition);
            }
            seekTracking = false;
            // seekTracking is cleared before the position updates are rescheduled.
            schedulePositionUpdate();
            pendingPosition = -1;
        }
    };
    private View.OnClickListener controlsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Every action below uses the controller or the transport controls, so both are
            // checked once here.
            if (mediaController == null || transportControls == null) {
                Logger.error("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }
            Context context = getApplicationContext();

            switch (view.getId()) {
                case 2131296694:
                    // This id toggles the overlay for local content and plays or pauses anything
                    // else.
                    if (isLocalContent()) {
                        toggleOverlay();
                    } else {
                        playPause();
                    }
                    break;
                case 2131296368:
                    playPause();
                    break;
                case 2131296367:
                    skipNext();
                    break;
                case 2131296369:
                    skipPrevious();
                    break;
                case 2131296371:
                    replay10();
                    break;
                case 2131296366:
                    forward30();
                    break;
                case 2131296370:
                    toggleRepeat();
                    break;
                case 2131296373:
                    toggleShuffle();
                    break;
                case 2131296374:
                    toggleSkipSilence();
                    break;
                case 2131296375:
                    // The inverse of toSpeed. A speed of 1.5 gives 15 - 5 = 10. The cast
                    // truncates, so 1.25 gives 12 - 5 = 7, which the dialog shows as 1.2x.
                    int speedProgress = (int) (10 * PlaybackStates.getSpeed(mediaController.b())) - 5;
                    boolean hasAllFeatures = PremiumUtils.hasFullAccess(context);
                    AlertDialogFragment dialogFragment = new PlaybackSpeedDialog()
                            .setSeekBarOptions(hasAllFeatures ? 2131492946 : 2131492955,
                                    15, speedProgress).setTitleId(2131755602);
                    // Users without full access get different seek bar options and upgrade text on
                    // the positive button.
                    if (!hasAllFeatures) {
                        dialogFragment.setPositiveTextId(2131755846);
                    }
                    dialogFragment.show(getSupportFragmentManager(), "PlaybackSpeedDialog");
                    break;
                case 2131296364:
                    startActivity(new Intent(context, EqualizerActivity.class));
                    break;
                case 2131296365:
                    mediaController.a("ToggleFavorite", null, null);
                    break;
                case 2131296372:
                    // Radio stream items share their share Uri as plain text. Other items share
                    // their file as audio, and a missing Uri or file path shows a toast instead.
                    PlayableItem mediaItem = playerService.getCurrentItem();
                    if (mediaItem instanceof RadioTimeHelper.RadioStreamItem) {
                        Uri data = ((RadioTimeHelper.RadioStreamItem) mediaItem).getShareUri();
                        if (data != null) {
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, data.toString());
                            startActivity(Intent.createChooser(shareIntent, null));
                        } else {
                            Toast msg = Toast.makeText(context, 2131755661, Toast.LENGTH_LONG);
                            // A bottom toast is raised by the tapped view's height.
                            msg.setGravity(Gravity.BOTTOM, 0, view.getHeight());
                            msg.show();
                        }
                    } else {
                        String filePath = mediaItem.getFilePath();
                        if (filePath != null) {
                            File shareFile = new File(filePath);
                            //noinspection ResultOfMethodCallIgnored
                            shareFile.setReadable(true, false);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            Uri shareUri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", shareFile);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                shareUri = Uri.fromFile(shareFile);
                            }
                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                            startActivity(Intent.createChooser(shareIntent, null));
                        } else {
                            Toast msg = Toast.makeText(context, 2131755184, Toast.LENGTH_LONG);
                            msg.setGravity(Gravity.BOTTOM, 0, view.getHeight());
                            msg.show();
                        }
                    }
                    break;
                case 2131296376:
                    finish();
                    break;
                default:
                    Logger.debug("BasePlayerActivity", "unhandled click event: " + view);
            }
        }

        // A null state counts as not playing. When a() on the state equals STATE_PLAYING,
        // transportControls.b() is called, otherwise transportControls.a().
        public void playPause() {
            PlaybackStateCompat playbackState = mediaController.b();
            if (playbackState != null && playbackState.a() == PlaybackStateCompat.STATE_PLAYING) {
                transportControls.b();
            } else {
                transportControls.a();
            }
        }

        // When a sliding queue view exists, "next" goes through it instead of the transport
        // controls.
        public void skipNext() {
            if (slidingQueueView != null) {
                slidingQueueView.showNext();
            } else {
                transportControls.d();
            }
        }

        // With a queue view, a position under 5000 ms or a missing state steps back in the view.
        // For example, 3200 ms calls showPrevious, while 12000 ms falls through to
        // transportControls.e(). Without a queue view, e() is always used.
        public void skipPrevious() {
            // within the first 5 seconds of the item, step back in the queue view
            if (slidingQueueView != null) {
                PlaybackStateCompat playbackState = mediaController.b();
                if (playbackState == null || PlaybackStates.getPosition(playbackState) < 5000) {
                    slidingQueueView.showPrevious();
                    return;
                }
            }
            transportControls.e();
        }

        public void replay10() {
            mediaController.a("Replay10", null, null);
        }

        public void forward30() {
            mediaController.a("Forward30", null, null);
        }

        public void toggleShuffle() {
            // Passing uiHandler to the ResultReceiver makes the result callback run on that
            // handler's thread. The boolean "flag" is handed to updateFavoriteIcon.
            mediaController.a("ToggleShuffle", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    boolean shuffleEnabled = resultData.getBoolean("flag", false);
                    updateFavoriteIcon(shuffleEnabled);
                }
            });
        }

        public void toggleRepeat() {
            mediaController.a("ToggleRepeat", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // A result without "repeat_mode" changes nothing, instead of applying the
                    // REPEAT_MODE_NONE default.
                    if (!resultData.containsKey("repeat_mode")) {
                        return;
                    }
                    int repeatMode = resultData.getInt("repeat_mode", PlaybackStateCompat.REPEAT_MODE_NONE);
                    applyRepeatMode(repeatMode);
                }
            });
        }

        public void toggleSkipSilence() {
            // Without full access, shows the upgrade prompt and sends nothing to the session.
            if (!PremiumUtils.hasFullAccess(getApplicationContext())) {
                AlertDialogFragment dialogFragment = new RequestStorageDialog();
                dialogFragment.setMessageId(2131755766).setPositiveTextId(2131755846).setNegativeTextId(
                        2131755158);
                dialogFragment.show(getSupportFragmentManager(), "SkipSilenceUpgradeDialog");
            } else {
                mediaController.a("ToggleSkipSilence", null, new ResultReceiver(uiHandler) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        boolean skipSilenceEnabled = resultData.getBoolean("SkipSilence", false);
                        // The icon level is 1 when skip silence is on and 0 when it is off. The
                        // notice is shown only when it was turned on.
                        int level = skipSilenceEnabled ? 1 : 0;
                        skipSilenceIcon.setImageLevel(level);
                        if (level != 0) {
                            showNotice(2131755765);
                        }
                    }
                });
            }
        }
    };
    /**
     * Press-and-hold scrubbing on the previous and next ids. repeatCount 0 records the start
     * position. Later repeats seek to start plus or minus an offset that grows with hold time.
     * Both buttons share lastStepMs and startPosition, which are reset on each new hold. A
     * lastStepMs of -1 stops further seeks for the rest of that hold.
     */
    private RepeatingImageButton.RepeatListener repeatListener = new RepeatingImageButton.RepeatListener() {
        private long lastStepMs;
        private long startPosition;

        @Override
        public void onRepeat(View view, long howLongMs, int repeatCount) {
            switch (view.getId()) {
                case 2131296369:
                    rewind(repeatCount, howLongMs);
                    break;
                case 2131296367:
                    fastForward(repeatCount, howLongMs);
                    break;
            }
        }

        private void rewind(int repeatCount, long howLongMs) {
            if (repeatCount == 0) {
                startPosition = PlaybackStates.getPosition(mediaController.b());
                lastStepMs = 0;
                return;
            } else if (lastStepMs == -1) {
                return;
            }
            long accelerationMs;
            // The offset grows 10 ms per ms held for the first 5 s, then 40 ms per ms. For
            // example, 3000 gives 30000, 5000 gives 50000 and 7000 gives 50000 + 2000 * 40 =
            // 130000.
            if (howLongMs < 5000) {
                accelerationMs = howLongMs * 10;
            } else {
                accelerationMs = 50000 + (howLongMs - 5000) * 40;
            }
            // Clamped at 0. Once a step lands on 0, lastStepMs becomes -1, so the hold sends no
            // further seeks.
            long pos = Math.max(0, startPosition - accelerationMs);
            // Sends only when the offset has grown by more than 250 ms since the last step, or
            // when repeatCount is negative. For example, offsets of 30000 then 30100 skip the
            // second step.
            if (accelerationMs - lastStepMs > 250 || repeatCount < 0) {
                lastStepMs = (pos != 0 ? accelerationMs : -1);
                transportControls.a(pos);
            }
        }

        private void fastForward(int repeatCount, long howLongMs) {
            if (repeatCount == 0) {
                startPosition = PlaybackStates.getPosition(mediaController.b());
                lastStepMs = 0;
                return;
            } else if (lastStepMs == -1) {
                return;
            }
            long accelerationMs;
            if (howLongMs < 5000) {
                accelerationMs = howLongMs * 10;
            } else {
                accelerationMs = 50000 + (howLongMs - 5000) * 40;
            }
            long pos = startPosition + accelerationMs;
            long duration = mediaController.c().d(MediaMetadataCompat.METADATA_KEY_DURATION);
            // At or past the duration, the hold is stopped without a seek, so no position beyond
            // the end is sent. A duration of 0 stops it on the first repeat.
            if (pos >= duration) {
                lastStepMs = -1;
            } else if (accelerationMs - lastStepMs > 250 || repeatCount < 0) {
                transportControls.a(pos);
                lastStepMs = accelerationMs;
            }
        }
    };
    private Long pendingFolderId = null;
    private DeleteInfo deleteInfo = null;
    /**
     * Captures the item that was current when the player menu opened.
     */
    private PlayableItem menuMediaItem = null;
    /**
     * Builds the bottom-sheet menu for the current item and drops entries that do not apply. Items
     * outside the NGMediaStore domain lose five entries, store items without a file path lose one,
     * queues other than ArrayPlayQueue lose one, and one more is removed when
     * SuperSoundProcessor.j() returns false.
     */
    private View.OnClickListener playerMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BasePlayerActivity activity = BasePlayerActivity.this;
            // Assigned through the activity reference. The unqualified menuMediaItem below is the
            // same field.
            activity.menuMediaItem = activity.playerService != null ? activity.playerService.getCurrentItem() : null;
            if (activity.menuMediaItem == null) {
                return;
            }
            MenuBottomSheetFragment menu = MenuBottomSheetFragment.newInstance(2131558420,
                    view.getContext().getApplicationContext().getResources().getInteger(2131361802));
            if (!(menuMediaItem.getDomain() instanceof NGMediaStore.Domain)) {
                menu.removeItem(2131296590);
                menu.removeItem(2131296569);
                menu.removeItem(2131296568);
                menu.removeItem(2131296564);
                menu.removeItem(2131296573);
            } else if (menuMediaItem.getFilePath() == null) {
                menu.removeItem(2131296590);
            }
            if (!((playerService != null ? playerService.getPlayQueue() : null) instanceof ArrayPlayQueue)) {
                menu.removeItem(2131296588);
            }
            if (!SuperSoundProcessor.j()) {
                menu.removeItem(2131296595);
            }
            // Showing a fragment after the activity has saved its state throws
            // IllegalStateException. It is caught and logged, so the tap does nothing.
            try {
                menu.show(getSupportFragmentManager(), "PlayerMenu");
            } catch (IllegalStateException e) {
                Logger.error("BasePlayerActivity", "show error", e);
            }
        }
    };
    private AnimatorSet animatorSet = null;
    private RatingBar.OnRatingBarChangeListener ratingBarListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            int stars = (int) rating;
            // The rating is truncated to whole stars, so 3.5 becomes 3. Values 1 to 5 give
            // RatingCompat.a(5, stars), and anything else, such as 0, uses RatingCompat.a(5).
            RatingCompat newRating = stars >= 1 && stars <= 5 ? RatingCompat.a(5, stars) : RatingCompat.a(5);
            transportControls.a(newRating);
        }
    };
    private LicenseCallback licenseCallback = new LicenseCallback() {
        @Override
        public void applicationError(int errorCode) {
            Logger.error("BasePlayerActivity", "applicationError: " + errorCode);
        }

        @Override
        public void allow(int reason) {
            Logger.debug("BasePlayerActivity", "allow: " + reason);
            if (BasePlayerActivity.this.isFinishing()) {}
        }

        @Override
        public void dontAllow(int reason) {
            Logger.debug("BasePlayerActivity", "dontAllow: " + reason);
            if (BasePlayerActivity.this.isFinishing()) {
                return;
            }
            // For any reason other than 291, dialog 24 is shown only once more than 86400000 ms
            // have passed since the first run. For example, a check 23 hours after the first run
            // does nothing.
            if (reason != 291) {
                long firstRunTime = PackageUtils.getFirstRunTime(BasePlayerActivity.this.getApplicationContext());
                // only after one day
                if (System.currentTimeMillis() - firstRunTime > 86400000L) {
                    BasePlayerActivity.this.showDialog(24, null, false);
                }
            }
        }
    };
    private AdEventListener adListener = new AdEventListener() {
        @Override
        public void onAdLoaded() {
            Logger.debug("BasePlayerActivity", "onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Logger.error("BasePlayerActivity", "onAdFailedToLoad errorCode=" + errorCode);
            BasePlayerActivity.this.batteryOptDialog = null;
        }

        @Override
        public void onAdOpened() {
            Logger.debug("BasePlayerActivity", "onAdOpened");
            // Stores the current time under the key from getAdOpenedKey.
            Prefs.put(BasePlayerActivity.this.getApplicationContext(), BasePlayerActivity.this.getAdOpenedKey(),
                    System.currentTimeMillis());
        }

        @Override
        public void onAdLeftApplication() {
            Logger.debug("BasePlayerActivity", "onAdLeftApplication");
            BasePlayerActivity.this.batteryOptDialog = null;
        }

        @Override
        public void onAdClosed() {
            Logger.debug("BasePlayerActivity", "onAdClosed");
            BasePlayerActivity.this.batteryOptDialog = null;
        }
    };

    /**
     * Uses the same check that decides whether onCreate creates mediaRouter and the route
     * selector.
     */
    protected boolean isRoutingEnabled() {
        return isAdSupported();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();

        fab = (FloatingActionButton) findViewById(2131296488);
        if (fab != null) {
            // Tapping the floating button runs onPostSetup.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasePlayerActivity.this.onPostSetup();
                }
            });
        }
        contentView2 = findViewById(2131296557);
        // isForeground is true only when TextMeasure.getWidth reports a positive width for
        // contentView2.
        isForeground = TextMeasure.getWidth(contentView2) > 0;
        // Passes the activity, which implements FragmentManager.c, to the fragment manager's a
        // method.
        getSupportFragmentManager().a(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags let the layout extend under the system bars, so the listener below
            // applies the insets by hand.
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // Prefers the first background id, then the second. With neither, only the status bar
            // color is set.
            View backgroundView = findViewById(2131296665);
            if (backgroundView == null) {
                backgroundView = findViewById(2131296730);
            }
            if (backgroundView == null) {
                setStatusBarColor2(getPrimaryDarkColor());
            } else {
                insetDrawable = new BoundedColorDrawable(getPrimaryDarkColor());
                backgroundView.setOnApplyWindowInsetsListener(
                        new View.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                // Without system window insets, the insets are returned untouched
                                // and nothing is adjusted.
                                if (insets.hasSystemWindowInsets()) {
                                    int insetLeft = insets.getSystemWindowInsetLeft();
                                    int insetRight = insets.getSystemWindowInsetRight();
                                    int insetTop = insets.getSystemWindowInsetTop();
                                    int insetBottom = insets.getSystemWindowInsetBottom();

                                    // Limits the colored band to the status bar height.
                                    insetDrawable.setMaxHeight(insetTop);
                                    // Only the top inset is forwarded, because left, right and
                                    // bottom become margins on v further down.
                                    if (appBarLayout.getFitsSystemWindows()) {
                                        // appbar fitsSystemWindows, just pass it through
                                        appBarLayout.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0,
                                                insetTop, 0, 0));
                                    } else {
                                        // appbar does not FitSystemWindows, move the contents down and set the background color
                                        appBarLayout.setPadding(0, insetTop, 0, 0);
                                        // A contentView gets the inset height and the band.
                                        // Without one, the app bar itself takes the band as its
                                        // background.
                                        if (contentView != null) {
                                            TextMeasure.setHeight(contentView, insetTop);
                                            contentView.setBackground(insetDrawable);
                                        } else {
                                            appBarLayout.setBackground(insetDrawable);
                                        }
                                    }
                                    // Both values are stored before updateContentInset runs.
                                    layoutMode = insetRight;
                                    systemTopInset = insetTop;
                                    updateContentInset();

                                    if (artworkLoader != null) {
                                        artworkLoader.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0,
                                                insetTop, 0, 0));
                                    }

                                    // Padding is applied only while the top padding is still 0, so
                                    // repeated inset passes do not stack. For example, a 56 px
                                    // overlay with a 24 px inset gets padding 24 and height 80,
                                    // and later passes leave it alone.
                                    if (BasePlayerActivity.this.topOverlayView != null &&
                                            BasePlayerActivity.this.topOverlayView.getPaddingTop() == 0) {
                                        BasePlayerActivity.this.topOverlayView.setPadding(0, insetTop, 0,
                                                0);
                                        TextMeasure.setHeight(BasePlayerActivity.this.topOverlayView,
                                                TextMeasure.getHeight(BasePlayerActivity.this.topOverlayView) + insetTop);
                                    }

                                    ViewGroup.MarginLayoutParams mlp =
                                            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                                    // Margins are reassigned only when they differ, because
                                    // setLayoutParams requests a new layout pass.
                                    if (mlp.leftMargin != insetLeft || mlp.rightMargin != insetRight ||
                                            mlp.bottomMargin != insetBottom) {
                                        mlp.leftMargin = insetLeft;
                                        mlp.rightMargin = insetRight;
                                        mlp.bottomMargin = insetBottom;
                                        v.setLayoutParams(mlp);
                                    }
                                    // Consumed here, since the app bar and the artwork loader
                                    // already got their own copies.
                                    return insets.consumeSystemWindowInsets();
                                }
                                return insets;
                            }
                        });
                // Asks for insets now so the listener runs even if they were dispatched before it
                // was attached.
                backgroundView.requestApplyInsets();
            }
        }

        if (this.isAdSupported()) {
            mediaRouter = MediaRouter2.getInstance(this);
            // Matches the cast receiver category for the app plus routes for live audio, live
            // video and remote playback.
            mediaRouteSelector = new RouteSelector.Builder()
                    .addCategory(CastIntents.categoryForApp("CAST_APP_ID"))
                    .addCategory("android.media.intent.category.LIVE_AUDIO")
                    .addCategory("android.media.intent.category.LIVE_VIDEO")
                    .addCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    .build();
        }

        if (App.isFreeBuild) {
            // Falls back to PackageUtils.getDeviceId when ANDROID_ID is null.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = PackageUtils.getDeviceId(context);
            }
            // The verifier is built from the package name, device id, encryption key and public
            // key, and stored in adController.
            adController = new LicenseVerifier(this, new LicensePolicy(this, new LicenseObfuscator(PremiumUtils.ENCRYPTION_KEY, getPackageName(), androidId)),
                    PremiumUtils.PUBLIC_KEY);
        }

        // Turns off the window transition animation for this activity's entry.
        overridePendingTransition(0, 0);
    }
}
