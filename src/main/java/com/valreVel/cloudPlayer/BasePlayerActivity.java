/*
 * Provides the shared base for player screens: it holds the media session and route state, reacts
 * when a playback route is chosen, drives the now-playing bottom sheet from its slide offset, and
 * feeds the sliding queue view from the player service's play queue. The route callback checks
 * purchase rules and radio support before it accepts a route, and may then offer the battery
 * optimization dialog. The bottom sheet listener fades the toolbar, content, scrim and artwork,
 * swaps status bar styling near full expansion, and refreshes the now-playing views when the sheet
 * settles. Every nested dialog callback that reaches the hosting activity first checks that
 * getActivity() is not null.
 */
package com.valreVel.cloudPlayer;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.app.FragmentManager;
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
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.DTBottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.routing.PrimaryRouteProviderService;
import com.valreVel.media.routing.SecondaryRouteProviderService;
import com.valreVel.ui.GradientController;
import com.valreVel.ui.PlaybackControls;
import com.valreVel.util.DrawableUtils;
import com.valreVel.util.Prefs;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.sheet.OnSheetStateListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registered as a back stack listener and a sheet state listener through the two interfaces it
 * implements, so subclasses inherit both roles.
 */
public abstract class BasePlayerActivity extends BaseActivity
 implements FragmentManager.OnBackStackChangedListener, OnSheetStateListener {

 // ----
 // Statics
 // ----

 //
 // Logging
 //

 private static final String TAG = "BasePlayerActivity";

 /**
  * Both flags are static, so every instance in the process shares them and they outlive the
  * recreation of any one activity.
  */
 private static boolean initialized = false;
 private static boolean promptShown = false;

 //
 // Animation setting
 //

 private static final TypeEvaluator colorEvaluator = new ArgbEvaluator();

 //
 // Playlists
 //

 protected static String cloudPlaylistsPromptedKey = "CloudPlaylistsPrompted";

 //
 // UI constants
 //

 protected static int bottomOffset = 0;

 //
 // ----
 // Fields
 // ----
 //

 // Current metadata and playback state
 private MediaMetadataCompat currentMetadata = null;
 /**
  * Kept with currentMetadata so the sheet listener can redraw the now-playing views after the
  * sheet settles; either one may be null.
  */
 private PlaybackStateCompat playbackState = null;

 private Integer lastPermissionResult = null;

 protected FloatingActionButton fabButton = null;

 private boolean paused = false;
 private boolean cloudEnabled = false;
 protected View contentView = null;


 private boolean mFirstResume = false;

 private com.google.android.vending.licensing.d licenseChecker = null;

 /**
  * Its alpha follows the bottom sheet, but only while toolbarBackground is also set.
  */
 private ClippedColorDrawable actionBarBackground = null;
 private DrawerLayout drawerLayout = null;
 private ActionBarDrawerToggle drawerToggle = null;
 private android.support.design.widget.q navigationView = null;
 private TextView titleView = null;
 private int lastRequestedIndex = 0;


 // Search
 private MenuItem searchMenuItem = null;
 /**
  * Forwards both query callbacks to the activity's own methods; their return values decide whether
  * the search view also handles the event itself.
  */
 private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
  @Override
  public boolean onQueryTextChange(String newText) {
   return BasePlayerActivity.this.onQueryTextChange(newText);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
   return BasePlayerActivity.this.onQueryTextSubmit(query);
  }
 };

 private SearchView searchView = null;

 private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
   // Losing focus collapses the search action view when the query is blank or whitespace only, or
   // when shouldShowSearch() is true.
   if ((!hasFocus) && ((TextUtils.isEmpty(searchView.getQuery().toString().trim())) || shouldShowSearch()))
    MenuItemCompat.collapseActionView(searchMenuItem);

   if (allowsDrawer()) {
    // While the search field has focus, a visible overlay is paused and pausedBySearch records it,
    // so when focus leaves only a pause caused here is undone.
    fragmentFlag = hasFocus;
    if (fragmentFlag) {
     if (isOverlayVisible()) {
      pausedBySearch = true;
      sendDelayedUpdate(false, false);
     }
    } else if (pausedBySearch) {
     pausedBySearch = false;
     sendDelayedUpdate(true, true);
    }
   }
  }
 };
 private boolean fragmentFlag = false;
 private boolean pausedBySearch = false;
 private ArrayList<MenuItem> filteredMenuItems = null;

 private MenuItem castMenuItem = null;
 private ActionMode actionMode = null;


 // BottomSheet
 private View bottomSheet = null;
 private DTBottomSheetBehavior bottomSheetBehavior = null;
 private View bottomBar = null;
 private ImageView albumArt = null;
 private Drawable albumArtDrawable = null;
 private ImageView backdropView = null;
 private GradientController gradientController = null;
 private LayerDrawable artworkLayers = null;
 private TextView titleView2 = null;
 private TextView subtitleView = null;
 private View bufferingView = null;
 private DTSlidingQueueView queueView = null;

 // Detail view
 private RatingBar ratingBar = null;
 private TextView titleArtistView = null;
 private TextView artistView = null;
 private TextView albumView = null;
 private TextView currentTimeView = null;
 private TextView countView = null;
 private DTSeekBar progressBar = null;

 // Picture view
 private ImageView albumArtView = null;

 // Control bar
 private ImageView prevButton = null;
 private ImageView playButton = null;
 private ImageView forwardButton = null;
 private ImageView playPauseControl = null;
 private ImageView nextButton = null;
 private ImageView moreButton = null;
 private ImageView favoriteButton = null;
 private ImageView equalizerButton = null;
 private MediaRouteButton mediaRouteButton = null;
 private ImageView castButton = null;
 private PlaybackControls playbackControls = null;

 private View localPlaybackView = null;


 // Play queue views  ------------------------------------------------------

 private View scrimView = null;
 private View emptyView = null;
 private RecyclerView playQueueList = null;
 private ArrayPlayQueue.PlayQueueAdapter queueAdapter = null;
 private ItemTouchHelper itemTouchHelper = null;
 private Integer dragPosition = null;

 // ----
 // Activity state
 // ----
 //
 private boolean pendingRefresh = false;

 // ----
 // Media sessions
 // ----
 //
 private AudioPlayerService playerService = null;
 protected MediaControllerCompat mediaController = null;
 protected MediaControllerCompat.TransportControls transportControls = null;

 /**
  * Reacts to route selection: a blocked route sends the router back to the default route and opens
  * the store, radio queues are kept off routes that cannot take live audio, and an accepted route
  * is handed to setCastRoute.
  */
 private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {

  @Override
  public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
  }

  @Override
  public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
  }

  @Override
  public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
  }

  @Override
  public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {

   Context context = getApplicationContext();
   ComponentName componentName = info.getProvider().getComponentName();
   ComponentName primaryProvider = new ComponentName(context, PrimaryRouteProviderService.class);
   ComponentName secondaryProvider = new ComponentName(context, SecondaryRouteProviderService.class);

   boolean primaryRoute = componentName.equals(primaryProvider);
   boolean secondaryRoute = componentName.equals(secondaryProvider);
   // Cast service routes are recognized by the suffix of the provider class name alone, whatever
   // package provides them.
   boolean castServiceRoute = componentName.getClassName().endsWith(".CastMediaRouteProviderService");

   // Starts blocked only for the three route kinds, and only when casting is not purchased; any
   // other route passes.
   boolean shouldBlock =
     (primaryRoute || castServiceRoute || secondaryRoute) &&
       !PurchaseChecker.canCast(context);

   // With altLicensing, a cast service route is blocked only if canUseCastService fails and a
   // secondary route is never blocked. A primary route is unblocked when canUsePrimaryRoute
   // passes; otherwise it keeps the earlier result, so with canCast false it stays blocked.
   if (App.altLicensing) {
    if (castServiceRoute) {
     shouldBlock = !PurchaseChecker.canUseCastService(context);
    } else if (secondaryRoute || (primaryRoute && PurchaseChecker.canUsePrimaryRoute(context))) {
     shouldBlock = false;
    }
   }

   if (shouldBlock) {
    // Reselecting the default route undoes the selection before the store opens.
    router.selectRoute(router.getDefaultRoute());
    Intent intent = new Intent(context, StoreActivity.class);
    BasePlayerActivity.this.startActivity(intent);
   } else {
    // With no bound player service the queue is null, so the radio check below never blocks.
    PlayQueue queue = playerService != null ? playerService.getPlayQueue() : null;
    // radio can only be sent to routes that handle live audio
    if (queue instanceof RadioTimeHelper.RadioPlayQueue && !primaryRoute && !castServiceRoute
      && !info.supportsControlCategory("android.media.intent.category.LIVE_AUDIO")) {
     // Primary and cast service routes take radio without the live audio check; any other route
     // must support that category, or the selection is undone and a centered long toast is shown.
     router.selectRoute(router.getDefaultRoute());
     Toast toast = Toast.makeText(context, R.string.casting_radio, Toast.LENGTH_LONG);
     toast.setGravity(Gravity.CENTER, 0, 0);
     toast.show();
     return;
    }
    // Reached only once both checks pass, because each blocking branch skips it.
    setCastRoute(info);

    // The battery prompt is considered only on API 23 exactly, and only for routes that are
    // neither the default route nor a Bluetooth one.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !info.isDefaultOrBluetooth()) {
     PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
     // optimized holds whether the app is already exempt from battery optimizations; the dialog
     // follows only when it is not.
     final boolean optimized = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
     if (!optimized) {
      // user already dismissed?
      if (Prefs.getBoolean(context, "BatteryOptDoNotShow", false)) {
       // BatteryOptimizationDialog writes this preference, but only when its checkbox was ticked.
       return;
      }
      new BasePlayerActivity.BatteryOptimizationDialog()
        .setTitle(R.string.battery_opt_title)
        .setMessage(context.getString(R.string.battery_opt_message, context.getString(R.string.app_name)))
        .setCheckbox(R.string.dont_show_this_again, false)
        .setPositiveButton(R.string.open_settings)
        .setNegativeButton(R.string.dismiss)
        .show(BasePlayerActivity.this.getFragmentManager(), "BatteryOptDialog");
     }
    }
   }
  }

  @Override
  public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
  }


  @Override
  public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {

   // Providers from this one package are removed as soon as they register, so their routes never
   // appear.
   if ("airplay.android".equals(provider.getPackageName())) {
    router.removeProvider(provider.getProviderInstance());
   }
  }

 };
 protected MediaRouter mediaRouter = null;
 private MediaRouter.RouteInfo pendingRoute = null;
 private MediaRouteSelector mediaRouteSelector;
 private MediaRouteActionProvider mediaRouteActionProvider;

 // ----
 // Classes
 // ----
 //

 // Action bar background whose height can be clipped
 private static class ClippedColorDrawable extends ColorDrawable {
  /**
   * Zero until setMaxHeight is called, so until then setBounds clamps the bottom edge to 0.
   */
  private int clipHeight = 0;

  public ClippedColorDrawable(int color) {
   super(color);
  }

  public void setMaxHeight(int height) {
   clipHeight = height;
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
   // Example: bounds 0,0,1080,300 with clipHeight 168 become 0,0,1080,168; a bottom of 120,
   // already above the clip, stays 120.
   super.setBounds(left, top, right, Math.min(bottom, clipHeight));
  }
 }

 /**
  * Plain holder of a URI, an item id and a title; the constructor sets the fields and they are
  * read directly.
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

 // Fragments
 public static class SignInDialog extends ActionDialogFragment {
  @Override
  protected void onPositiveClick() {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    Context context = activity.getApplicationContext();
    Intent signInIntent = new Intent(context, GoogleSignInActivity.class);
    // The result comes back to this activity's onActivityResult under request code 1025.
    activity.startActivityForResult(signInIntent, 1025);
   }
  }
 }

 public static class PurchaseFragment extends ActionDialogFragment {

  /**
   * The positive button opens the store and the negative button opens help; nothing happens once
   * the fragment is detached.
   */
  private void openStoreOrHelp(boolean purchase) {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    Context context = activity.getApplicationContext();
    if (purchase) {
     // launch store
     Intent intent = new Intent(context, StoreActivity.class);
     activity.startActivity(intent);
    } else {
     AppSettingsHelper.showHelp(context);
    }
   }
  }

  @Override
  protected void onPositiveClick() {
   openStoreOrHelp(true);
  }

  @Override
  protected void onNegativeClick() {
   openStoreOrHelp(false);
  }
 }

 public static class PlaybackSpeedFragment extends ActionDialogFragment {

  @Override
  protected String getItemLabel(int eachValue) {
   // String.format uses the default locale, so the decimal separator can be a comma; index 5 shows
   // as 1.0x.
   return String.format("%.1fx", indexToSpeed(eachValue));
  }

  private float indexToSpeed(int eachValue) {
   // Each index step adds 0.1x to a 0.5x base: index 0 gives 0.5, 5 gives 1.0 and 15 gives 2.0.
   return
     0.5f +
       eachValue / 10.0f;
  }

  @Override
  protected void onItemChecked(int eachValue, boolean checked) {
   // Only a newly checked item sends a speed; unchecking does nothing, and without a media
   // controller the choice is dropped.
   if (checked) {
    BasePlayerActivity activity = (BasePlayerActivity) getActivity();
    if (activity != null) {
     if (activity.mediaController != null) {
      Bundle bundle = new Bundle();
      bundle.putFloat("Speed", indexToSpeed(eachValue));
      // Sent as the custom session command SetSpeed, with the value under the Speed key; the
      // session side must match both names.
      activity.mediaController.sendCommand("SetSpeed", bundle, null);
     }
    }
   }
  }

  @Override
  protected void onPositiveClick() {
   Activity activity = getActivity();
   if (activity != null) {
    Context applicationContext = activity.getApplicationContext();
    Intent intent = new Intent(applicationContext, StoreActivity.class);
    activity.startActivity(intent);
   }
  }
 }

 public static class FolderActionDialog extends ActionDialogFragment {
  @Override
  protected void onPositiveClick() {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    // A missing FolderId argument yields -1, which is still posted as command 21.
    long id = getArguments().getLong("FolderId", -1L);
    activity.postCommand(21, id, true);
   }
  }
 }

 public static class CreatePlaylistDialog extends ActionDialogFragment {

  @Override
  protected void onPositiveClick() {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    // The ids come back as the Long[] stored as a Serializable argument; the cast fails if another
    // array type was stored.
    Long[] itemIds = (Long[]) getArguments().getSerializable("itemIds");
    activity.createPlaylist(getInputText(), itemIds);
   }
  }
 }

 public static class PlaylistPickerDialog extends ActionDialogFragment {

  @Override
  protected void onPositiveClick() {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    Long[] ids = (Long[]) getArguments().getSerializable("itemIds");
    // Passes the same item ids on, so the new-playlist dialog works on the same items.
    activity.showNewPlaylistDialog(ids);
   }
  }

  @Override
  protected void onItemClicked(int eachValue) {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    Bundle args = getArguments();
    String[] names = getItems();
    Long[] ids = (Long[]) args.getSerializable("itemIds");
    Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
    // names, playlistIds and the clicked position share one index, so playlistIds must list ids in
    // the same order as the dialog's items.
    activity.playPlaylist(playlistIds[eachValue], names[eachValue], ids);
   }
  }
 }

 public static class BatteryOptimizationDialog extends ActionDialogFragment {

  private void markBatteryOptDismissed() {
   Activity activity = getActivity();
   if (activity != null) {
    if (isCheckboxChecked()) {
     // Only a ticked checkbox saves the flag, so a plain dismissal lets the dialog return on a
     // later route selection.
     Prefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
    }
   }
  }

  @Override
  protected void onPositiveClick() {
   Activity activity = getActivity();
   if (activity != null) {
    // Saved before settings launch, so the choice holds even if the launch throws.
    markBatteryOptDismissed();
    try {
     // If no activity handles this settings action, startActivity throws; the exception is logged
     // instead of crashing the dialog.
     Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
     activity.startActivity(intent);
    } catch (Exception e) {
     Log.e(TAG, "error starting battery opt settings", e);
    }
   }
  }

  @Override
  protected void onNegativeClick() {
   markBatteryOptDismissed();
  }
 }

 public static class SettingsNavFragment extends ActionDialogFragment {
  @Override
  protected void onPositiveClick() {
   BasePlayerActivity activity = (BasePlayerActivity) getActivity();
   if (activity != null) {
    activity.startNavActivity(R.id.nav_settings);
   }
  }
 }

 /**
  * Turns bottom sheet movement into the now-playing transitions: one a callback receives each
  * slide offset and the other receives each settled state.
  */
 private DTBottomSheetBehavior.a_2 bottomSheetListener = new DTBottomSheetBehavior.a_2() {
  // Null while the sheet is below the status bar threshold; once past it, it holds whether the
  // status bar was light so that styling can be restored on the way back.
  private Boolean savedStatusBarLight = null;
  // Makes updateProgress run once per expansion, when the offset first passes 0.4; onCollapsed
  // resets it.
  private boolean progressStarted = false;

  private void onExpanded() {
   // disable opening drawer
   if (drawerLayout != null) {
    // Locks the start drawer closed while the sheet is expanded, so a swipe cannot open it over
    // the player.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
   }

   applySlideOffset(1.0f);
   syncPlaybackState();
  }

  private void applySlideOffset(float slideOffset) {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    // The threshold is 1 minus bottomOffset over the sheet height: bottomOffset 168 on a 1680
    // sheet gives 0.9, and a bottomOffset of 0 gives 1.0, so only full expansion crosses it.
    if (slideOffset < (1.0f - (float) bottomOffset / bottomSheet.getHeight())) {
     if (savedStatusBarLight != null) {
      if (savedStatusBarLight) {
       restoreStatusBar();
      }

      savedStatusBarLight = null;
      // Command 22 gets 0 when the offset drops below the threshold and half-transparent black
      // when it crosses above; each is posted once per crossing, not on every offset.
      postCommand(22, Integer.valueOf(0), false);
     }
    } else {
     if (savedStatusBarLight == null) {
      savedStatusBarLight = isStatusBarLight();
      if (savedStatusBarLight)
       hideStatusBar();

      postCommand(22, Integer.valueOf(Color.argb(128, 0, 0, 0)), false);
     }
    }
   }

   if (slideOffset > 0.4f) {
    if (!progressStarted) {
     progressStarted = true;
     updateProgress();
    }
   }

   // Example: offset 0 keeps everything at 1.0 (alpha 255), and offset 1 leaves 0.4 (alpha 102).
   float invOffset = (1.0f - 0.6f * slideOffset);
   if ((toolbarBackground != null) && (actionBarBackground != null)) {
    actionBarBackground.setAlpha((int) (invOffset * 255));
   }
   toolbar.setAlpha(invOffset);
   contentView.setAlpha(invOffset);
   // The queue never fades below 0.03, even when fully collapsed.
   queueView.setAlpha(Math.max(slideOffset, 0.03f));
   if (isMiniPlayerVisible()) {
    scrimView.setAlpha(slideOffset);
    if (!cloudEnabled) {
     // The artwork tint runs from white at offset 0 to black at 1 while the album art fades; at
     // offset 0.25 the art alpha is round(0.75 * 255) = 191.
     int tint = (Integer) colorEvaluator.evaluate(slideOffset, Color.WHITE, Color.BLACK);
     DrawableUtils.setTint(artworkLayers.getDrawable(0), tint);
     int alpha = Math.round((1.0f - slideOffset) * 255);
     albumArtDrawable.setAlpha(alpha);
    }
   }
   gradientController.setSlideOffset(slideOffset);
   titleView2.setAlpha(1.0f - slideOffset);
   subtitleView.setAlpha(1.0f - slideOffset);
   // The backdrop is hidden only at an offset of exactly 1.0, and only while the artwork layers
   // are invisible.
   if (!artworkLayers.isVisible()) {
    backdropView.setVisibility((slideOffset == 1.0f) ? View.INVISIBLE : View.VISIBLE);
   }
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    ViewGroup.MarginLayoutParams params =
      (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
    int margin = (int) (bottomOffset * slideOffset);
    // Example: bottomOffset 168 at offset 0.5 gives a translation of 84 pixels; the setter is
    // skipped when the translation already matches.
    if (bottomBar.getTranslationY() != margin) {
     bottomBar.setTranslationY(margin);
    }
   }
  }

  private void onCollapsed() {
   // enable opening drawer
   if (drawerLayout != null) {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
   }
   // Drops pending handler messages with what 3, then hides the scrim and resets its alpha to 1 so
   // it starts opaque the next time it is shown.
   handler.removeMessages(3);
   scrimView.setVisibility(View.GONE);
   scrimView.setAlpha(1.0f);
   progressStarted = false;
   applySlideOffset(0.0f);

   // Unless cloudEnabled, the tint is cleared and layer 1 is made visible again, undoing the
   // sliding effects.
   if (!cloudEnabled) {
    DrawableUtils.setTint(artworkLayers.getDrawable(0), null);
    artworkLayers.getDrawable(1).setVisible(true, false);
   }
   syncPlaybackState();
  }

  private void syncPlaybackState() {
   // Refreshes only when at least one value exists; the other may still be null when passed.
   if ((currentMetadata != null) || (playbackState != null)) {
    updateNowPlaying(currentMetadata, playbackState);
   }
  }

  @Override
  public void a(View bottomSheet, float slideOffset) {
   // finish action mode while sliding
   if (actionMode != null) {
    // Any open action mode ends as soon as the sheet moves.
    actionMode.finish();
   }
   applySlideOffset(slideOffset);
  }

  @Override
  public void a(View bottomSheet, int newState) {
   // Only states 3 and 4 trigger work; every other state is ignored.
   if (newState == 3) {
    onExpanded();
   } else if (newState == 4) {
    onCollapsed();
   }
  }

 };

 private DTSlidingQueueView.Listener queueListener = new DTSlidingQueueView.Listener() {
  // Only an ArrayPlayQueue can move to an index; any other queue, or no player service, ignores
  // the finished animation.
  private void advanceQueue(int index) {
   PlayQueue queue = null;
   if (playerService != null) {
    queue = playerService.getPlayQueue();
   }
   if (queue instanceof ArrayPlayQueue) {
    ((ArrayPlayQueue) queue).moveTo(index);
   }
  }

  @Override
  public void onNextAnimationEnd(int index) {
   Log.d(TAG, "onNextAnimationEnd: " + index);
   advanceQueue(index);
  }

  @Override
  public void onPreviousAnimationEnd(int index) {
   Log.d(TAG, "onPreviousAnimationEnd: " + index);
   advanceQueue(index);
  }

  @Override
  public void onAlbumClick(int index) {
   Log.d(TAG, "onAlbumClick: " + index);
   // A tap on the artwork toggles the rating view, while a long press is only logged.
   toggleRatingVisibility();
  }

  @Override
  public void onAlbumLongPress(int index) {
   Log.d(TAG, "onAlbumLongPress: " + index);
  }
 };

 /**
  * Presents the play queue to the sliding view: a queue that is not an ArrayPlayQueue appears as
  * one item at index 0, backed by the current item. With no player service the count is 0 and the
  * index is -1.
  */
 private DTSlidingQueueView.DataSource queueItemProvider = new DTSlidingQueueView.DataSource() {

  @Override
  public int getCount() {
   int queueSize = 0;
   if (playerService == null) return 0;
   PlayQueue queue = playerService.getPlayQueue();
   if (queue instanceof ArrayPlayQueue) {
    queueSize = ((ArrayPlayQueue) queue).size();
   } else {
    // Even a null queue counts as one item here, as long as the service exists.
    queueSize = 1;
   }
   return queueSize;
  }

  @Override
  public int getCurrentIndex() {
   int currentIndex = -1;
   if (playerService == null) return -1;
   PlayQueue queue = playerService.getPlayQueue();
   if (queue instanceof ArrayPlayQueue) {
    currentIndex = ((ArrayPlayQueue) queue).getCurrentIndex();
   } else {
    currentIndex = 0;
   }
   return currentIndex;
  }

  private MediaItem itemAt(int index) {
   MediaItem item = null;
   if (playerService == null) return null;
   PlayQueue queue = playerService.getPlayQueue();
   if (queue instanceof ArrayPlayQueue) {
    item = ((ArrayPlayQueue) queue).getItem(index);
   } else {
    // For other queue types the index is ignored and the service's current item is returned.
    item = playerService.getCurrentItem();
   }
   return item;
  }

  @Override
  public DTSlidingQueueView.Artwork getArtwork(int index) {
   MediaItem item = itemAt(index);
   ArtworkManager.ArtworkLoadTask task = null;
   if (item != null) {
    ArtworkManager artworkManager = ArtworkManager.getInstance();
    // Looks up artwork cached under key 1 for the item; a null item skips the lookup and goes
    // straight to the worker.
    task = artworkManager.getCached(item, 1);
   }

   // not cached yet: ask the worker to load it
   if (task == null) {
    // Removing earlier messages with what 4 keeps only the newest request pending: if index 3 and
    // then index 4 are requested before the worker runs, only index 4 is loaded. The activity is
    // held weakly so a queued message does not keep it alive, and null is returned until the
    // artwork is cached.
    workerHandler.removeMessages(4);
    Message message = workerHandler.obtainMessage(4);
    message.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), item);
    message.arg1 = index;
    workerHandler.sendMessage(message);
   }

   return task;
  }
 };

 //
 // Toolbar
 //
 private View.OnClickListener navClickListener = new View.OnClickListener() {

  @Override
  public void onClick(View view) {

   // With no drawer toggle, or with its indicator disabled, the button acts as Up: it pops the
   // fragment back stack if it has entries and otherwise finishes the activity with its exit
   // transition.
   if ((drawerToggle == null) || (!drawerToggle.isDrawerIndicatorEnabled())) {
    // go back
    if (getFragmentManager().getBackStackEntryCount() > 0) {
     try {
      getFragmentManager().popBackStack();
     } catch (IllegalStateException e) {
      // popBackStack throws IllegalStateException when called after the activity saved its state;
      // the error is logged and the press ignored.
      Log.e(TAG, "error popping stack", e);
     }
    } else {
     ActivityCompat.finishAfterTransition(BasePlayerActivity.this);
    }
   } else {
    // toggle the drawer
    if (drawerLayout.isDrawerVisible(Gravity.START)) {
     // With the drawer indicator enabled, the button toggles the start drawer according to whether
     // it is visible.
     drawerLayout.closeDrawer(Gravity.START);
    } else {
     drawerLayout.openDrawer(Gravity.START);
    }
   }
  }
 };

}
