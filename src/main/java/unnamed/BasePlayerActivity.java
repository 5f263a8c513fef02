package unnamed;

import android.Manifest;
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
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BasePlayerActivity extends BaseActivity
        implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "BasePlayerActivity";

    private static boolean sharedFlag;
    private static boolean otherSharedFlag;
    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    protected static int systemTopInset = 0;

    protected static String cloudPlaylistsPromptKey = "CloudPlaylistsPrompted";

    private MediaRouteActionProvider mediaRouteActionProvider;
    private RouteSelector routeSelector;
    protected MediaRouter mediaRouter;
    private Integer cachedValue = null;
    public FloatingActionButton floatingActionButton = null;
    private boolean uiReady = false;
    private boolean hasBackdrop = false;
    protected View contentView2 = null;
    private boolean queueShown = false;
    private ServiceHelper serviceHelper = null;
    private BoundedColorDrawable scrimDrawable = null;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private DrawerNavigationView artworkLoader = null;
    private TextView headerTextView = null;
    private View headerView = null;
    private int navigationState = 0;
    private SearchView searchView = null;
    private boolean isCastEnabled = false;
    private boolean updatePending = false;
    private MenuItem otherMenuItem = null;
    private ActionMode actionMode = null;
    private View rootView = null;
    private DTBottomSheetBehavior bottomSheetBehavior = null;
    private View altAnchorView = null;
    private ImageView backgroundImageView = null;
    private Drawable overlayBackground = null;
    private ImageView playStateIcon = null;
    private ArtworkCrossfade artworkCrossfade = null;
    private LayerDrawable backgroundLayers = null;
    private TextView titleView = null;
    private TextView artistView = null;
    private View nowPlayingHeader = null;
    private DTSlidingQueueView slidingQueueView = null;
    private RatingBar ratingBar = null;
    private TextView albumTextView = null;
    private TextView yearTextView = null;
    private TextView bitrateTextView = null;
    private TextView elapsedTimeView = null;
    private TextView durationTimeView = null;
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
    private ButtonTinter buttonTinter = null;
    private ImageView closeButton = null;
    private ArtworkHelper artworkHelper = null;
    private View playerPanel = null;
    private View overlayView = null;
    private View queuePanel = null;
    private RecyclerView queueRecyclerView = null;
    private ArrayPlayQueue.ItemAdapter queueAdapter = null;
    private QueueTouchHelper queueTouchHelper = null;
    private Integer savedPosition = null;
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    protected MediaControllerCompat.h transportControls = null;
    private RewardedAdHelper rewardedAd = null;
    private AdHelper adHelper = null;

    private MediaRouter.g pendingRoute = null;
    private String pendingAction = null;
    private Runnable pendingRunnable = null;

    private Observer<Boolean> connectionObserver = new Observer<Boolean>() {
        @Override
        public void a(Boolean isConnected) {
            AppLog.debug(TAG, "isConnected=" + isConnected);
            // A null value carries no connection state and is ignored. Only true or false changes
            // anything.
            if (isConnected == null) {
                return;
            }

            // On connect, the service, controller and transport controls are taken from the shared
            // connection before anything uses them. Deferred route, action and runnable requests
            // that were queued while disconnected are replayed here, after the controller is
            // ready.
            if (isConnected) {
                // connected
                MediaSessionConnection mediaSessionConnection = MediaSessionConnection.Companion.obtain(BasePlayerActivity.this);
                playerService = mediaSessionConnection.getPlayerService();
                mediaController = mediaSessionConnection.getMediaController();
                transportControls = mediaSessionConnection.getTransportControls();

                PlayQueue playerQueue = playerService.getPlayQueue();
                // The play queue is handed over before metadata is applied, so now-playing views
                // can read queue positions.
                setPlayQueue(playerQueue);

                MediaMetadataCompat metadata = mediaController.getMetadata();
                if (metadata != null) {
                    setNowPlayingAvailable(true);
                    updateMetadataAndState(metadata, mediaController.getPlaybackState());
                    // A pending action opens now playing only when metadata exists. The queue is
                    // opened only for the UP_NEXT action with an ArrayPlayQueue. pendingAction is
                    // cleared either way below, so it runs at most once.
                    if (null != pendingAction) {
                        showNowPlaying(true, false);
                        openNowPlaying("com.valreVel.cloudPlayer.UP_NEXT".equals(pendingAction) &&
                                playerQueue instanceof ArrayPlayQueue, false);
                    }
                }

                // Both LiveData observers are bound to this activity's lifecycle, so they stop
                // delivering when it is destroyed.
                mediaSessionConnection.getMetadataLiveData().a(BasePlayerActivity.this, metadataObserver);
                mediaSessionConnection.getPlaybackStateLiveData().a(BasePlayerActivity.this, playbackObserver);

                mediaController.registerCallback(sessionCallback);
                MediaControllerCompat.setMediaController(BasePlayerActivity.this, mediaController);

                pendingAction = null;

                // Route and runnable are cleared after running, so each deferred request executes
                // exactly once.
                if (null != pendingRoute) {
                    applyRoute(pendingRoute);
                    pendingRoute = null;
                }

                if (null != pendingRunnable) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                }

                notifyEvent(15);
            } else {
                setNowPlayingAvailable(false);

                // The controller is detached from the activity before its callback is
                // unregistered. The fields are then nulled, and other code checks playerService
                // and mediaController for null to detect the disconnected state.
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


    private Observer<MediaMetadataCompat> metadataObserver = new Observer<MediaMetadataCompat>() {
        @Override
        public void a(MediaMetadataCompat mediaMetadataCompat) {
            // Metadata and playback updates arrive separately. The other argument is passed as
            // null so updateMetadataAndState keeps its current value for it.
            updateMetadataAndState(mediaMetadataCompat, null);
        }
    };

    private Observer<PlaybackStateCompat> playbackObserver = new Observer<PlaybackStateCompat>() {
        @Override
        public void a(PlaybackStateCompat playbackStateCompat) {
            updateMetadataAndState(null, playbackStateCompat);
        }
    };

    private MediaMetadataCompat currentMetadata = null;
    private PlaybackStateCompat currentPlaybackState = null;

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

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (!isFocused) {
                String text = searchView.getQuery().toString().trim();
                // On losing focus, the search view collapses if the query is blank after trimming,
                // or if the subclass asks for it.
                if (TextUtils.isEmpty(text) || shouldCollapseSearch()) {
                    MenuItems.collapseActionView(pendingMenuItem);
                }
            }

            if (!hidesPlayerOnSearch()) {
                return;
            }

            // isCastEnabled mirrors search focus here, but only for activities that hide the
            // player during search.
            isCastEnabled = isFocused;
            if (isFocused) {
                if (isPlayerBarShown()) {
                    // updatePending records that the bar was hidden because of search. Only a bar
                    // hidden this way is shown again when focus leaves.
                    updatePending = true;
                    setBottomBarVisible(false, false);
                }
            } else {
                if (updatePending) {
                    updatePending = false;
                    setBottomBarVisible(true, true);
                }
            }
        }

    };

    private ArrayList<MenuItem> cachedMenuItems = null;

    static class MediaBatch {

        protected long[] itemIdArray = null;
        protected Uri uri = null;
        protected int[] positions = null;
        protected ArrayPlayQueue queue = null;
        protected ArrayList<Object> mediaIds = null;

        protected MediaBatch(long[] _playIds, Uri _uri, int[] _positions, ArrayPlayQueue mirror) {
            itemIdArray = _playIds;
            uri = _uri;
            positions = _positions;
            queue = mirror;
        }
    }

    public static class ConfirmFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.performMenuAction(2131296674);
        }
    }

    public static class RequestStorageDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.requestPermission(AppFlags.STORAGE_PERMISSION);
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1115788051);
        }
    }

    public static class AddToPlaylistDialog2 extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            String playlistName = getMainInputText();
            activity.createPlaylist(playlistName, itemIds);
        }
    }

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
            // position indexes both the names and the playlistIds arrays, so the two arrays must
            // be parallel and the same length.
            activity.addToPlaylist(playlistIds[position].longValue(), names[position], itemIds);
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            // -1 is passed on when the FolderId argument is absent.
            long folderId = args.getLong("FolderId", -1L);
            activity.postMessage(21, Long.valueOf(folderId), true);
        }
    }

    public static class AirPlayFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            String ipAddress = getMainInputText();
            activity.connectToAddress(ipAddress);
        }

        @Override
        protected void onNegativeClick() {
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

    private DTSlidingQueueView.Listener slidingQueueListener = new DTSlidingQueueView.Listener() {

        private void seekQueue(int position) {
            PlayQueue playQueue = (null != playerService ? playerService.getPlayQueue() : null);
            // Seeking applies only to ArrayPlayQueue. Other queue types, or no service, make
            // paging a no-op.
            if (playQueue instanceof ArrayPlayQueue) {
                ((ArrayPlayQueue) playQueue).setPosition(position);
            }
        }

        @Override
        public void onPageForward(int nextPosition) {
            AppLog.debug(TAG, "onNextAnimationEnd: " + nextPosition);
            // Negative positions mean there is no page in that direction and are ignored.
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

    private DTSlidingQueueView.DataSource slidingQueueDataSource = new DTSlidingQueueView.DataSource() {

        private MediaItem itemAt(int position) {
            if (null == playerService) {
                return null;
            }

            PlayQueue playQueue = playerService.getPlayQueue();
            if (playQueue instanceof ArrayPlayQueue) {
                return ((ArrayPlayQueue) playQueue).getItem(position);
            }

            // A queue that is not an ArrayPlayQueue exposes just the current item, whatever
            // position is asked for.
            return playerService != null ? playerService.getCurrentItem() : null;
        }

        @Override
        public int getCount() {
            if (null == playerService) {
                return 0;
            }

            PlayQueue playQueue = playerService.getPlayQueue();
            // A queue that is not an ArrayPlayQueue shows as a single page. Without a service the
            // count is 0 and the position is -1.
            return (playQueue instanceof ArrayPlayQueue) ?
                    ((ArrayPlayQueue) playQueue).size() : 1;
        }

        @Override
        public int getCurrentPosition() {
            if (null == playerService) {
                return -1;
            }

            PlayQueue playQueue = playerService.getPlayQueue();
            return (playQueue instanceof ArrayPlayQueue) ?
                    ((ArrayPlayQueue) playQueue).getPosition() : 0;
        }

        @Override
        public DTSlidingQueueView.Cover getCover(int position) {
            MediaItem mediaItem = itemAt(position);
            ArtworkCache.ArtworkDrawable artwork = null != mediaItem ?
                    ArtworkCache.getInstance().getCachedArtwork(mediaItem, 1) : null;
            // When artwork is not cached, null is returned for now and a background load is
            // queued. Earlier pending loads are dropped, so only the latest request is served. The
            // WeakReference lets the activity be collected while a load is in flight.
            if (null == artwork) {
                // load the artwork in the background and refresh the cover when done
                backgroundHandler.removeMessages(4);
                Message msg = backgroundHandler.obtainMessage(4);
                msg.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), mediaItem);
                msg.arg1 = position;
                backgroundHandler.sendMessage(msg);
            }

            return artwork;
        }
    };

    private DownloadService.DownloadListener downloadListener = new DownloadService.DownloadListener() {
        @Override
        public void onDownloadsChanged() {
            if (artworkLoader == null) {
                return;
            }
            Menu menu = artworkLoader.getMenu();
            // The manage downloads entry is visible only while at least one download is pending.
            menu.findItem(R.id.menu_item_manage_downloads).setVisible(DownloadService.getPendingCount() > 0);
        }
    };

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Navigation goes to the drawer first when the toggle is active, then to the fragment
            // back stack, then up navigation.
            if (drawerToggle != null && drawerToggle.c()) {
                if (drawerLayout.h(Gravity.START)) {
                    drawerLayout.f(Gravity.START);
                } else {
                    drawerLayout.e(Gravity.START);
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // If popping the back stack throws IllegalStateException, the error is logged
                // instead of crashing the click.
                try {
                    getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException e) {
                    AppLog.error(TAG, "error popping stack", e);
                }
            } else {
                UpNavigator.navigateUp(BasePlayerActivity.this);
            }
        }
    };

    private MediaRouter.a routerCallback = new MediaRouter.a() {
        @Override
        public void a(MediaRouter router, MediaRouter.e provider) {
            // Providers reporting the "airplay.android" id are handed to router.b as soon as they
            // are added.
            if ("airplay.android".equals(provider.b())) {
                router.b(provider.a());
            }
        }

        @Override
        public void d(MediaRouter router, MediaRouter.g route) {
            Context context = getApplicationContext();
            ComponentName component = route.b().c();
            // The route type is determined by the component of its provider. Cast routes are
            // matched only by the class name suffix.
            boolean isAirPlay = component.equals(new ComponentName(context, AirPlayRouteProvider.class));
            boolean isDlna = component.equals(new ComponentName(context, DlnaRouteProvider.class));
            boolean isUpnp = component.equals(new ComponentName(context, UpnpRouteProvider.class));
            boolean isFireTv = component.equals(new ComponentName(context, FireTvRouteProvider.class));
            boolean isCast = component.getClassName().endsWith(".CastMediaRouteProviderService");
            boolean isRadio = (playerService != null ? playerService.getPlayQueue() : null)
                    instanceof RadioTimeHelper.RadioPlayQueue;
            boolean blocked = false;
            // A radio queue may play only on AirPlay, cast, or routes that support live audio. Any
            // other route is replaced by the router's default selection and a toast is shown.
            if (isRadio && !isAirPlay && !isCast && !route.a("android.media.intent.category.LIVE_AUDIO")) {
                router.a(router.c());
                Toast toast = Toast.makeText(context, 2131755165, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }

            // A route needs an unlock when it is one of the four streaming kinds without the
            // casting unlock, or FireTv without its own unlock.
            boolean needsUnlock = (isAirPlay || isCast || isDlna || isUpnp) && !AppFlags.isCastingUnlocked(context)
                    || isFireTv && !AppFlags.isFireTvUnlocked(context);
            // With separate unlocks, cast checks only its own flag. DLNA is never blocked. An
            // AirPlay or UPnP route with the streaming unlock is not blocked. Everything else
            // falls back to needsUnlock.
            if (App.separateUnlocks) {
                if (isCast) {
                    blocked = !AppFlags.isChromecastUnlocked(context);
                } else if (!isDlna && (!isAirPlay && !isUpnp || !AppFlags.isStreamingUnlocked(context))) {
                    blocked = needsUnlock;
                }
            } else {
                blocked = needsUnlock;
            }

            if (blocked) {
                // A blocked selection is undone by reselecting the router's default route before
                // the prompt or store is shown.
                router.a(router.c());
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

            if (!isAirPlay) {
                selectRoute(route);
                return;
            }

            AirPlayRouteProvider airPlayProvider = (AirPlayRouteProvider) route.b().a();
            // An AirPlay route is probed first. It is selected immediately only if no password is
            // needed. Otherwise a saved password is tried, and the password dialog is shown when
            // none is saved or authentication reports that one is required. The callbacks run on
            // the thread that completes the future.
            Futures.a(airPlayProvider.probe(route), new FutureCallback<Void>() {
                @Override
                public void a(Void result) {
                    if (airPlayProvider.requiresPassword(route)) {
                        if (airPlayProvider.hasSavedPassword(route)) {
                            Futures.a(airPlayProvider.authenticate(route), new FutureCallback<Void>() {
                                @Override
                                public void a(Void authResult) {
                                    selectRoute(route);
                                }

                                @Override
                                public void a(Throwable e) {
                                    // Only an authentication-required failure asks for a new
                                    // password. Any other failure goes to onRouteError.
                                    if (e instanceof RTSPClient.AuthRequiredException) {
                                        showRoutePasswordDialog(route, false);
                                    } else {
                                        AppLog.error(TAG, "t2 error", e);
                                        onRouteError(route, e);
                                    }
                                }
                            }, DirectExecutor.a);
                        } else {
                            showRoutePasswordDialog(route, false);
                        }
                    } else {
                        selectRoute(route);
                    }
                }

                @Override
                public void a(Throwable e) {
                    AppLog.error(TAG, "t1 error", e);
                    onRouteError(route, e);
                }
            }, DirectExecutor.a);
        }

        @Override
        public void a(MediaRouter router, MediaRouter.g route) {}

        @Override
        public void b(MediaRouter router, MediaRouter.g route) {}

        @Override
        public void c(MediaRouter router, MediaRouter.g route) {}

        @Override
        public void e(MediaRouter router, MediaRouter.g route) {}
    };

    public static class RewardedAdDialog extends AlertDialogFragment {
        @Override
        protected void handleButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            // The prompt is marked shown on any button and on cancel, so it is not offered again.
            // Only button 1 plays the ad, and only if one is loaded.
            AppFlags.setRewardPromptShown(activity);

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
                AppFlags.setRewardPromptShown(activity);
            }
        }
    }

    public static class PermissionPromptFragment extends AlertDialogFragment {
        @Override
        protected void handleButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            // Button 0 plays the rewarded ad and button 1 requests storage permission. The prompt
            // is recorded as shown in every case.
            AppFlags.setPermissionPromptShown(activity);

            if (which == 0) {
                if (activity.rewardedAd != null) {
                    activity.rewardedAd.show();
                }
            } else if (which == 1) {
                activity.requestPermission(AppFlags.STORAGE_PERMISSION);
            }
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                AppFlags.setPermissionPromptShown(activity);
            }
        }
    }

    public static class BatteryOptimizationDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            ensureArguments();

            // If the system has no screen for this intent, startActivity throws. The error is
            // logged and the dialog still closes.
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

            // The do-not-show preference is stored only when canCloseCurrentFragment allows it.
            if (!canCloseCurrentFragment()) {
                return;
            }

            PrefUtils2.putBoolean(activity.getApplicationContext(),
                    "BatteryOptDoNotShow", true);
        }
    }

    private MenuItem pendingMenuItem = null;
    private DTBottomSheetBehavior.a sheetCallback = new DTBottomSheetBehavior.a() {
        private Boolean nowPlayingFlag = null;
        private boolean slideThresholdPassed = false;

        @Override
        public void a(View bottomSheet, int newState) {
            if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                onExpanded();
            } else if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                onCollapsed();
            }
        }

        @Override
        public void a(View bottomSheet, float slideOffset) {
            // Any drag of the sheet ends an active action mode.
            if (actionMode != null) {
                actionMode.c();
            }

            applySlideOffset(slideOffset);
        }

        private void onExpanded() {
            if (null != drawerLayout) {
                // The drawer is locked closed while the player is expanded and unlocked again on
                // collapse.
                drawerLayout.a(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }

            applySlideOffset(1f);
            syncNowPlaying();
        }

        private void onCollapsed() {
            if (null !=  drawerLayout) {
                drawerLayout.a(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            }

            // Collapse resets the overlay, the 0.4 threshold and the background tint, so the next
            // expansion starts from a clean state.
            uiHandler.removeMessages(3);
            overlayView.setVisibility(View.GONE);
            overlayView.setAlpha(1f);
            slideThresholdPassed = false;

            applySlideOffset(0f);

            if (!hasBackdrop) {
                TintUtils.setDrawableTintList(backgroundLayers.getDrawable(0), null);
                backgroundLayers.getDrawable(1).setVisible(true, false);
            }

            syncNowPlaying();
        }

        private void syncNowPlaying() {
            // Now playing is refreshed only if something has been received. Calling with both
            // values null would carry no information.
            if (currentMetadata != null || currentPlaybackState != null) {
                updateMetadataAndState(currentMetadata, currentPlaybackState);
            }
        }

        private void applySlideOffset(float slideOffset) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The status bar overlaps the sheet once the offset passes 1 minus the inset share
                // of the root height. For example, a 72 px inset on an 1800 px root gives a
                // threshold of 0.96. Below the threshold, state is restored only once, when
                // nowPlayingFlag is non-null.
                if (slideOffset < 1 - (float) systemTopInset / rootView.getHeight()) {
                    // nowPlayingFlag works as a three-state marker. Null means the sheet is not
                    // under the status bar. True or false records whether the light status bar was
                    // on before it was cleared, so it is put back only if it was set.
                    if (nowPlayingFlag != null) {
                        if (nowPlayingFlag) {
                            setLightStatusBar();
                        }
                        nowPlayingFlag = null;
                        postMessage(22, 0, false);
                    }
                } else {
                    if (nowPlayingFlag == null) {
                        // This captures the light status bar state once, on the first crossing of
                        // the threshold. Repeated slide callbacks above the threshold do nothing
                        // until the offset drops below it again.
                        nowPlayingFlag = isLightStatusBar();
                        if (nowPlayingFlag) {
                            clearLightStatusBar();
                        }
                        // Color.argb(0x80, 0, 0, 0) is black at about 50% opacity (128 of 255).
                        postMessage(22, Color.argb(0x80, 0, 0, 0), false);
                    }
                }
            }

            // This fires once per expansion, the first time the offset exceeds 0.4. onCollapsed
            // clears slideThresholdPassed, so it fires again on the next expansion.
            if (!slideThresholdPassed && slideOffset > .4f) {
                slideThresholdPassed = true;
                onPlayerMostlyExpanded();
            }

            float hiddenOffset = 1f - slideOffset;

            // Content fades linearly but never fully. An offset of 0 gives alpha 1, 0.5 gives 0.7,
            // and 1 (expanded) gives 0.4.
            float alpha = 1 - .6f * slideOffset;
            if (contentView != null && scrimDrawable != null) {
                scrimDrawable.setAlpha((int) (alpha * 255));
            }
            appBarLayout.setAlpha(alpha);
            contentView2.setAlpha(alpha);
            // The floor of 0.03 keeps the sliding queue view from reaching zero alpha when
            // collapsed.
            slidingQueueView.setAlpha(Math.max(slideOffset, .03f));

            if (isOverlayVisible()) {
                overlayView.setAlpha(slideOffset);
                if (!hasBackdrop) {
                    // The background tint moves from white at offset 0 to black at offset 1,
                    // interpolated per ARGB channel.
                    int color = (int) argbEvaluator.evaluate(slideOffset, Color.WHITE, Color.BLACK);
                    TintUtils.setDrawableTint(backgroundLayers.getDrawable(0), color);
                    // The overlay background fades out as the sheet opens. For example, an offset
                    // of 0.25 gives round(0.75 * 255) = 191.
                    int alpha2 = Math.round((1f - slideOffset) * 255);
                    overlayBackground.setAlpha(alpha2);
                }
            }

            // The artwork crossfade follows the raw slide offset in the range 0 to 1.
            artworkCrossfade.setProgress(slideOffset);

            // Title and artist fade out in the opposite direction to the sheet, so they are fully
            // opaque when collapsed and invisible when expanded.
            titleView.setAlpha(hiddenOffset);
            artistView.setAlpha(hiddenOffset);

            if (!backgroundLayers.isVisible()) {
                // The icon is hidden only at exactly 1.0. Any partial slide shows it.
                playStateIcon.setVisibility(slideOffset == 1f ? View.INVISIBLE : View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) altAnchorView.getLayoutParams();
                // The anchor shifts down in step with the slide. For example, a 72 px inset at
                // offset 0.5 gives 36. The value is truncated to whole pixels, and it is written
                // only when changed so no layout work is triggered on identical values.
                float curY = (int) (systemTopInset * slideOffset);
                if (altAnchorView.getTranslationY() != curY) {
                    altAnchorView.setTranslationY(curY);
                }
            }
        }
    };

    static class BoundedColorDrawable extends ColorDrawable {
        private int maxHeight = 0;

        public BoundedColorDrawable(int color) {
            super(color);
        }

        public void setMaxHeight(int height) {
            maxHeight = height;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The bottom is clamped to maxHeight. maxHeight starts at 0, so the drawable has zero
            // height until setMaxHeight is called.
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
            activity.startActivityForResult(intent, 1025);
        }
    }

}
