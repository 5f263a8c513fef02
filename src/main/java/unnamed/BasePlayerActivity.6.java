/*
 * Base activity for player screens that mirrors a media session's metadata and playback state onto
 * now-playing views and drives a seek-position refresh loop. The nested dialog fragments send
 * their button clicks back to the host activity and do nothing once detached.
 * updateMetadataAndState is the central path: while shouldDeferUpdate() is true it only stores the
 * newest metadata and state in fields, and otherwise it refreshes the title, rating, navigation,
 * flag and play controls before starting position polling. updatePosition works out the time until
 * the next refresh, and scheduleUpdate posts message 3 to uiHandler, holding the activity through
 * a weak reference.
 */
package unnamed;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BasePlayerActivity extends BaseActivity
        implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.OnBackStackChangedListener {
    private AdController adController = null;

    private View altAnchorView = null;

    private ImageView playStateIcon = null;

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

    private RepeatingImageButton nextButton = null;

    private ImageView flagIcon = null;

    private ImageView flagIconAlt = null;

    private ImageView nextButton2 = null;

    private RepeatingImageButton nextButton3 = null;

    private ImageView favoriteIcon = null;

    private ImageView thumbsIcon = null;

    private ImageView skipSilenceIcon = null;

    private DialogBase altSkipView = null;

    private ImageView altIconA = null;

    private TextDrawable speedController = null;

    private View altContainer = null;

    private AudioPlayerService playerService = null;

    protected MediaControllerCompat mediaController = null;
    /**
     * Newest metadata and playback state received while updates were deferred; each is cleared
     * once a non-deferred update of the same kind is applied.
     */
    private MediaMetadataCompat currentMetadata = null;
    private PlaybackStateCompat currentPlaybackState = null;

    /**
     * -1 means no pending seek; any value of 0 or more is shown by updatePosition instead of the
     * session's reported position.
     */
    private long pendingPosition = -1;

    /**
     * While true, updatePosition leaves the seek bar alone and updateMetadataAndState does not
     * start position polling.
     */
    private boolean seekTracking = false;

    /**
     * A positive click posts the dialog data as a status update; a negative click or a cancel
     * selects route 0 on the host's mediaRouter.
     */
    public static class AirPlayFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            // getActivity() returns null once the fragment is detached, so the click is dropped
            // instead of throwing.
            BasePlayerActivity baseActivity = (BasePlayerActivity) getActivity();
            if(baseActivity == null) {
                return;
            }
            baseActivity.postStatusUpdate(getData());
        }

        @Override
        protected void onNegativeClick() {
            onCanceled();
        }

        @Override
        protected void onCanceled() {
            BasePlayerActivity baseActivity = (BasePlayerActivity) getActivity();
            if(baseActivity == null) {
                return;
            }
            baseActivity.mediaRouter.select(0);
        }
    }
    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null) {
                return;
            }
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1115788051);
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity baseActivity = (BasePlayerActivity) getActivity();
            if(baseActivity == null) {
                return;
            }
            // A missing "FolderId" argument falls back to -1, and that value is still posted with
            // code 21.
            long folderId = getArguments().getLong("FolderId", -1);
            baseActivity.postMessage(21, folderId, true);
        }
    }

    /**
     * A positive click creates a new playlist from "itemIds"; picking a list item adds them to the
     * chosen existing playlist.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity baseActivity = (BasePlayerActivity) getActivity();
            if(baseActivity == null) {
                return;
            }
            baseActivity.createPlaylist((Long[]) getArguments().getSerializable("itemIds"));
        }

        @Override
        protected void onItemClick(int which) {
            BasePlayerActivity baseActivity = (BasePlayerActivity) getActivity();
            if(baseActivity == null) {
                return;
            }

            Bundle args = getArguments();
            String[] playlistNames = getItems();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");

            // The displayed items and the "playlistIds" array are read as parallel arrays, so
            // index which must pick a matching name and id in both.
            baseActivity.addToPlaylist(playlistIds[which], playlistNames[which], itemIds);
        }
    }

    /**
     * Holds one pending media request. mediaIds starts null, and postPendingRequest passes whether
     * it is still null as its flag.
     */
    static class MediaBatch {
        protected long[] itemIdArray = null;
        protected Uri uri = null;
        protected int[] positions = null;
        protected ArrayPlayQueue queue = null;
        protected ArrayList<Object> mediaIds = null;

        protected MediaBatch(long[] itemIdArray, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.itemIdArray = itemIdArray;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    public static class ConfirmFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity basePlayer = (BasePlayerActivity) getActivity();
            if(basePlayer == null) {
                return;
            }
            basePlayer.confirmAction(R.id.delete);
        }
    }

    public static class LicenseErrorDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity basePlayer = (BasePlayerActivity) getActivity();
            if(basePlayer == null) {
                return;
            }
            String pkgName = basePlayer.getPackageName();
            // The market: scheme is tried first; when no app handles it, ActivityNotFoundException
            // leads to the store's https page for the same package.
            try {
                basePlayer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            } catch (ActivityNotFoundException e) {
                basePlayer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
            }
        }
    }

    private void updateFavoriteIcon(boolean f) {
        // The queue view is redrawn even when this layout has no favorite icon.
        slidingQueueView.invalidate();
        if(favoriteIcon == null) {
            return;
        }

        // Level 1 shows the favorite state; the tint is applied only when the item is not a
        // favorite.
        favoriteIcon.setImageLevel(f ? 1 : 0);
        setIconTint(favoriteIcon, !f);
    }

    private void updatePlayingState() {
        boolean isPlaying = false;
        if(mediaController != null) {
            PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            if(playbackState != null) {
                int state = playbackState.getState();
                // Buffering counts as playing, so the current item stays highlighted while data
                // loads. With no controller or no state, the item is treated as not playing.
                isPlaying = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
            }
        }

        updateCurrentItem(
                isPlaying, playerService != null ? playerService.getCurrentItem() : null
        );
    }

    /**
     * Only song and media-list fragments are updated. They receive the current item's id only when
     * it is playing and belongs to the NGMediaStore domain; otherwise they receive -1.
     */
    private void updateCurrentItem(boolean isPlaying, MediaKey currentMediaItem) {
        Fragment fragment = getContentFragment();
        boolean refreshSongs = fragment instanceof SongsFragment;
        if(!refreshSongs && !(fragment instanceof MediaListFragment)) {
            return;
        }

        long currentItemId = -1;
        if(isPlaying && currentMediaItem != null) {
            if(currentMediaItem.getDomain() instanceof NGMediaStore.Domain) {
                // For that domain the id is unboxed as a Long; any other id type would fail the
                // cast.
                currentItemId = (Long) currentMediaItem.getId();
            }
        }

        if(refreshSongs) {
            ((SongsFragment) fragment).setCollectionId(currentItemId);
        } else if(fragment instanceof MediaListFragment) {
            ((MediaListFragment) fragment).updateItemId(currentItemId);
        }
    }

    /**
     * A null argument means that kind of data did not change. Metadata refreshes the text, rating
     * and navigation views; playback state refreshes the play, loading, speed and skip-silence
     * views.
     */
    private void updateMetadataAndState(MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
        // While deferred, only non-null values replace the stored ones, so the newest of each kind
        // is kept for later.
        if(shouldDeferUpdate()) {
            if(metadata != null) {
                currentMetadata = metadata;
            }
            if(playbackState != null) {
                currentPlaybackState = playbackState;
            }
            return;
        }

        // Only the stored value of the kind being applied is cleared; the other stored value stays
        // in place.
        if(metadata != null) {
            currentMetadata = null;
        }
        if(playbackState != null) {
            currentPlaybackState = null;
        }

        // Without a play queue nothing is refreshed, and position polling is not started.
        PlayQueue queue = playerService != null ? playerService.getPlayQueue(): null;
        if(queue == null) {
            return;
        }

        if(metadata != null) {
            setMetadataVisible(true, true);
            slidingQueueView.invalidate();

            // No rating hides both the bar and the thumbs icon. A heart rating shows only the
            // thumbs icon, and a five-star rating shows both. Any other style leaves these views
            // unchanged.
            RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
            int ratingStyle = RatingCompat.RATING_NONE;
            if(rating == null) {
                if(ratingBar != null) {
                    ((View) ratingBar.getParent()).setVisibility(View.GONE);
                    ratingBar.setVisibility(View.GONE);
                }
                if(thumbsIcon != null) {
                    thumbsIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                ratingStyle = rating.getRatingStyle();
                if(ratingStyle == RatingCompat.RATING_HEART) {
                    if(ratingBar != null) {
                        ((View) ratingBar.getParent()).setVisibility(View.GONE);
                        ratingBar.setVisibility(View.GONE);
                    }
                    if(thumbsIcon != null) {
                        thumbsIcon.setVisibility(View.VISIBLE);
                        thumbsIcon.setImageLevel(rating.hasHeart() ? 1: 0);
                    }
                } else if(ratingStyle == RatingCompat.RATING_5_STARS) {
                    float f = rating.getStarRating();
                    if(ratingBar != null) {
                        // The bar's container follows the "RatingVisible" preference, which
                        // defaults to true, while the bar itself is always made visible.
                        boolean visible = AppPrefs.getBoolean(getApplicationContext(), "RatingVisible", true);
                        ((View) ratingBar.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
                        ratingBar.setRating(f);
                        ratingBar.setVisibility(View.VISIBLE);
                    }

                    if(thumbsIcon != null) {
                        thumbsIcon.setVisibility(View.VISIBLE);
                        // The thumbs icon shows level 1 only for exactly 5.0 stars, so 4.5 stays
                        // at level 0.
                        thumbsIcon.setImageLevel(f == 5.0f ? 1 : 0);
                    }
                }
            }

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            // An empty or null artist is replaced by a fallback string resource, so artist is
            // non-null from here on.
            if(TextUtils.isEmpty(artist)) {
                artist = getString(2131755836);
            }

            if(titleView != null) {
                titleView.setText(title);
            }
            if(artistView != null) {
                artistView.setText(artist);
            }
            if(titleArtistView != null) {
                // The " - artist" suffix starts at title.length(); a null title counts as empty.
                if(title == null) {
                    title = "";
                }
                // Example: title "Song" and artist "Band" give "Song - Band", and the thin span
                // covers indexes 4 to 11, which is " - Band".
                SpannableString css = new SpannableString(artist != null ? title + " - " + artist : title);
                if(artist != null) {
                    // thin typeface for the " - artist" suffix
                    css.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), css.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Only the plain text is compared, so text that is already identical is not set
                // again.
                if (!titleArtistView.getText().toString().equals(css.toString())) {
                    titleArtistView.setText(css);
                }
            } else {
                if (titleOnlyView != null && !titleOnlyView.getText().equals(title)) {
                    titleOnlyView.setText(title);
                }
                if (artistOnlyView != null && !artistOnlyView.getText().equals(artist)) {
                    artistOnlyView.setText(artist);
                }
            }

            // A duration of 0 or less is treated as unknown. The seek bar is hidden, the position
            // shows "--:--", the album view gets a fixed string and the repeat listeners are
            // removed.
            long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if(seekBar != null) {
                seekBar.setVisibility(duration > 0 ? View.VISIBLE: View.INVISIBLE);
            }

            if(positionView != null) {
                positionView.setText(duration <= 0 ? "--:--" : "00:00");
            }
    
            if(albumView != null) {
                if(duration <= 0) {
                    albumView.setText(2131755514);
                } else {
                    // Duration is in milliseconds, so 215000 is passed as 215 seconds.
                    albumView.setText(VersionUtils.formatTime(getApplicationContext(), duration / 1000));
                }
                TextMeasure.updateWidth(albumView);
            }

            // press-and-hold repeat only makes sense when the track has a known length
            RepeatingImageButton.RepeatListener repeatCallback = duration > 0 ? repeatListener : null;
            // Both buttons share the same listener and a 260 ms repeat interval.
            nextButton.setRepeatListener(repeatCallback, 260);
            nextButton3.setRepeatListener(repeatCallback, 260);

            boolean isFlagged = PlaybackUtils.isFlagged(metadata);
            // For flagged metadata both navigation buttons are hidden. Otherwise each one shows
            // only when the queue has an item in its direction.
            nextButton.setVisibility(!isFlagged && queue.hasPrevious() ? View.VISIBLE : View.GONE);
            nextButton3.setVisibility(!isFlagged && queue.hasNext() ? View.VISIBLE : View.GONE);

            flagIcon.setVisibility(isFlagged ? View.VISIBLE: View.GONE);
            flagIconAlt.setVisibility(isFlagged ? View.VISIBLE: View.GONE);

            // Each alternate pair is swapped by the flag: one view shows when flagged and its
            // partner shows when not.
            if(altIconA != null && altContainer != null) {
                altIconA.setVisibility(isFlagged ? View.VISIBLE: View.GONE);
                altContainer.setVisibility(isFlagged ? View.GONE: View.VISIBLE);
            }

            if(skipSilenceIcon != null && altSkipView != null) {
                skipSilenceIcon.setVisibility(isFlagged ? View.VISIBLE: View.GONE);
                altSkipView.setVisibility(isFlagged ? View.GONE: View.VISIBLE);
            }
        }

        if(playbackState != null) {
            int playState = playbackState.getState();

            // Every state update cancels any pending message 2. A delayed message from earlier
            // buffering therefore cannot fire after the state has left buffering.
            uiHandler.removeMessages(2);
            if(playState == PlaybackStateCompat.STATE_BUFFERING) {
                // while buffering, the loading indicator is shown after a short delay
                Message buffMsg = uiHandler.obtainMessage(2);
                // The weak reference keeps the queued message from holding the activity strongly.
                buffMsg.obj = new WeakReference<>(this);
                uiHandler.sendMessageDelayed(buffMsg, 200);
            } else if(artistView.getVisibility() == View.GONE) {
                artistView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            boolean isPlaying = playState == PlaybackStateCompat.STATE_PLAYING || playState == PlaybackStateCompat.STATE_BUFFERING;
            // The play/pause control's description and image level follow the same
            // playing-or-buffering test used above.
            nextButton2.setContentDescription(getString(isPlaying ? 2131755589 : 2131755594));
            nextButton2.setImageLevel(isPlaying ? 1 : 0);
            playStateIcon.setImageLevel(isPlaying ? 1 : 0);

            // playerService is non-null here, because a non-null queue was obtained from it above.
            updateCurrentItem(isPlaying, playerService.getCurrentItem());
            if(speedController != null) {
                // The default locale is used and the value is rounded to one decimal, so 1.25
                // prints as "1.3x".
                speedController.setText(String.format("%.1fx", PlaybackUtils.getSpeed(playbackState)));
            }
            if(skipSilenceIcon != null) {
                Bundle extras = playbackState.getExtras();
                // Missing extras, or a missing key, count as skip-silence off.
                boolean skipSilenceEnabled = extras != null && extras.getBoolean("SkipSilence", false);
                skipSilenceIcon.setImageLevel(skipSilenceEnabled ? 1 : 0);
            }
        }

        // Polling starts only while playback is active and the user is not dragging the seek bar.
        if(isPlaybackActive() && !seekTracking) {
            schedulePositionUpdate();
        }
    }

    /**
     * Refreshes the position text and seek bar.
     * Returns the delay in ms until the next refresh, or -1 if none is needed.
     */
    private long updatePosition() {
        if(mediaController == null) {
            return -1;
        }

        MediaMetadataCompat metadata = mediaController.getMetadata();
        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        if(metadata == null || playbackState == null) {
            Logger.log("BasePlayerActivity", "updatePosition: null metadata or playbackState");
            return -1;
        }

        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        if(duration <= 0) {
            return -1;
        }

        // A position of -1 from the state is logged and shown as 0. The value is then capped at
        // the duration.
        long pos = pendingPosition >= 0 ? pendingPosition : PlaybackUtils.getPosition(playbackState);
        if(pos == -1) {
            Logger.log("BasePlayerActivity", "updatePosition: pos=-1");
            pos = 0;
        }
        pos = Math.min(duration, pos);

        // This lines the next refresh up with the next whole second. Example: pos 12345 gives 1000
        // - 345 = 655 ms.
        long progressDelayMs = (long) 1000 - (pos % 1000);
        // This delay is used instead only when it is positive and shorter. Example: duration 12400
        // and pos 12345 give 45 ms, so the final refresh lands 10 ms before the end.
        long delayMs = duration - pos - 10;
        if(delayMs <= 0 || delayMs >= progressDelayMs) {
            delayMs = progressDelayMs;
        }

        if (pos >= 0 && duration > 0) {
            if(positionView != null) {
                Context context = getApplicationContext();
                positionView.setText(VersionUtils.formatTime(context, pos / 1000));
                TextMeasure.updateWidth(positionView);
            }

            if (seekBar != null && !seekTracking) {
                // Progress runs from 0 to 1000. Example: pos 6000 of 240000 gives 25. Anything
                // above 999, such as 999.5, snaps to 1000 so it is not truncated to 999.
                float progress = (float) 1000 * pos / duration;
                if (progress > 999) {
                    progress = 1000.0f;
                }
                seekBar.setProgress((int) progress);
            }
        }

        // Buffering keeps polling once a second. Every state other than buffering or playing stops
        // the loop by returning -1.
        if(playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            return 1000;
        }

        if(playbackState.getState() != PlaybackStateCompat.STATE_PLAYING) {
            return -1;
        }
        return delayMs;
    }

    private void schedulePositionUpdate() {
        // A return of -1 means no further refresh is needed, so nothing is scheduled.
        long nextUpdate = updatePosition();
        if(nextUpdate != -1) {
            scheduleUpdate(nextUpdate);
        }
    }

    private void scheduleUpdate(long delayMs) {
        Message msg = uiHandler.obtainMessage(3);
        msg.obj = new WeakReference<>(this);
        // Removing before sending leaves at most one pending message 3, so repeated calls restart
        // the timer instead of adding more refreshes.
        uiHandler.removeMessages(3);
        uiHandler.sendMessageDelayed(msg, delayMs);
    }

    private void postQueueUpdate(Object arg) {
        // Queue updates are posted with code 12, always with the flag true.
        postMessage(12, arg, true);
    }

    private void postTrackUpdate(Object arg) {
        // Track updates are posted with code 13, and status updates use code 14. In both, the flag
        // is true only when the argument is metadata.
        postMessage(13, arg, arg instanceof MediaMetadataCompat);
    }

    private void postStatusUpdate(Object arg) {
        postMessage(14, arg, arg instanceof MediaMetadataCompat);
    }

    private void postPendingRequest(MediaBatch mediaBatch) {
        // Code 17 is posted, with the flag true while the batch has no media ids yet.
        postMessage(17, mediaBatch, mediaBatch.mediaIds == null);
    }
}
