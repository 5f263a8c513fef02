package unnamed;

import android.Manifest;
import android.content.ContentValues;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.valreVel.cloudPlayer.FirstLaunchActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.material.navigation.NavigationView;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.LicenseChecker;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.MenuItemCompat;
import androidx.core.content.ContextCompat;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.GoogleSignInActivity;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.RTSPClient;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import android.animation.AnimatorSet;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.RatingCompat;
import android.view.WindowInsets;
import android.widget.SeekBar;
import androidx.core.content.FileProvider;
import com.valreVel.cloudPlayer.EqualizerActivity;
import com.valreVel.providers.NGMediaStore;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import java.io.File;
import android.content.res.Configuration;
import androidx.fragment.app.Fragment;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.PodcastEpisodesActivity;
import com.valreVel.cloudPlayer.RadioActivity;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.reflect.Field;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Outline;
import android.view.MotionEvent;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.valreVel.cloudPlayer.GoogleSignOutActivity;
import com.valreVel.cloudPlayer.R;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.valreVel.widget.FastScroller;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import com.valreVel.cloudPlayer.AlbumsActivity;
import com.valreVel.cloudPlayer.ArtistsActivity;
import com.valreVel.cloudPlayer.ComposersActivity;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.cloudPlayer.FoldersActivity;
import com.valreVel.cloudPlayer.GenresActivity;
import com.valreVel.cloudPlayer.PlaylistsActivity;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.SongsActivity;
import com.valreVel.cloudPlayer.VideosActivity;
import java.util.Set;
import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import java.io.Serializable;
import java.util.HashMap;
import android.provider.BaseColumns;
import com.valreVel.cloudPlayer.ArtworkPickerActivity;
import com.valreVel.cloudPlayer.MetadataEditorActivity;
import com.valreVel.cloudPlayer.VideoPlayerActivity;
import com.valreVel.db.MediaDatabase;
import com.dropbox.core.v2.files.DeleteErrorException;
import java.util.Arrays;
import java.util.List;
import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.ContentUris;
import android.provider.MediaStore;
import android.util.LongSparseArray;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import com.valreVel.cloudPlayer.FileMediaDomain;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentActivity;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.ContactActivity;
import com.valreVel.cloudPlayer.LockPlayerActivity;
import com.valreVel.sync.SyncService;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

/**
 * Implementing MenuItemListener routes both bottom-sheet menus (the player menu and the per-item
 * option menu) to onItemSelected. Implementing OnBackStackChangedListener, which onCreate
 * registers, lets onBackStackChanged restyle the toolbar, drawer indicator and status colour
 * whenever fragments are pushed or popped.
 */
public abstract class BasePlayerActivity extends BaseActivity
        implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "BasePlayerActivity";

    private static boolean sharedFlag;
    private static boolean otherSharedFlag;
    /**
     * One evaluator shared by every instance. applySlideOffset uses it to blend the pause layer
     * from white to black as the sheet rises, and evaluateColor uses it for status-bar colours.
     */
    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Static, so a newly created player screen starts with the last status-bar height seen by any
     * instance. The inset listener in onCreate writes it, and applySlideOffset and
     * updateContentInset read it. It stays 0 until insets are dispatched, and on versions before
     * Lollipop it is never set.
     */
    protected static int systemTopInset = 0;

    protected static String cloudPlaylistsPromptKey = "CloudPlaylistsPrompted";

    private MediaRouteActionProvider mediaRouteActionProvider;
    private MediaRouteSelector routeSelector;
    /**
     * Created in onCreate only when isAdSupported returns true. ensureMediaRouter can fill it
     * later when only the selector exists. The AirPlay dialogs call unselect on it when cancelled.
     */
    protected MediaRouter mediaRouter;
    private Integer cachedValue = null;
    private int layoutMode = 0;
    public FloatingActionButton floatingActionButton = null;
    private boolean uiReady = false;
    /**
     * Nothing in this class sets it to true. While it is false, sliding and the overlay animations
     * tint and fade the play/pause layer drawables and the artwork placeholder directly.
     */
    private boolean hasBackdrop = false;
    /**
     * Root view of the player sheet. initViews removes it from the layout and nulls it when
     * isAdSupported is false, which is why isBottomSheetVisible and isSheetExpanded test it for
     * null.
     */
    protected View contentView2 = null;
    private boolean queueShown = false;
    /**
     * Colour drawable used behind the status bar. onCreate makes it only on Lollipop and later,
     * and only when one of the two background views exists. When it is null, applyStatusColor
     * colours the window's status bar instead.
     */
    private BoundedColorDrawable scrimDrawable = null;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private NavigationView artworkLoader = null;
    private TextView headerTextView = null;
    /**
     * The drawer's first header view, kept so refreshAccountItems can add it back after removing
     * it, depending on PremiumUtils.isAccountHeaderEnabled.
     */
    private View headerView = null;
    private int navigationState = 0;
    /** Milliseconds a tapped item waits before it opens, so its touch feedback shows (RadioActivity). */
    protected int requestDelay = (int) MediaListFragment.Companion.getAnimDuration();
    private SearchView searchView = null;
    /**
     * Mirrors whether the search field has focus; focusListener sets it only on screens where
     * hidesPlayerOnSearch is true. While it is true, a request to show the sheet only sets
     * updatePending.
     */
    private boolean isCastEnabled = false;
    /**
     * Records that the sheet was hidden, or a show was refused, while search had focus. When focus
     * leaves the field, focusListener clears it and shows the sheet with animation.
     */
    private boolean updatePending = false;
    private MenuItem otherMenuItem = null;
    /**
     * The contextual action mode while one is open. The wrapper in startSupportActionMode sets and
     * clears it. Drawer slides, sheet slides and most media commands finish it before acting.
     */
    private ActionMode actionMode = null;
    /**
     * The content root, cast to DrawShadowFrameLayout when showing or hiding the sheet. Its bottom
     * margin equals the mini-bar height while the sheet is shown, so the content ends above the
     * bar.
     */
    private View rootView = null;
    /**
     * Set only when the sheet's layout params belong to a CoordinatorLayout. When it is null the
     * sheet cannot expand or collapse, and isSheetExpanded then reports true whenever the sheet
     * exists.
     */
    private BottomSheetBehavior<View> bottomSheetBehavior = null;
    /**
     * The mini player bar at the top of the sheet. Its layout-param height is the distance the
     * sheet slides in and out, and applySlideOffset moves it down by the status-bar inset as the
     * sheet expands.
     */
    private View altAnchorView = null;
    private ImageView backgroundImageView = null;
    /**
     * The overlay's mutated background, so changing its alpha does not affect other views that
     * share the same drawable. It fades from 255 to 0 as the sheet rises while the overlay is
     * shown.
     */
    private Drawable overlayBackground = null;
    private ImageView playStateIcon = null;
    /**
     * Two layers wrapped by playStateDrawable. getDrawable(0) is the pause drawable, which is
     * tinted as the sheet slides, and getDrawable(1) is the play drawable, which is faded by the
     * overlay. onQueueChanged sets the visible flag of the whole drawable to whether the queue is
     * an ArrayPlayQueue, and applySlideOffset reads that flag.
     */
    private LayerDrawable backgroundLayers = null;
    private TextView titleView = null;
    private TextView artistView = null;
    private View nowPlayingHeader = null;
    /**
     * Cover strip over the queue. It reads counts, the current index and covers from
     * slidingQueueDataSource and reports page flips and taps to slidingQueueListener.
     */
    private DTSlidingQueueView slidingQueueView = null;
    private RatingBar ratingBar = null;
    private TextView albumTextView = null;
    private TextView yearTextView = null;
    private TextView bitrateTextView = null;
    private TextView elapsedTimeView = null;
    private TextView durationTimeView = null;
    /**
     * Its progress runs from 0 to 1000, a per-mille of the track duration, both when the user
     * drags it and when updatePosition sets it.
     */
    private DTSeekBar seekBar = null;
    private ImageView shuffleButton = null;
    private RepeatingImageButton previousButton = null;
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView playPauseButton = null;
    private RepeatingImageButton nextButton = null;
    private ImageView repeatButton = null;
    private ImageView queueButton = null;
    private ImageView castButton = null;
    private ImageView menuButton = null;
    private ImageView closeButton = null;
    private View playerPanel = null;
    private View overlayView = null;
    private View queuePanel = null;
    private RecyclerView queueRecyclerView = null;
    private Integer savedPosition = null;
    /**
     * Set only while the session connection reports connected and nulled when it disconnects, so
     * nearly every reader checks it first.
     */
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    protected MediaControllerCompat.TransportControls transportControls = null;
    /**
     * Created by loadRewardedAd. The reward dialogs call show on it only when it is not null.
     */
    private RewardedVideoAd rewardedAd = null;

    /**
     * A route chosen before the service connected. setPlayerTask parks it here, and
     * connectionObserver applies it once connected.
     */
    private MediaRouter.RouteInfo pendingRoute = null;
    /**
     * The PUI or UP_NEXT intent action seen by onResume while no controller existed.
     * connectionObserver acts on it once metadata is present and clears it on every connect.
     */
    private String pendingAction = null;
    /**
     * The latest queue request from setPlayQueue made while disconnected. A newer request replaces
     * an older one, so only the last is played on connect.
     */
    private Runnable pendingRunnable = null;

    private Observer<Boolean> connectionObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isConnected) {
            AppLog.debug(TAG, "isConnected=" + isConnected);
            // A null value carries no connection state, so nothing changes and the current
            // references stay as they are.
            if (isConnected == null) {
                return;
            }

            if (isConnected) {
                // connected
                MediaSessionConnection mediaSessionConnection = MediaSessionConnection.Companion.obtain(BasePlayerActivity.this);
                // The service, controller and transport controls are taken together, so code that
                // finds playerService non-null can also use mediaController.
                playerService = mediaSessionConnection.getService();
                mediaController = mediaSessionConnection.getController();
                transportControls = mediaSessionConnection.getTransportControls();

                PlayQueue playerQueue = playerService.getPlayQueue();
                // The queue is applied before the metadata, so the buttons and the adapter match
                // the queue when updateMetadataAndState runs.
                onQueueChanged(playerQueue);

                MediaMetadataCompat metadata = mediaController.getMetadata();
                // Metadata is present only when something is loaded in the session. Without it the
                // sheet stays as it is, and a pending PUI or UP_NEXT action is dropped by the
                // reset below.
                if (metadata != null) {
                    setBottomSheetVisible(true, true);
                    updateMetadataAndState(metadata, mediaController.getPlaybackState());
                    // The action recorded by onResume is acted on now: the sheet is shown without
                    // animation and expanded, and the queue overlay opens too only for UP_NEXT
                    // with an ArrayPlayQueue.
                    if (null != pendingAction) {
                        setBottomSheetVisible(true, false);
                        showPlayQueue("com.valreVel.cloudPlayer.UP_NEXT".equals(pendingAction) &&
                                playerQueue instanceof ArrayPlayQueue, false);
                    }
                }

                // From here on, live updates arrive through these observers. They are tied to this
                // activity's lifecycle, so they stop when it is destroyed, and observing again
                // with the same owner on a later connect adds nothing.
                mediaSessionConnection.getMetadata().observe(BasePlayerActivity.this, metadataObserver);
                mediaSessionConnection.getPlaybackState().observe(BasePlayerActivity.this, playbackObserver);

                // sessionCallback carries the shuffle, repeat and custom session events that the
                // LiveData streams do not.
                mediaController.registerCallback(sessionCallback);
                // Attaching the controller to the activity lets the framework send the activity's
                // media and volume keys to this session.
                MediaControllerCompat.setMediaController(BasePlayerActivity.this, mediaController);

                // Cleared whether or not it was acted on, so a stale shortcut action never fires
                // on a later reconnect.
                pendingAction = null;

                // setPlayerTask parks a route in pendingRoute when the service is missing. Now
                // that the service exists, the same call forwards it to playerService.
                if (null != pendingRoute) {
                    setPlayerTask(pendingRoute);
                    pendingRoute = null;
                }

                // Runs the queue request that setPlayQueue stored while disconnected. It is
                // cleared afterwards so it runs once.
                if (null != pendingRunnable) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                }

                // Message 15 reads a view or voice-search intent into a queue, so an intent that
                // arrived before the connection is played now that the service can accept a queue.
                postMessage(15);
            } else {
                // On disconnect, the sheet slides away because there is nothing left to control.
                setBottomSheetVisible(false, true);

                // The controller is detached from the activity and its callback unregistered
                // before the references are nulled, so no callback arrives on a dropped
                // controller.
                if (null != mediaController) {
                    MediaControllerCompat.setMediaController(BasePlayerActivity.this, null);
                    mediaController.unregisterCallback(sessionCallback);
                }

                transportControls = null;
                mediaController = null;
                playerService = null;
            }
        }
    };


    /**
     * Non-null metadata first makes sure the sheet is shown. The update then passes a null state,
     * so only the metadata half of updateMetadataAndState runs.
     */
    private Observer<MediaMetadataCompat> metadataObserver = new Observer<MediaMetadataCompat>() {
        @Override
        public void onChanged(MediaMetadataCompat mediaMetadataCompat) {
            if (mediaMetadataCompat != null) {
                setBottomSheetVisible(true, true);
            }
            // With null metadata and a null state, the call only reschedules the position tick
            // when playback is active.
            updateMetadataAndState(mediaMetadataCompat, null);
        }
    };

    /**
     * Passes only the state, so the metadata half of updateMetadataAndState is skipped.
     */
    private Observer<PlaybackStateCompat> playbackObserver = new Observer<PlaybackStateCompat>() {
        @Override
        public void onChanged(PlaybackStateCompat playbackStateCompat) {
            updateMetadataAndState(null, playbackStateCompat);
        }
    };

    /**
     * The newest metadata and state that arrived while the screen was paused (see
     * shouldDeferUpdate). updateMetadataAndState clears each one once it is applied, and
     * syncNowPlaying and onPlayerMostlyExpanded replay whatever is still held.
     */
    private MediaMetadataCompat currentMetadata = null;
    private PlaybackStateCompat currentPlaybackState = null;

    /**
     * Forwards to the activity's own public methods, so subclasses override onQueryTextChange and
     * onQueryTextSubmit rather than replacing the listener.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return BasePlayerActivity.this.onQueryTextChange(s);
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return BasePlayerActivity.this.onQueryTextSubmit(s);
        }
    };

    /**
     * On losing focus, the search closes when the query is blank or when the screen asks for it
     * through shouldCollapseSearch. Focus changes hide and restore the player only on screens
     * where hidesPlayerOnSearch is true.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (!isFocused) {
                // pendingMenuItem is the search menu item found in onCreateOptionsMenu; this
                // listener is attached only when that item exists.
                String text = searchView.getQuery().toString().trim();
                if (TextUtils.isEmpty(text) || shouldCollapseSearch()) {
                    pendingMenuItem.collapseActionView();
                }
            }

            if (!hidesPlayerOnSearch()) {
                return;
            }

            // Kept in step with focus, so setBottomSheetVisible refuses to show the sheet while
            // the field has focus.
            isCastEnabled = isFocused;
            // Gaining focus hides a visible sheet at once and notes that it must come back.
            if (isFocused) {
                if (isBottomSheetVisible()) {
                    updatePending = true;
                    setBottomSheetVisible(false, false);
                }
            } else {
                // The sheet is restored only if this focus episode hid it, or refused to show it,
                // and it returns with animation.
                if (updatePending) {
                    updatePending = false;
                    setBottomSheetVisible(true, true);
                }
            }
        }

    };

    /**
     * Toolbar items other than the route and search items, gathered in onPrepareOptionsMenu.
     * Message 23 hides them while the search field is expanded.
     */
    private ArrayList<MenuItem> cachedMenuItems = null;

    /**
     * Carries a multi-item play request to the background. itemIdArray holds the selected
     * collection ids, positions holds a random order of their indexes, queue holds the
     * ArrayPlayQueue that is already playing, and mediaIds holds the track ids once message 17 has
     * expanded them. For example, with ids {10, 20, 30} and order {2, 0, 1}, playItems plays the
     * tracks of 30, and message 17 then expands 10 and 20 and appends them.
     */
    static class MediaBatch {

        protected long[] itemIdArray = null;
        protected Uri uri = null;
        protected int[] positions = null;
        protected ArrayPlayQueue queue = null;
        protected ArrayList<Object> mediaIds = null;

        /**
         * mediaIds is left null. postPendingRequest and message 17 treat null as "still to expand"
         * and a filled list as "ready to append".
         */
        protected MediaBatch(long[] _playIds, Uri _uri, int[] _positions, ArrayPlayQueue mirror) {
            itemIdArray = _playIds;
            uri = _uri;
            positions = _positions;
            queue = mirror;
        }
    }

    /**
     * Positive button of the data-use prompts from checkDataUseForFlags and resolveThemeOverride.
     */
    public static class ConfirmFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            // The id is one of those isSpecialMenuItem lists, so if startSectionActivity opens a
            // screen for it, this activity is not finished.
            activity.onDrawerItemSelected(2131296674);
        }
    }

    /**
     * Shown for the skip-silence upgrade offer; its positive button starts the purchase of the
     * default product.
     */
    public static class RequestStorageDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
        }
    }

    /**
     * Request code 1115788051 sends the answer to the library-scan branch of
     * onRequestPermissionsResult.
     */
    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            // Requests the permission again. This dialog is shown only after a first denial for
            // which the system still offers a rationale.
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1115788051);
        }
    }

    /**
     * The new-playlist dialog from showNewPlaylistDialog; the typed name becomes the playlist.
     */
    public static class AddToPlaylistDialog2 extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            // Null when showNewPlaylistDialog received null ids. Message 9 then creates an empty
            // playlist and picks its message from that null.
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            String playlistName = getMainInputText();
            activity.createPlaylist(playlistName, itemIds);
        }
    }

    /**
     * The list of existing playlists. The positive button switches to the new-playlist dialog for
     * the same items, and a tap adds them to the chosen list.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            activity.showNewPlaylistDialog(itemIds);
        }

        @Override
        protected void onItemSelected(int position) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            String[] names = getItems();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
            // position indexes two parallel arrays that showAddToPlaylistDialog filled together,
            // so names[i] is the name of playlistIds[i].
            activity.addItemsToPlaylist(playlistIds[position].longValue(), names[position], itemIds);
        }
    }

    /**
     * Confirms removing a folder from the library. The work runs in message 21.
     */
    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            // -1 is the fallback when the argument is missing; message 21 receives it unchanged.
            long folderId = args.getLong("FolderId", -1L);
            // Posted with the flag set, as with the other database steps, so the deletes run off
            // the UI thread.
            activity.postMessage(21, Long.valueOf(folderId), true);
        }
    }

    /**
     * Password or code dialog for an AirPlay route. The typed text is checked against the route
     * that is selected at the time of submitting.
     */
    public static class AirPlayFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            String ipAddress = getMainInputText();
            activity.submitAirPlayCode(ipAddress);
        }

        @Override
        protected void onNegativeClick() {
            onCancelled();
        }

        /**
         * Back and the negative button both land here, and unselect returns the router to its
         * default route.
         */
        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                // The route is unselected so playback does not stay on a route that never finished
                // pairing.
                activity.mediaRouter.unselect(0);
            }
        }
    }

    /**
     * Receives page flips from the cover strip. Each flip finishes by moving the ArrayPlayQueue
     * position, which is how skipNext and skipPrevious reach the queue when the strip exists.
     */
    private DTSlidingQueueView.Listener slidingQueueListener = new DTSlidingQueueView.Listener() {

        // Only an ArrayPlayQueue has positions. Flips over any other queue change nothing.
        private void seekQueue(int position) {
            PlayQueue playQueue = (null != playerService ? playerService.getPlayQueue() : null);
            if (playQueue instanceof ArrayPlayQueue) {
                ((ArrayPlayQueue) playQueue).setPosition(position);
            }
        }

        @Override
        public void onPageForward(int nextPosition) {
            AppLog.debug(TAG, "onNextAnimationEnd: " + nextPosition);
            // A negative position means the flip ran past either end of the queue, so no seek
            // follows.
            if (nextPosition >= 0) {
                seekQueue(nextPosition);
            }
        }

        @Override
        public void onPageBackward(int prevPosition) {
            AppLog.debug(TAG, "onPreviousAnimationEnd: " + prevPosition);
            if (prevPosition >= 0) {
                seekQueue(prevPosition);
            }
        }

        // A tap on a cover shows or hides the rating row (see toggleRatingBar).
        @Override
        public void onSingleTap(int position) {
            AppLog.debug(TAG, "onAlbumClick: " + position);
            toggleRatingBar();
        }

        @Override
        public void onLongPress2(int position) {
            AppLog.debug(TAG, "onAlbumLongPress: " + position);
        }
    };

    /**
     * Supplies the cover strip. Without the service it reports an empty strip; a queue that is not
     * an ArrayPlayQueue shows as one cover holding the current item.
     */
    private DTSlidingQueueView.DataSource slidingQueueDataSource = new DTSlidingQueueView.DataSource() {

        // For a non-array queue the position is ignored and the current item is returned, matching
        // the count of 1 below.
        private PlayableItem itemAt(int position) {
            if (null == playerService) {
                return null;
            }

            PlayQueue playQueue = playerService.getPlayQueue();
            if (playQueue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) playQueue).getItem(position);
            }

            return playerService != null ? playerService.getCurrentItem() : null;
        }

        // 0 when disconnected, the queue length for an ArrayPlayQueue, and otherwise 1.
        @Override
        public int getCount() {
            if (null == playerService) {
                return 0;
            }

            PlayQueue playQueue = playerService.getPlayQueue();
            return (playQueue instanceof ArrayPlayQueue) ?
                    ((ArrayPlayQueue) playQueue).size() : 1;
        }

        // -1 when disconnected; a non-array queue always sits at index 0.
        @Override
        public int getCurrentIndex() {
            if (null == playerService) {
                return -1;
            }

            PlayQueue playQueue = playerService.getPlayQueue();
            return (playQueue instanceof ArrayPlayQueue) ?
                    ((ArrayPlayQueue) playQueue).getPosition() : 0;
        }

        // Returns only artwork that is already cached. A missing cover is returned as null, which
        // lets the strip draw its default cover, and a background load is started.
        @Override
        public DTSlidingQueueView.Cover getCover(int position) {
            PlayableItem mediaItem = itemAt(position);
            ArtworkCache.ArtworkDrawable artwork = null != mediaItem ?
                    ArtworkCache.getInstance().getCachedArtwork(mediaItem, 1) : null;
            if (null == artwork) {
                // load the artwork in the background and refresh the cover when done
                backgroundHandler.removeMessages(4);
                Message msg = backgroundHandler.obtainMessage(4);
                msg.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), mediaItem);
                // The position travels with the item. loadArtwork uses it to look the item up
                // again when the item is null.
                msg.arg1 = position;
                backgroundHandler.sendMessage(msg);
            }

            return artwork;
        }
    };

    /**
     * Registered in onResume and removed in onPause, so it fires only while this screen is in
     * front.
     */
    private DownloadService.DownloadListener downloadListener = new DownloadService.DownloadListener() {
        @Override
        public void onDownloadsChanged() {
            if (artworkLoader == null) {
                return;
            }
            Menu menu = artworkLoader.getMenu();
            // The manage-downloads drawer item is shown only while downloads are pending.
            menu.findItem(R.id.menu_item_manage_downloads).setVisible(DownloadService.getPendingCount() > 0);
        }
    };

    /**
     * With the drawer indicator showing, the button opens or closes the drawer. Otherwise it acts
     * as up: it pops a fragment if there is one, else leaves the screen through moveBackOrFinish.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled()) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    AppLog.error(TAG, "error popping stack", e);
                }
            } else {
                moveBackOrFinish();
            }
        }
    };

    private MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            // Routes published by a provider from the package named airplay.android are removed
            // from the router, so they never appear in the route picker.
            if ("airplay.android".equals(provider.getPackageName())) {
                router.removeProvider(provider.getProviderInstance());
            }
        }

        // Tells the provider kind from its component, then applies two checks in order: the radio
        // restriction, then the premium unlocks. Routes that pass are handed to handlePlayerTask,
        // and AirPlay routes are probed first.
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Context context = getApplicationContext();
            ComponentName component = route.getProvider().getComponentName();
            boolean isAirPlay = component.equals(new ComponentName(context, AirPlayRouteProvider.class));
            boolean isDlna = component.equals(new ComponentName(context, PlatinumRouteProvider.class));
            boolean isUpnp = component.equals(new ComponentName(context, AllPlayManager.class));
            boolean isFireTv = component.equals(new ComponentName(context, FireRouteProvider.class));
            // The cast provider's component class is not one of this app's providers, so it is
            // recognised by its class-name suffix instead of by equality.
            boolean isCast = component.getClassName().endsWith(".CastMediaRouteProviderService");
            // A radio queue is live audio, so only AirPlay, cast and routes that advertise the
            // live-audio category may play it.
            boolean isRadio = (playerService != null ? playerService.getPlayQueue() : null)
                    instanceof RadioTimeHelper.RadioPlayQueue;
            boolean blocked = false;
            // Any other route is refused: the router goes back to its default route and a centred
            // long toast explains.
            if (isRadio && !isAirPlay && !isCast && !route.supportsControlCategory("android.media.intent.category.LIVE_AUDIO")) {
                router.selectRoute(router.getDefaultRoute());
                Toast toast = Toast.makeText(context, 2131755165, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // && binds tighter than ||, so needsUnlock is (a casting-type route without the
            // casting unlock) or (a Fire TV route without the Fire TV unlock). On the default
            // route it is false.
            boolean needsUnlock = (isAirPlay || isCast || isDlna || isUpnp) && !PremiumUtils.isCastingUnlocked(context)
                    || isFireTv && !PremiumUtils.isFireTvUnlocked(context);
            // With separate unlocks, a cast route needs only its own unlock and a DLNA route is
            // never blocked. AirPlay and UPnP routes are blocked only when streaming is also not
            // unlocked. Any other route is blocked when needsUnlock is true, so a Fire TV route
            // without its unlock stays blocked. Example: an AirPlay route with streaming unlocked
            // but casting locked passes.
            if (App.separateUnlocks) {
                if (isCast) {
                    blocked = !PremiumUtils.isChromecastUnlocked(context);
                } else if (!isDlna && (!isAirPlay && !isUpnp || !PremiumUtils.isStreamingUnlocked(context))) {
                    blocked = needsUnlock;
                }
            } else {
                blocked = needsUnlock;
            }

            // A blocked route is undone before any prompt, so audio never reaches it. Fire TV and
            // cast open the store through showUpgradePrompt, and the other kinds start the store
            // directly.
            if (blocked) {
                router.selectRoute(router.getDefaultRoute());
                if (isFireTv) {
                    showUpgradePrompt("firetv");
                } else if (isCast) {
                    showUpgradePrompt("chromecast");
                } else {
                    Intent intent = new Intent(context, StoreActivity.class);
                    startActivity(intent);
                }
                return;
            }

            // Only AirPlay needs the probe and pairing steps; every other route is applied at
            // once.
            if (!isAirPlay) {
                handlePlayerTask(route);
                return;
            }

            AirPlayRouteProvider airPlayProvider = (AirPlayRouteProvider) route.getProvider().getProviderInstance();
            // An AirPlay route is probed first. It is selected immediately only if no password is
            // needed. Otherwise a saved password is tried, and the password dialog is shown when
            // none is saved or authentication reports that one is required. The callbacks run on
            // the main thread, where the router and the dialogs may be used.
            Futures.addCallback(airPlayProvider.probe(route), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (airPlayProvider.requiresPassword(route)) {
                        if (airPlayProvider.hasSavedPassword(route)) {
                            Futures.addCallback(airPlayProvider.authenticate(route), new FutureCallback<Void>() {
                                @Override
                                public void onSuccess(Void authResult) {
                                    handlePlayerTask(route);
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    if (e instanceof RTSPClient.AuthRequiredException) {
                                        requestAirPlayConnect(route, false);
                                    } else {
                                        AppLog.error(TAG, "t2 error", e);
                                        showAirPlayError(route, e);
                                    }
                                }
                            }, ContextCompat.getMainExecutor(getApplicationContext()));
                        } else {
                            requestAirPlayConnect(route, false);
                        }
                    } else {
                        handlePlayerTask(route);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    AppLog.error(TAG, "t1 error", e);
                    showAirPlayError(route, e);
                }
            }, ContextCompat.getMainExecutor(getApplicationContext()));
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {}

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {}

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {}

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {}
    };

    /**
     * Offered after a rewarded ad has loaded. Any button or a cancel marks the prompt as shown;
     * button index 1 plays the ad when it is loaded.
     */
    public static class RewardedAdDialog extends AlertDialogFragment {
        @Override
        protected void handleButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            // Marked before the choice is acted on, so the prompt is not offered again even when
            // the ad is missing.
            PremiumUtils.markRewardedAdPrompt(activity);

            if (which == 1) {
                if (null == activity.rewardedAd) {
                    return;
                }

                activity.rewardedAd.show();
            }
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                PremiumUtils.markRewardedAdPrompt(activity);
            }
        }
    }

    /**
     * Any button or a cancel marks the expired-reward prompt. Button 0 plays the ad, and button 1
     * asks for storage with the request code whose result starts a library scan.
     */
    public static class PermissionPromptFragment extends AlertDialogFragment {
        @Override
        protected void handleButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            PremiumUtils.markRewardExpiredPrompt(activity);

            if (which == 0) {
                if (activity.rewardedAd != null) {
                    activity.rewardedAd.show();
                }
            } else if (which == 1) {
                activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1115788051);
            }
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                PremiumUtils.markRewardExpiredPrompt(activity);
            }
        }
    }

    /**
     * Sends the user to the system list of battery-optimisation exemptions. handlePlayerTask shows
     * this dialog for remote routes on Android 6.0.
     */
    public static class BatteryOptimizationDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            ensureArguments();

            // Some devices have no screen for this settings action. The failure is logged, and
            // nothing else happens.
            try {
                activity.startActivity(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e) {
                AppLog.error(TAG, "error starting battery opt settings", e);
            }
        }

        @Override
        protected void onNegativeClick() {
            ensureArguments();
        }

        // remembers the "do not show again" choice
        private void ensureArguments() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The BatteryOptDoNotShow flag is written on either button, but only while the current
            // fragment can close. handlePlayerTask stops showing the dialog once the flag is set.
            if (!((BasePlayerActivity) activity).canCloseCurrentFragment()) {
                return;
            }

            AppPrefs.putBoolean(activity.getApplicationContext(),
                    "BatteryOptDoNotShow", true);
        }
    }

    /**
     * The search menu item. It is set in onCreateOptionsMenu only when the activity implements
     * SearchView.OnQueryTextListener and is null otherwise.
     */
    private MenuItem pendingMenuItem = null;
    /**
     * Drives everything that follows the sheet's drag: the status-bar tint, the content fade, the
     * overlay tint, the play/pause morph, and the drawer lock.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        // Null while the sheet is below the status-bar threshold. Otherwise it holds whether a
        // light status bar was on before crossing, so that crossing back can restore it.
        private Boolean nowPlayingFlag = null;
        // One-shot per collapse. It makes onPlayerMostlyExpanded run once per rise past 0.4, and
        // onCollapsed resets it.
        private boolean slideThresholdPassed = false;

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                onExpanded();
            } else if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                onCollapsed();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // Any drag ends an open contextual action mode, because its bar would sit over the
            // rising player.
            if (actionMode != null) {
                actionMode.finish();
            }

            applySlideOffset(slideOffset);
        }

        private void onExpanded() {
            // A fully open player locks the drawer closed, so edge swipes cannot open the
            // navigation behind it.
            if (null != drawerLayout) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }

            applySlideOffset(1f);
            syncNowPlaying();
        }

        private void onCollapsed() {
            if (null !=  drawerLayout) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            }

            // A collapsed player shows no position, so the pending tick is dropped.
            uiHandler.removeMessages(3);
            // The overlay is hidden and its alpha reset, so the next open starts from a clean
            // state rather than from a half-faded overlay.
            overlayView.setVisibility(View.GONE);
            overlayView.setAlpha(1f);
            slideThresholdPassed = false;

            applySlideOffset(0f);

            // Clears the tint that sliding put on the pause layer and makes the play layer visible
            // again for the mini bar.
            if (!hasBackdrop) {
                DrawableCompat.setTintList(backgroundLayers.getDrawable(0), null);
                backgroundLayers.getDrawable(1).setVisible(true, false);
            }

            syncNowPlaying();
        }

        // Applies metadata or state that arrived while updates were held back.
        private void syncNowPlaying() {
            if (currentMetadata != null || currentPlaybackState != null) {
                updateMetadataAndState(currentMetadata, currentPlaybackState);
            }
        }

        // On Lollipop and later, crossing the threshold 1 - inset / root height darkens the status
        // bar. Example: an inset of 72 px in a 1800 px root gives 0.96, so above 0.96 message 22
        // sets half-black (alpha 0x80) and turns off a light status bar; back below it, colour 0
        // is posted and the light bar is restored.
        private void applySlideOffset(float slideOffset) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (slideOffset < 1 - (float) systemTopInset / rootView.getHeight()) {
                    // Going back below the threshold happens once per crossing, because
                    // nowPlayingFlag is set to null here.
                    if (nowPlayingFlag != null) {
                        if (nowPlayingFlag) {
                            enableLightStatusBar();
                        }
                        nowPlayingFlag = null;
                        postMessage(22, 0, false);
                    }
                } else {
                    if (nowPlayingFlag == null) {
                        // The light-status-bar state is saved before it is turned off, so the
                        // return path restores exactly what was there.
                        nowPlayingFlag = isLightStatusBar();
                        if (nowPlayingFlag) {
                            disableLightStatusBar();
                        }
                        postMessage(22, Color.argb(0x80, 0, 0, 0), false);
                    }
                }
            }

            // The threshold of 0.4 refreshes the now-playing views before the sheet is mostly in
            // view; it fires once until the next collapse.
            if (!slideThresholdPassed && slideOffset > .4f) {
                slideThresholdPassed = true;
                onPlayerMostlyExpanded();
            }

            float hiddenOffset = 1f - slideOffset;

            // Content fades to 40% as the sheet rises: offset 0.5 gives 0.7 and offset 1 gives
            // 0.4. The scrim uses the same value on a 0-255 scale, so 0.4 becomes 102.
            float alpha = 1 - .6f * slideOffset;
            if (contentView != null && scrimDrawable != null) {
                scrimDrawable.setAlpha((int) (alpha * 255));
            }
            appBarLayout.setAlpha(alpha);
            contentView.setAlpha(alpha);
            // The cover strip never drops below 3% opacity, even when the sheet is collapsed.
            slidingQueueView.setAlpha(Math.max(slideOffset, .03f));

            // The overlay's alpha follows the drag. Without a backdrop, the pause layer goes from
            // white at 0 to black at 1, and the overlay background fades from opaque to clear.
            if (isOverlayVisible()) {
                overlayView.setAlpha(slideOffset);
                if (!hasBackdrop) {
                    int color = (int) argbEvaluator.evaluate(slideOffset, Color.WHITE, Color.BLACK);
                    DrawableCompat.setTint(backgroundLayers.getDrawable(0), color);
                    // Example: offset 0.25 gives round(0.75 × 255) = 191.
                    int alpha2 = Math.round((1f - slideOffset) * 255);
                    overlayBackground.setAlpha(alpha2);
                }
            }

            // The play/pause morph follows the raw slide offset in the range 0 to 1.
            playStateDrawable.setProgress(slideOffset);

            titleView.setAlpha(hiddenOffset);
            artistView.setAlpha(hiddenOffset);

            // A hidden layer pair means a non-array queue. The mini play icon then disappears only
            // when the sheet is fully open, matching onQueueChanged.
            if (!backgroundLayers.isVisible()) {
                playStateIcon.setVisibility(slideOffset == 1f ? View.INVISIBLE : View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) altAnchorView.getLayoutParams();
                // The mini bar moves down by up to the status-bar inset, so at full expansion it
                // sits below the status bar. Example: inset 72 at offset 0.5 gives 36 px.
                float curY = (int) (systemTopInset * slideOffset);
                if (altAnchorView.getTranslationY() != curY) {
                    altAnchorView.setTranslationY(curY);
                }
            }
        }
    };

    /**
     * Colour drawable whose bottom edge is clamped to maxHeight. Whatever the size of the view it
     * backs, only the top strip as tall as the status bar is filled.
     */
    static class BoundedColorDrawable extends ColorDrawable {
        private int maxHeight = 0;

        public BoundedColorDrawable(int color) {
            super(color);
        }

        /**
         * Set from the top system inset in onCreate's inset listener. Before that it is 0, so the
         * drawable is clamped to no height.
         */
        public void setMaxHeight(int height) {
            maxHeight = height;
        }

        /**
         * Example: bounds from 0 to 300 with maxHeight 72 become 0 to 72, so the colour never
         * spreads over the toolbar.
         */
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }

    public static class GoogleSignInDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Intent intent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            // Request code 1025; onActivityResult refreshes the drawer header and thanks the user
            // on success.
            activity.startActivityForResult(intent, 1025);
        }
    }

    /**
     * Built in onCreate only when isAdSupported returns true. The route action provider, the
     * MediaRouteButton in the sheet, and onStart's router callback all share it.
     */
    private MediaRouteSelector mediaRouteSelector;

    private boolean isResumed = false;
    private TextView titleOnlyView = null;
    private TextView artistOnlyView = null;
    private TextView albumView = null;
    private RepeatingImageButton nextButton3 = null;
    private ImageView skipSilenceIcon = null;
    private android.app.Dialog batteryOptDialog = null;

    /**
     * Has the same positive action as ConfirmFragment.
     */
    public static class ConfirmMenuActionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.onDrawerItemSelected(2131296674);
        }
    }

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
     * Has the same behaviour as DeleteConfirmDialog, the one showDeleteDialog uses.
     */
    public static class DeleteDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            boolean deleteFromCloud = isCheckboxChecked();
            // Remembered so the next delete dialog opens with the checkbox as the user left it.
            AppPrefs.putBoolean(context, "DeleteFromCloud", deleteFromCloud);
            DeleteInfo info = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            info.deleteFromCloud = deleteFromCloud;
            activity.confirmDelete(info);
        }
    }

    public static class FolderActionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.postMessage(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }
    }

    /**
     * Speed picker. Each user move of its bar sends SetSpeed at once. The positive button buys the
     * upgrade and is labelled only for users without full access.
     */
    public static class PlaybackSpeedDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            // Users with full access get no positive text set, so this purchase is only offered to
            // the others.
            activity.purchaseProduct(PremiumUtils.UPGRADE_PRODUCT);
        }

        @Override
        protected void onSeekBarProgressChanged(int progress, boolean fromUser) {
            // Only user moves change the speed. The initial progress set when the dialog opens
            // sends nothing.
            if (!fromUser) {
                return;
            }
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null && activity.mediaController != null) {
                Bundle bundle = new Bundle();
                bundle.putFloat("Speed", toSpeed(progress));
                // The session command takes the speed as a float under Speed; toSpeed(5) gives
                // 1.0x.
                activity.mediaController.sendCommand("SetSpeed", bundle, null);
            }
        }

        @Override
        protected String formatProgress(int progress) {
            return String.format("%.1fx", Float.valueOf(toSpeed(progress)));
        }

        // seek bar steps of 0.1x starting at 0.5x
        private float toSpeed(int progress) {
            return progress / 10.0F + 0.5F;
        }
    }

    public static class TextEntryDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.submitAirPlayCode(getMainInputText());
        }

        @Override
        protected void onNegativeClick() {
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.mediaRouter.unselect(0);
            }
        }
    }

    /**
     * Session callback registered on connect. It keeps the shuffle icon, the repeat icon and the
     * queue in step with changes made elsewhere, for example from the notification.
     */
    private MediaControllerCompat.Callback sessionCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onShuffleModeChanged(final int shuffleMode) {
            // Only mode 1, SHUFFLE_MODE_ALL, lights the icon; NONE (0) and GROUP (2) show it off.
            // favoriteIcon and shuffleButton are looked up by the same view id.
            boolean newFavoritesState = (shuffleMode == 1);
            updateFavoriteIcon(newFavoritesState);
        }

        @Override
        public void onSessionEvent(final String event, Bundle args) {
            Logger.debug("BasePlayerActivity", "onSessionEvent: " + event);
            // playQueue is null until the service is connected. onQueueChanged receives that null
            // in that case.
            PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;

            // A custom event from the service when it replaces its queue.
            if ("PlayQueueChanged".equals(event)) {
                BasePlayerActivity.this.onQueueChanged(playQueue);
            } else if ("PermissionRequest".equals(event)) {
                // Request code 1115788050, whose granted result resumes playback.
                requestStorageAccess(1115788050);
            }
        }

        @Override
        public void onRepeatModeChanged(final int repeatMode) {
            // The level is clamped to 0-2 in setRepeatLevel.
            setRepeatLevel(repeatMode);
        }
    };

    /**
     * A position chosen by dragging that has not been seeked to yet, or -1 for none. While it is
     * set, updatePosition shows it in place of the session's position.
     */
    private long pendingPosition = -1;
    /**
     * True during a drag. It stops updatePosition from moving the bar under the finger and stops
     * updateMetadataAndState from scheduling ticks.
     */
    private boolean seekTracking = false;
    /**
     * Seeks while the user drags, at most once every 250 ms. The last throttled position is sent
     * when the finger lifts.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // 0 at the start of each drag, so the first move seeks immediately.
        private long lastSeekTime = 0;
        private boolean seekPending = false;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStartTrackingTouch");
            lastSeekTime = 0;
            seekTracking = true;
            seekPending = false;
            pendingPosition = -1;
            // Ticks stop during the drag; onStopTrackingTouch restarts them.
            uiHandler.removeMessages(3);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress from updatePosition arrives with fromUser false and is ignored
            // here.
            if (fromUser && mediaController != null && transportControls != null) {
                Logger.debug("BasePlayerActivity", "onProgressChanged: " + progress);
                long duration = mediaController.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                // The duration is multiplied before dividing, so no precision is lost. Example:
                // 200000 ms at progress 250 gives 50000 ms.
                long position = (duration * progress) / 1000L;
                pendingPosition = position;
                updatePosition();
                long now = SystemClock.elapsedRealtime();
                // Example: moves at 0, 100 and 300 ms after the first seek are handled as seek,
                // pending, seek. The move at 100 only updates the text.
                if (now - lastSeekTime > 250) {
                    lastSeekTime = now;
                    transportControls.seekTo(position);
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
            // The final seek is needed only when a throttled move is still waiting. If the last
            // move itself seeked, pendingPosition is already -1.
            if (seekPending && pendingPosition != -1) {
                transportControls.seekTo(pendingPosition);
            }
            seekTracking = false;
            // Restarts the position tick. The pending position is cleared afterwards, so this
            // refresh still shows the chosen spot.
            schedulePositionUpdate();
            pendingPosition = -1;
        }
    };
    /**
     * One listener for every child of the control and menu panels, chosen by view id. Nothing
     * happens before the session is connected.
     */
    private View.OnClickListener controlsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mediaController == null || transportControls == null) {
                Logger.error("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }
            Context context = getApplicationContext();

            switch (view.getId()) {
                // The mini player's button: on the expanded sheet this tap toggles the queue
                // overlay instead of pausing. Otherwise it plays or pauses.
                case 2131296694:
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
                    // The reverse of toSpeed: speed 1.0 gives 10 × 1.0 - 5 = 5, and 2.0 gives 15,
                    // the value passed as the second seek-bar option.
                    int speedProgress = (int) (10 * PlaybackStates.getSpeed(mediaController.getPlaybackState())) - 5;
                    boolean hasAllFeatures = PremiumUtils.hasFullAccess(context);
                    AlertDialogFragment dialogFragment = new PlaybackSpeedDialog()
                            .setSeekBarOptions(hasAllFeatures ? 2131492946 : 2131492955,
                                    15, speedProgress).setTitleId(2131755602);
                    // Without full access, the positive button becomes the upgrade offer;
                    // PlaybackSpeedDialog's onPositiveClick buys it.
                    if (!hasAllFeatures) {
                        dialogFragment.setPositiveTextId(2131755846);
                    }
                    dialogFragment.show(getSupportFragmentManager(), "PlaybackSpeedDialog");
                    break;
                case 2131296364:
                    startActivity(new Intent(context, EqualizerActivity.class));
                    break;
                case 2131296365:
                    // The session decides what toggling means; the icon follows later session
                    // updates.
                    mediaController.sendCommand("ToggleFavorite", null, null);
                    break;
                case 2131296372:
                    // Radio streams share their page link as text. Other items share their file,
                    // and an item without a file path gets a toast instead.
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
                            msg.setGravity(Gravity.BOTTOM, 0, view.getHeight());
                            msg.show();
                        }
                    } else {
                        // The file must be readable by the receiving app. setReadable covers the
                        // plain file URI used before Android 7.0.
                        String filePath = mediaItem.getFilePath();
                        if (filePath != null) {
                            File shareFile = new File(filePath);
                            //noinspection ResultOfMethodCallIgnored
                            shareFile.setReadable(true, false);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            Uri shareUri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // The authority must match a FileProvider declared as the package
                                // name followed by .provider.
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

        public void playPause() {
            PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            // Only STATE_PLAYING pauses. Buffering, paused and every other state send play.
            if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                transportControls.pause();
            } else {
                transportControls.play();
            }
        }

        // When a sliding queue view exists, the skip goes through it so its animation stays in
        // step with playback. Without it, or on its last cover (repeat all wraps to the first),
        // the transport controls skip directly.
        public void skipNext() {
            // Example: with 5 covers at index 3, the strip animates to index 4. At index 4,
            // skipToNext goes to the session directly.
            if (slidingQueueView != null && slidingQueueDataSource.getCurrentIndex() < slidingQueueDataSource.getCount() - 1) {
                slidingQueueView.showNext();
            } else {
                transportControls.skipToNext();
            }
        }

        public void skipPrevious() {
            // within the first 5 seconds of the item, step back in the queue view
            if (slidingQueueView != null) {
                PlaybackStateCompat playbackState = mediaController.getPlaybackState();
                // A missing state counts as the start of the item, so the strip steps back.
                if (playbackState == null || PlaybackStates.getPosition(playbackState) < 5000) {
                    slidingQueueView.showPrevious();
                    return;
                }
            }
            transportControls.skipToPrevious();
        }

        public void replay10() {
            mediaController.sendCommand("Replay10", null, null);
        }

        public void forward30() {
            mediaController.sendCommand("Forward30", null, null);
        }

        public void toggleShuffle() {
            mediaController.sendCommand("ToggleShuffle", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // The service answers with the new shuffle state under flag; a missing key
                    // counts as off.
                    boolean shuffleEnabled = resultData.getBoolean("flag", false);
                    updateFavoriteIcon(shuffleEnabled);
                }
            });
        }

        public void toggleRepeat() {
            mediaController.sendCommand("ToggleRepeat", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // A reply without repeat_mode leaves the icon alone.
                    if (!resultData.containsKey("repeat_mode")) {
                        return;
                    }
                    int repeatMode = resultData.getInt("repeat_mode", PlaybackStateCompat.REPEAT_MODE_NONE);
                    setRepeatLevel(repeatMode);
                }
            });
        }

        public void toggleSkipSilence() {
            // Without full access the command is never sent. The upgrade offer is shown instead.
            if (!PremiumUtils.hasFullAccess(getApplicationContext())) {
                AlertDialogFragment dialogFragment = new RequestStorageDialog();
                dialogFragment.setMessageId(2131755766).setPositiveTextId(2131755846).setNegativeTextId(
                        2131755158);
                dialogFragment.show(getSupportFragmentManager(), "SkipSilenceUpgradeDialog");
            } else {
                mediaController.sendCommand("ToggleSkipSilence", null, new ResultReceiver(uiHandler) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        boolean skipSilenceEnabled = resultData.getBoolean("SkipSilence", false);
                        // The icon shows the state the service reports, and a notice appears only
                        // when the feature was turned on.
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
     * Press-and-hold seeking on the previous and next buttons. They share view ids with the click
     * cases, so a tap skips and a hold seeks. onRepeat starts with a repeatCount of 0, which
     * records the start position, and later calls seek by an offset that grows with the hold time.
     */
    private RepeatingImageButton.OnRepeatListener repeatListener = new RepeatingImageButton.OnRepeatListener() {
        // Offset of the last seek, or -1 once an end has been reached; after that the rest of the
        // hold does nothing.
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
                startPosition = PlaybackStates.getPosition(mediaController.getPlaybackState());
                lastStepMs = 0;
                return;
            } else if (lastStepMs == -1) {
                return;
            }
            long accelerationMs;
            // Held under 5 s, the offset is 10 × the hold time, so 2000 ms gives 20000. After that
            // it grows at 40 × the extra time: 7000 ms gives 50000 + 2000 × 40 = 130000.
            if (howLongMs < 5000) {
                accelerationMs = howLongMs * 10;
            } else {
                accelerationMs = 50000 + (howLongMs - 5000) * 40;
            }
            // The target position is clamped at the start of the track.
            long pos = Math.max(0, startPosition - accelerationMs);
            // A seek is sent only when the offset has grown by more than 250 ms since the last
            // one, or when repeatCount is negative.
            if (accelerationMs - lastStepMs > 250 || repeatCount < 0) {
                // A seek to 0 marks the end of this hold, so later repeats stop.
                lastStepMs = (pos != 0 ? accelerationMs : -1);
                transportControls.seekTo(pos);
            }
        }

        private void fastForward(int repeatCount, long howLongMs) {
            if (repeatCount == 0) {
                startPosition = PlaybackStates.getPosition(mediaController.getPlaybackState());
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
            // The forward target is not clamped. Instead, reaching the duration stops the hold
            // without seeking.
            long pos = startPosition + accelerationMs;
            long duration = mediaController.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if (pos >= duration) {
                lastStepMs = -1;
            } else if (accelerationMs - lastStepMs > 250 || repeatCount < 0) {
                transportControls.seekTo(pos);
                lastStepMs = accelerationMs;
            }
        }
    };
    /**
     * Holds itemIds[0] from onMediaCommand's set_ringtone path while the write-settings screen is
     * open, request 1027. onActivityResult uses it and clears it.
     */
    private Long pendingFolderId = null;
    /**
     * The deletion waiting for folder access while the document-tree picker is open, request 1024.
     */
    private DeleteInfo deleteInfo = null;
    private PlayableItem menuMediaItem = null;
    private View.OnClickListener playerMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BasePlayerActivity activity = BasePlayerActivity.this;
            // The player menu acts on the current item. With nothing playing, the tap does
            // nothing.
            activity.menuMediaItem = activity.playerService != null ? activity.playerService.getCurrentItem() : null;
            if (activity.menuMediaItem == null) {
                return;
            }
            MenuBottomSheetFragment menu = MenuBottomSheetFragment.newGridInstance(2131558420,
                    view.getContext().getApplicationContext().getResources().getInteger(2131361802));
            // Items that work on library rows are removed when the item is not from the
            // NGMediaStore domain. A library item without a file path loses only one of them.
            if (!(menuMediaItem.getDomain() instanceof NGMediaStore.Domain)) {
                menu.addRemovedItem(2131296590);
                menu.addRemovedItem(2131296569);
                menu.addRemovedItem(2131296568);
                menu.addRemovedItem(2131296564);
                menu.addRemovedItem(2131296573);
            } else if (menuMediaItem.getFilePath() == null) {
                menu.addRemovedItem(2131296590);
            }
            // The save-queue item posts message 19 with the play queue, which only handles an
            // ArrayPlayQueue.
            if (!((playerService != null ? playerService.getPlayQueue() : null) instanceof ArrayPlayQueue)) {
                menu.addRemovedItem(2131296588);
            }
            // The sound item opens showSoundPopupMenu, which configures SuperSoundProcessor.
            if (!SuperSoundProcessor.isLoaded()) {
                menu.addRemovedItem(2131296595);
            }
            // Showing after the state is saved throws; the menu is then skipped and the error
            // logged.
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
            // The rating is truncated, so 3.5 stars sends 3. A value below 1, such as clearing the
            // bar, sends an unrated 5-star rating.
            RatingCompat newRating = stars >= 1 && stars <= 5 ? RatingCompat.newStarRating(5, stars) : RatingCompat.newUnratedRating(5);
            transportControls.setRating(newRating);
        }
    };
    private LicenseCheckerCallback licenseCallback = new LicenseCheckerCallback() {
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
            // Reason 291 is ignored. For any other refusal, the error dialog appears only once
            // more than a day has passed since the first run (86,400,000 ms).
            if (reason != 291) {
                // The check runs on the license library's callback; message 24 shows the dialog.
                long firstRunTime = PackageUtils.getFirstRunTime(BasePlayerActivity.this.getApplicationContext());
                // only after one day
                if (System.currentTimeMillis() - firstRunTime > 86400000L) {
                    BasePlayerActivity.this.postMessage(24, null, false);
                }
            }
        }
    };
    private AdListener adListener = new AdListener() {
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
            // The open time is stored under this screen class's own key. shouldShowTutorial
            // compares it with one day to decide whether to load the next interstitial.
            AppPrefs.putLong(BasePlayerActivity.this.getApplicationContext(), BasePlayerActivity.this.getInterstitialKey(),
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
     * Routing goes with isAdSupported. onCreateOptionsMenu removes the route item when this
     * returns false.
     */
    protected boolean isRoutingEnabled() {
        return isAdSupported();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();

        // A subclass reacts to its floating button through onPostSetup.
        floatingButton = (FloatingActionButton) findViewById(2131296488);
        if (floatingButton != null) {
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasePlayerActivity.this.onPostSetup();
                }
            });
        }
        rootView = findViewById(2131296557);
        isForeground = TextMeasure.getWidth(rootView) > 0;
        // Registered here, so onBackStackChanged runs for every push and pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The layout draws behind the navigation bar; the inset listener then gives the insets
            // back as margins and padding.
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // The first view found receives the inset listener; the second id is a fallback for
            // layouts without the first.
            View backgroundView = findViewById(2131296665);
            if (backgroundView == null) {
                backgroundView = findViewById(2131296730);
            }
            // Without a view to pad, the window's status-bar colour is used and no scrim is made.
            if (backgroundView == null) {
                setStatusBarColor2(getPrimaryDarkColor());
            } else {
                scrimDrawable = new BoundedColorDrawable(getPrimaryDarkColor());
                backgroundView.setOnApplyWindowInsetsListener(
                        new View.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                                // Runs on every inset dispatch. It applies the top inset to the
                                // app bar or the scrim, and the left, right and bottom insets as
                                // margins on this view.
                                if (insets.hasSystemWindowInsets()) {
                                    int insetLeft = insets.getSystemWindowInsetLeft();
                                    int insetRight = insets.getSystemWindowInsetRight();
                                    int insetTop = insets.getSystemWindowInsetTop();
                                    int insetBottom = insets.getSystemWindowInsetBottom();

                                    // The scrim fills only the status-bar strip; see
                                    // BoundedColorDrawable.
                                    scrimDrawable.setMaxHeight(insetTop);
                                    // An app bar that fits system windows receives only the top
                                    // inset and pads itself. Otherwise the activity pads the app
                                    // bar and paints the scrim behind the status bar.
                                    if (appBarLayout.getFitsSystemWindows()) {
                                        // appbar fitsSystemWindows, just pass it through
                                        appBarLayout.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0,
                                                insetTop, 0, 0));
                                    } else {
                                        // appbar does not FitSystemWindows, move the contents down and set the background color
                                        appBarLayout.setPadding(0, insetTop, 0, 0);
                                        if (contentView != null) {
                                            TextMeasure.setHeight(contentView, insetTop);
                                            contentView.setBackground(scrimDrawable);
                                        } else {
                                            appBarLayout.setBackground(scrimDrawable);
                                        }
                                    }
                                    layoutMode = insetRight;
                                    // Stored for applySlideOffset's threshold and the mini bar's
                                    // shift, and for the content padding of fullscreen screens.
                                    systemTopInset = insetTop;
                                    // Fullscreen screens pad their content by the action bar
                                    // height plus this inset.
                                    updateContentInset();

                                    // The drawer only needs the top inset.
                                    if (artworkLoader != null) {
                                        artworkLoader.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0,
                                                insetTop, 0, 0));
                                    }

                                    // The overlay is padded only while its top padding is still 0,
                                    // so repeated dispatches do not add the inset twice. Its
                                    // height grows by the same amount, so the content area keeps
                                    // its size.
                                    if (BasePlayerActivity.this.overlayView != null &&
                                            BasePlayerActivity.this.overlayView.getPaddingTop() == 0) {
                                        BasePlayerActivity.this.overlayView.setPadding(0, insetTop, 0,
                                                0);
                                        TextMeasure.setHeight(BasePlayerActivity.this.overlayView,
                                                TextMeasure.getHeight(BasePlayerActivity.this.overlayView) + insetTop);
                                    }

                                    ViewGroup.MarginLayoutParams mlp =
                                            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                                    // Layout params are set again only when a margin has changed,
                                    // which avoids a layout pass on every dispatch.
                                    if (mlp.leftMargin != insetLeft || mlp.rightMargin != insetRight ||
                                            mlp.bottomMargin != insetBottom) {
                                        mlp.leftMargin = insetLeft;
                                        mlp.rightMargin = insetRight;
                                        mlp.bottomMargin = insetBottom;
                                        v.setLayoutParams(mlp);
                                    }
                                    // Consumed, so child views do not apply the same insets a
                                    // second time.
                                    return insets.consumeSystemWindowInsets();
                                }
                                return insets;
                            }
                        });
                // Asks for a dispatch now rather than waiting for the next layout.
                backgroundView.requestApplyInsets();
            }
        }

        // The route picker lists routes that support any of these categories: the cast app, live
        // audio, live video or remote playback.
        if (this.isAdSupported()) {
            mediaRouter = MediaRouter.getInstance(this);
            mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("CAST_APP_ID"))
                    .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                    .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                    .build();
        }

        // Only the free build checks its license. Checking itself is started by initAds.
        if (App.isFreeBuild) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Settings.Secure.ANDROID_ID can be null, so a device id from PackageUtils is used in
            // its place.
            if (androidId == null) {
                androidId = PackageUtils.getDeviceId(context);
            }
            adController = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(PremiumUtils.ENCRYPTION_KEY, getPackageName(), androidId)),
                    PremiumUtils.PUBLIC_KEY);
        }

        // Passing 0 for both animations opens the screen with no transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Static, so the storage prompt from onResume appears at most once per process.
     */
    private static boolean storagePermissionRequested;
    protected static String cloudPlaylistsPromptedPref = "CloudPlaylistsPrompted";
    /**
     * The result of the previous storage check in onResume or onRequestPermissionsResult. A change
     * from -1 (PERMISSION_DENIED) to granted triggers a rescan.
     */
    private Integer lastPermissionResult = null;
    /**
     * True between onPause and onResume. shouldDeferUpdate returns it to hold back player updates.
     */
    private boolean isPaused = false;
    private boolean preferenceEnabled = false;
    private NavigationView navigationView = null;
    private TextView miniTitleText = null;
    private ImageView toggleIcon = null;
    /**
     * Interstitial ad created and loaded in onPostCreate when shouldShowTutorial allows it.
     */
    private InterstitialAd tapTargetView = null;

    public static class ItemActionFragment extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity == null) return;
            // Message 26 renames the item through MediaLookup.renameItem.
            activity.postMessage2(26,
                    new ItemInfo((Uri) getParcelable("uri"), getLong2("itemId", -1L), getMainInputText()));
        }

    }

    /**
     * Payload of message 26: the content uri, the item id and the new name.
     */
    static class ItemInfo {
        protected Uri uri;
        protected long itemId;
        protected String name;

        public ItemInfo(Uri uri, long itemId, String name) {
            this.uri = uri;
            this.itemId = itemId;
            this.name = name;
        }
    }

    public static class DeleteConfirmDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;

            // save state for next time
            Context appContext = activity.getApplicationContext();
            boolean deleteFromCloud = isCheckboxChecked();
            AppPrefs.putBoolean(appContext, "DeleteFromCloud", deleteFromCloud);

            // Carries the request that showDeleteDialog built. The checkbox answer is copied in
            // before confirmDelete sends it to the background.
            DeleteInfo deleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDelete(deleteInfo);
        }
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The sheet views are created before the drawer, so initNavigation and later menu code
        // find them in place.
        initViews();
        initNavigation();
        Context appContext = getApplicationContext();
        // The ad unit id comes from a string resource that differs for RadioActivity and
        // PodcastEpisodesActivity.
        if (shouldShowTutorial(appContext)) {
            int titleRes = 2131755054;
            if (this instanceof RadioActivity) {
                titleRes = 2131755053;
            } else if (this instanceof PodcastEpisodesActivity) {
                titleRes = 2131755055;
            }
            // The ad is only loaded here. adListener records the time it was opened.
            tapTargetView = new InterstitialAd(this);
            tapTargetView.setAdUnitId(appContext.getString(titleRes));
            tapTargetView.setAdListener(adListener);
            tapTargetView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (hasNowPlayingBar()) {
            ensureMediaRouter();
            MediaRouter mediaRouter = this.mediaRouter;
            if (mediaRouter != null) {
                // The callback is active only between onStart and onStop, so route changes are not
                // processed while the screen is hidden.
                mediaRouter.addCallback(mediaRouteSelector, routerCallback, 4);
                // updateSelectedRoute returns the current route that matches the selector.
                // setPlayerTask sends it to the service, or parks it when the service is not
                // connected.
                setPlayerTask(this.mediaRouter.updateSelectedRoute(mediaRouteSelector));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasNowPlayingBar()) {
            // No position ticks while the screen is stopped.
            uiHandler.removeMessages(3);
            MediaRouter mediaRouter = this.mediaRouter;
            if (mediaRouter != null) {
                mediaRouter.removeCallback(routerCallback);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the old intent, so getQueueFromIntent in message 15 reads the new one.
        setIntent(intent);
        Logger.debug("BasePlayerActivity", "onNewIntent: " + intent);
        // Message 15 turns a view or voice-search intent into a queue.
        postMessage(15);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // The drawer's downloads item is not updated while paused.
        DownloadService.removeListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Paired with the removal in onPause.
        DownloadService.addListener(downloadListener);
        // Applies the session's present state. Updates that arrived while paused were only stored.
        refreshViews();
        Context appContext = getApplicationContext();
        preferenceEnabled = SettingsUtils.isAnyCloudLinked(appContext);
        if (artistOnlyView != null && PremiumUtils.isPremium(appContext)) {
            ((ViewGroup) artistOnlyView.getParent()).removeView(artistOnlyView);
            ViewUtils.setBottomPadding(navigationView.findViewById(com.zendesk.sdk.R.id.design_navigation_view), 0);
            artistOnlyView = null;
        }
        ImageView toggleIcon = this.toggleIcon;
        if (toggleIcon != null) {
            toggleIcon.setImageLevel(SettingsUtils.isEqEnabled(appContext) ? 1 : 0);
        }
        if (hasNowPlayingBar()) {
            // Observing again on every resume adds nothing when the observer is already attached
            // for this owner.
            MediaSessionConnection.Companion.obtain(this).getConnected().observe(this, connectionObserver);
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        // The action is reset to MAIN, so a later resume of the same intent does not open the
        // sheet again.
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            intent.setAction("android.intent.action.MAIN");
            MediaControllerCompat controller = mediaController;
            if (controller == null) {
                // handled once the media controller is connected
                pendingAction = action;
            } else if (controller.getMetadata() != null) {
                // Shows the sheet at once and opens the overlay. For UP_NEXT with an
                // ArrayPlayQueue, showPlayQueue also expands the sheet with the overlay on it.
                setBottomSheetVisible(true, false);
                setOverlayVisible(true, false);
                showPlayQueue("com.valreVel.cloudPlayer.UP_NEXT".equals(action)
                        && playerService.getPlayQueue() instanceof ArrayPlayQueue, false);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionResult = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            // A result other than 0 (PERMISSION_GRANTED) means storage is not granted.
            if (permissionResult != 0) {
                // ask at most once per process, and not after the user has denied it
                if (!AppPrefs.getBoolean(appContext, "StoragePermissionDenied", false)
                        && getSupportFragmentManager().findFragmentByTag("PermissionRequestDialog") == null && !storagePermissionRequested) {
                    // The flag is set before asking, so a resume during the system dialog does not
                    // ask twice.
                    storagePermissionRequested = true;
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1115788051);
                }
            } else {
                onStoragePermissionGranted();
                Integer previousResult = lastPermissionResult;
                // the permission was denied at the previous check
                if (previousResult != null && previousResult.intValue() == -1) {
                    // Storage has just become granted after a denial, so the library is rescanned
                    // to pick up local files.
                    MediaLibraryService.Companion.requestScan(appContext, true);
                }
            }
            lastPermissionResult = permissionResult;
        } else {
            onStoragePermissionGranted();
        }
        // Onboarding has priority. The upgrade prompts run only in the free build, only without
        // premium, and only when not suppressed.
        if (needsOnboarding(appContext)) {
            showOnboarding(false);
        } else if (App.isFreeBuild && !App.suppressUpgradePrompts && !PremiumUtils.isPremium(appContext)) {
            if (PremiumUtils.isUpgradeDue(appContext)) {
                showUpgradeDialog(false);
            } else if (PremiumUtils.isUpgradeReminderDue(appContext)) {
                showUpgradeDialog(true);
            }
        }
        // The launcher shortcuts are rebuilt 1 s after resuming, through message 28.
        postMessage(28, 1000L);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Context appContext = getApplicationContext();
        // Paid builds check the trial first. Each prompt returns, so a resume shows at most one of
        // these dialogs.
        if (!App.isFreeBuild) {
            if (!PremiumUtils.isPremium(appContext) && PremiumUtils.isTrialExpired(appContext)
                    && !TrialExpiredDialog.isTrialExpiredShown(appContext)) {
                AlertDialogFragment dialog = new TrialExpiredDialog();
                // Not cancellable: the user must pick a button, and TrialExpiredDialog records it
                // as shown.
                dialog.setCancelable(false);
                dialog.setTitleId(2131755818).setMessageId(2131755816).setPositiveTextId(2131755846).setNegativeTextId(2131755303);
                dialog.show(getSupportFragmentManager(), "TrialExpiredDialog");
                return;
            }
            // The prompt is marked as shown as soon as this returns true; see
            // shouldPromptCloudPlaylists.
            if (shouldPromptCloudPlaylists(appContext)) {
                AlertDialogFragment dialog = new GoogleSignInDialog();
                dialog.setTitleId(2131755180).setMessageId(2131755179).setPositiveTextId(2131755302).setNegativeTextId(2131755158);
                dialog.show(getSupportFragmentManager(), "CloudPlaylistsDialog");
                return;
            }
        }
        // The rating prompt comes last and is the only one the free build reaches here.
        if (shouldPromptRateApp(appContext)) {
            RateAppDialog.show2(getSupportFragmentManager());
        }
    }

    // true only once, for a user who is not signed in
    private boolean shouldPromptCloudPlaylists(Context context) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            return false;
        }
        if (AppPrefs.getBoolean(context, cloudPlaylistsPromptedPref, false)) {
            return false;
        }
        // Marked before the dialog appears, so even a dismissed prompt is not shown again.
        AppPrefs.putBoolean(context, cloudPlaylistsPromptedPref, true);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Before Lollipop there is no inset listener, so the content padding is set here after a
        // restore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            updateContentInset();
        }
    }

    // waits a day after an upgrade, or a week after install, and asks only once
    private boolean shouldPromptRateApp(Context context) {
        // An open rating dialog, for example one restored after rotation, blocks a second one.
        if (getSupportFragmentManager().findFragmentByTag("RateAppDialog") != null) {
            return false;
        }
        // A stored upgrade time takes precedence over the install time. Example: an upgrade 12
        // hours ago returns false even for an old install.
        if (AppPrefs.hasPref(context, "LastUpgradeTime")) {
            long now = System.currentTimeMillis();
            if (now - AppPrefs.getLong(context, "LastUpgradeTime", now) < 86400000L) {
                return false;
            }
        } else if (System.currentTimeMillis() - PackageUtils.getInstallTime(context) < 604800000L) {
            return false;
        }
        // RateAppDialog sets RatePromptDisplayed on any button or on cancel.
        return !AppPrefs.getBoolean(context, "RatePromptDisplayed", false);
    }

    @Override
    public void onDestroy() {
        if (hasNowPlayingBar()) {
            if (queueList != null) {
                // The touch helper is detached, scrolling stopped and the adapter removed before
                // the queue is released, so no callback reaches a released adapter.
                itemTouchHelper.attachToRecyclerView((RecyclerView) null);
                queueList.stopScroll();
                queueList.setAdapter(null);
                queueHelper.setPlayQueue(null);
                queueHelper.release();
            }
            // The controller callback is unregistered before the activity goes away.
            MediaControllerCompat controller = mediaController;
            if (controller != null) {
                controller.unregisterCallback(sessionCallback);
            }
        }
        // Releases the license checker's connection and drops the reference.
        LicenseChecker disposable = this.adController;
        if (disposable != null) {
            disposable.onDestroy();
            this.adController = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        ActionBarDrawerToggle drawerToggle = this.drawerToggle;
        if (drawerToggle != null) {
            // The toggle recalculates its icon for the new configuration.
            drawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Finishing screens and layouts without a toolbar get no menu.
        if(isFinishing()) return false;
        if(toolbar == null) return false;

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(2131558407, menu);

        // The route item's action provider uses the same selector as the router callback.
        if(isRoutingEnabled()) {
            secondaryMenuItem = menu.findItem(2131296561);
            mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(secondaryMenuItem);
            mediaRouteActionProvider.setRouteSelector(mediaRouteSelector);
        } else {
            menu.removeItem(2131296561);
        }
        if (!SettingsUtils.isAllPlaySupported(this)) menu.removeItem(R.id.allplay_menu_item);

        // Only screens that implement the query listener get the search item; the others lose it.
        if (this instanceof SearchView.OnQueryTextListener) {
            pendingMenuItem = menu.findItem(2131296788);
            pendingMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                // The toolbar's inset is captured when the menu is built, so collapsing restores
                // the original inset after expanding set it to 0.
                final int contentInset = toolbar.getContentInsetStartWithNavigation();
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if(!hasNowPlayingBar()) return false;
                    toolbar.setContentInsetStartWithNavigation(contentInset);
                    // Message 23 shows the other toolbar items again once the search closes.
                    postMessage(23, Boolean.TRUE, false);
                    if(secondaryMenuItem != null)
                        secondaryMenuItem.setVisible(true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding gives the search field the full toolbar width and hides the other
                    // items through message 23.
                    toolbar.setContentInsetStartWithNavigation(0);
                    postMessage(23, Boolean.FALSE, false);
                    if(secondaryMenuItem != null)
                        secondaryMenuItem.setVisible(false);
                    return true;
                }
            });
            searchView = (SearchView) pendingMenuItem.getActionView();

            searchView.setOnQueryTextFocusChangeListener(focusListener);
            searchView.setOnQueryTextListener(queryListener);
            // Without this, SearchView keeps its default maximum width and does not fill the
            // toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
        } else {
            menu.removeItem(2131296788);
        }

        return true;
    }

    /**
     * Message 5 shows or hides the sheet. arg1 is whether to show and arg2 whether to animate, and
     * the 150 ms delay with removeMessages keeps only the last of rapid requests.
     */
    private void updatePlayerControls(boolean useOffset, boolean arg2) {
        uiHandler.removeMessages(5);
        Message message = uiHandler.obtainMessage(5);
        message.obj = new WeakReference<>(this);
        message.arg1 = useOffset ? 1 : 0;
        message.arg2 = arg2 ? 1 : 0;
        uiHandler.sendMessageDelayed(message, 150L);
    }

    // keeps every item except the media route and search items
    private void cacheMenuItems(Menu menu) {
        // Rebuilt on every prepare, so the list matches the current menu.
        if(cachedMenuItems == null)
            cachedMenuItems = new ArrayList<>();
        else
            cachedMenuItems.clear();
        for(int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            if(itemId != 2131296561 && itemId != 2131296788)
                cachedMenuItems.add(item);
        }
    }

    /**
     * Called for message 23; does nothing before the first prepare.
     */
    public void setCachedMenuItemsVisible(boolean visible) {
        if(cachedMenuItems == null) return;
        for (MenuItem item : cachedMenuItems) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(isFinishing()) return false;

        super.onPrepareOptionsMenu(menu);

        // tint remote indicator
        if(secondaryMenuItem != null) {
            View view = secondaryMenuItem.getActionView();
            try {
                // MediaRouteButton keeps its icon in the private field mRemoteIndicator, so it is
                // replaced with a tinted copy through reflection. If the field is missing, the
                // exception is logged and the icon stays untinted.
                Field remoteIndicatorField = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
                remoteIndicatorField.setAccessible(true);

                Drawable drawable = (Drawable) remoteIndicatorField.get(view);
                if(drawable != null)
                    remoteIndicatorField.set(view, tintDrawable(drawable));
            } catch (Exception e) {
                Logger.error("BasePlayerActivity", "error tinting MediaRouter RemoteIndicator", e);
            }
        }

        // The search field's plate, text and close icon are recoloured to the toolbar's control
        // colour.
        if(searchView != null) {
            View plate = searchView.findViewById(com.zendesk.sdk.R.id.search_plate);
            if(plate != null) plate.setBackgroundColor(Color.TRANSPARENT);
            TextView text = (TextView) searchView.findViewById(com.zendesk.sdk.R.id.search_src_text);
            if(text != null) {
                int color = getNormalControlColor();
                text.setTextColor(color);
                text.setHintTextColor(color);
            }
            ImageView button = (ImageView) searchView.findViewById(com.zendesk.sdk.R.id.search_close_btn);
            if(button != null) {
                Drawable drawable = button.getDrawable();
                if(drawable != null)
                    button.setImageDrawable(tintDrawable(drawable));
            }
        }

        // Keeps the search view in step with the fragment's filter after the menu is rebuilt.
        if(pendingMenuItem != null) {
            cacheMenuItems(menu);
            // don't collapse a search view if there's a query
            String query = getSearchQuery();
            // No filter: the search is closed if it is open.
            if(query == null) {
                if(pendingMenuItem.isActionViewExpanded()) {
                    pendingMenuItem.collapseActionView();
                }
                return true;
            }
            // The listener is detached while the query is restored, so setQuery does not filter
            // the list a second time.
            searchView.setOnQueryTextListener(null);
            pendingMenuItem.expandActionView();
            searchView.setQuery(query, true);
            // Clearing focus keeps the keyboard down after the restore.
            searchView.clearFocus();
            searchView.setOnQueryTextListener(queryListener);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button when its indicator is shown.
        if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the overlay, then the drawer, then the action
        // mode, then the search, then a fragment. Only then does it leave the screen, if
        // shouldCloseOnBack allows.
        if(isOverlayVisible()) {
            setOverlayVisible(false, true);
        } else if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if(actionMode != null)
            actionMode.finish();
        else if(pendingMenuItem != null && pendingMenuItem.isActionViewExpanded())
            pendingMenuItem.collapseActionView();
        else if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else if(shouldCloseOnBack())
            moveBackOrFinish();
    }

    /** False when the screen has handled the back press itself (PodcastDirectoryActivity's search). */
    public boolean shouldCloseOnBack() {
        return true;
    }

    protected void moveBackOrFinish() {
        // moveTaskToBack(false) moves the task only when this activity is the task's root.
        // Otherwise it returns false and the default back action runs.
        if(!moveTaskToBack(false))
            super.onBackPressed();
    }

    public boolean isAtRootFragment() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    private boolean canCloseCurrentFragment() {
        Fragment fragment = getContentFragment();
        // A fragment that is not a BaseFragment, or no fragment at all, counts as closable.
        return fragment instanceof BaseFragment ? ((BaseFragment) fragment).canClose() : true;
    }

    @Override
    public void onBackStackChanged() {
        // A screen without a drawer item shows an up arrow even at its root.
        boolean hasNoNavItem = getNavigationItemId() == 0;
        boolean topLevel = isAtRootFragment();
        // Inside a pushed fragment the arrow is shown; at the root of a drawer screen the drawer
        // indicator is shown.
        updateNavigationIndicator(!topLevel || hasNoNavItem);
        NavigationView navigationView = this.navigationView;
        // The drawer highlights this screen's item only at the root.
        if(navigationView != null) {
            MenuItem item = navigationView.getMenu().findItem(getNavigationItemId());
            if(item != null)
                item.setChecked(topLevel);
        }
        // Only a closable fragment resets the toolbar, header, status colour and status style to
        // the screen defaults.
        if(canCloseCurrentFragment()) {
            setToolbarBackgroundColor(getPrimaryColor());
            setHeaderAlpha(getAppBarElevation());
            applyStatusColor(getPrimaryDarkColor());
            applyStatusBarStyle();
        }
        // The content padding depends on canCloseCurrentFragment, which may have changed with the
        // new fragment.
        updateContentInset();
        invalidateOptionsMenu();
        updatePlayingState();
    }

    /**
     * The scrim's colour is changed when there is one. Otherwise the window status-bar colour is
     * set.
     */
    protected void applyStatusColor(int color) {
        BoundedColorDrawable boundedDrawable = this.scrimDrawable;
        if(boundedDrawable != null)
            boundedDrawable.setColor(color);
        else
            setStatusBarColor2(color);
    }

    // falls back to the drawable's color when no override is set
    private int getEffectiveColor() {
        // 0 means no override. The scrim's current colour is then used, and it stays 0 without a
        // scrim.
        int color = getStatusBarColorOverride();
        if(color == 0) {
            BoundedColorDrawable boundedDrawable = this.scrimDrawable;
            if(boundedDrawable != null)
                color = boundedDrawable.getColor();
        }
        return color;
    }

    /**
     * Blends the two colours, applies the result to the status bar and returns it. fraction 0
     * gives colorFrom and 1 gives colorTo.
     */
    protected int evaluateColor(float fraction, int colorFrom, int colorTo) {
        int color = (Integer) argbEvaluator.evaluate(fraction, colorFrom, colorTo);
        applyStatusColor(color);
        return color;
    }

    private void updateContentInset() {
        // Only fullscreen screens pad their content.
        if(!isFullscreen()) return;
        // Example: an action bar of 168 px with a 72 px inset gives 240 px of top padding for a
        // closable fragment, and 0 otherwise.
        ViewUtils.setTopPadding(contentView, canCloseCurrentFragment() ? getActionBarSize() + systemTopInset : 0);
    }

    @Override
    protected int getNormalControlColor() {
        // -1 is 0xFFFFFFFF, opaque white, used when the current fragment cannot close.
        return canCloseCurrentFragment() ? super.getNormalControlColor() : -1;
    }

    public boolean onQueryTextChange(String text) {
        Fragment contentFragment = getContentFragment();
        // The fragment's setFilter result tells SearchView whether the change was handled.
        if(contentFragment instanceof BaseFragment)
            return ((BaseFragment) contentFragment).setFilter(text);
        return false;
    }

    public boolean onQueryTextSubmit(String text) {
        // Clearing focus hides the keyboard. Returning false lets SearchView carry out its default
        // submit action.
        searchView.clearFocus();
        return false;
    }

    /**
     * The content fragment's filter, or null when that fragment is not a BaseFragment.
     */
    private String getSearchQuery() {
        Fragment fragment = getContentFragment();
        return fragment instanceof BaseFragment ? ((BaseFragment) fragment).getFilter() : null;
    }
    public FloatingActionButton floatingButton = null;
    private TextView nowPlayingLabel = null;
    private View drawerHeader = null;
    private ImageView artworkView = null;
    private Drawable artworkPlaceholder = null;
    /**
     * Crossfade between the play/pause layers, driven by the sheet's slide offset.
     */
    private CrossfadeDrawable playStateDrawable = null;
    private View loadingView = null;
    private TextView titleArtistView = null;
    private TextView positionView = null;
    private ImageView albumArt = null;
    private ImageView flagIcon = null;
    private ImageView flagIconAlt = null;
    private ImageView nextButton2 = null;
    private ImageView favoriteIcon = null;
    private ImageView thumbsIcon = null;
    private ImageView imageLevelView = null;
    private MediaRouteButton altSkipView = null;
    private ImageView altIconA = null;
    private TextDrawable speedController = null;
    private View altContainer = null;
    private View overlayInner = null;
    /**
     * Queue list inside the overlay. onDestroy detaches it before releasing the adapter.
     */
    private RecyclerView queueList = null;
    /**
     * Adapter for the queue list. onQueueChanged gives it the ArrayPlayQueue, or null for other
     * queues.
     */
    private ArrayPlayQueue.PlayQueueAdapter queueHelper = null;
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Holds the ItemTouchHelper action state, not a position, while a queue row is dragged or
     * swiped. It is null otherwise, and the mini bar's click reads it.
     */
    private Integer dragPosition = null;
    protected MediaControllerCompat.TransportControls mediaControls = null;

    private void initViews() {
        Resources resources = getResources();
        Context context = getApplicationContext();
        contentView2 = findViewById(R.id.content2);
        // Layouts without a sheet skip all player setup.
        if (contentView2 == null) return;
        boolean includeAd = isAdSupported();
        // Screens without ads or routing lose the whole sheet, and every later sheet field stays
        // null.
        if (!includeAd) {
            ViewGroup parent = (ViewGroup) contentView2.getParent();
            parent.removeView(contentView2);
            contentView2 = null;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An empty outline casts no elevation shadow, because DrawShadowFrameLayout draws the
            // shadow instead.
            contentView2.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setEmpty();
                }
            });
        }
        // Consumes every touch, so taps on empty parts of the sheet and overlay do not reach the
        // list underneath.
        View.OnTouchListener blackHole = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        contentView2.setOnTouchListener(blackHole);
        // Only a CoordinatorLayout child can have a BottomSheetBehavior; other layouts keep a
        // fixed sheet.
        if (contentView2.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            bottomSheetBehavior = BottomSheetBehavior.from(contentView2);
            bottomSheetBehavior.addBottomSheetCallback(sheetCallback);
        }

        altAnchorView = contentView2.findViewById(R.id.altAnchor);
        if (bottomSheetBehavior != null) {
            // Tapping the mini bar expands a collapsed sheet and collapses an expanded one. The
            // dragging and settling states are ignored.
            altAnchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int state = bottomSheetBehavior.getState();
                    if (state == 4) { // collapsed
                        bottomSheetBehavior.setState(3); // expanded
                    } else if (state == 3) { // expanded
                        if (dragPosition != null) return; // ignore while a queue item is being dragged or swiped
                        bottomSheetBehavior.setState(4); // collapsed
                    }
                }
            });
        }

        playStateIcon = (ImageView) altAnchorView.findViewById(R.id.menu_play_pause);

        // create play/state morph drawable
        Drawable[] layers = new Drawable[2];
        layers[0] = AppCompatResources.getDrawable(context, R.drawable.ic_pause_animatable);
        layers[1] = AppCompatResources.getDrawable(context, R.drawable.ic_play_animatable);
        backgroundLayers = new LayerDrawable(layers);
        // Crossfades between the two layers. applySlideOffset sets its progress from the slide
        // offset.
        playStateDrawable = new CrossfadeDrawable(resources, R.drawable.play_pause, backgroundLayers);
        playStateIcon.setImageDrawable(playStateDrawable);
        playStateIcon.setOnClickListener(controlsClickListener);

        artworkView = (ImageView) altAnchorView.findViewById(R.id.artwork);
        // The placeholder is the top layer over the glyph, and setOverlayVisible fades its alpha.
        artworkPlaceholder = AppCompatResources.getDrawable(context, R.drawable.zero_cover_placeholder);
        Drawable[] playDrawable = new Drawable[2];
        playDrawable[0] = AppCompatResources.getDrawable(context, R.drawable.zero_cover_glyph);
        playDrawable[1] = artworkPlaceholder;
        artworkView.setImageDrawable(new LayerDrawable(playDrawable));
        artworkView.setOnClickListener(playerMenuClickListener);

        titleView = (TextView) altAnchorView.findViewById(R.id.mini_title);
        // A selected TextView runs its marquee, so long titles scroll.
        titleView.setSelected(true);

        artistView = (TextView) altAnchorView.findViewById(R.id.mini_artist);
        artistView.setSelected(true);

        loadingView = altAnchorView.findViewById(R.id.loading);

        slidingQueueView = (DTSlidingQueueView) contentView2.findViewById(R.id.queue);
        // The strip draws this cover until getCover returns a cached one.
        slidingQueueView.setDefaultCover(ArtworkCache.getInstance().getDefaultGridArtwork());
        slidingQueueView.setDataSource(slidingQueueDataSource);
        slidingQueueView.setListener(slidingQueueListener);

        ratingBar = (RatingBar) contentView2.findViewById(R.id.rating);
        if (ratingBar != null) {
            // The rating row keeps the visibility the user chose with toggleRatingBar.
            boolean canHide = AppPrefs.getBoolean(context, "RatingVisible", true);
            View container = (View) ratingBar.getParent();
            container.setVisibility(canHide ? View.VISIBLE : View.GONE);
            ratingBar.setOnRatingBarChangeListener(ratingBarListener);
        }

        titleArtistView = (TextView) contentView2.findViewById(R.id.title_artist);
        titleOnlyView = (TextView) contentView2.findViewById(R.id.title);
        artistOnlyView = (TextView) contentView2.findViewById(R.id.artist);
        positionView = (TextView) contentView2.findViewById(R.id.current_position);
        albumView = (TextView) contentView2.findViewById(R.id.album);

        if (titleArtistView != null) titleArtistView.setSelected(true);
        if (titleOnlyView != null) titleOnlyView.setSelected(true);
        if (artistOnlyView != null) artistOnlyView.setSelected(true);

        // The seek bar's listener throttles seeks during a drag.
        seekBar = (DTSeekBar) contentView2.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        ViewGroup controlsView = (ViewGroup) contentView2.findViewById(R.id.controls_panel);
        if (controlsView != null) {
            albumArt = (ImageView) controlsView.findViewById(R.id.album_art);
            flagIcon = (ImageView) controlsView.findViewById(R.id.flag);
            previousButton = (RepeatingImageButton) controlsView.findViewById(2131296369);
            nextButton = (RepeatingImageButton) controlsView.findViewById(R.id.button_prev);
            nextButton2 = (ImageView) controlsView.findViewById(R.id.next_10s);
            nextButton3 = (RepeatingImageButton) controlsView.findViewById(R.id.button_next);
            repeatButton = (ImageView) controlsView.findViewById(R.id.button_repeat);
            shuffleButton = (ImageView) controlsView.findViewById(R.id.favorite);
            flagIconAlt = (ImageView) controlsView.findViewById(R.id.flag_alt);
            favoriteIcon = (ImageView) controlsView.findViewById(R.id.favorite);
            thumbsIcon = (ImageView) controlsView.findViewById(R.id.thumbs);
            skipSilenceIcon = (ImageView) controlsView.findViewById(R.id.skip_silence);
            // Every child of the panel gets the shared click listener, which dispatches by view
            // id.
            for (int i = 0; i < controlsView.getChildCount(); ++i) {
                View child = controlsView.getChildAt(i);
                child.setOnClickListener(controlsClickListener);
            }
        }

        ViewGroup menuPanel = (ViewGroup) contentView2.findViewById(R.id.menu_panel);
        if (menuPanel != null) {
            altSkipView = (MediaRouteButton) menuPanel.findViewById(R.id.alt_skip);
            if (altSkipView != null) {
                // The in-sheet route button lists the same routes as the toolbar item.
                altSkipView.setRouteSelector(mediaRouteSelector);
            }
            altIconA = (ImageView) menuPanel.findViewById(R.id.alt_icon);
            if (altIconA != null) {
                Context viewContext = altIconA.getContext();
                // The speed button shows the speed as text; updateMetadataAndState writes it.
                speedController = new TextDrawable(viewContext, R.dimen.speed_text_size,
                        R.color.theme_controls);
                altIconA.setImageDrawable(speedController);
            }

            altContainer = menuPanel.findViewById(R.id.alt_container);
            thumbsIcon = (ImageView) menuPanel.findViewById(R.id.thumbs);
            skipSilenceIcon = (ImageView) menuPanel.findViewById(R.id.skip_silence);
            imageLevelView = (ImageView) menuPanel.findViewById(R.id.window);
            // The menu panel's children also go through controlsClickListener.
            for (int i = 0; i < menuPanel.getChildCount(); ++i) {
                View child = menuPanel.getChildAt(i);
                child.setOnClickListener(controlsClickListener);
            }
        }

        overlayView = contentView2.findViewById(R.id.overlay);
        // Touches on the overlay's empty space are absorbed, so they do not reach the sheet's
        // controls underneath.
        overlayView.setOnTouchListener(blackHole);
        overlayInner = overlayView.findViewById(R.id.overlay_panel);
        // mutate gives the overlay its own copy, so the alpha changes in applySlideOffset affect
        // only it.
        overlayBackground = overlayView.getBackground().mutate();

        queueList = (RecyclerView) findViewById(R.id.play_queue);
        queueList.addItemDecoration(new DividerItemDecoration(queueList.getContext()));
        // The list's size does not change with its contents, which lets RecyclerView skip layout
        // requests on item changes.
        queueList.setHasFixedSize(true);
        queueList.setLayoutManager(new LinearLayoutManager(context));

        // drag up/down to reorder, swipe towards the end to remove
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(3, 32) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The play queue moves the item; the adapter is expected to learn of it from the
                // queue.
                queueHelper.getPlayQueue().move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe removes that entry from the play queue.
                queueHelper.getPlayQueue().remove(viewHolder.getAdapterPosition());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Any state other than 0 (idle) means a drag or swipe has started.
                if (actionState != 0) {
                    if (viewHolder instanceof TouchStateHolder) {
                        TouchStateHolder dragViewHolder = (TouchStateHolder) viewHolder;
                        dragViewHolder.onItemSelected();
                    }
                    dragPosition = actionState;
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof TouchStateHolder) {
                    TouchStateHolder dragViewHolder = (TouchStateHolder) viewHolder;
                    dragViewHolder.onItemClear();
                }
                // the sheet may collapse on click again
                dragPosition = null;
            }
        };
        // Attached here and detached in onDestroy.
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(queueList);

        // Rows start a drag through this, for example from a handle, without a long press.
        DragStarter dragStarter = new DragStarter() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        };

        // The adapter receives the dragStarter so its rows can start drags.
        queueHelper = new ArrayPlayQueue.PlayQueueAdapter(context, dragStarter);
        queueList.setAdapter(queueHelper);

        FastScroller scroller = (FastScroller) overlayView.findViewById(R.id.fastscroller);
        scroller.setRecyclerView(queueList);

        // The sheet may be expanded already, for example after recreation. Its expanded look is
        // applied directly, and it is shown at once only if the service already has a queue;
        // without a behaviour this branch is taken whenever the sheet exists.
        if (isSheetExpanded()) {
            sheetCallback.onStateChanged(contentView2, 3);
            showBottomSheet(true);
        }
    }

    private boolean isSheetMoving() {
        if (bottomSheetBehavior == null) return false;
        int state = bottomSheetBehavior.getState();
        return (state == 1) || (state == 2); // dragging or settling
    }

    /**
     * The sheet counts as visible only when it exists and is VISIBLE.
     */
    protected boolean isBottomSheetVisible() {
        return (contentView2 != null && contentView2.getVisibility() == View.VISIBLE);
    }

    private void showBottomSheet(boolean show) {
        setBottomSheetVisible(show, false);
    }

    protected void setBottomSheetVisible(boolean show, boolean animate) {
        // avoid redundant calls
        if (isBottomSheetVisible() == show) {
            return;
        }

        // Showing is refused while search has focus, and it waits for a play queue.
        if (show) {
            if (isCastEnabled) {
                updatePending = true;
                return;
            }
            // nothing to show without a play queue
            if (playerService == null || playerService.getPlayQueue() == null)
                return;
        } else {
            // A hidden sheet is collapsed first, so it comes back collapsed.
            syncBottomSheetState(false, false);
        }

        // The mini bar's height is the slide distance and the content's bottom margin.
        int height = altAnchorView.getLayoutParams().height;
        if (animate) {
            // Showing animates the sheet from height to 0, and hiding from 0 to height, over 333
            // ms.
            ValueAnimator animation = ValueAnimator.ofFloat(show ? height : 0, show ? 0 : height);
            animation.setDuration(333);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float offset = (float) animation.getAnimatedValue();
                    contentView2.setTranslationY(offset);
                    if (floatingButton != null) {
                        // The floating button rides with the sheet. Example: with a height of 64,
                        // showing moves it from 0 to -64, staying just above the bar.
                        floatingButton.setTranslationY(offset - height);
                    }
                }
            });
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The sheet becomes visible before it starts to slide.
                    if (show) {
                        contentView2.setVisibility(View.VISIBLE);
                    } else {
                        // Hiding removes the margin at the start, so the content grows under the
                        // sheet as it slides away.
                        TextMeasure.setBottomMargin(rootView, 0);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (show) {
                        // Showing adds the margin only at the end, so the content does not jump
                        // before the sheet arrives.
                        TextMeasure.setBottomMargin(rootView, height);
                    } else {
                        contentView2.setVisibility(View.GONE);
                    }
                    ((DrawShadowFrameLayout) rootView).setShadowVisible(show);
                }
            });
            animation.start();
        } else {
            // Without animation, visibility, shadow, margin and button offset are set in one step.
            contentView2.setVisibility(show ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout) rootView).setShadowVisible(show);
            TextMeasure.setBottomMargin(rootView, show ? height : 0);
            if (floatingButton != null) {
                floatingButton.setTranslationY(show ? -height : 0);
            }
        }
    }

    protected boolean isSheetExpanded() {
        if (bottomSheetBehavior != null) {
            return (bottomSheetBehavior.getState() == 3); // expanded
        } else {
            // Without a behaviour, a sheet that exists counts as expanded.
            return (contentView2 != null);
        }
    }

    protected void syncBottomSheetState(boolean animate, boolean keepSorting) {
        // animate names the wanted state: true expands and false collapses. Nothing changes when
        // the sheet is hidden or already in that state, or when there is no behaviour.
        if ((isSheetExpanded() != animate) && isBottomSheetVisible()) {
            if (bottomSheetBehavior == null) {
                return;
            } else if (animate) {
                bottomSheetBehavior.setState(3); // expanded
            } else {
                bottomSheetBehavior.setState(4); // collapsed
            }
        }
    }

    private void loadArtwork(PlayableItem track, int state) {
        if (track == null) {
            // A null item is looked up from the ArrayPlayQueue by the position in state, which
            // message 4 carries in arg1.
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
        // Artwork already cached at size 1 needs no work. Otherwise fetching it and releasing the
        // load's hold lets the queue view redraw with the image.
        if (ArtworkCache.getInstance().isCached(ArtworkCache.getArtworkUri(track), 1)) return;
        ArtworkCache.ArtworkDrawable artwork = ArtworkCache.getInstance().loadArtwork(track, 1);
        if (artwork != null) {
            artwork.setInUse(false);
            if (slidingQueueView != null) {
                slidingQueueView.postInvalidate();
            }
        }
    }

    private void initNavigation() {
        // Set before the drawer checks, so screens without a drawer still get the up and back
        // handling.
        toolbar.setNavigationOnClickListener(navigationClickListener);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (null == drawerLayout) return;

        navigationView = (NavigationView) drawerLayout.findViewById(R.id.navigation_drawer);

        // don't create drawer if it's not in the layout
        if (null == navigationView) {
            drawerLayout = null;
            return;
        }

        // Screens without a drawer item lose the drawer view and show an up arrow.
        boolean isEnabled = hasNavigationDrawer();
        if (!isEnabled) {
            // remove drawer
            ViewGroup parent = (ViewGroup) navigationView.getParent();
            parent.removeView(navigationView);
            updateNavigationIndicator(true);
            drawerLayout = null;
            navigationView = null;
            return;
        }
        // Kept in both fields, so refreshAccountItems can remove and re-add the header.
        headerView = drawerHeader = navigationView.getHeaderView(0);

        // The overrides keep the default behaviour; only the slide adds work.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // A drawer slide closes the search keyboard and the action mode.
                if ((pendingMenuItem != null) && (pendingMenuItem.isActionViewExpanded())) {
                    SearchView searchView = (SearchView) pendingMenuItem.getActionView();
                    searchView.clearFocus();
                }
                // dismiss CAB
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        };
        // The toggle follows the drawer to animate its icon.
        drawerLayout.addDrawerListener(drawerToggle);

        // Set again after the toggle is created, because a toggle built with a toolbar installs
        // its own navigation listener. navigationClickListener already opens and closes the
        // drawer.
        toolbar.setNavigationOnClickListener(navigationClickListener);
        final Context context = getApplicationContext();
        // Highlights this screen's section in the drawer.
        navigationView.setCheckedItem(getNavigationItemId());
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // The downloaded-only row flips its switch, whose listener stores the
                        // setting; every other row opens a section.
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
            View profileButton = drawerHeader.findViewById(R.id.profile_button);
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The classic build uses its own sign-in. The others start the sign-in
                    // activity with request 1025.
                    if (App.isClassicBuild) {
                        startSignIn();
                    } else {
                        startActivityForResult(new Intent(context, GoogleSignInActivity.class), 1025);
                    }
                }
            });
            View moreButton = drawerHeader.findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to a sibling of the button, looked up in the header.
                    PopupMenu menu = new PopupMenu(view.getContext(), ((View) view.getParent()).findViewById(R.id.tag_sign_out));
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            final int itemId = menuItem.getItemId();
                            if (itemId == R.id.sign_out) {
                                // The classic build signs out through AuthUI and refreshes the
                                // header when it completes. The others use the sign-out activity,
                                // request 1026.
                                if (App.isClassicBuild) {
                                    AuthUI.getInstance().signOut(BasePlayerActivity.this).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            refreshAccountItems();
                                        }
                                    });
                                } else {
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

        // The switch starts with the saved setting; each change stores it and refreshes the
        // visible list.
        SwitchCompat switchView = (SwitchCompat) navigationView.getMenu().findItem(R.id.toggle_downloaded).getActionView();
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
            // Premium users lose the upsell row, and the list padding that made room for it is
            // removed.
            if (PremiumUtils.hasPremiumAccess(context)) {
                ViewGroup parent = (ViewGroup) nowPlayingLabel.getParent();
                parent.removeView(nowPlayingLabel);
                nowPlayingLabel = null;
                TextMeasure.setPaddingBottom(list, 0);
            } else {
                // The list is padded by the row's height, so the last drawer items are not hidden
                // behind it.
                int height = nowPlayingLabel.getLayoutParams().height;
                TextMeasure.setPaddingBottom(list, height);
                // The row offers a trial by ad only on non-classic builds while ad fill is idle.
                // Otherwise it offers premium.
                int buttonText = App.isClassicBuild || !PremiumUtils.isAdFillIdle(context) ? R.string.act_go_premium : R.string.watch_ad;
                nowPlayingLabel.setText(buttonText);
                nowPlayingLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!App.isClassicBuild && PremiumUtils.isAdFillIdle(context)) {
                            drawerLayout.closeDrawer(Gravity.START);
                            Intent intent = new Intent(context, GoogleSignInActivity.class);
                            intent.putExtra("Trial", true);
                            // Request 1028 travels as arg2 of message 16, which starts the
                            // activity for a result. The 250 ms delay lets the drawer start
                            // closing first.
                            postStartActivity(intent, 1028, 250);
                        } else {
                            // A remote-config flag chooses between buying at once and opening the
                            // store section.
                            if (FirebaseRemoteConfig.getInstance().getBoolean("fast_buy_enabled"))
                            {
                                purchaseProduct(PremiumUtils.DEFAULT_SKU);
                            }
                            else
                            {
                                onDrawerItemSelected(R.id.nav_store);
                            }
                        }
                    }
                });
            }
        }

        // The drawer opens by itself only the first time it exists, to show it to the user.
        if (!AppPrefs.getBoolean(context, "DrawerDisplayed", false)) {
            AppPrefs.putBoolean(context, "DrawerDisplayed", true);
            drawerLayout.openDrawer(Gravity.START);
        }

        // Aligns the toggle's icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        // clear / set up back navigation icons
        FragmentManager fm = getSupportFragmentManager();
        // A restored back stack starts with the up arrow.
        boolean hasBack = fm.getBackStackEntryCount() > 0;
        updateNavigationIndicator(hasBack);
    }

    @Override
    protected void onPurchasesHandled() {
        super.onPurchasesHandled();
        Context context = getApplicationContext();
        // Once a purchase grants premium, the upsell row is removed just as initNavigation would.
        if (nowPlayingLabel != null && PremiumUtils.hasPremiumAccess(context)) {
            View list = navigationView.findViewById(R.id.design_navigation_view);
            ViewGroup parent = (ViewGroup) nowPlayingLabel.getParent();
            parent.removeView(nowPlayingLabel);
            TextMeasure.setPaddingBottom(list, 0);
            nowPlayingLabel = null;
        }
        refreshAccountItems();
    }
    /**
     * Width for the action-layout item in action mode. While it is 0, startSupportActionMode
     * removes that item.
     */
    private int actionLayoutWidth = 0;
    private MenuItem searchMenuItem = null;
    /**
     * The media route menu item. It is hidden while search is expanded or an action mode is open.
     */
    private MenuItem secondaryMenuItem = null;

    private TextView titleText = null;

    private MediaRouter.RouteInfo pendingTask = null;


    public static class NewPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            // Ids may be absent, giving a playlist without items.
            Long[] audioItemIds = (Long[])getArguments().getSerializable("itemIds");
            activity.createPlaylist(getMainInputText(), audioItemIds);
        }
    }

    public static class UpgradeDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity == null)
                return;
            activity.purchaseProduct(PremiumUtils.UPGRADE);
        }
    }


    public static class TrialExpiredDialog extends AlertDialogFragment {
        static public boolean isTrialExpiredShown(Context context) {
            return AppPrefs.getBoolean(context, "TrialExpiredDisplayed", false);
        }

        @Override
        protected void handleButtonClick(int id) {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            // Set on any button, so onPostResume does not show the expired-trial dialog again.
            AppPrefs.putBoolean(activity, "TrialExpiredDisplayed", true);

            // Button index 1 starts the upgrade purchase.
            if(id == 1) {
                activity.purchaseProduct(PremiumUtils.UPGRADE);
            }
        }
    }

    private void refreshAccountItems() {
        if(navigationView == null)
            return;
        Menu menu = navigationView.getMenu();
        Context context = getApplicationContext();

        // Shows only the sections the user enabled in settings.
        Set<String> visibleSections = SettingsUtils.getEnabledScreens(context);
        for(int i=0; i<SettingsUtils.screenNames.length; i++ ) {
            // screenTitleIds and screenNames are parallel arrays. Entry i of one must match
            // entry i of the other, and each id must be in the menu, or findItem returns null
            // here.
            MenuItem item = menu.findItem(SettingsUtils.screenTitleIds[i]);
            item.setVisible(visibleSections.contains(SettingsUtils.screenNames[i]));
        }

        // Without the full version, the podcasts section is hidden whatever the settings say.
        if(!SettingsUtils.fullVersion)
            menu.findItem(R.id.nav_podcasts).setVisible(false);

        boolean isCloudAccountActive =
                SettingsUtils.isAnyCloudLinked(context);
        menu.findItem(
                R.id.nav_cloudPlayer).setVisible(isCloudAccountActive);

        boolean iapConnected = App.billingAvailable;
        // The store appears when billing works and nothing is bought yet, or whenever PremiumUtils
        // forces it.
        menu.findItem(R.id.nav_store).setVisible(
                iapConnected && !App.purchased || PremiumUtils.isStoreVisible(context));

        // Downloads appear only once there is something downloaded or downloading.
        menu.findItem(R.id.nav_downloads).setVisible(DownloadService.getDownloadCount() > 0);

        // The store row's badge view, when it has one, follows StoreActivity's badge rule.
        View companionView = menu.findItem(R.id.nav_store).getActionView();
        if(companionView != null)
            companionView.setVisibility(StoreActivity.Companion.shouldShowBadge(
                    context) ? View.VISIBLE :
                    View.GONE);

        // The header is added or removed only while billing is available. Removing it returns at
        // once, because the account views are then not on screen.
        if(iapConnected) {
            int headerViewCount = navigationView.getHeaderCount();
            boolean showHeader = PremiumUtils.isAccountHeaderEnabled(context);
            if(showHeader && headerViewCount == 0)
                navigationView.addHeaderView(headerView);
            else if(!showHeader && headerViewCount == 1) {
                navigationView.removeHeaderView(headerView);
                return;
            }
        }

        View anonView = headerView.findViewById(R.id.signInLayout);
        View signedInView = headerView.findViewById(R.id.signedInLayout);
        FirebaseUser user = null;
        // Firebase lookup errors are logged and treated as signed out.
        try {
            user = FirebaseAuth.getInstance().getCurrentUser();
        }
        catch(Exception ex) {
            Logger.error("BasePlayerActivity", "error getting fbUser", ex);
        }
        // Exactly one of the two layouts is visible.
        anonView.setVisibility(user == null ? View.VISIBLE : View.GONE);
        signedInView.setVisibility(user != null ? View.VISIBLE : View.GONE);
        if(user != null) {
            TextView nameText = (TextView) signedInView.findViewById(R.id.userNameText);
            int tintColor = nameText.getTextColors().getDefaultColor();
            Drawable[] compoundDrawables = nameText.getCompoundDrawables();
            // The third compound drawable is the end-side icon; it takes the name's text colour.
            if(compoundDrawables != null && compoundDrawables.length >= 3 && compoundDrawables[2] != null)
                compoundDrawables[2].mutate().setColorFilter(tintColor,  PorterDuff.Mode.SRC_IN);
            // A badge character goes before the name when PremiumUtils.showsBadge allows it.
            String name = user.getDisplayName();
            nameText.setText(
                    PremiumUtils.showsBadge(context) ?
                    ("\ud83c\udfb8 " + name) :
                    (name));
            // A profile photo is loaded with Picasso. Without one, the tinted placeholder shows.
            Uri imageUri = user.getPhotoUrl();
            ImageView noPhotoImage = (ImageView)signedInView.findViewById(R.id.noPhotoImage);
            ImageView photoImage = (ImageView)signedInView.findViewById(R.id.photoImage);
            noPhotoImage.setVisibility(imageUri == null ? View.VISIBLE : View.GONE);
            photoImage.setVisibility(imageUri != null ? View.VISIBLE : View.GONE);
            if(imageUri != null)
                App.getPicasso(context).load(imageUri).into(
                        photoImage);
            else
                noPhotoImage.getDrawable().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * asDrawer true means the up arrow: the drawer indicator is turned off or, when there is no
     * toggle, home-as-up is turned on.
     */
    private void updateNavigationIndicator(boolean asDrawer) {
        if(drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(!asDrawer);
        else
            getSupportActionBar().setDisplayHomeAsUpEnabled(asDrawer);
    }

    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // Read before the mode starts, so the colour to restore is known.
        final int color = getEffectiveColor();
        return super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                boolean ret = callback.onCreateActionMode(mode, menu);
                if(!ret)
                    return false;

                // A translucent colour would leave the mode bar and status bar mismatched, so
                // black is used instead.
                setStatusBarColor2(Color.alpha(color) != 255 ?
                        Color.BLACK : color);

                // Extra items are added under the caller's own items.
                mode.getMenuInflater().inflate(
                        2131558418, menu);

                int[] menuIds = {
                        R.id.edit,
                        R.id.delete,
                        R.id.action_search
                };

                // Only these three ids are tinted; ids missing from the menu are skipped.
                for(int menuId : menuIds) {
                    MenuItem item = menu.findItem(menuId);
                    if(item == null)
                        continue;
                    item.setIcon(tintDrawable(item.getIcon()));
                }

                // Screens that set actionLayoutWidth size the layout item; all others drop it.
                if(actionLayoutWidth > 0) {
                    View layout = menu.findItem(R.id.action_layout).getActionView();
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    params.width = actionLayoutWidth;
                    layout.setLayoutParams(params);
                }
                else
                    menu.removeItem(R.id.action_layout);

                // The search keyboard is closed when the mode opens.
                if(searchMenuItem != null &&
                        searchMenuItem.isActionViewExpanded())
                    ((SearchView)searchMenuItem.getActionView()).clearFocus();

                if(secondaryMenuItem != null)
                    secondaryMenuItem.setVisible(false);

               // Recorded last, only for a mode the caller accepted.
               actionMode = mode;
               return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The mode bar's background, close button and title are recoloured on every
                // prepare.
                final View view = findViewById(com.zendesk.sdk.R.id.action_mode_bar);
                if(view != null) {
                    Drawable background = view.getBackground();
                    if (background instanceof LayerDrawable) {
                        LayerDrawable layerDrawable = (LayerDrawable) background;

                        // Only the first layer, when it is a GradientDrawable, gets the screen's
                        // default tint.
                        Drawable layerDrawable0 = layerDrawable.getNumberOfLayers() > 0 ? layerDrawable.getDrawable(0) : null;
                        if (layerDrawable0 != null &&
                                layerDrawable0 instanceof GradientDrawable) {
                            final int tint = getDefaultTint();
                            ((GradientDrawable) layerDrawable0).setColor(tint);
                            layerDrawable0.clearColorFilter();
                        }
                    }

                    final int textColor = getNormalControlColor();
                    final Runnable colorCloseImage = new Runnable() {
                        @Override
                        public void run() {
                            View closeButton = view.findViewById(com.zendesk.sdk.R.id.action_mode_close_button);
                            if(closeButton instanceof ImageView) {
                                ImageView image = (ImageView)closeButton;
                                Drawable oldDrawable = image.getDrawable();
                                if(oldDrawable != null) {
                                    oldDrawable = DrawableCompat.wrap(oldDrawable);
                                    DrawableCompat.setTint(oldDrawable, textColor);
                                    image.setImageDrawable(oldDrawable);
                                }
                            }
                        }
                    };

                    View closeView = view.findViewById(com.zendesk.sdk.R.id.action_mode_close_button);
                    // Before the close button is laid out, the tint is posted to run on the next
                    // frame.
                    if(closeView == null) {
                        view.post(colorCloseImage);
                    }
                    else
                        colorCloseImage.run();

                    View titleView = view.findViewById(com.zendesk.sdk.R.id.action_bar_title);
                    if(titleView instanceof TextView) {
                        TextView titleText = (TextView)titleView;
                        titleText.setTextColor(textColor);
                    }
                }
                // The caller still decides what the menu shows.
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                // Message 22 resets the status-bar colour to 0 after 500 ms.
                postMessage(22, 0, false, 500);

                // The route item returns once the mode ends.
                if(secondaryMenuItem != null)
                    secondaryMenuItem.setVisible(true);

                actionMode = null;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }
        });
    }

    /**
     * Ids with no case here leave intent null and do nothing. After a start, this activity
     * finishes unless isSpecialMenuItem keeps it on the back stack.
     */
    private void startSectionActivity(int sectionId) {
        Intent intent = null;
        switch(sectionId) {
            case R.id.nav_songs:
                intent = new Intent(this, SongsActivity.class);
                break;
            case R.id.nav_videos:
                intent = new Intent(this, VideosActivity.class);
                break;
            case R.id.nav_podcasts:
                intent = new Intent(this, PodcastsActivity.class);
                break;
            case R.id.nav_artists:
                intent = new Intent(this, ArtistsActivity.class);
                break;
            case R.id.nav_albums:
                intent = new Intent(this, AlbumsActivity.class);
                break;
            case R.id.nav_folders:
                intent = new Intent(this, FoldersActivity.class);
                break;

            case R.id.nav_composers:
                intent = new Intent(this, ComposersActivity.class);
                break;
            case R.id.nav_genres:
                intent = new Intent(this, GenresActivity.class);
                break;
            case R.id.nav_radio:
                intent = new Intent(this, RadioActivity.class);
                break;
            case R.id.nav_playlists:
                intent = new Intent(this, PlaylistsActivity.class);
                break;
            case R.id.nav_downloads:
                intent = new Intent(this, DownloadsActivity.class);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.nav_store:
                intent = new Intent(this, StoreActivity.class);
                break;
        }
        // Screens opened from isSpecialMenuItem's ids stack on top of this one; others replace it.
        if(intent != null) {
            startActivity(intent);
            if(!isSpecialMenuItem(sectionId))
                finish();
        }
    }

    private void onDrawerItemSelected(int position) {
        // Choosing the current screen pops every fragment back to its root instead of restarting
        // it.
        if(position == getNavigationItemId()) {
            // this page is already showing
            FragmentManager fragmentManager = getSupportFragmentManager();
            // POP_BACK_STACK_INCLUSIVE with the first entry's id also removes that entry, which
            // clears the whole stack.
            if(fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
                if(entry != null)
                    fragmentManager.popBackStack(
                            entry.getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                    );
            }
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // Message 1 runs startSectionActivity with the id in arg1.
        Message msg = uiHandler.obtainMessage(1);
        msg.obj = new WeakReference<android.app.Activity>(this);
        msg.arg1 = position;
        // The drawer starts closing now, and the new screen starts 250 ms later.
        uiHandler.sendMessageDelayed(msg, 250);

        // Close the drawer
        drawerLayout.closeDrawer(Gravity.START);
    }

    private void postStartActivity(Intent intent, int finishThis, int delayMsec) {
        // Only one delayed start can be waiting; a newer one replaces it.
        uiHandler.removeMessages(16);
        Message msg = uiHandler.obtainMessage(16);
        msg.obj = new Pair<>(new WeakReference<android.app.Activity>(this), intent);
        // Message 16 uses arg2 as the request code: non-zero starts the activity for a result.
        msg.arg2 = finishThis;
        uiHandler.sendMessageDelayed(msg, delayMsec);
    }

    private void handlePlayerTask(MediaRouter.RouteInfo task) {
        // Only on API 23 exactly, and only for a route that is neither the default nor Bluetooth.
        // The battery exemption is offered unless the app is already exempt or the user chose not
        // to be asked.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !task.isDefaultOrBluetooth()) {
            Context appContext = getApplicationContext();
            PowerManager powerManager = (PowerManager)appContext.getSystemService(POWER_SERVICE);
            // isIgnoringBatteryOptimizations is true when the app is already exempt.
            boolean needsBatteryOpt = !powerManager.isIgnoringBatteryOptimizations(
                    appContext.getPackageName()
            )
            &&
            !AppPrefs.getBoolean(appContext, "BatteryOptDoNotShow", false);

            if (needsBatteryOpt) {
                BatteryOptimizationDialog dialog = new BatteryOptimizationDialog();
                dialog.setTitleId(2131755136);
                dialog.setMessage(
                        appContext.getString(
                                2131755135,
                                appContext.getString(
                                        com.zendesk.sdk.R.string.app_name
                                )
                        )
                )
                        .setCheckboxOptions(2131755280, false)
                        .setPositiveTextId(2131755579)
                        .setNegativeTextId(2131755279);

                dialog.show(
                        getSupportFragmentManager(),
                        "BatteryOptDialog"
                );
            }
        }
        // The route is applied whether or not the dialog was shown.
        setPlayerTask(task);
    }

    private void setPlayerTask(MediaRouter.RouteInfo task) {
        // The route goes to the service at once, or waits in pendingRoute for the connection.
        if(playerService != null)
            playerService.setMediaRoute(task);
        else
            this.pendingRoute = task;

        // The speed button works only for local output. A null route counts as local.
        if(altIconA != null)
            altIconA.setEnabled(task == null || task.isDefaultOrBluetooth());
    }

    private void showAirPlayError(MediaRouter.RouteInfo task, Throwable t) {
        // The failed route is dropped first, so playback stays on the default route.
        mediaRouter.unselect(0);
        Context context = getApplicationContext();
        new AlertDialogFragment().setTitleId(2131755068).setMessage(
                context.getString(2131755069,
                        task.getName(),
                        t.getMessage()
                )
        )
        .setPositiveTextId(2131755572)
        .show(
                getSupportFragmentManager(),
                "AirPlayErrorDialog"
        );
    }

    private void requestAirPlayConnect(MediaRouter.RouteInfo task, boolean onError) {
        AirPlayRouteProvider provider = (AirPlayRouteProvider)task.getProvider().getProviderInstance();

        // Pairing type 3 takes a password; any other type goes through the code dialog.
        if(provider.getPairingType(task) == 3) {
            AlertDialogFragment authDialog = new AirPlayFragment()
                    .setTitleId(2131755070)
                    .setCustomViewId(2131492947)
                    .setNegativeTextId(2131755158)
                    .setPositiveTextId(2131755572)
                    .setTextValidator(AlertDialogFragment.LengthValidator.forMinLength(1));
            // onError true shows a red retry message instead of the prompt naming the route.
            if(onError)
                authDialog.setMessageId(2131755491).setMessageColor(Color.RED);
            else
                authDialog.setMessage(
                        getApplicationContext().getString(
                                2131755071, task.getName()));

            authDialog.show(
                    getSupportFragmentManager(),
                    "AirPlayPassDialog"
            );
        }
        else {
            // A retry after a wrong code reopens the dialog without asking the device to pair
            // again.
            if(onError)
                showAirPlayCodeDialog(task, onError);
            else {
                // Pairing is requested before the code dialog opens. A failure goes to the error
                // dialog.
                Futures.addCallback(
                        provider.requestPairing(task),
                        new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void nothing) {
                                showAirPlayCodeDialog(task, onError);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Logger.error("BasePlayerActivity", "t3 error", t);
                                showAirPlayError(task, t);
                            }
                        },
                        ContextCompat.getMainExecutor(getApplicationContext())
                );
            }
        }
    }

    private void showAirPlayCodeDialog(MediaRouter.RouteInfo task, boolean onError) {
        AlertDialogFragment authDialog = new AirPlayFragment()
                .setTitleId(2131755066)
                .setCustomViewId(2131492952)
                .setNegativeTextId(2131755158);

        if(onError)
            authDialog.setMessageId(2131755490).setMessageColor(Color.RED);
        else
            authDialog.setMessage(
                    getApplicationContext().getString(
                            2131755067, task.getName()));

        authDialog.show(
                getSupportFragmentManager(),
                "AirPlayCodeDialog"
        );
    }

    protected void submitAirPlayCode(String code) {
        // The code is always applied to the router's current task, mediaRouter.getSelectedRoute(), not to a task
        // passed in.
        final MediaRouter.RouteInfo task = mediaRouter.getSelectedRoute();
        // The provider of the selected route checks the code. Success applies the route, and
        // AuthRequiredException reopens the prompt in its error form.
        AirPlayRouteProvider provider = (AirPlayRouteProvider)task.getProvider().getProviderInstance();
        Futures.addCallback(
                provider.submitCode(task, code),
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void nothing) {
                        handlePlayerTask(task);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if(t instanceof RTSPClient.AuthRequiredException)
                            requestAirPlayConnect(task, true);
                        else {
                            Logger.error("BasePlayerActivity", "t4 error", t);
                            showAirPlayError(task, t);
                        }
                    }
                },
                ContextCompat.getMainExecutor(getApplicationContext())
        );
    }

    protected boolean requestStorageAccess(int req) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asks again only when the system would show a rationale. Otherwise, on a first
            // request or after permanent denial, showPermissionError reports the problem.
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                requestPermissions(
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        req
                );
            else
                reportStoragePermission(true);
            // false tells the caller that access is not granted yet.
            return false;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1115788050 resumes playback through transportControls.play() when granted. Empty
        // result arrays, as from a cancelled request, are ignored.
        if(requestCode == 1115788050) {
            if (permissions.length > 0 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    transportControls.play();
                else
                    reportStoragePermission(false);
            }
        }
        else if(requestCode == 1115788051) {
            // Code 1115788051 comes from onResume, the storage dialogs and requestPermissions.
            if (permissions.length > 0 && grantResults.length > 0) {
                Context context = getApplicationContext();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    MediaLibraryService.Companion.requestScan(context, true);
                else {
                    // No rationale after a denial means the user chose not to be asked again.
                    boolean permanentlyDenied = !shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // A first denial, or a permanent one, gets a dialog. A later ordinary denial
                    // asks again directly.
                    if (permanentlyDenied ||
                            !AppPrefs.getBoolean(context, "StoragePermissionAgain", false)) {
                        AlertDialogFragment dialog = permanentlyDenied ?
                                new BaseActivity.PermissionSettingsDialog() :
                                new StoragePermissionDialog();
                        dialog.setTitleId(2131755782)
                                .setMessage(
                                        context.getString(
                                                permanentlyDenied ?
                                                        2131755785 :
                                                        2131755786,
                                                context.getString(com.zendesk.sdk.R.string.app_name)
                                        )
                                )
                                .setPositiveTextId(
                                        permanentlyDenied ? 2131755579 : 2131755572
                                );
                        // Only the permanent case has a negative button next to the settings
                        // action.
                        if (permanentlyDenied) {
                            dialog.setNegativeTextId(
                                    2131755279);
                        }
                        dialog.show(
                                getSupportFragmentManager(),
                                "PermissionRequestDialog"
                        );
                        // Records which case was shown. onResume stops asking once
                        // StoragePermissionDenied is set.
                        AppPrefs.putBoolean(
                                context,
                                permanentlyDenied ?
                                        "StoragePermissionDenied" :
                                        "StoragePermissionAgain",
                                true
                        );
                        // A scan still runs when a cloud account is linked, even without local
                        // storage.
                        if (permanentlyDenied && SettingsUtils.isAnyCloudLinked(context))
                            MediaLibraryService.Companion.requestScan(context, true);
                    }
                    else
                        requestPermissions(
                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                1115788051
                        );
                }
                // onResume compares this with its next check to notice a later grant.
                lastPermissionResult = grantResults[0];
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The flag is passed through to showPermissionError.
     */
    private void reportStoragePermission(boolean marshmallow) {
        showPermissionError(marshmallow, 2131755787);
    }

    protected void onQueueChanged(PlayQueue queue) {
        // The strip recounts its covers for the new queue.
        slidingQueueView.invalidate();
        updatePlayingState();

        boolean sizedPanel = isSheetExpanded();
        // An ArrayPlayQueue fills the queue overlay and shows the play layer and the mini play
        // icon.
        if(queue instanceof ArrayPlayQueue) {
            queueHelper.setPlayQueue((ArrayPlayQueue)queue);
            backgroundLayers.setVisible(
                    true,
                    false
            );
            playStateIcon.setVisibility(View.VISIBLE);
        }
        else {
            backgroundLayers.setVisible(
                    false,
                    false
            );
            // For other queues the mini icon is hidden only while the sheet is expanded, as
            // applySlideOffset does.
            playStateIcon.setVisibility(sizedPanel ? View.INVISIBLE : View.VISIBLE);
            queueHelper.setPlayQueue(null);
        }

        // The morph matches the sheet's current state without waiting for a slide.
        playStateDrawable.setProgress(sizedPanel ? 1 : 0);

        // No queue: the sheet is hidden after the debounce in updatePlayerControls, with animation
        // unless it is expanded.
        if(queue == null) {
            updatePlayerControls(
                    false,
                    !sizedPanel
            );
            return;
        }

        // Skip buttons follow what the queue allows.
        previousButton.setVisibility(queue.canSkipPrevious() ? View.VISIBLE : View.GONE);

        nextButton.setVisibility(queue.canSkipNext() ? View.VISIBLE : View.GONE);

        if(repeatButton != null) {
            // Only queues that support repeat show the button, set to the queue's mode.
            if(queue.supportsRepeat()) {
                repeatButton.setVisibility(View.VISIBLE);
                setRepeatLevel(queue.getRepeatMode());
            }
            else
                repeatButton.setVisibility(View.GONE);
        }

        if(shuffleButton != null) {
            if(queue.supportsShuffle()) {
                shuffleButton.setVisibility(View.VISIBLE);
                // Level 1 is shuffle on; the description and tint follow the level.
                int imageLevel = queue.isShuffleEnabled() ? 1 : 0;
                shuffleButton.setContentDescription(getString(imageLevel != 0 ?  2131755822 : 2131755823));
                shuffleButton.setImageLevel(imageLevel);
                tintIcon(shuffleButton, imageLevel == 0);
            }
            else
                shuffleButton.setVisibility(View.GONE);
        }
    }

    private void tintIcon(ImageView view, boolean tint) {
        // The off-state tint is applied only in landscape.
        if(!isLandscape())
            return;
        if(tint)
            view.setColorFilter(Color.BLACK);
        else
            view.clearColorFilter();
    }

    private void setRepeatLevel(int repeatLevel) {
        if(repeatButton != null) {
            // Values are clamped to the icon's three levels. Example: REPEAT_MODE_GROUP (3) shows
            // as level 2, and -1 as 0.
            if(repeatLevel < 0)
                repeatLevel = 0;
            if(repeatLevel > 2)
                repeatLevel = 2;
            repeatButton.setImageLevel(repeatLevel);
            tintIcon(repeatButton, repeatLevel == 0);
        }
    }
    /**
     * Created in onCreate only for the free build and released in onDestroy.
     */
    private LicenseChecker adController = null;

    public static class LicenseErrorDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity basePlayer = (BasePlayerActivity) getActivity();
            if(basePlayer == null) {
                return;
            }
            String pkgName = basePlayer.getPackageName();
            // A market: link opens the store app. Without one, the store's web page is used.
            try {
                basePlayer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            } catch (ActivityNotFoundException e) {
                basePlayer.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
            }
        }
    }

    private void updateFavoriteIcon(boolean f) {
        slidingQueueView.invalidate();
        // The strip is redrawn even when the layout has no such icon.
        if(favoriteIcon == null) {
            return;
        }

        favoriteIcon.setImageLevel(f ? 1 : 0);
        tintIcon(favoriteIcon, !f);
    }

    private void updatePlayingState() {
        boolean isPlaying = false;
        if(mediaController != null) {
            PlaybackStateCompat playbackState = mediaController.getPlaybackState();
            if(playbackState != null) {
                int state = playbackState.getState();
                // Buffering counts as playing, so the highlighted row does not flicker off while
                // loading.
                isPlaying = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
            }
        }

        updateCurrentItem(
                isPlaying, playerService != null ? playerService.getCurrentItem() : null
        );
    }

    private void updateCurrentItem(boolean isPlaying, PlayableItem currentMediaItem) {
        Fragment fragment = getContentFragment();
        boolean refreshSongs = fragment instanceof SongsFragment;
        // Only song lists and media lists highlight the playing row.
        if(!refreshSongs && !(fragment instanceof MediaListFragment)) {
            return;
        }

        long currentItemId = -1;
        // -1 clears the highlight. Only a playing library item has a row id to mark.
        if(isPlaying && currentMediaItem != null) {
            if(currentMediaItem.getDomain() instanceof NGMediaStore.Domain) {
                currentItemId = (Long) currentMediaItem.getItemId();
            }
        }

        if(refreshSongs) {
            ((SongsFragment) fragment).setCollectionId(currentItemId);
        } else if(fragment instanceof MediaListFragment) {
            ((MediaListFragment) fragment).updateItemId(currentItemId);
        }
    }

    private void updateMetadataAndState(MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
        // While paused, the newest values are only stored. onResume and the sheet callbacks apply
        // them later.
        if(shouldDeferUpdate()) {
            if(metadata != null) {
                currentMetadata = metadata;
            }
            if(playbackState != null) {
                currentPlaybackState = playbackState;
            }
            return;
        }

        // Stored copies are dropped once their kind is applied, so an older copy cannot be
        // replayed over the newer one.
        if(metadata != null) {
            currentMetadata = null;
        }
        if(playbackState != null) {
            currentPlaybackState = null;
        }

        // Without a queue there are no controls to update.
        PlayQueue queue = playerService != null ? playerService.getPlayQueue(): null;
        if(queue == null) {
            return;
        }

        if(metadata != null) {
            setMetadataVisible(true, true);
            slidingQueueView.invalidate();

            RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
            int ratingStyle = RatingCompat.RATING_NONE;
            // No rating hides both the stars and the thumbs icon.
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
                // A heart rating uses only the thumbs icon: level 1 when hearted.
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
                    // Stars fill the bar, and the thumbs icon lights only at exactly 5.0.
                    float f = rating.getStarRating();
                    if(ratingBar != null) {
                        boolean visible = AppPrefs.getBoolean(getApplicationContext(), "RatingVisible", true);
                        ((View) ratingBar.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
                        ratingBar.setRating(f);
                        ratingBar.setVisibility(View.VISIBLE);
                    }

                    if(thumbsIcon != null) {
                        thumbsIcon.setVisibility(View.VISIBLE);
                        thumbsIcon.setImageLevel(f == 5.0f ? 1 : 0);
                    }
                }
            }

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            // A missing artist falls back to a fixed string, so the artist line is never blank.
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
                SpannableString css = new SpannableString(artist != null ? title + " - " + artist : title);
                if(artist != null) {
                    // thin typeface for the " - artist" suffix
                    css.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), css.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Text is set only when it changes; setText restarts the marquee scroll.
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

            // A duration of 0 or less marks live content: the seek bar and hold-to-seek are turned
            // off, and fixed text replaces the times.
            long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if(seekBar != null) {
                seekBar.setVisibility(duration > 0 ? View.VISIBLE: View.INVISIBLE);
            }

            if(positionView != null) {
                // Live streams show --:--; files start at 00:00 until updatePosition runs.
                positionView.setText(duration <= 0 ? "--:--" : "00:00");
            }
    
            if(albumView != null) {
                // The view shows the total length in whole seconds, for example 185000 ms passed
                // as 185.
                if(duration <= 0) {
                    albumView.setText(2131755514);
                } else {
                    albumView.setText(VersionUtils.formatElapsedTime(getApplicationContext(), duration / 1000));
                }
                TextMeasure.fitWidthToText(albumView);
            }

            // press-and-hold repeat only makes sense when the track has a known length
            RepeatingImageButton.OnRepeatListener repeatCallback = duration > 0 ? repeatListener : null;
            nextButton.setOnRepeatListener(repeatCallback, 260);
            nextButton3.setOnRepeatListener(repeatCallback, 260);

            // A flagged item hides both skip buttons and shows the flag icons; the alternate views
            // swap with it.
            boolean isFlagged = PlaybackStates.isFlagged(metadata);
            nextButton.setVisibility(!isFlagged && queue.hasPrevious() ? View.VISIBLE : View.GONE);
            nextButton3.setVisibility(!isFlagged && queue.hasNext() ? View.VISIBLE : View.GONE);

            flagIcon.setVisibility(isFlagged ? View.VISIBLE: View.GONE);
            flagIconAlt.setVisibility(isFlagged ? View.VISIBLE: View.GONE);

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

            // Every state change cancels a loading indicator still waiting to appear.
            uiHandler.removeMessages(2);
            if(playState == PlaybackStateCompat.STATE_BUFFERING) {
                // while buffering, the loading indicator is shown after a short delay
                Message buffMsg = uiHandler.obtainMessage(2);
                buffMsg.obj = new WeakReference<>(this);
                uiHandler.sendMessageDelayed(buffMsg, 200);
            } else if(artistView.getVisibility() == View.GONE) {
                artistView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            // Buffering shows the pause icon, like playing.
            boolean isPlaying = playState == PlaybackStateCompat.STATE_PLAYING || playState == PlaybackStateCompat.STATE_BUFFERING;
            nextButton2.setContentDescription(getString(isPlaying ? 2131755589 : 2131755594));
            nextButton2.setImageLevel(isPlaying ? 1 : 0);
            playStateIcon.setImageLevel(isPlaying ? 1 : 0);

            updateCurrentItem(isPlaying, playerService.getCurrentItem());
            if(speedController != null) {
                // The speed text uses the same format as the speed dialog, e.g. 1.5x.
                speedController.setText(String.format("%.1fx", PlaybackStates.getSpeed(playbackState)));
            }
            if(skipSilenceIcon != null) {
                Bundle extras = playbackState.getExtras();
                // Skip silence is read from the state extras; missing extras count as off.
                boolean skipSilenceEnabled = extras != null && extras.getBoolean("SkipSilence", false);
                skipSilenceIcon.setImageLevel(skipSilenceEnabled ? 1 : 0);
            }
        }

        // Ticks are scheduled only while the position moves and no drag is in progress.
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

        // A position chosen by dragging takes the place of the session's position.
        long pos = pendingPosition >= 0 ? pendingPosition : PlaybackStates.getPosition(playbackState);
        if(pos == -1) {
            Logger.log("BasePlayerActivity", "updatePosition: pos=-1");
            pos = 0;
        }
        // The position is capped at the duration, so the text never runs past the end.
        pos = Math.min(duration, pos);

        // The delay reaches the next whole second. Example: 12345 ms gives 655 ms, landing on
        // 13000.
        long progressDelayMs = (long) 1000 - (pos % 1000);
        long delayMs = duration - pos - 10;
        // Near the end the tick lands 10 ms before the duration. Example: duration 13000 at 12500
        // gives 490 instead of 500.
        if(delayMs <= 0 || delayMs >= progressDelayMs) {
            delayMs = progressDelayMs;
        }

        if (pos >= 0 && duration > 0) {
            if(positionView != null) {
                Context context = getApplicationContext();
                positionView.setText(VersionUtils.formatElapsedTime(context, pos / 1000));
                TextMeasure.fitWidthToText(positionView);
            }

            if (seekBar != null && !seekTracking) {
                // A per-mille of the duration. Example: 50000 of 200000 ms gives 250.
                float progress = (float) 1000 * pos / duration;
                // Anything above 999 snaps to 1000, so 999.5 at the very end fills the bar.
                if (progress > 999) {
                    progress = 1000.0f;
                }
                seekBar.setProgress((int) progress);
            }
        }

        // Buffering rechecks every second, because the position may not advance.
        if(playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            return 1000;
        }

        if(playbackState.getState() != PlaybackStateCompat.STATE_PLAYING) {
            return -1;
        }
        return delayMs;
    }

    private void schedulePositionUpdate() {
        long nextUpdate = updatePosition();
        if(nextUpdate != -1) {
            scheduleUpdate(nextUpdate);
        }
    }

    /**
     * Message 3 repeats the tick; removeMessages keeps at most one tick waiting.
     */
    private void scheduleUpdate(long delayMs) {
        Message msg = uiHandler.obtainMessage(3);
        msg.obj = new WeakReference<>(this);
        uiHandler.removeMessages(3);
        uiHandler.sendMessageDelayed(msg, delayMs);
    }

    /**
     * Message 12 sets a ringtone from a media id or a PlayableItem and reports success in a toast.
     */
    private void postQueueUpdate(Object arg) {
        postMessage(12, arg, true);
    }

    /**
     * Message 13: metadata first finds the artist id in the library, then ArtistsActivity opens
     * with that id.
     */
    private void postTrackUpdate(Object arg) {
        postMessage(13, arg, arg instanceof MediaMetadataCompat);
    }

    /**
     * Message 14: the album is looked up by album name and album artist, then AlbumsActivity
     * opens.
     */
    private void postStatusUpdate(Object arg) {
        postMessage(14, arg, arg instanceof MediaMetadataCompat);
    }

    /**
     * The flag is set only for the first pass, when the ids are still to be expanded.
     */
    private void postPendingRequest(MediaBatch mediaBatch) {
        postMessage(17, mediaBatch, mediaBatch.mediaIds == null);
    }
    private boolean started = false;
    private TextView subtitleView = null;
    private ImageView iconView = null;
    private ImageView actionIconView = null;

    @Override
    protected boolean handleBaseMessage(Message msg) {
        final Context ctx = getApplicationContext();

        switch (msg.what) {
            // Opens the drawer section chosen 250 ms earlier.
            case 1: {
                startSectionActivity(msg.arg1);
                break;
            }
            // The loading view appears when buffering outlasts the 200 ms delay.
            case 2: {
                if (!isLoaded()) {
                    artistView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            }
            // One position tick, which schedules the next.
            case 3: {
                schedulePositionUpdate();
                break;
            }
            // Loads artwork requested by getCover; the strip redraws when it is ready.
            case 4: {
                final PlayableItem queueItem = (PlayableItem) msg.obj;
                final int position = msg.arg1;
                loadArtwork(queueItem, position);
                break;
            }
            // Shows or hides the sheet as requested by updatePlayerControls.
            case 5: {
                final boolean enabled = (msg.arg1 == 1);
                final boolean single = (msg.arg2 == 1);
                setShuffleMode(enabled, single);
                break;
            }
            // Two steps: the background lookup, then the dialog with arg1 1.
            case 6: {
                // arg1 == 1: the lookup is done, show the dialog
                if (msg.arg1 == 1) {
                    final DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                    showDeleteDialog(deleteInfo);
                } else {
                    final DeleteInfo deleteInfo = (DeleteInfo) msg.obj;

                    // Song and video ids are already media ids; collections are expanded to their
                    // songs.
                    if (NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) ||
                            NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                        deleteInfo.mediaIds = deleteInfo.itemIds;
                    } else {
                        deleteInfo.mediaIds = getMediaIdsForUri(deleteInfo.getUri(), deleteInfo.itemIds);
                    }

                    // The dialog is shown only when every song was found. collectSourceFlags
                    // returns false on a missing row.
                    if (deleteInfo.mediaIds != null && collectSourceFlags(ctx, deleteInfo)) {
                        uiHandler.removeMessages(6);

                        Message uiMessage = uiHandler.obtainMessage(6);
                        uiMessage.obj = new Pair<>(new WeakReference<BaseActivity>(this), deleteInfo);
                        uiMessage.arg1 = 1;
                        uiHandler.sendMessage(uiMessage);
                    }
                }
                break;
            }
            // Runs deleteMedia off the UI thread.
            case 7: {
                deleteMedia((DeleteInfo) msg.obj);
                break;
            }
            // A library uri runs the command now. Any other uri has its items expanded to song ids
            // first, then comes back here as a library uri.
            case 8: {
                final Pair<Uri, Long[]> pair = (Pair<Uri, Long[]>) msg.obj;

                if (NGMediaStore.Media.contentUri.equals(pair.first)) {
                    onMediaCommand(pair.first, pair.second, msg.arg1);
                    break;
                } else {
                    Long[] mediaIds = getMediaIdsForUri(pair.first, pair.second);
                    Pair<Uri, Long[]> mediaPair = new Pair<>(NGMediaStore.Media.contentUri, mediaIds);

                    uiHandler.removeMessages(8);

                    Message uiMessage = uiHandler.obtainMessage(8);
                    uiMessage.obj = new Pair<>(new WeakReference<BaseActivity>(this), mediaPair);
                    uiMessage.arg1 = msg.arg1;
                    uiHandler.sendMessage(uiMessage);
                }
                break;
            }
            // Creates the playlist and reports how many songs went in.
            case 9: {
                final Pair<String, Object[]> playlistInfo = (Pair<String, Object[]>) msg.obj;

                int count = MediaLookup.addToPlaylistByName(ctx, playlistInfo.first, playlistInfo.second);

                String message = null;
                // A positive count names the number of songs. 0 has two messages, one for a list
                // made without items and one for a list made with them, and a negative count
                // reports failure.
                if (count > 0) {
                    String plays = String.format(getResources().getQuantityString(2131689485, count), count);
                    message = getString(2131755062, plays, playlistInfo.first);
                } else if (count == 0) {
                    if (playlistInfo.second == null) {
                        message = getString(2131755228, playlistInfo.first);
                    } else {
                        message = getString(2131755311, playlistInfo.first);
                    }
                } else {
                    message = getString(2131755312, playlistInfo.first);
                }

                if (message != null) {
                    Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // Logged whatever the outcome.
                App.logEvent(ctx, "dt_playlist_created");
                break;
            }
            // Two steps: the background reads the normal playlists, then the picker opens.
            case 10: {
                if (msg.arg1 == 1) {
                    final Pair<HashMap, Long[]> pair = (Pair<HashMap, Long[]>) msg.obj;
                    showAddToPlaylistDialog(pair.first, pair.second);
                    break;
                } else {
                    final Long[] ids = (Long[]) msg.obj;
                    // Playlist names keyed by id, restricted to the Normal type.
                    final HashMap nameMap = ContentUtils.getIdToStringMap(ctx,
                            NGMediaStore.Collection2.contentUri, "Name",
                            "Type=?", new String[]{String.valueOf(NGMediaStore.PlaylistType.Normal.getVal())},
                            NGMediaStore.Collection2.defaultSortOrder);

                    uiHandler.removeMessages(10);

                    Message uiMessage = uiHandler.obtainMessage(10);
                    final Pair<HashMap, Long[]> uiMessagePair = new Pair<>(nameMap, ids);
                    uiMessage.obj = new Pair<>(new WeakReference<BaseActivity>(this), uiMessagePair);
                    uiMessage.arg1 = 1;
                    uiHandler.sendMessage(uiMessage);
                }
                break;
            }
            // Payload order fixed by addItemsToPlaylist: id, name, ids.
            case 11: {
                final Object[] playlistInfo = (Object[]) msg.obj;
                final Long playlistId = (Long) playlistInfo[0];
                final Long[] mediaIds = (Long[]) playlistInfo[2];
                final String name = (String) playlistInfo[1];

                int added = MediaLookup.addItemsToPlaylist(ctx, playlistId, mediaIds);

                String message;
                if (added > 0) {
                    final String plays = String.format(getResources().getQuantityString(2131689485, added), added);
                    message = getString(2131755062, plays, name);
                } else {
                    message = getString(2131755311, name);
                }

                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Bundle params = new Bundle();
                // The logged value is the number of ids requested, not the number added.
                params.putLong("value", mediaIds.length);
                App.logEvent(ctx, "dt_playlist_songs_added", params);
                break;
            }
            // Accepts a media id or a PlayableItem; any other payload reports failure.
            case 12: {
                boolean success = false;

                if (msg.obj instanceof Long) {
                    success = MediaLookup.setRingtoneFromId(ctx, (long) msg.obj);
                } else if (msg.obj instanceof PlayableItem) {
                    success = MediaLookup.setRingtoneFromItem(ctx, (PlayableItem) msg.obj);
                }

                Toast toast = Toast.makeText(ctx, success ? 2131755721 : 2131755719, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                App.logEvent(ctx, "dt_ringtone_set");
                break;
            }
            // The metadata half runs in the background. Without a match, nothing opens.
            case 13: {
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    if (artistName == null) {
                        artistName = "<unknown>";
                    }

                    long artistId = ContentUtils.getLong(ctx, NGMediaStore.Artist.contentUri, "_id",
                            "ArtistName=?", new String[]{artistName}, null, -1L);

                    // Once an id is found, the open request is posted to the UI handler as a Pair,
                    // which lands in the else branch below.
                    if (artistId != -1) {
                        postMessage(13, new Pair<>(artistId, artistName));
                    }
                } else {
                    Pair<Long, String> artistInfo = (Pair<Long, String>) msg.obj;
                    openArtist(artistInfo.first, artistInfo.second);
                }
                break;
            }
            // A missing album name or album artist is searched as <unknown>.
            case 14: {
                if (msg.obj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metadata = (MediaMetadataCompat) msg.obj;
                    String albumName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    String artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);

                    // Both missing names become the same placeholder, so lookups stay consistent.
                    if (albumName == null) {
                        albumName = "<unknown>";
                    }
                    if (artistName == null) {
                        artistName = "<unknown>";
                    }

                    long albumId = ContentUtils.getLong(ctx, NGMediaStore.Album.contentUri, "_id",
                            "AlbumName=? AND ArtistName=?", new String[]{albumName, artistName}, null, -1L);

                    if (albumId != -1) {
                        postMessage(14, new Pair<>(albumId, albumName));
                    }
                } else {
                    Pair<Long, String> albumInfo = (Pair<Long, String>) msg.obj;
                    openAlbum(albumInfo.first, albumInfo.second, (String) null);
                }
                break;
            }
            // A queue made from the current intent starts playing. An intent with nothing to play
            // is ignored.
            case 15: {
                PlayQueue queue = getQueueFromIntent();
                if (queue != null) {
                    setPlayQueue(queue, true);
                }
                break;
            }
            // The delayed start from postStartActivity.
            case 16: {
                // A non-zero arg2 is a request code; onActivityResult receives the result.
                if (msg.arg2 != 0) {
                    startActivityForResult((Intent) msg.obj, msg.arg2);
                } else {
                    startActivity((Intent) msg.obj);
                }
                if (msg.arg1 == 1) {
                    finish();
                }
                break;
            }
            // The first pass fills mediaIds and posts itself again; the second appends them to the
            // playing queue.
            case 17: {
                MediaBatch mediaBatch = (MediaBatch) msg.obj;
                // Appends to the queue that playItems started, with the library domain.
                if (mediaBatch.mediaIds != null) {
                    mediaBatch.queue.append(mediaBatch.mediaIds, NGMediaStore.Domain.class);
                } else {
                    mediaBatch.mediaIds = new ArrayList<>();

                    // The loop starts at 1, because playItems already played the item at
                    // positions[0].
                    for (int i = 1; i < mediaBatch.itemIdArray.length; i++) {
                        long itemId = mediaBatch.itemIdArray[mediaBatch.positions[i]];
                        final ArrayList<Long> mediaIds = MediaLookup.getMediaIds(ctx, itemId, mediaBatch.uri);
                        if (mediaIds != null) {
                            mediaBatch.mediaIds.addAll(mediaIds);
                        } else {
                            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                        }
                    }
                    // Nothing to append leaves the queue as it is.
                    if (mediaBatch.mediaIds.size() > 0) {
                        postPendingRequest(mediaBatch);
                    }
                }

                break;
            }
            // The flag from scheduleDeletion travels as arg1.
            case 18: {
                final Pair<Uri, Long[]> deleteInfo = (Pair<Uri, Long[]>) msg.obj;
                MediaLookup.applyMediaSelection(ctx, deleteInfo.first, deleteInfo.second, msg.arg1 == 1);
                break;
            }
            // Two steps: the background takes the queue's library ids, then the UI opens the
            // new-playlist dialog.
            case 19: {
                if (msg.obj instanceof ArrayPlayQueue) {
                    ArrayPlayQueue queue = (ArrayPlayQueue) msg.obj;
                    Object[] itemIds = queue.getItemsByDomain(NGMediaStore.Domain.class);
                    // Only library items can go into a playlist. A queue without them opens
                    // nothing.
                    if (itemIds != null && itemIds.length > 0) {
                        final Long[] domainIds = new Long[itemIds.length];
                        for (int i = 0; i < itemIds.length; i++) {
                            domainIds[i] = (Long) itemIds[i];
                        }
                        // The ids are boxed as Long, the type the dialog's arguments expect.
                        postMessage(19, domainIds, false);
                    }
                    break;
                } else if (msg.obj instanceof Long[]) {
                    final Long[] itemIds = (Long[]) msg.obj;
                    showNewPlaylistDialog(itemIds);
                }
                break;
            }
            // Finishes the action mode a second after the metadata editor opened.
            case 20: {
                if (actionMode != null) {
                    actionMode.finish();
                }
                break;
            }
            case 21: {
                // ban folder: drop the folder and the media in it
                final long folderId = (long) msg.obj;
                MediaLookup.clearFolderMedia(ctx, folderId);

                final ContentResolver resolver = ctx.getContentResolver();
                // The folder row is removed through the provider.
                resolver.delete(NGMediaStore.Folder.getFolderUri(folderId), null, null);

                // Any media rows still listed for the folder are deleted in one batch.
                final ArrayList<Long> mediaIds = MediaLookup.getMediaIds(ctx, folderId, NGMediaStore.Folder.contentUri);
                if (mediaIds != null && mediaIds.size() > 0) {
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    for (Long mediaId : mediaIds) {
                        ops.add(ContentProviderOperation.newDelete(NGMediaStore.Media.getMediaUri(mediaId)).build());
                    }
                    // A failed batch is logged only.
                    try {
                        resolver.applyBatch(NGMediaStore.authority, ops);
                    } catch (Exception e) {
                        Logger.error("BasePlayerActivity", "ban folder applyBatch error", e);
                    }
                }
                break;
            }
            // Sets the status-bar colour; 0 here is the cleared colour.
            case 22: {
                setStatusBarColor2((int) msg.obj);
                break;
            }
            // Shows or hides the toolbar items during search.
            case 23: {
                setCachedMenuItemsVisible((boolean) msg.obj);
                break;
            }
            // Message 24 comes from licenseCallback.
            case 24: {
                showLicenseError();
                break;
            }
            // Message 25 comes from postQueueRequest; arg1 1 starts playback.
            case 25: {
                setPlayQueue((PlayQueue) msg.obj, (msg.arg1 == 1));
                break;
            }
            // Renames through the provider, using the uri and id from ItemActionFragment.
            case 26: {
                ItemInfo itemInfo = (ItemInfo) msg.obj;
                MediaLookup.renameItem(ctx, itemInfo.uri, itemInfo.itemId, itemInfo.name);
                break;
            }
            // Files that could not be deleted need folder access. This dialog starts the tree
            // picker.
            case 27: {
                showDeletePermissionDialog((DeleteInfo) msg.obj);
                break;
            }
            // Rebuilds the launcher shortcuts after a resume.
            case 28: {
                updateShortcuts();
                break;
            }
            // Numbers not handled here go to BaseActivity.
            default:
                return super.handleBaseMessage(msg);
        }
        return true;
    }

    /**
     * The positive button posts message 21 with this id.
     */
    public void showBanFolderDialog(long id) {
        Bundle args = new Bundle();
        args.putLong("FolderId", id);
        AlertDialogFragment df = new BanFolderDialog();
        df.setArguments(args);
        df.setStyleId(getDialogTheme()).setTitleId(2131755130).setMessageId(2131755131).setPositiveTextId(2131755130).setNegativeTextId(2131755158);
        df.show(getSupportFragmentManager(), "BanFolderDialog");
    }

    public static class FolderPickerDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            // Stored on the activity because the picker's result comes back through
            // onActivityResult with request 1024.
            activity.deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            // ACTION_OPEN_DOCUMENT_TREE lets the user grant a folder. deleteMedia later finds it
            // through getPersistedDocumentFile.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1024);
        }
    }

    public void onDeleteSelection(Uri uri, Long[] itemIds, boolean remove) {
        Logger.info("BasePlayerActivity", "onDeleteSelection: " + uri + ", itemCount=" + itemIds.length);

        // An empty selection does nothing.
        if (itemIds.length == 0) {
            return;
        }

        final DeleteInfo deleteInfo = new DeleteInfo(uri, itemIds, remove);

        boolean isPlaylist = NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri());
        boolean isPlaylistItems = NGMediaStore.Collection2.CollectionMembers.isMembersUri(deleteInfo.getUri());

        // Playlists, and removals from a playlist, need no source lookup and ask at once.
        // Everything else goes through message 6 for its song ids and cloud flags first.
        if (!isPlaylist && !(isPlaylistItems && remove)) {
            backgroundHandler.removeMessages(6);

            final Message message = backgroundHandler.obtainMessage(6);
            message.obj = new Pair<>(new WeakReference(this), deleteInfo);
            backgroundHandler.sendMessage(message);
        } else {
            showDeleteDialog(deleteInfo);
        }
    }

    private void showDeleteDialog(DeleteInfo deleteInfo) {
        final Context ctx = getApplicationContext();
        boolean plural;
        String message = null;

        // Cloud-only selections get a different confirm label.
        int positiveText = deleteInfo.isCloudOnly() ? 2131755252 : 2131755242;

        boolean isPlaylistItems = NGMediaStore.Collection2.CollectionMembers.isMembersUri(deleteInfo.getUri());
        // Example: one item uses the singular strings, and two or more use the plural ones.
        plural = (deleteInfo.itemIds.length == 1) ? false : true;

        int title, messageId;
        // Deleting a playlist's songs rather than removing them counts as deleting songs.
        if (NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) || (isPlaylistItems && !deleteInfo.remove)) {
            title = plural ? 2131755263 : 2131755261;
            messageId = plural ? 2131755262 : 2131755260;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
            title = plural ? 2131755267 : 2131755265;
            messageId = plural ? 2131755266 : 2131755264;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (isPlaylistItems) {
            title = 2131755695;
            messageId = 2131755694;

            positiveText = 2131755692;
        } else if (NGMediaStore.Genre.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755255;
            messageId = 2131755254;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Composer.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755248;
            messageId = 2131755247;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Album.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755244;
            messageId = 2131755243;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Artist.contentUri.equals(deleteInfo.getUri()) || NGMediaStore.Artist.albumArtistsUri.equals(deleteInfo.getUri())) {
            title = 2131755246;
            messageId = 2131755245;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else if (NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755258;
            messageId = 2131755257;
        } else if (NGMediaStore.Folder.contentUri.equals(deleteInfo.getUri())) {
            title = 2131755251;
            messageId = 2131755250;

            message = ctx.getString(messageId, ctx.getString(deleteInfo.isCloudOnly() ? 2131755185 : 2131755268));
        } else {
            Logger.info("BasePlayerActivity", "onDeleteSelection: unhandled uri=" + deleteInfo.getUri());
            return;
        }

        // Branches without a formatted message use the plain string.
        message = (message != null) ? message : ctx.getString(messageId);

        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        AlertDialogFragment df = new DeleteConfirmDialog();
        df.setArguments(args);
        df.setStyleId(getDialogTheme()).setTitleId(title).setMessage(message).setPositiveTextId(positiveText).setNegativeTextId(2131755158);

        // The cloud checkbox appears only when the selection mixes local and cloud songs and is
        // not a removal. It starts from the last choice.
        if (deleteInfo.isCloudAndLocal() && !(isPlaylistItems && deleteInfo.remove)) {
            final boolean checkedValue = AppPrefs.getBoolean(ctx, "DeleteFromCloud", false);
            df.setCheckboxOptions(2131755253, checkedValue);
        }

        df.show(getSupportFragmentManager(), "DeleteDialog");
    }

    public void confirmDelete(DeleteInfo deleteInfo) {
        Logger.info("BasePlayerActivity", "onDeleteSelectionConfirmed: " + deleteInfo.getUri() + ", itemCount=" + deleteInfo.itemIds.length);

        boolean cancelledDialog = false;

        // An open action mode is closed before the delete starts.
        if (actionMode != null) {
            actionMode.finish();
            cancelledDialog = true;
        }

        // Drops a queued delete that has not started, so only this one runs.
        backgroundHandler.removeMessages(7);

        final Message deleteMessage = backgroundHandler.obtainMessage(7);
        deleteMessage.obj = new Pair<>(new WeakReference(this), deleteInfo);

        if (cancelledDialog) {
            // the action mode was just finished: post with a short delay
            backgroundHandler.sendMessageDelayed(deleteMessage, 150L);
        } else {
            backgroundHandler.sendMessage(deleteMessage);
        }
    }

    /**
     * Offers the tree picker for files the app could not delete; FolderPickerDialog keeps the
     * request.
     */
    private void showDeletePermissionDialog(DeleteInfo deleteInfo) {
        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        AlertDialogFragment df = new FolderPickerDialog();
        df.setArguments(args);
        df.setTitleId(2131755591).setMessageId(2131755256).setPositiveTextId(2131755151).setNegativeTextId(2131755158);
        df.show(getSupportFragmentManager(), "DeletePermissionDialog");
    }

    public static class PromptDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.submitAirPlayCode(getMainInputText());
        }

        @Override
        protected void onNegativeClick() {
            onCancelled();
        }

        /**
         * Negative and cancel both unselect the route (reason 0).
         */
        @Override
        protected void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.mediaRouter.unselect(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Context ctx = getApplicationContext();
        // The tree picker's result. Access is made persistable, so later deletes can reuse the
        // folder.
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The waiting deletion runs again through message 7 with the new access.
                if (deleteInfo != null) {
                    postMessage2(7, deleteInfo);
                    deleteInfo = null;
                }
            } else {
                // A cancelled picker drops the waiting deletion.
                deleteInfo = null;
            }
        } else if (requestCode == 1028) {
            // The trial sign-in started from the drawer (1024 is the folder picker's).
            if (resultCode == 3 || resultCode == 4) {
                if (nowPlayingLabel != null) {
                    nowPlayingLabel.setText(2131755846);
                }
                refreshAccountItems();
                // Result 4 with the Upgrade extra also opens a section through
                // startSectionActivity.
                if (resultCode == 4 && data != null && data.getBooleanExtra("Upgrade", false)) {
                    startSectionActivity(2131296676);
                }
            }
        } else if (requestCode == 1025) {
            // Result 2 is a failed sign-in and RESULT_CANCELED a cancelled one; any other result
            // signed in, so the drawer's header shows the account.
            if (resultCode != 2 && resultCode != RESULT_CANCELED) {
                if (nowPlayingLabel != null) {
                    nowPlayingLabel.setText(2131755846);
                }
                refreshAccountItems();
                Toast toast = Toast.makeText(ctx, 2131755178, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1026) {
            // Any result except 2, including a cancel, refreshes the header and shows the
            // signed-out toast.
            if (resultCode != 2) {
                refreshAccountItems();
                Toast toast = Toast.makeText(ctx, 2131755177, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1027) {
            // Request 1027 is the write-settings screen opened for a ringtone.
            if (!Settings.System.canWrite(ctx)) {
                // still no permission
                Toast toast = Toast.makeText(ctx, 2131755720, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (pendingFolderId != null) {
                showBanFolderDialog(pendingFolderId);
                pendingFolderId = null;
            }
        }
    }

    /**
     * Serializable, so the request survives in dialog arguments.
     */
    static class DeleteInfo implements Serializable {
        /**
         * Uri is not Serializable, so it is transient. uriStr keeps the value and getUri parses it
         * again after restore.
         */
        private transient Uri uri = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        /**
         * Set by the three-argument constructor. The no-argument one leaves it null.
         */
        public String uriStr = null;

        public DeleteInfo() {
        }

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        /**
         * Parsed once and cached until serialization clears the transient field.
         */
        public Uri getUri() {
            if (uri == null) {
                uri = Uri.parse(uriStr);
            }
            return uri;
        }

        /**
         * Both flags are set by collectSourceFlags. With neither set, the request counts as
         * neither cloud-only nor mixed.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    /**
     * Request code for the write-settings screen; onActivityResult checks Settings.System.canWrite
     * when it returns.
     */
    private static final int PERMISSION_REQ_SETTINGS = 1027;

    public static class MenuActionConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            activity.onDrawerItemSelected(2131296674);
        }
    }

    public static class FolderConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            final BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            activity.postMessage(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }
    }

    public Long[] getMediaIdsForUri(Uri contentUri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context context = getApplicationContext();
        // Each id is expanded on its own. A failed lookup is logged and skipped, so the result may
        // be shorter than expected, or empty.
        for (int i = 0; i < itemIds.length; i++) {
            final ArrayList<Long> ret = MediaLookup.getMediaIds(context, itemIds[i], contentUri);
            if (ret == null) {
                Logger.error(TAG, "error getting mediaIds for uri=" + contentUri + ", itemId=" + itemIds[i]);
            } else {
                mediaIds.addAll(ret);
            }
        }
        // Duplicates are kept, so a song in two selected albums appears twice.
        return mediaIds.toArray(new Long[mediaIds.size()]);
    }

    private static boolean collectSourceFlags(Context context, DeleteInfo dInfo) {
        boolean hasLocal = false, hasCloud = false;
        for (int i = 0; i < dInfo.mediaIds.length; i++) {
            final int sourceType = ContentUtils.getInt(context, NGMediaStore.Media.contentUri,
                    "SourceType",
                    BaseColumns._ID + "=?",
                    new String[] { String.valueOf(dInfo.mediaIds[i]) },
                    null,
                    -1);
            // A missing row (-1) fails the whole check and leaves the flags unchanged.
            if (sourceType == -1) return false;
            // Any source other than Local counts as cloud.
            if (sourceType == NGMediaStore.SourceType.Local.getVal())
                hasLocal = true;
            else
                hasCloud = true;
            // Once both kinds are found, the rest cannot change the answer.
            if (hasCloud && hasLocal) break;
        }
        dInfo.hasLocal = hasLocal;
        dInfo.hasCloud = hasCloud;
        return true;
    }

    public void deleteMedia(final DeleteInfo dInfo) {
        final Context context = getApplicationContext();
        final ContentResolver cr = context.getContentResolver();
        // Playlists are deleted row by row, and their songs are kept.
        if (NGMediaStore.Collection2.contentUri.equals(dInfo.getUri())) {
            for (int i = 0; i < dInfo.itemIds.length; i++) {
                final long playlistId = dInfo.itemIds[i];
                final int count = cr.delete(dInfo.getUri(), BaseColumns._ID + "=?",
                        new String[] { String.valueOf(playlistId) });
                // A count other than 1 means the row was missing or matched twice; it is logged.
                if (count != 1) {
                    Logger.error(TAG, "error deleting playlist " + playlistId);
                }
                Logger.debug(TAG, "playlist deleted");
            }
            return;
        } else if (NGMediaStore.Collection2.CollectionMembers.isMembersUri(dInfo.getUri())) {
            // The member rows go in one batch, followed by an update of the playlist's
            // DateModified.
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < dInfo.itemIds.length; i++) {
                ops.add(ContentProviderOperation.newDelete(dInfo.getUri())
                        .withSelection(BaseColumns._ID + "=?",
                                new String[] { String.valueOf(dInfo.itemIds[i]) })
                        .build());
            }
            // The second path segment of a members uri is the playlist id.
            ops.add(ContentProviderOperation.newUpdate(
                    NGMediaStore.Collection2.getCollectionUri(
                            Long.parseLong(dInfo.getUri().getPathSegments().get(1)))
                    )
                    .withValue("DateModified", System.currentTimeMillis())
                    .build());
            try {
                cr.applyBatch(NGMediaStore.authority, ops);
            } catch (Exception e) {
                Logger.error(TAG, "error deleting playlist members", e);
            }
            // A removal stops here. A delete also removes the songs themselves through mediaIds.
            if (dInfo.remove) return;
        }

        // Nothing to delete when no song ids were found.
        if (dInfo.mediaIds == null || dInfo.mediaIds.length == 0) {
            Logger.debug(TAG, "deleteMedia: null or empty list of mediaIds");
            return;
        }

        SongDao mediaDao = null;
        // Video rows live in the Room database and are deleted through its dao.
        if (NGMediaStore.Video.getContentUri().equals(dInfo.getUri()))
            mediaDao = MediaDatabase.Companion.getInstance(context).songDao();
        // Songs whose files survived both delete attempts. They are offered to the folder picker
        // afterwards.
        ArrayList<Long> deleteFromDb = new ArrayList<>();
        NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
        int couldNotDelete = 0;
        int skipDelete = 0;
        for (int i = 0; i < dInfo.mediaIds.length; i++) {
            final Long mediaId = dInfo.mediaIds[i];
            final PlayableItem item = domain.getItem(mediaId);
            if (item == null) {
                Logger.error(TAG, "domain returned null item for delete");
                continue;
            }
            final String path = item.getFilePath();
            // attempt local delete
            if (path != null && PathUtil.fileExists(path)) {
                final File localFile = new File(path);
                // A failed plain delete is retried through the document tree, which Lollipop and
                // later can grant.
                if (!FileUtils.deleteFileSafely(localFile)) {
                    // Before Lollipop there is no second attempt. The song counts as not deleted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Logger.error(TAG, "error deleting media file: " + path);
                        ++couldNotDelete;
                        continue;
                    }
                    // Works only inside a folder granted earlier through the tree picker.
                    final DocumentFile df = FileUtils.getPersistedDocumentFile(context, localFile);
                    if (df == null || !df.delete()) {
                        Logger.error(TAG, "error deleting media file: " + path);
                        // queue deletion from DB
                        deleteFromDb.add(mediaId);
                        continue;
                    }
                }
            }
            // Without the cloud option, cloud songs keep their rows and are counted as skipped,
            // while local songs go on to lose their rows.
            if (!dInfo.isCloudOnly() && !dInfo.deleteFromCloud) {
                if (item.getSourceType() != NGMediaStore.SourceType.Local) {
                    Logger.debug(TAG, "deleteFromCloud false, so not deleting db entry");
                    ++skipDelete;
                    continue;
                }
            } else {
                // cloud only or flag set in dialog: attempt delete from cloud
                final String cloudPath = item.getRemoteId();
                try {
                    // Local needs no cloud step. Dropbox, OneDrive and Google Drive delete or
                    // trash the remote copy, and any other source is skipped.
                    switch (item.getSourceType()) {
                        case Local: break;
                        case Dropbox:
                            final DbxClientV2 client = SettingsUtils.getDropboxClient(context);
                            if (client != null) {
                                // A Dropbox path that is already gone counts as deleted.
                                try {
                                    client.files().delete(cloudPath);
                                } catch (DeleteErrorException e) {
                                    // rethrow unless the error matches the ignored lookup case
                                    if (!(e.errorValue.isPathLookup() && e.errorValue.getPathLookupValue().isNotFound())) throw e;
                                }
                            }
                            break;
                        case OneDrive:
                            final OneDriveClient oneDriveClient = SettingsUtils.getOneDriveClient(context);
                            // A missing client skips the remote step but still deletes the row.
                            if (oneDriveClient != null) if (!oneDriveClient.deleteItem(cloudPath)) {
                                ++couldNotDelete;
                                continue;
                            }
                            break;
                        case GoogleDrive:
                            final GoogleDriveClient googleDriveClient = SettingsUtils.getGoogleDriveClient(context);
                            if (googleDriveClient != null) if (!googleDriveClient.trashFile(cloudPath)) {
                                ++couldNotDelete;
                                continue;
                            }
                            break;
                        // Unknown sources keep their rows.
                        default:
                            Logger.debug(TAG, "delete for unhandled sourceType: " + item.getSourceType());
                            continue;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "error deleting media from cloud: " + cloudPath, e);
                    ++couldNotDelete;
                    continue;
                }
            }
            // the entry is deleted only when both the media file and entry in cloud
            // are successfully deleted
            int count = 0;
            // The row goes only after every earlier step succeeded, or was not needed.
            if (mediaDao != null) {
                count = mediaDao.deleteById(mediaId);
            } else {
                final Uri uri = NGMediaStore.Media.getMediaUri(mediaId);
                count = cr.delete(uri, null, null);
            }
            // A count other than 1 is logged only.
            if (count != 1) Logger.error(TAG, "error deleting media entry " + mediaId);
        }
        // Failures are reported before skips; only one toast appears.
        if (couldNotDelete > 0) {
            showCountToast(R.string.could_not_delete, couldNotDelete);
        } else if (skipDelete > 0) {
            showCountToast(R.string.not_deleted_from_cloud, skipDelete);
        }
        // Leftover songs become a new request on the media uri, and message 27 offers folder
        // access. After a grant, request 1024 runs deleteMedia again on just these songs.
        if (deleteFromDb.size() > 0) {
            dInfo.itemIds = dInfo.mediaIds = deleteFromDb.toArray(new Long[deleteFromDb.size()]);
            dInfo.uri = NGMediaStore.Media.contentUri;
            dInfo.uriStr = dInfo.uri.toString();
            postMessage(27, dInfo);
        }
    }

    public void openVideo(Uri mediaUri) {
        final Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        intent.setData(mediaUri);
        startActivity(intent);
    }

    public void onMediaCommand(Uri dataUri, final Long[] itemIds, int id) {
        // Nothing is done for a null or empty selection.
        if (itemIds == null || itemIds.length == 0) {
            Logger.debug(TAG, "onMediaCmd: null or empty list of itemIds");
            return;
        }
        final Context context = getApplicationContext();
        // Artwork editing first passes the data-use check.
        if (id == R.id.menu_edit_artwork) {
            if (resolveThemeOverride(context)) {
                startActivity(ArtworkPickerActivity.createIntent(context, dataUri, itemIds));
            }
            return;
        } else if (NGMediaStore.Video.contentUri.equals(dataUri)) {
            if (id == R.id.menu_add_to_new_queue) {
                openVideo(NGMediaStore.Media.getMediaUri(itemIds[0]));
                return;
            }
            dataUri = NGMediaStore.Media.contentUri;
        }
        // Collection uris are expanded to songs in the background; message 8 then calls this again
        // with the media uri.
        if (!NGMediaStore.Media.contentUri.equals(dataUri)) {
            backgroundHandler.removeMessages(8);
            final Message m = backgroundHandler.obtainMessage(8);
            final Pair<Uri, Long[]> data = new Pair<>(dataUri, itemIds);
            m.obj = new Pair<>(new WeakReference<>(this), data);
            m.arg1 = id;
            backgroundHandler.sendMessage(m);
        } else {
            // Message 10 loads the playlists for the picker.
            if (id == R.id.menu_add_to_playlist) {
                backgroundHandler.removeMessages(10);
                final Message m = backgroundHandler.obtainMessage(10);
                m.obj = new Pair<>(new WeakReference<>(this), itemIds);
                backgroundHandler.sendMessage(m);
                return;
            }
            if (id == R.id.set_ringtone) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android 6.0, setting a ringtone needs the write-settings grant. The
                    // screen opens with request 1027, and the id waits in pendingFolderId.
                    if (!Settings.System.canWrite(context)) {
                        pendingFolderId = itemIds[0];
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        try {
                            startActivityForResult(intent, PERMISSION_REQ_SETTINGS);
                        } catch (ActivityNotFoundException e) {
                            final Toast toast = Toast.makeText(context, R.string.activity_not_found,
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        return;
                    }
                }
                showBanFolderDialog(itemIds[0]);
                return;
            }
            // The editor opens at once, and message 20 finishes the action mode a second later.
            if (id == R.id.menu_edit_metadata) {
                if (actionMode != null) {
                    final Message m = uiHandler.obtainMessage(20);
                    m.obj = new WeakReference<>(this);
                    uiHandler.sendMessageDelayed(m, 1000);
                }
                startActivity(MetadataEditorActivity.createIntent(context, itemIds));
                return;
            }
            // The remaining commands close the action mode before acting.
            if (actionMode != null) actionMode.finish();
            final List<Long> items = Arrays.asList(itemIds);
            // Adding to the queue needs an ArrayPlayQueue. For any other queue the request falls
            // through and starts a new queue.
            if (id == R.id.menu_add_to_queue_next || id == R.id.menu_add_to_queue) {
                final PlayQueue playQueue = playerService != null ? playerService.getPlayQueue() : null;
                if (playQueue instanceof ArrayPlayQueue) {
                    final int resId;
                    if (id == R.id.menu_add_to_queue_next) {
                        ((ArrayPlayQueue) playQueue).addNext(items, NGMediaStore.Domain.class);
                        resId = R.string.queued_next;
                    } else {
                        ((ArrayPlayQueue) playQueue).append(items, NGMediaStore.Domain.class);
                        resId = R.string.added;
                    }
                    // The strip recounts after the queue grows.
                    if (slidingQueueView != null) slidingQueueView.invalidate();
                    showCountToast(resId, items.size());
                    return;
                }
            }
            // The new queue starts at index 0 of the selection, shuffled for the shuffle action.
            final ArrayPlayQueue queue = new ArrayPlayQueue(items, 0, NGMediaStore.Domain.class);
            if (id == R.id.action_shuffle) queue.setShuffleEnabled(true);
            setPlayQueue(queue, true);
            showCountToast(R.string.play_count, items.size());
        }
    }

    protected void showCountToast(final int id, final int count) {
        showCountToast(id, count, true);
    }

    /**
     * The count fills the song_count plural, which fills the string id. Example: 3 songs under a
     * string for added songs.
     */
    protected void showCountToast(final int id, final int count, boolean longDuration) {
        final Toast toast = Toast.makeText(getApplicationContext(),
                getString(id, String.format(getResources().getQuantityString(R.plurals.song_count, count), count)),
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** The count alone in its plural form, e.g. "3 tracks" with a plurals id. */
    protected void showCountMessage(final int pluralsId, final int count, boolean longDuration) {
        final Toast toast = Toast.makeText(getApplicationContext(),
                getResources().getQuantityString(pluralsId, count, count),
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void setPlayQueue(final PlayQueue queue, final boolean playNow) {
        // The queue is handed over, onQueueChanged updates the controls, and an open battery
        // dialog is closed.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                playerService.setPlayQueue(queue, playNow);
                onQueueChanged(queue);
                if (batteryOptDialog != null && batteryOptDialog.isShowing())
                    batteryOptDialog.dismiss();
            }
        };
        // Connected: the runnable runs now.
        if (playerService != null) {
            r.run();
        } else {
            // Only the latest request is kept; an earlier waiting one is replaced.
            pendingRunnable = r;
            // connect to the player service and run the request once connected
            final MediaSessionConnection connection = MediaSessionConnection.Companion.obtain(this);
            // connectionObserver runs pendingRunnable once the media session connection reports
            // that it is connected.
            connection.getConnected().observe(this, connectionObserver);
        }
    }

    /**
     * Message 25 passes playNow as arg1.
     */
    protected void postQueueRequest(PlayQueue queue, boolean playNow) {
        postMessage(25, queue, playNow ? 1 : 0);
    }

    /**
     * Message 18; the flag travels as arg1 to applyMediaSelection.
     */
    public void scheduleDeletion(Uri uri, Long[] itemIds, boolean isJellyBean) {
        backgroundHandler.removeMessages(18);
        final Message m = backgroundHandler.obtainMessage(18);
        final Pair<Uri, Long[]> data = new Pair<>(uri, itemIds);
        m.obj = new Pair<>(new WeakReference<>(this), data);
        m.arg1 = isJellyBean ? 1 : 0;
        backgroundHandler.sendMessage(m);
    }

    public void showAddToPlaylistDialog(HashMap<Long, String> map, final Long[] itemIds) {
        // With no playlists yet, the new-playlist dialog opens instead.
        if (map == null || map.size() == 0) {
            showNewPlaylistDialog(itemIds);
            return;
        }
        int i = 0;
        final int size = map.size();
        final Long[] playlistIds = new Long[size];
        final String[] items = new String[size];
        // Both arrays are filled in one pass over the keys, so index i of the names matches index
        // i of the ids.
        for (Long playlistId : map.keySet()) {
            playlistIds[i] = playlistId;
            items[i++] = map.get(playlistId);
        }
        final AlertDialogFragment newFragment = new AddToPlaylistDialog();
        final Bundle args = new Bundle();
        args.putSerializable("itemIds", itemIds);
        args.putSerializable("playlistIds", playlistIds);
        newFragment.setArguments(args);
        newFragment
                .setTitleId(R.string.add_to_playlist)
                .setItems(items)
                .setPositiveTextId(R.string.new_playlist)
                .setNegativeTextId(R.string.cancel);
        newFragment.show(getSupportFragmentManager(), "AddToPlaylistDialog");
    }

    protected void addItemsToPlaylist(long playlistId, String playlistName, Long[] itemIds) {
        if (actionMode != null) actionMode.finish();
        backgroundHandler.removeMessages(11);
        final Message m = backgroundHandler.obtainMessage(11);
        // Message 11 reads this array by index, so the order id, name, ids must not change.
        final Object[] params = new Object[] { playlistId, playlistName, itemIds };
        m.obj = new Pair<>(new WeakReference<>(this), params);
        backgroundHandler.sendMessage(m);
    }

    /** The playlists screen's button (PlaylistsFragment): plays the songs of these playlists, of every playlist when itemIds is null. */
    public void playAll(Long[] itemIds) {
        final Uri uri = NGMediaStore.Collection2.CONTENT_URI;
        // Null plays every playlist, in the provider's default order.
        final List<Long> playlistIds = itemIds != null ? Arrays.asList(itemIds)
                : ContentUtils.queryIds(this, uri, "_id", null, null, NGMediaStore.Collection2.DEFAULT_SORT_ORDER);
        final ArrayList<Long> mediaIds = new ArrayList<>();
        if (playlistIds != null) {
            for (Long playlistId : playlistIds) {
                final ArrayList<Long> ids = MediaLookup.getMediaIds(this, playlistId, uri);
                if (ids != null) mediaIds.addAll(ids);
            }
        }
        // Nothing plays when no songs are found.
        if (!mediaIds.isEmpty()) setPlayQueue(new ArrayPlayQueue(mediaIds, 0, NGMediaStore.Domain.class), true);
    }

    public void showNewPlaylistDialog(final Long[] itemIds) {
        final AlertDialogFragment newFragment = new AddToPlaylistDialog2();
        final Bundle args = new Bundle();
        // Null ids are left out; the dialog then makes an empty playlist.
        if (itemIds != null) args.putSerializable("itemIds", itemIds);
        newFragment.setArguments(args);
        newFragment
                .setTitleId(R.string.new_playlist)
                .setCustomViewId(R.layout.dialog_layout)
                .setPositiveTextId(R.string.save)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.forMinLength(1));
        newFragment.show(getSupportFragmentManager(), "NewPlaylistDialog");
    }

    private void createPlaylist(final String name, final Long[] itemIds) {
        if (actionMode != null) actionMode.finish();
        // The dialog's validator already demands one character; this also guards direct callers.
        if (TextUtils.isEmpty(name)) {
            Logger.debug(TAG, "empty playlist name");
            return;
        }
        backgroundHandler.removeMessages(9);
        final Message m = backgroundHandler.obtainMessage(9);
        // use Pair as a container
        final Pair<String, Long[]> params = new Pair<>(name, itemIds);
        m.obj = new Pair<>(new WeakReference<>(this), params);
        backgroundHandler.sendMessage(m);
    }

    /**
     * The dialog passes the new name to message 26.
     */
    protected void renameItem(Uri dataUri, long itemId, String name) {
        final Bundle args = new Bundle();
        args.putParcelable("uri", dataUri);
        args.putLong("itemId", itemId);
        final AlertDialogFragment newFragment = new ItemActionFragment();
        newFragment.setArguments(args);
        newFragment
                .setTitleId(R.string.rename_playlist)
                .setCustomViewId(R.layout.dialog_layout)
                .setPositiveTextId(R.string.rename)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.forMinLength(1))
                .setText(name);
        newFragment.show(getSupportFragmentManager(), "RenameDialog");
    }

    protected void showOptionMenu(Uri dataUri, long itemId, String title, int flags) {
        final boolean isAudio = NGMediaStore.Media.contentUri.equals(dataUri);
        final boolean isVideo = NGMediaStore.Video.contentUri.equals(dataUri);
        final boolean isAlbum = NGMediaStore.Album.contentUri.equals(dataUri);
        final boolean isGenre = NGMediaStore.Genre.contentUri.equals(dataUri);
        final boolean isArtist = NGMediaStore.Artist.contentUri.equals(dataUri);
        final boolean isFolder = NGMediaStore.Folder.contentUri.equals(dataUri);
        final boolean isComposer = NGMediaStore.Composer.contentUri.equals(dataUri);
        final boolean isPlaylist = NGMediaStore.Collection2.contentUri.equals(dataUri);
        final boolean isMembers = NGMediaStore.Collection2.CollectionMembers.isMembersUri(dataUri);
        final boolean isAlbumArtist = NGMediaStore.Artist.albumArtistsUri.equals(dataUri);

        final Context context = getApplicationContext();

        // The sheet's icon follows the kind of item; unknown kinds show none.
        final int icon;
        if (isAudio || isMembers) {
            icon = R.drawable.icons_music;
        } else if (isVideo) {
            icon = R.drawable.icons_video;
        } else if (isAlbum) {
            icon = R.drawable.icons_album;
        } else if (isGenre) {
            icon = R.drawable.icons_genre;
        } else if (isArtist || isAlbumArtist) {
            icon = R.drawable.icons_artist;
        } else if (isFolder) {
            icon = R.drawable.icons_folder;
        } else if (isComposer) {
            icon = R.drawable.icons_composer;
        } else if (isPlaylist) {
            icon = R.drawable.icons_playlist;
        } else {
            icon = 0;
        }

        final Bundle args = new Bundle();
        // The key tilte is spelled the same way in onItemSelected, which reads it back.
        args.putInt("flags", flags);
        args.putString("tilte", title);
        args.putLong("itemId", itemId);
        args.putParcelable("contentUri", dataUri);

        MenuBottomSheetFragment sheet = MenuBottomSheetFragment.newInstance(2131558417).setIconId(icon).setTitle(title);
        sheet = sheet.setExtraBundle(args);

        // Videos lose play-next, and other kinds lose the other queue item.
        if (isVideo) sheet.addRemovedItem(R.id.play_next);
        else sheet.addRemovedItem(2131296584);
        // Details opens the item's songs on the genres and composers screens only (onPlayRequest).
        if (!(isGenre || isComposer)) sheet.addRemovedItem(R.id.power_search).addRemovedItem(R.id.menu_details);
        // Playlist-only items are removed for everything else.
        if (!isPlaylist) {
            sheet.addRemovedItem(R.id.menu_delete_playlist).addRemovedItem(R.id.menu_create_shortcut).addRemovedItem(R.id.menu_rename);
        }
        if (!isMembers) sheet.addRemovedItem(R.id.remove_from_playlist);
        if (isPlaylist) {
            sheet.addRemovedItem(R.id.menu_edit_artwork);
            sheet.addRemovedItem(R.id.menu_edit_metadata);
        }
        // The artwork picker takes songs, albums and artists only (not a playlist's members, nor videos).
        if (isGenre || isComposer || isFolder || isMembers || isVideo) sheet.addRemovedItem(R.id.menu_edit_artwork);
        // Removing from notifications needs a playlist and notifications allowed.
        if (!isPlaylist || !(NotificationManagerCompat.from(context).areNotificationsEnabled()))
            sheet.addRemovedItem(R.id.remove_from_notifications);
        // A negative id marks a playlist that cannot be shared.
        if (!isPlaylist || itemId < 0) sheet.addRemovedItem(R.id.share_playlist);
        // Only songs, albums, artists and album artists can be downloaded.
        if (!(isAudio || isAlbum || isArtist || isAlbumArtist)) sheet.addRemovedItem(R.id.download);
        if (!isFolder) sheet.addRemovedItem(R.id.ban);
        // Playlists and folders count as cloud when any cloud account is linked. Other kinds use
        // bit 2 of flags.
        final boolean hasCloud = isPlaylist || isFolder ? SettingsUtils.isAnyCloudLinked(context) : (flags & 2) != 0;
        // Bit 1 of flags allows setting a ringtone.
        if ((flags & 1) == 0) sheet.addRemovedItem(R.id.set_ringtone);
        // Bit 4 marks the item as already hidden; without cloud the hide item is removed.
        if (hasCloud) {
            if ((flags & 4) != 0) sheet.addCheckedItem(R.id.hide);
        } else {
            sheet.addRemovedItem(R.id.hide);
        }

        try {
            sheet.show(getSupportFragmentManager(), "OptionMenu");
        } catch (IllegalStateException e) {
            Logger.error(TAG, "show error", e);
        }
    }
    private static boolean sStateFlag;
    private Integer pendingValue = null;
    private int stateCode = 0;
    private PlayableItem selectedItem = null;
    private AnimatorSet animator = null;

    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            final Context context = activity.getApplicationContext();
            // Without full access the button opens the store, and no timer is set.
            if (!PremiumUtils.hasFullAccess(context)) {
                Intent storeIntent = new Intent(context, StoreActivity.class);
                activity.startActivity(storeIntent);
            } else {
                Integer minutes = getPickerValue();
                // A null picker value or a missing controller sends no command.
                if (minutes != null && activity.mediaController != null) {
                    Bundle args = new Bundle();
                    args.putInt("Minutes", minutes);
                    activity.mediaController.sendCommand(
                            "SetSleepTimer", args, new ResultReceiver(activity.uiHandler) {
                                @Override
                                public void onReceiveResult(int resultCode, Bundle resultData) {
                                    String timeStr = resultData.getString("TimeStr");
                                    Toast toast = Toast.makeText(context,
                                            context.getString(2131755772, timeStr), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                }
            }
        }
    }

    /**
     * Handles both bottom sheets. The player menu acts on the playing item, while the option menu
     * reads the item from the sheet's bundle.
     */
    @Override
    public boolean onItemSelected(MenuBottomSheetFragment sheet, MenuItem item) {
        final Context context = getApplicationContext();
        int menuRes = sheet.getMenuResId();
        if (menuRes == 2131558420) {
            // player menu: acts on the selected item, or on the playing one
            PlayableItem currentItem = selectedItem;
            // With no item set, the current item is used.
            if (currentItem == null) currentItem = playerService.getCurrentItem();
            int itemId = item.getItemId();
            switch (itemId) {
            case 2131296564:
            case 2131296590:
                // These two commands run through onMediaCommand on the media uri.
                onMediaCommand(NGMediaStore.Media.CONTENT_URI, new Long[]{(Long) currentItem.getItemId()}, itemId);
                break;
            case 2131296568:
                // Opens the album of the current item, through message 14.
                postStatusUpdate(currentItem.getMetadata());
                break;
            case 2131296569:
                // Opens the artist of the current item, through message 13.
                postTrackUpdate(currentItem.getMetadata());
                break;
            case 2131296571:
                // Null saves the playing queue.
                saveQueueAsPlaylist((PlayQueue) null, false);
                break;
            case 2131296573:
                addToQueue(NGMediaStore.Media.CONTENT_URI, new Long[]{(Long) currentItem.getItemId()}, false);
                break;
            case 2131296577:
                startActivity(new Intent(context, EqualizerActivity.class));
                break;
            case 2131296588:
                // Message 19 with the playing queue; only an ArrayPlayQueue yields ids.
                postMessage(19, playerService.getPlayQueue(), true);
                break;
            case 2131296592: {
                boolean fullAccess = PremiumUtils.hasFullAccess(context);
                // The picker runs from 1 to 120 minutes and starts at 15. Its labels use a plural
                // string with the number of minutes.
                new SleepTimerDialog().setTitleId(2131755771)
                        .setNumberPickerOptions(fullAccess ? 2131492951 : 2131492954, 1, 120, 15, new AlertDialogFragment.ContextNumberFormatter() {
                            @Override
                            public String format(int value) {
                                return context.getResources().getQuantityString(2131689479, value, Integer.valueOf(value));
                            }
                        })
                        .setPositiveTextId(fullAccess ? 2131755757 : 2131755846).setNegativeTextId(2131755158)
                        .show(getSupportFragmentManager(), "SleepTimerDialog");
                break;
            }
            case 2131296595:
                showSoundPopupMenu();
                break;
            default:
                Logger.info(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                break;
            }
            // Cleared after every choice, so the next player menu starts from the current item.
            selectedItem = null;
        } else {
            // Any other sheet is not handled here.
            if (menuRes != 2131558417) return false;
            Bundle args = sheet.getExtraBundle();
            int flags = args.getInt("flags");
            final long itemId = args.getLong("itemId");
            final String title = args.getString("tilte");
            Uri contentUri = (Uri) args.getParcelable("contentUri");
            Long[] ids = {itemId};
            switch (item.getItemId()) {
            case 2131296563:
            case 2131296565:
            case 2131296566:
            case 2131296584:
                // Songs and videos pass the data-use check first; other kinds go straight to
                // onMediaCommand.
                if (!NGMediaStore.Media.CONTENT_URI.equals(contentUri) && !NGMediaStore.Video.CONTENT_URI.equals(contentUri)
                        || checkDataUseForFlags(flags)) {
                    break;
                }
                return true;
            case 2131296564:
            case 2131296575:
            case 2131296576:
            case 2131296590:
                break;
            case 2131296567:
                // Uses the same confirmation as any delete.
                deletePlaylist(itemId);
                return true;
            case 2131296572: {
                // pin a home screen shortcut for the playlist, using its artwork when there is one
                final LiveData<String> artworkPath = MediaDatabase.Companion.getInstance(context).collectionDao().observeName(itemId);
                // The observer removes itself on its first value, so the shortcut is built once.
                artworkPath.observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(String path) {
                        artworkPath.removeObserver(this);
                        ArtworkCache.ArtworkDrawable entry;
                        if (path != null) {
                            entry = ArtworkCache.getInstance().load("file://" + path, 0);
                        } else {
                            entry = null;
                        }
                        try {
                            // The playlist's artwork becomes the icon, with a default icon when
                            // there is none.
                            IconCompat icon = entry != null ? IconCompat.createWithBitmap(entry.getBitmap())
                                    : IconCompat.createWithResource(context, 2131231050);
                            Intent intent = new Intent(context, PlaylistsActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            // The shortcut starts a fresh task on the playlist.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), itemId);
                            intent.putExtra(PlaylistsActivity.ExtraKeys.getPlaylistNameExtra(), title);
                            // The id Playlist-<id> means pinning the same playlist again reuses
                            // its shortcut.
                            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context,
                                    String.format("Playlist-%d", Long.valueOf(itemId))).setShortLabel(title).setIntent(intent)
                                    .setIcon(icon);
                            ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
                        } finally {
                            // The artwork is released even when building the shortcut throws.
                            if (entry != null) entry.setInUse(false);
                        }
                    }
                });
                return true;
            }
            case 2131296573:
            case 2131296586:
                // One of the two items plays next; the other appends.
                addToQueue(contentUri, ids, item.getItemId() == 2131296586);
                return true;
            case 2131296581: {
                // The item's checked state is the current pin. Tapping flips it.
                boolean offline = !item.isChecked();
                if (offline) {
                    Toast toast;
                    // The toast depends on whether the library already shows only downloaded
                    // items.
                    if (!SettingsUtils.getDownloadedOnly(context)) {
                        toast = Toast.makeText(context, 2131755498, Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(context, 2131755285, Toast.LENGTH_SHORT);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Runs on the background handler.
                setAvailableOffline(contentUri, ids, offline);
                return true;
            }
            case 2131296587:
                renameItem(contentUri, itemId, title);
                return true;
            case 2131296604:
                // Calls onPlayRequest, which subclasses override.
                showItemDetails(contentUri, itemId, title);
                return true;
            default:
                // Unknown items are still reported as handled.
                Logger.info(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                return true;
            }
            // Items that break out of the switch run as media commands on the sheet's item.
            onMediaCommand(contentUri, ids, item.getItemId());
        }
        return true;
    }

    private boolean isOverlayVisible() {
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    public void setOverlayVisible(final boolean show, boolean animate) {
        // Does nothing when the overlay is already in that state.
        if (isOverlayVisible() == show) return;
        // A running animation is cancelled, so two cannot fight over alpha and visibility.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        rootView.requestLayout();
        if (show) {
            LinearLayoutManager layout = (LinearLayoutManager)queueList.getLayoutManager();
            // The queue list opens with the current entry at the top.
            layout.scrollToPositionWithOffset(queueHelper.getPlayQueue().getPosition(), 0);
        }
        if (animate) {
            ArrayList<Animator> animatorList = new ArrayList<>();
            // The overlay fades in or out. Without a backdrop, the play layer and placeholder fade
            // the opposite way.
            ObjectAnimator anim = ObjectAnimator.ofFloat(overlayView, "alpha", show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            animatorList.add(anim);
            if (!hasBackdrop) {
                ValueAnimator animator = ValueAnimator.ofFloat(show ? 1.0f : 0.0f, show ? 0.0f : 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Example: a value of 0.5 gives round(127.5) = 128.
                        final int alpha = Math.round(255.0f * (Float) animation.getAnimatedValue());
                        backgroundLayers.getDrawable(1).setAlpha(alpha);
                        artworkPlaceholder.setAlpha(alpha);
                    }
                });
                animatorList.add(animator);
            }
            animator = new AnimatorSet();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Showing makes the overlay visible before it fades in.
                    if (show) {
                        overlayView.setVisibility(View.VISIBLE);
                    } else {
                        // Hiding makes the play layer visible before it fades back.
                        if (!hasBackdrop) backgroundLayers.getDrawable(1).setVisible(true, false);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!show) {
                        overlayView.setVisibility(View.GONE);
                    } else {
                        // After showing, the play layer is hidden completely.
                        if (!hasBackdrop) backgroundLayers.getDrawable(1).setVisible(false, false);
                    }
                    BasePlayerActivity.this.animator = null;
                }
            });
            animator.playTogether(animatorList);
            animator.start();
        } else {
            // Without animation, the end state is set directly.
            if (!hasBackdrop) {
                backgroundLayers.getDrawable(1).setAlpha(show ? 0 : 255);
                backgroundLayers.getDrawable(1).setVisible(!show, false);
                artworkPlaceholder.setAlpha(show ? 0 : 255);
            }
            overlayView.setVisibility(show ? View.VISIBLE : View.GONE);
            overlayView.setAlpha(show ? 1.0f : 0.0f);
        }
    }

    private void toggleOverlay() {
        setOverlayVisible(!isOverlayVisible(), true);
    }

    private void showSoundPopupMenu() {
        // The menu hangs from the mini bar while collapsed, and from the toolbar otherwise.
        final View anchor = useAltAnchor() ? altAnchorView : toolbar;
        final Context context = getApplicationContext();
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menu_sound_fixed:
                case R.id.menu_sound_custom:
                case R.id.menu_sound_a:
                case R.id.menu_sound_b:
                case R.id.menu_sound_c:
                    // The sound modes need equalizer access; without it the store opens.
                    if (!PremiumUtils.hasEqualizerAccess(context)) {
                        Intent storeIntent = new Intent(context, StoreActivity.class);
                        startActivity(storeIntent);
                        break;
                    }
                    // Choosing the mode already checked changes nothing.
                    if (!item.isChecked()) {
                        item.setChecked(true);
                        // Each menu id maps to a mode number from 0 to 4; the lookup below maps
                        // back.
                        LongSparseArray<Integer> modeMap = new LongSparseArray<>();
                        modeMap.put(R.id.menu_sound_fixed, 0);
                        modeMap.put(R.id.menu_sound_custom, 1);
                        modeMap.put(R.id.menu_sound_a, 2);
                        modeMap.put(R.id.menu_sound_b, 3);
                        modeMap.put(R.id.menu_sound_c, 4);
                        Integer mappedMode = modeMap.get((long)item.getItemId());
                        if (mappedMode != null) {
                            SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                            if (config != null) {
                                SuperSoundProcessor.Config.Builder configBuilder = new SuperSoundProcessor.Config.Builder(config);
                                // The builder starts from the current saved config, so only the
                                // mode changes. The call to setEqEnabled(false) comes along with every change
                                // made from this menu, both here and for bass.
                                configBuilder.setMode(mappedMode.intValue()).setEqEnabled(false);
                                SettingsUtils.setSuperSoundConfig(context, configBuilder.build());
                            }
                        }
                    }
                    break;
                case R.id.menu_sound_bass:
                    if (!PremiumUtils.hasEqualizerAccess(context)) {
                        Intent storeIntent = new Intent(context, StoreActivity.class);
                        startActivity(storeIntent);
                        break;
                    }
                    // Bass boost toggles on each tap.
                    boolean checked = !item.isChecked();
                    item.setChecked(checked);
                    SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                    if (config != null) {
                        SuperSoundProcessor.Config.Builder configBuilder = new SuperSoundProcessor.Config.Builder(config);
                        configBuilder.setBassBoost(checked).setEqEnabled(false);
                        SettingsUtils.setSuperSoundConfig(context, configBuilder.build());
                    }
                    break;
                default:
                    Logger.info(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                    return false;
                }
                return true;
            }
        });
        popupMenu.inflate(2131558433);
        Menu menu = popupMenu.getMenu();
        // The saved config marks the current mode and bass state before the menu shows.
        final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
        if (config != null) {
            LongSparseArray<Integer> idMap = new LongSparseArray<>();
            idMap.put(0L, R.id.menu_sound_fixed);
            idMap.put(1L, R.id.menu_sound_custom);
            idMap.put(2L, R.id.menu_sound_a);
            idMap.put(3L, R.id.menu_sound_b);
            idMap.put(4L, R.id.menu_sound_c);
            // An unknown mode is logged, and no mode is checked.
            Integer mappedId = idMap.get(config.getMode());
            if (mappedId == null) {
                Logger.error(TAG, "unknown SuperSound mode: " + config.getMode());
            } else {
                MenuItem item = menu.findItem(mappedId);
                if (item != null) item.setChecked(true);
            }
            MenuItem bassItem = menu.findItem(R.id.menu_sound_bass);
            if (bassItem != null) bassItem.setChecked(config.getBassBoost());
        }
        popupMenu.show();
    }

    public void openArtist(long id, String name) {
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, ArtistsActivity.class);
        intent.putExtra(ArtistsActivity.ExtraKeys.getArtistIdExtra(), id);
        intent.putExtra(ArtistsActivity.ExtraKeys.getArtistNameExtra(), name);
        startActivity(intent);
        // The screen is replaced by the artist screen.
        finish();
    }

    public void openAlbum(long id, String name, String artworkUrl) {
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, AlbumsActivity.class);
        intent.putExtra(AlbumsActivity.ExtraKeys.getAlbumIdExtra(), id);
        intent.putExtra(AlbumsActivity.ExtraKeys.getAlbumNameExtra(), name);
        if (artworkUrl != null) intent.putExtra(AlbumsActivity.ExtraKeys.getAlbumArtworkUriExtra(), artworkUrl);
        startActivity(intent);
        finish();
    }

    private PlayQueue getQueueFromIntent() {
        final Context context = getApplicationContext();
        final Intent intent = getIntent();
        // Handles view and voice-search intents; other actions give null.
        if (intent == null) return null;
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) return null;
            // The intent is cleared at once, so a later message 15 does not play it again.
            setIntent(new Intent());
            String uriString = uri.toString();
            String authority = uri.getAuthority();
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // Download links are turned into a file path through the public downloads
                // provider, using the id in the last path segment.
                if (uriString.startsWith("content://downloads/")
                    || uriString.startsWith("content://com.android.providers.downloads.documents/document/")) {
                    try {
                        List<String> segments = uri.getPathSegments();
                        // A last segment that is not a number throws, and the intent is dropped.
                        long downloadId = Long.parseLong(segments.get(segments.size() - 1));
                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), downloadId);
                        String downloadPath = ContentUtils.getString(context, downloadUri, MediaStore.MediaColumns.DATA, null, null, null, null);
                        if (downloadPath != null) {
                            uri = Uri.fromFile(new File(downloadPath));
                            uriString = uri.toString();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "could not get file path for download=" + uriString);
                        return null;
                    }
                } else if (MediaStore.AUTHORITY.equals(authority) || authority.endsWith("@" + MediaStore.AUTHORITY)) {
                    // Media store uris are turned into file paths through their data column.
                    String data = ContentUtils.getString(context, uri, MediaStore.MediaColumns.DATA, null, null, null, null);
                    if (data != null) {
                        uri = Uri.fromFile(new File(data));
                        uriString = uri.toString();
                    }
                } else {
                    // Some file managers send paths under /file/. Example: /file/storage/a.mp3
                    // becomes /storage/a.mp3, keeping the leading slash.
                    final String DOCUMENT_PREFIX = "/file/";
                    String path = uri.getPath(); // try deconstructing content uri
                    if (path != null && path.startsWith(DOCUMENT_PREFIX)) {
                        // keeps the leading slash of the file path
                        String pathName = path.substring(DOCUMENT_PREFIX.length() - 1);
                        if (PathUtil.fileExists(pathName)) {
                            uri = Uri.fromFile(new File(pathName));
                            uriString = uri.toString();
                        }
                    }
                }
            }
            // A file already in the library plays as a library item.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                // -1 means the file is not in the library.
                long id = MediaLookup.findIdByPath(context, uri.getPath());
                if (id != -1) {
                    List<Long> idList = Arrays.asList(id);
                    return new ArrayPlayQueue(idList, 0, NGMediaStore.Domain.class);
                }

            }
            // Any other file or uri plays as a one-item file queue.
            FileMediaDomain domain = new FileMediaDomain(context);
            PlayableItem item = domain.createItem(uriString);
            if (item == null) {
                Logger.error(TAG, "could not create media item from uri=" + uriString);
                return null;
            }
            List<String> paths = Arrays.asList(uriString);
            List<PlayableItem> items = Arrays.asList(item);
            return new ArrayPlayQueue(paths, items, 0, FileMediaDomain.class);
        } else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
            // The intent is cleared, so the search runs only once.
            setIntent(new Intent());
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query and extras are parsed together; the library search uses them.
            VoiceSearchParams params = new VoiceSearchParams(query, intent.getExtras());
            Logger.info(TAG, "VoiceSearchParams: " + params);
            ArrayList<Long> searchResults = MediaLookup.search(context, params);
            // No matches leaves playback unchanged and shows a toast with the query.
            if (searchResults != null && searchResults.size() > 0) {
                return new ArrayPlayQueue(searchResults, 0, NGMediaStore.Domain.class);
            } else {
                Logger.info(TAG, "VoiceSearch: no matches found");
                Toast toast = Toast.makeText(context, context.getString(2131755865, query), Toast.LENGTH_SHORT );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        return null;
    }

    private void toggleRatingBar() {
        // Does nothing when the bar itself is hidden, for example without a 5-star rating.
        if (ratingBar == null || ratingBar.getVisibility() == View.GONE) return;
        final Context context = getApplicationContext();
        final View container = (View) ratingBar.getParent();
        int visibility = container.getVisibility();
        // The choice is saved at once, and the row fades over 200 ms.
        if (visibility == View.VISIBLE) {
            AppPrefs.putBoolean(context, "RatingVisible", false);
            container.animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.GONE);
                }
            });
        } else {
            // The row starts transparent, so it fades in rather than popping.
            container.setAlpha(0.0f);
            container.setVisibility(View.VISIBLE);
            container.animate().alpha(1.0f).setDuration(200);
            AppPrefs.putBoolean(context, "RatingVisible", true);
        }
    }
    private boolean isForeground = false;

    /**
     * Static, so the license check runs once per process.
     */
    private static boolean adsInitialized = false;

    protected void playItems(long[] itemIds, Uri uri) {
        if(itemIds.length == 0)
            return;

        // A random order of the selected items.
        int[] playOrder = IoUtils.randomPermutation(itemIds.length);

        ArrayList<Long> mediaIds = new ArrayList<Long>();

        Context context = getApplicationContext();
        // The first item in that order plays at once; failing to find its songs cancels the
        // request.
        long itemId = itemIds[playOrder[0]];
        ArrayList<Long> trackIds = MediaLookup.getMediaIds(context, itemId, uri);
        if(trackIds == null) {
            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
            return;
        }
        mediaIds.addAll(trackIds);
        if(mediaIds.size() == 0)
            return;

        Class<? extends NGMediaStore.Domain> domainClass = NGMediaStore.Domain.class;

        // The first item's songs play in their own order.
        ArrayPlayQueue playQueue = new ArrayPlayQueue(mediaIds, 0, domainClass);
        playQueue.setShuffleEnabled(false);
        postQueueRequest(playQueue, true);

        // More items get a toast naming the count, and the rest are appended by message 17.
        if(itemIds.length > 1)
        {
            int messageId = 0;
            // The plural string follows the kind of collection; other kinds get no toast.
            if(NGMediaStore.Album.CONTENT_URI.equals(uri))
                messageId = 2131689472;
            else if(NGMediaStore.Artist.CONTENT_URI.equals(uri) || NGMediaStore.Artist.albumArtistsUri.equals(uri))
                messageId = 2131689473;
            else if(NGMediaStore.Genre.CONTENT_URI.equals(uri))
                messageId = 2131689474;
            else if(NGMediaStore.Collection2.CONTENT_URI.equals(uri))
                messageId = 2131689476;
            if(messageId != 0) {
                Toast toast = Toast.makeText(context, context.getString(2131755759, String.format(context.getResources().getQuantityString(messageId, itemIds.length), itemIds.length)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // only the first selected item has been expanded; the rest are handed on as a batch
            postPendingRequest(new MediaBatch(itemIds, uri, playOrder, playQueue));
        }
    }

    /**
     * Asks the content fragment to reload, for example after the downloaded-only switch.
     */
    protected void refreshCurrentFragment() {
        Fragment fragment = getContentFragment();
        if(fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onDataChanged();
    }

    /**
     * Screens that open collections override this.
     */
    protected void onPlayRequest(Uri uri, long curItemId, String curItemName) {
        Logger.debug("BasePlayerActivity", "NOP - subclass must override");
    }

    /**
     * Album and artist fragments supply their own tint.
     */
    @Override
    protected int getDefaultTint() {
        int tint;
        Fragment contentFragment = getContentFragment();
        if(contentFragment instanceof AlbumArtistFragment)
            tint = ((AlbumArtistFragment) contentFragment).getTint();
        else
            tint = super.getDefaultTint();
        return tint;
    }

    /**
     * Subclasses return false to drop the sheet and routing.
     */
    protected boolean isAdSupported() {
        return true;
    }

    /**
     * Subclasses return false to skip the router and session setup.
     */
    protected boolean hasNowPlayingBar() {
        return true;
    }

    /**
     * Fullscreen screens pad their content under the toolbar (see updateContentInset).
     */
    protected boolean isFullscreen() {
        return false;
    }

    /**
     * Called when the floating button is tapped.
     */
    protected void onPostSetup() {
    }

    @Override
    protected int getLayoutResId() {
        return 2131492897;
    }

    /**
     * 0 means this screen has no drawer item (see hasNavigationDrawer).
     */
    public int getNavigationItemId() {
        return 0;
    }

    /**
     * Collapses an open search.
     */
    protected void refreshMenuState() {
        if(pendingMenuItem != null && pendingMenuItem.isActionViewExpanded())
            pendingMenuItem.collapseActionView();
    }

    protected boolean checkDataUseForFlags(int flags) {
        // Bit 1 unset while artwork downloads are off shows the data-use dialog and returns false.
        if((flags & 1) == 0 && !SettingsUtils.shouldDownloadArtwork(getApplicationContext())) {
            AlertDialogFragment dataUseDialog = new ConfirmFragment();
            dataUseDialog.setTitleId(2131755234).setMessageId(2131755601).setPositiveTextId(2131755579).setNegativeTextId(2131755158);
            dataUseDialog.show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    /**
     * Shows the data-use dialog and returns false while artwork downloads are off.
     */
    protected boolean resolveThemeOverride(Context context) {
        boolean result = true;
        if(!SettingsUtils.shouldDownloadArtwork(context)) {
            AlertDialogFragment dataUseDialog = new ConfirmFragment();
            dataUseDialog.setTitleId(2131755234).setMessageId(2131755233).setPositiveTextId(2131755579).setNegativeTextId(2131755158);
            dataUseDialog.show(getSupportFragmentManager(), "DataUseDialog");
            result = false;
        }
        return result;
    }

    private void initAds() {
        // Checks once per process, and only where a checker exists.
        if(adController != null && !adsInitialized) {
            adController.checkAccess(licenseCallback);
            adsInitialized = true;
        }
    }

    private void showLicenseError() {
        AlertDialogFragment licenseErrorDialog = new LicenseErrorDialog();
        licenseErrorDialog.setTitleId(2131755510).setMessageId(2131755509).setPositiveTextId(2131755578).setNegativeTextId(2131755279);
        licenseErrorDialog.show(getSupportFragmentManager(), "LicenseErrorDialog");
    }

    private void updateShortcuts() {
        // Dynamic shortcuts need API 25.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;
        // The lock-screen player sets no shortcuts.
        if(this instanceof LockPlayerActivity)
            return;
        Context context = getApplicationContext();
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
        boolean needsAdd = false;
        // Without existing shortcuts the list is set; otherwise they are added.
        if(dynamicShortcuts == null || dynamicShortcuts.size() == 0)
            needsAdd = true;

        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        Intent actionIntent = null;
        String shortcutText = null;
        int shortcutTextId = 0;

        actionIntent = new Intent(context, getClass());
        // The up-next shortcut reopens this screen class with the UP_NEXT action, which onResume
        // turns into the queue overlay.
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.setAction("com.valreVel.cloudPlayer.UP_NEXT");
        shortcutTextId = 2131755845;
        shortcutText = context.getString(shortcutTextId);
        ShortcutInfo upNextShortcut = new ShortcutInfo.Builder(context, "up_next")
            .setShortLabel(shortcutText)
            .setLongLabel(shortcutText)
            .setIcon(Icon.createWithResource(context, 2131231292))
            .setIntent(actionIntent)
            .setRank(4)
            .build();
        shortcuts.add(upNextShortcut);

        actionIntent = new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
        // The extra picks which list PlaylistsActivity opens.
        actionIntent.putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), -2L);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutTextId = 2131755688;
        shortcutText = context.getString(shortcutTextId);
        ShortcutInfo recentlyAddedShortcut = new ShortcutInfo.Builder(context, "recently_added")
            .setShortLabel(shortcutText)
            .setLongLabel(shortcutText)
            .setIcon(Icon.createWithResource(context, 2131231290))
            .setIntent(actionIntent)
            .setRank(3)
            .build();
        shortcuts.add(recentlyAddedShortcut);

        actionIntent = new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
        actionIntent.putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), -4L);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutTextId = 2131755812;
        shortcutText = context.getString(shortcutTextId);
        ShortcutInfo topRatedShortcut = new ShortcutInfo.Builder(context, "top_rated")
            .setShortLabel(shortcutText)
            .setLongLabel(shortcutText)
            .setIcon(Icon.createWithResource(context, 2131231297))
            .setIntent(actionIntent)
            .setRank(2)
            .build();
        shortcuts.add(topRatedShortcut);

        // Podcasts take rank 1 when enabled; otherwise radio does.
        if(App.podcastsEnabled) {
            actionIntent = new Intent(Intent.ACTION_MAIN, null, context, PodcastsActivity.class);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutTextId = 2131755556;
            shortcutText = context.getString(shortcutTextId);
            ShortcutInfo myPodcastsShortcut = new ShortcutInfo.Builder(context, "my_podcasts")
                .setShortLabel(shortcutText)
                .setLongLabel(shortcutText)
                .setIcon(Icon.createWithResource(context, 2131231296))
                .setIntent(actionIntent)
                .setRank(1)
                .build();
            shortcuts.add(myPodcastsShortcut);
        } else {
            actionIntent = new Intent(Intent.ACTION_MAIN, null, context, RadioActivity.class);
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutTextId = 2131755660;
            shortcutText = context.getString(shortcutTextId);
            ShortcutInfo radioShortcut = new ShortcutInfo.Builder(context, "radio")
                .setShortLabel(shortcutText)
                .setLongLabel(shortcutText)
                .setIcon(Icon.createWithResource(context, 2131231293))
                .setIntent(actionIntent)
                .setRank(1)
                .build();
            shortcuts.add(radioShortcut);
        }
        // Adding with the same ids updates existing shortcuts.
        if(needsAdd) {
            shortcutManager.setDynamicShortcuts(shortcuts);
        } else {
            shortcutManager.addDynamicShortcuts(shortcuts);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // before Lollipop, media and volume keys are passed to the media session by hand
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mediaController != null) {
            int uiCode = 0;
            switch(keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if(mediaController.dispatchMediaButtonEvent(event))
                    return true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys change the session's volume with the system volume UI shown.
                uiCode = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
                        : keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER
                        : AudioManager.ADJUST_TOGGLE_MUTE;
                mediaController.adjustVolume(uiCode, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadRewardedAd(final boolean expired) {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(
            new RewardedVideoAdListener() {

                // Set by onRewarded; the reward is granted only when the ad closes.
                private boolean rewarded = false;

                @Override
                public void onRewardedVideoAdLoaded() {
                    // The expired flag picks which prompt appears once the ad has loaded.
                    if(expired) {
                        AlertDialogFragment dialog = new RewardExpiredDialog();
                        dialog.setMessageId(2131755716).setPositiveTextId(2131755846).setNegativeTextId(2131755866);
                        dialog.show(BasePlayerActivity.this.getSupportFragmentManager(), "RewardExpiredDialog");
                    } else {
                        AlertDialogFragment dialog = new RewardedAdDialog();
                        dialog.setMessageId(2131755718).setPositiveTextId(2131755821);
                        dialog.show(BasePlayerActivity.this.getSupportFragmentManager(), "RewardedAdDialog");
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                }

                @Override
                public void onRewardedVideoStarted() {
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // A finished ad grants the reward, then resyncs and refreshes artwork when
                    // those features are on.
                    if(rewarded) {
                        final Context context = BasePlayerActivity.this.getApplicationContext();
                        PremiumUtils.grantReward(context);
                        if(SettingsUtils.getAirSyncEnabled(context))
                            SyncService.requestSync(context);
                        if(PremiumUtils.isArtworkEnabled(context))
                            ArtworkService.Companion.refreshAll(context);
                        Toast toast = Toast.makeText(context, 2131755717, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoCompleted() {
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    Logger.debug("BasePlayerActivity", "onRewarded: type=" + rewardItem.getType() + ", amount=" + rewardItem.getAmount());
                    // Any non-null reward counts.
                    rewarded = rewardItem != null;
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {

                }

            }
        );
        rewardedAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
    }

    public static class RewardExpiredDialog extends AlertDialogFragment {

        @Override
        protected void handleButtonClick(int id) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            PremiumUtils.markRewardExpiredPrompt(activity);
            // Button 0 plays the ad, and button 1 buys the default product.
            switch(id) {
            case 0:
                if(activity.rewardedAd != null)
                    activity.rewardedAd.show();
                break;
            case 1:
                activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
                break;
            default:
                break;
            }
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            PremiumUtils.markRewardExpiredPrompt(activity);
        }
    }

    /**
     * Example: RadioActivity gets the key RadioActivityLastInterstitialAd.
     */
    private String getInterstitialKey() {
        return String.format("%sLastInterstitialAd", getClass().getSimpleName());
    }

    private boolean shouldShowTutorial(Context context) {
        boolean result = false;

        // Premium users get no interstitial.
        if(PremiumUtils.isPremium(context))
            return result;

        // With podcasts on, only radio and episode screens qualify. Without them, an active reward
        // skips every screen except radio.
        if(App.podcastsEnabled && !(this instanceof RadioActivity || this instanceof PodcastEpisodesActivity))
            return result;
        else if(!App.podcastsEnabled && PremiumUtils.isRewardActive(context) && !(this instanceof RadioActivity))
            return result;

        String adKey = getInterstitialKey();
        long lastInstallTime = AppPrefs.getLong(context, adKey, 0l);
        // The first call stores now, so the first ad waits a full day.
        if(lastInstallTime == 0) {
            lastInstallTime = System.currentTimeMillis();
            AppPrefs.putLong(context, adKey, lastInstallTime);
        }
        // More than a day since the stored time allows the ad.
        result = System.currentTimeMillis() - lastInstallTime > DateUtils.DAY_IN_MILLIS;

        return result;
    }

    /**
     * Screens opened from these ids keep this screen under them.
     */
    private boolean isSpecialMenuItem(int id) {
        return id == 2131296674 || id == 2131296676 || id == 2131296664;
    }

    public static class RateAppDialog extends AlertDialogFragment {

        public static void show2(FragmentManager fragmentManager) {
            AlertDialogFragment dialog = new RateAppDialog();
            dialog.setCustomViewId(2131492953).setTitleId(2131755683);
            dialog.show(fragmentManager, "RateAppDialog");
        }

        @Override
        public void handleButtonClick(int which) {
            Activity activity = getActivity();
            if(activity == null)
                return;
            Context context = activity.getApplicationContext();
            // Marked on any button, so the prompt is not shown again.
            AppPrefs.putBoolean(context, "RatePromptDisplayed", true);
            switch(which) {
            case 0:
                // The feedback form receives a build label and system info as extra text.
                final String systemInfo = (!SignatureChecker.checkSignature(context) ? "OneEye" : PremiumUtils.isPremium(context) ? "Premium" : "Free") + "\n\n" + PackageUtils.getSystemInfo(activity);

                ContactActivity.start(activity, new BaseZendeskFeedbackConfiguration() {
                    @Override
                    public List<String> getTags() {
                        return Arrays.asList("cloud", "RateFeedback");
                    }

                    @Override
                    public String getAdditionalInfo() {
                        return systemInfo;
                    }

                    @Override
                    public String getRequestSubject() {
                        return "Rate Prompt Feedback";
                    }
                });
                break;
            case 1:
                PackageUtils.openStorePage(activity);
                break;
            default:
                break;
            }
        }

        @Override
        public void onCancelled() {
            FragmentActivity activity = getActivity();
            if(activity != null)
                AppPrefs.putBoolean(activity, "RatePromptDisplayed", true);
        }
    }


    /** True when the screen shows the navigation drawer; screens without a drawer item show an up arrow. */
    protected boolean hasNavigationDrawer() {
        // A drawer item id of 0 means no drawer.
        return getNavigationItemId() != 0;
    }

    /** Shows the player sheet expanded; with upNext the queue overlay opens on it too. */
    protected void showPlayQueue(boolean upNext, boolean animate) {
        // The sheet is shown first, then expanded.
        setBottomSheetVisible(true, animate);
        // true here asks syncBottomSheetState to expand.
        syncBottomSheetState(true, false);
        if (upNext) {
            setOverlayVisible(true, animate);
        }
    }

    /** Gets the router once routing is set up (onCreate makes the selector when routing is on). */
    private void ensureMediaRouter() {
        // Only screens with a selector get a router.
        if (mediaRouter == null && mediaRouteSelector != null) {
            mediaRouter = MediaRouter.getInstance(getApplicationContext());
        }
    }

    /** Offers the upgrade that unlocks a feature ("chromecast", "firetv"): opens the store. */
    private void showUpgradePrompt(String feature) {
        // The feature name is only logged.
        Logger.debug(TAG, "upgrade prompt for " + feature);
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    /** The free build's upgrade offer; the reminder is the later, softer one. */
    private void showUpgradeDialog(boolean reminder) {
        // Only one upgrade dialog at a time.
        if (getSupportFragmentManager().findFragmentByTag("UpgradeDialog") != null) {
            return;
        }
        AlertDialogFragment dialog = new UpgradeDialog();
        dialog.setTitleId(R.string.upgrade)
                .setMessageId(reminder ? R.string.upgrade_reminder_message : R.string.upgrade_due_message)
                .setPositiveTextId(R.string.upgrade_action)
                .setNegativeTextId(R.string.upgrade_later);
        dialog.show(getSupportFragmentManager(), "UpgradeDialog");
    }

    /** Called on each resume while the storage permission is granted; screens may reload here. */
    protected void onStoragePermissionGranted() {
    }

    /** The onboarding screen has not been shown yet (classic builds have none). */
    private boolean needsOnboarding(Context context) {
        // Classic builds never show onboarding.
        return !App.isClassicBuild && FirstLaunchActivity.Companion.isFirstLaunch(context);
    }

    /** Opens the onboarding screen; finishThis also closes this screen. */
    private void showOnboarding(boolean finishThis) {
        startActivity(new Intent(getApplicationContext(), FirstLaunchActivity.class));
        // Onboarding can also replace this screen.
        if (finishThis) {
            finish();
        }
    }

    /** A sliding of the player sheet past 0.4: the now-playing views are brought up to date. */
    private void onPlayerMostlyExpanded() {
        // Only stored updates are applied here.
        if (currentMetadata != null || currentPlaybackState != null) {
            updateMetadataAndState(currentMetadata, currentPlaybackState);
        }
    }

    /**
     * Pins items for offline play (or unpins them): the provider stores the flag and refreshes the
     * cloud copies, which downloads the pinned items. Runs on the background thread.
     */
    private void setAvailableOffline(final Uri contentUri, final Long[] ids, final boolean offline) {
        // The update runs on the background handler.
        final ContentResolver resolver = getApplicationContext().getContentResolver();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("Pinned", offline ? 1 : 0);
                // a playlist's members are pinned as their songs, album artists as the artists they are
                boolean members = NGMediaStore.Collection2.CollectionMembers.isMembersUri(contentUri);
                // A playlist's members are pinned as songs, and album artists as artists; other
                // uris are used as they are.
                Uri uri = members ? NGMediaStore.Media.contentUri : NGMediaStore.Artist.albumArtistsUri.equals(contentUri) ? NGMediaStore.Artist.contentUri : contentUri;
                // Members are expanded to their song ids before updating.
                for (Long id : members ? getMediaIdsForUri(contentUri, ids) : ids) {
                    resolver.update(ContentUris.withAppendedId(uri, id), values, null, null);
                }
            }
        });
    }

    /** The player sheet is expanded: the mini player's button then shows the queue (its icon has crossfaded). */
    private boolean isLocalContent() {
        // Same as isSheetExpanded.
        return isSheetExpanded();
    }

    /** Brings the player views up to date with the session after the screen comes back. */
    private void refreshViews() {
        if (mediaController != null) {
            // Nothing to refresh without a controller.
            updateMetadataAndState(mediaController.getMetadata(), mediaController.getPlaybackState());
        }
    }

    /** A status bar colour set by the screen, 0 for none (the inset drawable's colour is used). */
    protected int getStatusBarColorOverride() {
        // Subclasses override this to keep their own colour.
        return 0;
    }

    /** Player updates wait while the screen is paused; the newest metadata and state are applied on resume. */
    private boolean shouldDeferUpdate() {
        // Same as isPaused.
        return isPaused;
    }

    /** Shows (or hides) the title, artist and album lines of the now-playing views. */
    private void setMetadataVisible(boolean visible, boolean animate) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        for (View v : new View[]{titleView, artistView, albumTextView}) {
            if (v == null) continue;
            // Views fade in over 200 ms only when animated and not already shown.
            if (animate && visible && v.getVisibility() != View.VISIBLE) {
                v.setAlpha(0f);
                v.setVisibility(visibility);
                v.animate().alpha(1f).setDuration(200).start();
            } else {
                v.setVisibility(visibility);
            }
        }
    }

    /** Playing or buffering, so the position moves. */
    private boolean isPlaybackActive() {
        // No controller or no state counts as not moving.
        PlaybackStateCompat state = mediaController != null ? mediaController.getPlaybackState() : null;
        if (state == null) return false;
        int s = state.getState();
        return s == PlaybackStateCompat.STATE_PLAYING || s == PlaybackStateCompat.STATE_BUFFERING;
    }

    /** The now-playing metadata has arrived. */
    private boolean isLoaded() {
        return currentMetadata != null;
    }

    /**
     * Message 5 (updatePlayerControls): shows or hides the player bar, animated as asked; with no
     * queue left onQueueChanged hides it (the older copy's handler: animateQueueBar).
     */
    private void setShuffleMode(boolean show, boolean animate) {
        // Message 5's handler passes its flags on unchanged.
        setBottomSheetVisible(show, animate);
    }

    /** Deletes a playlist after asking, as the delete command does for any selection. */
    private void deletePlaylist(long playlistId) {
        // Goes through the same delete path as any playlist.
        onDeleteSelection(NGMediaStore.Collection2.CONTENT_URI, new Long[]{playlistId}, false);
    }


    /** Opens the item's details: the tag editor for media, else its songs. */
    private void showItemDetails(Uri contentUri, long itemId, String title) {
        // Hands the item to onPlayRequest.
        onPlayRequest(contentUri, itemId, title);
    }

    /** Adds items at the end of the queue, or next after the playing one. */
    private void addToQueue(Uri contentUri, Long[] ids, boolean playNext) {
        // The command ids tell onMediaCommand where the items go.
        onMediaCommand(contentUri, ids, playNext ? R.id.menu_add_to_queue_next : R.id.menu_add_to_queue);
    }

    /**
     * Saves a queue (the playing one when null) as a new playlist: message 19 takes its items off
     * the UI thread and comes back with the new-playlist dialog.
     */
    private void saveQueueAsPlaylist(PlayQueue queue, boolean playNow) {
        // Null means the playing queue.
        if (queue == null && playerService != null) {
            queue = playerService.getPlayQueue();
        }
        if (queue != null) {
            postMessage(19, queue, true);
        }
    }

    /** The sound menu hangs on the mini player while the player sheet is collapsed. */
    private boolean useAltAnchor() {
        // Without a mini bar, the toolbar is the anchor.
        return altAnchorView != null && !isSheetExpanded();
    }

    /** Screens with the drawer hide the player bar while the search field has focus (as the older copy did). */
    protected boolean hidesPlayerOnSearch() {
        // Screens with a drawer hide the player while search has focus.
        return hasNavigationDrawer();
    }

    /** Screens whose search collapses on losing focus even with a query. */
    protected boolean shouldCollapseSearch() {
        // Returning true closes the search on losing focus even with a query.
        return false;
    }


    /** A short centred message. */
    private void showNotice(int resId) {
        // Used for the skip-silence notice.
        Toast toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /** Called once a screen's shared-element enter transition has ended; nothing to do by default. */
    protected void onSharedElementEnterEnd() {
    }
}
