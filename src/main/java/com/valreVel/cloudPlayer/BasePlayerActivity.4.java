/*
 * Drives the player screen around its main content. It keeps the navigation drawer's sections and
 * account header in step with settings and sign-in state. It redraws the mini player's time text
 * and seek bar from the media controller's metadata and playback state, and turns a launching view
 * or voice-search intent into a play queue. Each progress redraw returns a delay that
 * updateProgress hands to scheduleUpdate, so redraws keep coming only while playing or buffering.
 * The dialog fragments call back into the host activity when getActivity() is non-null, and the
 * SuperSound popup reads and writes the stored codec config through AppSettingsHelper behind a
 * purchase check.
 */
package com.valreVel.cloudPlayer;

import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.providers.MediaStoreLookup;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.VoiceSearchParams;
import com.valreVel.util.CursorHelper;
import com.valreVel.util.Prefs;
import com.valreVel.util.TextViewUtils;
import com.valreVel.util.TimeFormat;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.google.android.exoplayer2.mediacodec.SuperSoundMediaCodec;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Listens for fragment back stack changes and bottom sheet state changes through the two
 * implemented listener interfaces.
 */
public abstract class BasePlayerActivity
    extends BaseActivity
    implements FragmentManager.OnBackStackChangedListener, com.valreVel.widget.SheetLayout.OnSheetStateListener
{
    private static final String TAG = "BasePlayerActivity";

    private static boolean castInitialized = false;

    // set once the license check has been started
    private static boolean licenseCheckStarted = false;

    protected View contentView = null;

    private boolean mFirstResume = false;

    private com.google.android.vending.licensing.d licenseChecker = null;

    private MenuItem castMenuItem = null;

    // player state
    private long mPendingPosition = -1;

    /**
     * Wraps the "uri" and title arguments and the "itemId" argument (-1 when absent) in a MediaRef
     * and dispatches them as command 26 to the host activity; a detached fragment does nothing.
     */
    public static class OpenUriFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.dispatchCommand(26,
                    new MediaRef(
                        (Uri) getArgument("uri"),
                        getLongArgument("itemId", -1),
                        getTitleArgument()
                    ));
            }
        }
    }

    /**
     * Reads the "itemIds" bundle entry as a Long array and asks the host to create a playlist
     * named by the dialog's title argument holding those items.
     */
    public static class CreatePlaylistDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Long[] ids = (Long[]) getArguments().getSerializable("itemIds");
                activity.createPlaylist(getTitleArgument(), ids);
            }
        }
    }

    public static class PlaylistPickerDialog extends ActionDialogFragment {
        /**
         * The main action falls back to the new-playlist dialog, forwarding the same item ids so
         * they go into whatever playlist is created there.
         */
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Long[] ids = (Long[]) getArguments().getSerializable("itemIds");
                activity.showNewPlaylistDialog(ids);
            }
        }

        /**
         * The "playlistIds" argument and getPlaylistNames() are parallel arrays indexed by the
         * clicked position, so they must share order and length for the id and title to match.
         */
        @Override
        protected void onPlaylistItemClicked(int position) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Bundle args = getArguments();
                String[] playlistTitles = getPlaylistNames();
                Long[] itemIds = (Long[]) args.getSerializable("itemIds");
                Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
                activity.playPlaylist(playlistIds[position], playlistTitles[position], itemIds);
            }
        }
    }

    /**
     * Runs folder action 21 on the id from the "FolderId" argument, which is -1 when the argument
     * is missing.
     */
    public static class FolderActionDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.onFolderAction(21,
                    Long.valueOf(getArguments().getLong("FolderId", -1)), true);
            }
        }
    }

    /**
     * Holder for the uri, item id and title that OpenUriFragment passes to dispatchCommand.
     */
    private static class MediaRef {
        protected String title;
        protected long itemId;
        protected Uri uri;

        public MediaRef(Uri uri, long itemId, String title) {
            this.uri = uri;
            this.itemId = itemId;
            this.title = title;
        }
    }

    /**
     * The main action opens StoreActivity and skipping opens the help page; both go through
     * openStoreOrHelp, which uses the application context and does nothing when detached.
     */
    public static class PurchaseFragment extends ActionDialogFragment {
        private void openStoreOrHelp(boolean store) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                if (store) {
                    activity.startActivity(new Intent(context, StoreActivity.class));
                } else {
                    AppSettingsHelper.openHelpPage(context);
                }
            }
        }

        @Override
        protected void performAction() { openStoreOrHelp(true); }

        @Override
        protected void onSkip() { openStoreOrHelp(false); }
    }

    /**
     * Starts GoogleSignInActivity with request code 1025, so its result arrives in this activity's
     * onActivityResult under that code.
     */
    public static class SignInDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.startActivityForResult(
                        new Intent(activity.getApplicationContext(), GoogleSignInActivity.class),
                        1025);
            }
        }
    }

    /**
     * Opens the settings destination by passing the nav_settings menu id to startNavActivity.
     */
    public static class SettingsNavFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.startNavActivity(R.id.nav_settings);
            }
        }
    }

    // navigation drawer
    private android.support.design.widget.q navigationView = null;

    // mini player
    private View bottomBar = null;
    private TextView titleView2 = null;
    private TextView titleView = null;
    private View bufferingView = null;
    private DTSlidingQueueView queueView = null;
    private RatingBar ratingBar = null;
    private TextView titleArtistView = null;
    private TextView artistView = null;
    private TextView albumView = null;
    private TextView currentTimeView = null;
    private TextView countView = null;
    private DTSeekBar progressBar = null;
    private MediaRouteButton mediaRouteButton = null;
    private View scrimView = null;

    // service and controller
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    /**
     * While true, updateProgressDisplay still updates the time text but leaves the seek bar
     * untouched.
     */
    private boolean autoPlayPending = false;

    /**
     * Recomputes every drawer item's visibility and the header on each call, so it can be rerun
     * after settings or sign-in change; it does nothing until navigationView is set.
     */
    private void refreshNavigationDrawer() {
        if (navigationView != null) {
            Menu navMenu = navigationView.getMenu();
            Context context = getApplicationContext();
            Set<String> enabledSections = AppSettingsHelper.getEnabledSections(context);
            // SECTION_KEYS and SECTION_MENU_IDS are parallel arrays: the key at index i decides
            // visibility of the menu item at the same index, and each id must exist in the menu.
            for (int i = 0; i < AppSettingsHelper.SECTION_KEYS.length; i++) {
                int menuId = AppSettingsHelper.SECTION_MENU_IDS[i];
                boolean enabled = enabledSections.contains(AppSettingsHelper.SECTION_KEYS[i]);
                navMenu.findItem(menuId).setVisible(enabled);
            }
            // Runs after the loop so a disabled podcasts feature hides its item even when the
            // podcasts section is enabled in settings.
            if (!App.podcastsEnabled) {
                navMenu.findItem(R.id.nav_podcasts).setVisible(false);
            }
            boolean downloadedOnly = AppSettingsHelper.isDownloadedOnly(context);
            navMenu.findItem(R.id.nav_downloaded_only).setVisible(downloadedOnly);
            // The upgrade entry needs both podcasts enabled and the app not yet upgraded.
            navMenu.findItem(R.id.nav_upgrade).setVisible(App.podcastsEnabled && !App.isUpgraded);

            // The header is optional; without one only the menu items are updated.
            if (navigationView.getHeaderCount() != 0) {
                View header = navigationView.c(0);
                View vSignIn = header.findViewById(R.id.signin_container);
                View vSignOut = header.findViewById(R.id.signout_container);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Exactly one of the sign-in and sign-out containers is shown, chosen by whether
                // Firebase reports a current user.
                vSignIn.setVisibility(user == null ? View.VISIBLE : View.GONE);
                vSignOut.setVisibility(user == null ? View.GONE : View.VISIBLE);

                if (user != null) {
                    TextView username = (TextView) vSignOut.findViewById(R.id.signout_text);
                    int textColor = username.getTextColors().getDefaultColor();
                    Drawable[] drawables = username.getCompoundDrawables();
                    // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                    // right-hand drawable; it is mutated before tinting so the colour filter stays
                    // on this copy instead of the shared drawable state.
                    if (drawables != null && drawables.length >= 3 && drawables[2] != null) {
                        Drawable drawable = drawables[2].mutate();
                        drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    }
                    String name = user.a();
                    // Premium accounts get a fixed prefix string before the display name.
                    if (PurchaseChecker.isPremium(context)) {
                        name = "\uD83C\uDFB8 " + name;
                    }
                    username.setText(name);

                    Uri photoUri = user.getPhotoUrl();
                    ImageView avatar = (ImageView) header.findViewById(R.id.signout_icon);
                    ImageView avatarImage = (ImageView) header.findViewById(R.id.signout_image);
                    // The photo and the placeholder icon are mutually exclusive: with a photo URL
                    // Picasso loads it into the image view, otherwise the placeholder is tinted to
                    // the name's text colour.
                    avatar.setVisibility(photoUri == null ? View.VISIBLE : View.GONE);
                    avatarImage.setVisibility(photoUri == null ? View.GONE : View.VISIBLE);
                    if (photoUri != null) {
                        Picasso.with(context).load(photoUri).into(avatarImage);
                    } else {
                        Drawable icon = avatar.getDrawable();
                        icon.mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    /**
     * Buffering counts as playing here, so a track that is still loading is filtered the same way
     * as one that plays; the current item comes from playerService when it is set, else null.
     */
    private void refreshPlayingFilter() {
        boolean isPlaying = false;
        if (mediaController != null) {
            PlaybackStateCompat state = mediaController.getPlaybackState();
            if (state != null) {
                int st = state.getState();
                isPlaying = (st == PlaybackStateCompat.STATE_PLAYING) ||
                        (st == PlaybackStateCompat.STATE_BUFFERING);
            }
        }
        updateFragmentFilter(isPlaying, (playerService != null) ? playerService.getCurrentMediaItem() : null);
    }

    /**
     * Returns the delay in milliseconds until the next redraw, or -1 when none is needed: no
     * controller, missing metadata or state, a duration of zero or less, or a state other than
     * playing or buffering.
     */
    private long updateProgressDisplay() {
        if (mediaController == null) {
            return -1;
        }
        MediaMetadataCompat metaData = mediaController.getMetadata();
        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        if (metaData == null || playbackState == null) {
            Log.d(TAG, "updatePosition: null metadata or playbackState");
            return -1;
        }

        long duration = metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        if (duration <= 0) {
            return -1;
        }

        // use the pending position if one is set, otherwise the playback position
        long curPos = mPendingPosition < 0 ? PlaybackPositionHelper.getPosition(playbackState) : mPendingPosition;
        // A position of -1 from the helper is shown as 0 rather than ending the redraw.
        if (curPos == -1) {
            Log.d(TAG, "updatePosition: pos=-1");
            curPos = 0;
        }
        // don't let pos > duration
        curPos = Math.min(duration,  curPos);

        // Time left to the next whole second, e.g. 660 ms at position 12,340, so the shown seconds
        // tick over on time.
        long remaining = 1000 - (curPos % 1000);
        // refresh at the next second interval unless we're near the end of the file.
        long nextRefresh = duration - curPos - 10;
        // With duration 200,000 and position 12,340, nextRefresh is 187,650, not below 660, so 660
        // is used; at 199,950 it is 40, under the 50 ms remainder, so it stays 40; at 200,000 it
        // is -10 and the remainder of 1,000 is used.
        if (nextRefresh <= 0 || nextRefresh >= remaining) {
            nextRefresh = remaining;
        }

        if (curPos >= 0 && duration > 0) {
            if (currentTimeView != null) {
                Context context = getApplicationContext();
                // formatDuration gets whole seconds; the integer division drops the milliseconds.
                String posTime = TimeFormat.formatDuration(context, curPos / 1000);
                currentTimeView.setText(posTime);
                TextViewUtils.refreshTextLayout(currentTimeView);
            }
            if (progressBar != null && !autoPlayPending) {
                // The seek bar spans 0 to 1000: position 12,340 of 200,000 gives 61.7, stored as
                // 61, while values above 999 snap to 1000 so the bar fills completely at the end
                // instead of truncating to 999.
                float position = 1000.0f * curPos / duration;
                if (position > 999f) {
                    position = 1000;
                }
                progressBar.setProgress((int)position);
            }
        }

        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Playing.
            // Return the recommended delay until the next refresh in milliseconds
            return nextRefresh;
        } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            // Refresh less frequently.
            return 1000;
        } else {
            return -1;  // we're not playing, don't refresh
        }
    }

    /**
     * Drives the redraw loop: each pass schedules the next only when a delay came back, so pausing
     * or stopping ends the loop until updateProgress is called again.
     */
    private void updateProgress() {
        long delayInMs = updateProgressDisplay();
        if (delayInMs != -1) {
            scheduleUpdate(delayInMs);
        }
    }

    /**
     * The scrim's visibility stands for the overlay being open, so a missing scrim counts as
     * closed.
     */
    private boolean isMiniPlayerVisible() {
        return (scrimView != null && scrimView.getVisibility() == View.VISIBLE);
    }

    private void toggleMiniPlayerVisibility() { animateOverlay(!isMiniPlayerVisible(), true); }

    private void showSuperSoundMenu() {
        // The popup is anchored to the bottom bar when the sheet is expanded, otherwise to the
        // inherited anchorView.
        View anchorView = isBottomSheetExpanded() ? bottomBar : this.anchorView;

        final Context context = getApplicationContext();
        PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.menu_supersound_off:
                    case R.id.menu_supersound_widening:
                    case R.id.menu_supersound_crossfeed_default:
                    case R.id.menu_supersound_crossfeed_chumoy:
                    case R.id.menu_supersound_crossfeed_janmeier:
                        // Without a purchase the store opens, and both the stored config and the
                        // checked state stay as they were.
                        if (!PurchaseChecker.isPurchased(context)) {
                            startActivity(new Intent(context, StoreActivity.class));
                            break;
                        }
                        // Picking the already checked mode does nothing; otherwise the item maps
                        // to mode index 0 to 4 and the stored config is copied through its builder
                        // with that mode and saved.
                        if (!item.isChecked()) {
                            item.setChecked(true);
                            LongSparseArray<Integer> menuMappings = new LongSparseArray<>();
                            menuMappings.put(R.id.menu_supersound_off, 0);
                            menuMappings.put(R.id.menu_supersound_widening, 1);
                            menuMappings.put(R.id.menu_supersound_crossfeed_default, 2);
                            menuMappings.put(R.id.menu_supersound_crossfeed_chumoy, 3);
                            menuMappings.put(R.id.menu_supersound_crossfeed_janmeier, 4);
                            Integer mode = menuMappings.get(id);
                            if (mode != null) {
                                SuperSoundMediaCodec.Config config = AppSettingsHelper.getSuperSoundConfig(context);
                                if (config != null) {
                                    SuperSoundMediaCodec.Config.a_2 builder = new SuperSoundMediaCodec.Config.a_2(config);
                                    builder.a(mode.intValue()).b(false);
                                    AppSettingsHelper.saveSuperSoundConfig(context, builder.a());
                                }
                            }
                        }
                        break;
                    case R.id.menu_supersound_bass_boost:
                        if (!PurchaseChecker.isPurchased(context)) {
                            startActivity(new Intent(context, StoreActivity.class));
                            break;
                        }
                        // Bass boost toggles separately from the mode; when no config is stored
                        // only the menu check flips and nothing is saved.
                        boolean isBassBoost = !item.isChecked();
                        item.setChecked(isBassBoost);
                        SuperSoundMediaCodec.Config config = AppSettingsHelper.getSuperSoundConfig(context);
                        if (config != null) {
                            SuperSoundMediaCodec.Config.a_2 builder = new SuperSoundMediaCodec.Config.a_2(config);
                            builder.a(isBassBoost).b(false);
                            AppSettingsHelper.saveSuperSoundConfig(context, builder.a());
                        }
                        break;
                    // Unknown items return false so the click is not consumed.
                    default:
                        Log.d(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                        return false;
                }
                return true;
            }
        });
        popup.inflate(R.menu.supersound);

        Menu popupMenu = popup.getMenu();
        // updated checked states
        SuperSoundMediaCodec.Config config = AppSettingsHelper.getSuperSoundConfig(context);
        if (config != null) {
            // Reverses the click mapping, from mode index to menu id, to check the stored mode
            // before the menu shows; a mode outside 0 to 4 is logged and the mode items keep their
            // inflated state.
            LongSparseArray<Integer> modes = new LongSparseArray<>();
            modes.put(0, R.id.menu_supersound_off);
            modes.put(1, R.id.menu_supersound_widening);
            modes.put(2, R.id.menu_supersound_crossfeed_default);
            modes.put(3, R.id.menu_supersound_crossfeed_chumoy);
            modes.put(4, R.id.menu_supersound_crossfeed_janmeier);
            Integer id = modes.get(config.getMode());
            if (id == null) {
                Log.e(TAG, "unknown SuperSound mode: " + config.getMode());
            } else {
                MenuItem item = popupMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
            MenuItem item = popupMenu.findItem(R.id.menu_supersound_bass_boost);
            if (item != null) {
                item.setChecked(config.getBassBoost());
            }
        }
        popup.show();
    }

    /**
     * From the intent, build a PlayQueue.
     * @return PlayQueue or null if none could be found.
     */
    private PlayQueue buildQueueFromIntent() {
        PlayQueue queue = null;
        Context context = getApplicationContext();

        // check if we were passed an intent on startup
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                // open a local file
                Uri uri = intent.getData();
                // A view intent without data returns here, before the intent is cleared.
                if (uri == null) {
                    return null;
                }
                // Replacing the activity's intent with an empty one makes later calls find no
                // action and return null, so the same file is not queued twice.
                setIntent(new Intent());

                String uriPath = uri.toString();
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    // Downloads provider paths
                    if (uriPath.startsWith("content://downloads/") ||
                            uriPath.startsWith("content://com.android.providers.downloads.documents/document/")) {
                        // The last path segment is read as the numeric download id; a non-numeric
                        // segment or a failing query lands in the catch and the method returns
                        // null.
                        try {
                            List<String> path = uri.getPathSegments();
                            long id = Long.parseLong(path.get(path.size()-1));
                            Uri downloadPath = ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"), id);
                            String text = CursorHelper.queryString(context, downloadPath,
                                    MediaStore.MediaColumns.DATA, null, null, null, null);
                            // When the DATA column is found the content URI becomes a file URI so
                            // the MediaStore lookup below can match it by path; when it is null
                            // the content URI is kept and goes to FileMediaDomain.
                            if (text != null) {
                                // convert content URI to file URI
                                uriPath = "file://" + text;
                                uri = Uri.parse(uriPath);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "could not get file path for download=" + uriPath);
                            return null;
                        }
                    } else if (uriPath.startsWith("content://com.metago.astro.filecontent/file/")) {
                        // Astro content URI to file URI
                        String prefix = "content://com.metago.astro.filecontent/file/";
                        uriPath = "file://" + uriPath.substring(prefix.length() - 1);
                        uri = Uri.parse(uriPath);
                    }
                }

                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    // Look up MediaStore for Music
                    long id = MediaStoreLookup.findIdForPath(context, uri.getPath());
                    // A MediaStore match wins and is queued by its id in the NGMediaStore domain;
                    // -1 means no match, and the file route below is used.
                    if (id != -1) {
                        return new ArrayPlayQueue(Arrays.asList(id), 0, NGMediaStore.Domain.class);
                    }
                }

                // Create FileMediaItem
                FileMediaDomain fileService = new FileMediaDomain(context);
                // Fallback for any URI without a MediaStore match, content URIs included, queued
                // under the URI string; if no item can be made the method ends by returning null.
                FileMediaItem fileItem = fileService.createMediaItem(uriPath);
                if (fileItem == null) {
                    Log.d(TAG, "could not create media item from uri=" + uriPath);
                } else {
                    return new ArrayPlayQueue(Arrays.asList(uriPath), Arrays.asList(fileItem), 0, FileMediaDomain.class);
                }

            } else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
                // voice search query
                setIntent(new Intent());

                // The raw query and the intent extras form the search parameters; an empty or null
                // result shows a centred toast naming the query and the method returns null.
                String query = intent.getStringExtra(SearchManager.QUERY);
                VoiceSearchParams params = new VoiceSearchParams(query, intent.getExtras());
                Log.d(TAG, "VoiceSearchParams: " + params);

                ArrayList<Long> ret = MediaStoreLookup.searchVoiceQuery(context, params);
                if (ret != null && ret.size() > 0) {
                    return new ArrayPlayQueue(ret, 0, NGMediaStore.Domain.class);
                } else {
                    String no_matches = context.getString(R.string.voice_search_no_matches, query);
                    Toast toast = Toast.makeText(context, no_matches, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
        return queue;
    }

    /**
     * Does nothing when the rating bar is absent or GONE; otherwise it fades the bar's parent
     * container in or out over 200 ms and stores the new state under the "RatingVisible"
     * preference.
     */
    private void toggleRatingVisibility() {
        if (ratingBar == null || ratingBar.getVisibility() == View.GONE) {
            return;
        }
        Context context = getApplicationContext();
        final View container = (View) ratingBar.getParent();
        if (container.getVisibility() == View.VISIBLE) {
            Prefs.putBoolean(context, "RatingVisible", false);
            // The container becomes GONE only after the fade ends, so it stays laid out while it
            // fades.
            container.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.GONE);
                }
            });
        } else {
            // Alpha is zeroed before the container becomes visible so it fades in from transparent
            // rather than flashing at full opacity.
            container.setAlpha(0);
            container.setVisibility(View.VISIBLE);
            container.animate().alpha(1).setDuration(200);
            Prefs.putBoolean(context, "RatingVisible", true);
        }
    }

    /**
     * licenseCheckStarted is static, so the callback is registered at most once per process even
     * across activity instances, and only once a checker exists.
     */
    private void registerLicenseListener() {
        if (licenseChecker != null && !licenseCheckStarted) {
            licenseChecker.a(licenseCallback);
            licenseCheckStarted = true;
        }
    }

    /**
     * Removing pending messages of type 16 first keeps at most one delayed intent message queued;
     * the message holds this activity only through a weak reference, so it does not keep a
     * destroyed activity alive, and arg2 carries the retry count.
     */
    private void scheduleIntentMessage(Intent intent, int retries, int delay) {
        uiHandler.removeMessages(16);
        Message msg = uiHandler.obtainMessage(16);
        msg.obj = new Pair<>(new WeakReference<>(this), intent);
        msg.arg2 = retries;
        uiHandler.sendMessageDelayed(msg, delay);
    }

}
