/*
 * An abstract base activity for player screens that ties lifecycle callbacks to media routing, the
 * download count, the storage permission and a chain of prompts: onboarding, upgrade, trial
 * expiry, cloud sign-in and rate-app. Each nested dialog fragment reaches its host through
 * getActivity() and returns early when it is detached, then calls an activity method or posts a
 * numbered message. onResume subscribes to shared state and download changes, handles PUI and
 * UP_NEXT intent actions, and checks the storage permission; onPause undoes the download
 * subscription. The options menu is built in onCreateOptionsMenu, and onPrepareOptionsMenu
 * re-tints it and restores any search query. Back presses unwind, in order, the selection overlay,
 * the drawer, the action mode, the search item and the fragment back stack, and only then the
 * task.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.GoogleSignInActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.PodcastEpisodesActivity;
import com.valreVel.cloudPlayer.RadioActivity;
import com.valreVel.widget.DTSlidingQueueView;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class BasePlayerActivity extends BaseActivity implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Static, so it outlives single activity instances: the automatic permission request in
     * onResume fires at most once per process, even across screens.
     */
    private static boolean storagePermissionRequested;
    /**
     * Preference key read and set only by shouldPromptCloudPlaylists to make the sign-in prompt a
     * one-time event.
     */
    protected static String cloudPlaylistsPromptedPref = "CloudPlaylistsPrompted";
    private na mediaRouteSelector;
    protected nb mediaRouter;
    /**
     * Result of the previous checkSelfPermission in onResume, or null before the first check; used
     * to detect a change from denied (-1) to granted.
     */
    private Integer lastPermissionResult = null;
    private boolean isPaused = false;
    /**
     * Re-read on every onResume, so it reflects settings changed while the activity was in the
     * background.
     */
    private boolean preferenceEnabled = false;
    private geo navigationView = null;
    /**
     * Removed from its parent the first time the user is seen as premium, then nulled so the
     * removal runs only once.
     */
    private TextView artistOnlyView = null;
    private boolean hasBackdrop = false;
    private TextView titleView = null;
    private DTSlidingQueueView slidingQueueView = null;
    private RatingBar ratingBar = null;
    private TextView miniTitleText = null;
    private ImageView toggleIcon = null;
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    private bmk tapTargetView = null;
    /**
     * Registered in onResume and removed in onPause, so the navigation menu is updated only while
     * the activity is in the foreground.
     */
    private DownloadService.Listener downloadListener = new DownloadService.Listener() {
        @Override
        public void onDownloadsChanged() {
            // The navigation view may not be assigned yet when a download event arrives.
            if (navigationView == null) {
                return;
            }
            // The menu item is visible only while at least one download is active; a count of zero
            // hides it again.
            navigationView.getMenu().findItem(2131296664).setVisible(DownloadService.getActiveCount() > 0);
        }
    };
    /**
     * Holds a PUI or UP_NEXT action that arrived in onResume before any media controller was set.
     */
    private String pendingAction = null;

    public static class PermissionPromptFragment extends BaseDialogFragment {

        @Override
        protected void handleButtonClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;

            // Recorded before branching, so any button counts as the prompt having been shown;
            // onCancelled records it the same way.
            PremiumUtils.markRewardExpiredPrompt(activity);

            // Button 0 plays the rewarded ad, only when one is loaded; button 1 buys the default
            // product; any other value does nothing more.
            if (which != 0) {
                if (which == 1) {
                    activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
                }
            } else if (activity.rewardedAd != null) {
                activity.rewardedAd.a();
            }
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;
            PremiumUtils.markRewardExpiredPrompt(activity);
        }
    }

    public static class ConfirmFragment extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;
            // The positive button only opens a follow-up dialog in the host; this dialog does no
            // work itself.
            activity.showDialogById(2131296674);
        }
    }

    public static class ItemActionFragment extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity == null) return;
            // Message 26 carries an ItemInfo built from the "uri" and "itemId" arguments, with
            // itemId defaulting to -1 when absent, plus the text typed into the dialog.
            activity.postMessage2(26,
                    new ItemInfo((Uri) getParcelable("uri"), getLongArgOrDefault("itemId", -1L), getMainInputText()));
        }

    }

    /**
     * Plain holder used as a message payload; it does no checks, so uri and name may be null.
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

    public static class AddToPlaylistDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;

            // The "itemIds" argument must hold a Long[]; the positive button hands every id to
            // addItemsToPlaylist, whereas tapping a row targets one specific playlist.
            Long[] itemIds = (Long[])getArguments().getSerializable("itemIds");
            activity.addItemsToPlaylist(itemIds);
        }

        @Override
        protected void onItemSelected(int position) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;

            Bundle args = getArguments();
            String[] playlistNames = getStringArray();
            Long[] itemIds = (Long[])args.getSerializable("itemIds");
            Long[] playlistIds = (Long[])args.getSerializable("playlistIds");

            // The playlist ids and names are parallel to the dialog rows, so they must match in
            // order and length: position 2 picks playlistIds[2] and playlistNames[2].
            activity.addToPlaylist(playlistIds[position].longValue(), playlistNames[position], itemIds);
        }
    }

    public static class DeleteConfirmDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;

            // save state for next time
            Context appContext = activity.getApplicationContext();
            boolean deleteFromCloud = isCheckboxChecked();
            AppPrefs.putBoolean(appContext, "DeleteFromCloud", deleteFromCloud);

            // The serialized DeleteInfo argument gets the checkbox choice written into it before
            // confirmDelete, so the host sees the user's latest choice.
            DeleteInfo deleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDelete(deleteInfo);
        }
    }

    public static class BanFolderDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;
            // Message 21 carries the folder id, which becomes -1 when the "FolderId" argument is
            // missing.
            activity.postMessage(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }
    }

    public static class StoragePermissionDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null) return;
            // Uses the same request code as the automatic request made in onResume.
            activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1115788051);
        }
    }

    public static class BatteryOptimizationDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if(activity == null) return;
            // Saved before launching settings, so the do-not-show choice persists even when the
            // settings screen fails to open.
            ensureArguments();
            try {
                // Starting the settings screen can throw, for example when no activity handles the
                // intent; the exception is logged rather than propagated.
                activity.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e) {
                Logger.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }

        @Override
        protected void onNegativeClick() {
            ensureArguments();
        }

        // remembers "do not show again" when its checkbox is ticked
        private void ensureArguments() {
            Activity activity = getActivity();
            if(activity == null) return;
            if(!isCheckboxChecked()) return;
            AppPrefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }
    }

    public static class AirPlayFragment extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;
            activity.postStatusUpdate(getMainInputText());
        }

        @Override
        protected void onNegativeClick() {
            // Negative and cancel share one path, so dismissing the dialog either way has the same
            // effect on the media router.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;
            activity.mediaRouter.a(0);
        }
    }

    public static class GoogleSignInDialog extends BaseDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null) return;
            // Started for a result under request code 1025.
            activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), 1025);
        }
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        // Views and navigation are set up only after onCreate has finished, so subclasses can
        // build their layout first.
        super.onPostCreate(bundle);
        initViews();
        initNavigation();
        Context appContext = getApplicationContext();
        if (shouldShowTutorial(appContext)) {
            // The tutorial title depends on the subclass: RadioActivity and
            // PodcastEpisodesActivity each get their own string, and every other screen uses the
            // default.
            int titleRes = 2131755054;
            if (this instanceof RadioActivity) {
                titleRes = 2131755053;
            } else if (this instanceof PodcastEpisodesActivity) {
                titleRes = 2131755055;
            }
            tapTargetView = new bmk(this);
            tapTargetView.a(appContext.getString(titleRes));
            tapTargetView.a(tapTargetListener);
            tapTargetView.a(new bmf.a().a());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (hasPlayerControls()) {
            ensureMediaRouter();
            nb mediaRouter = this.mediaRouter;
            if (mediaRouter != null) {
                mediaRouter.a(mediaRouteSelector, mediaRouterCallback, 4);
                // Syncs the UI with whatever route is already selected, since the callback reports
                // only later changes.
                updateSelectedRoute(this.mediaRouter.a(mediaRouteSelector));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasPlayerControls()) {
            // Drops pending message 3 so it cannot run after the activity stops.
            uiHandler.removeMessages(3);
            nb mediaRouter = this.mediaRouter;
            if (mediaRouter != null) {
                mediaRouter.a(mediaRouterCallback);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent lets the getIntent call in the following onResume see this intent's
        // action, such as UP_NEXT.
        setIntent(intent);
        Logger.debug("BasePlayerActivity", "onNewIntent: " + intent);
        sendUiMessage(15);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // Pairs with the addListener call in onResume.
        DownloadService.removeListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        DownloadService.addListener(downloadListener);
        refreshViews();
        Context appContext = getApplicationContext();
        preferenceEnabled = SettingsUtils.isPreferenceEnabled(appContext);
        if (artistOnlyView != null && PremiumUtils.isPremium(appContext)) {
            ((ViewGroup) artistOnlyView.getParent()).removeView(artistOnlyView);
            // Removing the view also clears the bottom padding of the navigation menu view.
            ViewUtils.setBottomPadding(navigationView.findViewById(com.zendesk.sdk.R.id.design_navigation_view), 0);
            artistOnlyView = null;
        }
        ImageView toggleIcon = this.toggleIcon;
        if (toggleIcon != null) {
            // Image level 1 when the icon setting is active, otherwise 0.
            toggleIcon.setImageLevel(SettingsUtils.isIconActive(appContext) ? 1 : 0);
        }
        if (hasPlayerControls()) {
            SharedStateModel.Companion.getInstance(this).getState().a(this, stateObserver);
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            // Resetting the action to MAIN keeps the same intent from reopening the queue on the
            // next resume.
            intent.setAction("android.intent.action.MAIN");
            MediaControllerCompat controller = mediaController;
            if (controller == null) {
                // handled once the media controller is connected
                pendingAction = action;
            } else if (controller.c() != null) {
                setBottomBarVisible(true);
                setOverlayVisible(true, false);
                showPlayQueue("com.valreVel.cloudPlayer.UP_NEXT".equals(action)
                        && playerService != null
                        && playerService.getPlayQueue() instanceof ArrayPlayQueue, false);
            }
        }
        // Runtime permissions exist from API 23; on older versions the permission is granted at
        // install, so the granted path runs directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionResult = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            // 0 is PackageManager.PERMISSION_GRANTED; any other value means denied.
            if (permissionResult != 0) {
                // ask at most once per process, and not after the user has denied it
                if (!AppPrefs.getBoolean(appContext, "StoragePermissionDenied", false)
                        && getSupportFragmentManager().a("PermissionRequestDialog") == null && !storagePermissionRequested) {
                    storagePermissionRequested = true;
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1115788051);
                }
            } else {
                onStoragePermissionGranted();
                Integer previousResult = lastPermissionResult;
                // the permission was denied at the previous check
                if (previousResult != null && previousResult.intValue() == -1) {
                    // Example: the first resume stores -1, the user then grants access in system
                    // settings, and the next resume sees 0 with a previous -1, so the library
                    // service is started with true.
                    MediaLibraryService.Launcher.start(appContext, true);
                }
            }
            // Stored after both branches so the next resume can compare against it.
            lastPermissionResult = permissionResult;
        } else {
            onStoragePermissionGranted();
        }
        // Onboarding takes precedence; upgrade prompts appear only in free builds that are not
        // suppressed and not premium, and a due upgrade is shown before a due reminder.
        if (needsOnboarding(appContext)) {
            showOnboarding(false);
        } else if (App.isFreeBuild && !App.suppressUpgradePrompts && !PremiumUtils.isPremium(appContext)) {
            if (PremiumUtils.isUpgradeDue(appContext)) {
                showUpgradeDialog(false);
            } else if (PremiumUtils.isUpgradeReminderDue(appContext)) {
                showUpgradeDialog(true);
            }
        }
        // Message 28 is delayed by one second.
        sendUiMessageDelayed(28, 1000L);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        Context appContext = getApplicationContext();
        // In non-free builds each dialog returns at once, so at most one prompt appears per
        // resume, and the rate-app prompt runs only when neither the trial nor the sign-in dialog
        // was shown.
        if (!App.isFreeBuild) {
            if (!PremiumUtils.isPremium(appContext) && PremiumUtils.isTrialExpired(appContext)
                    && !TrialExpiredDialog.isDismissed(appContext)) {
                BaseDialogFragment dialog = new TrialExpiredDialog();
                // Not cancelable, so it can only be dismissed with one of its buttons.
                dialog.setCancelable(false);
                dialog.setTitle(2131755818).setMessage(2131755816).setPositiveButton(2131755846).setNegativeButton(2131755303);
                dialog.show(getSupportFragmentManager(), "TrialExpiredDialog");
                return;
            }
            if (shouldPromptCloudPlaylists(appContext)) {
                BaseDialogFragment dialog = new GoogleSignInDialog();
                dialog.setTitle(2131755180).setMessage(2131755179).setPositiveButton(2131755302).setNegativeButton(2131755158);
                dialog.show(getSupportFragmentManager(), "CloudPlaylistsDialog");
                return;
            }
        }
        if (shouldPromptRateApp(appContext)) {
            RateAppDialog.showDialog(getSupportFragmentManager());
        }
    }

    // true only once, for a user who is not signed in
    private boolean shouldPromptCloudPlaylists(Context context) {
        if (FirebaseAuth.getInstance().a() != null) {
            return false;
        }
        if (AppPrefs.getBoolean(context, cloudPlaylistsPromptedPref, false)) {
            return false;
        }
        // The flag is set before returning true, so the prompt is not repeated even when the
        // dialog is never answered.
        AppPrefs.putBoolean(context, cloudPlaylistsPromptedPref, true);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Below API 21 the content inset is recomputed after state restore.
        if (Build.VERSION.SDK_INT < 21) {
            updateContentInset();
        }
    }

    // waits a day after an upgrade, or a week after install, and asks only once
    private boolean shouldPromptRateApp(Context context) {
        // A RateAppDialog that is already showing blocks a second one.
        if (getSupportFragmentManager().a("RateAppDialog") != null) {
            return false;
        }
        if (AppPrefs.contains(context, "LastUpgradeTime")) {
            long now = System.currentTimeMillis();
            // 86400000 ms is 24 hours; for example, an upgrade 10 hours ago gives 36000000, which
            // is below the limit, so no prompt. When the upgrade time exists, the install time is
            // ignored.
            if (now - AppPrefs.getLong(context, "LastUpgradeTime", now) < 86400000L) {
                return false;
            }
        } else if (System.currentTimeMillis() - AppInfoUtils.getInstallTime(context) < 604800000L) {
            return false;
        }
        return !AppPrefs.getBoolean(context, "RatePromptDisplayed", false);
    }

    @Override
    public void onDestroy() {
        // Detaches the touch helper and adapter, clears the adapter callback and releases the
        // adapter, then unregisters the controller callback, all before super.onDestroy.
        if (hasPlayerControls()) {
            if (queueRecyclerView != null) {
                itemTouchHelper.a((RecyclerView) null);
                queueRecyclerView.d();
                queueRecyclerView.setAdapter(null);
                playQueueAdapter.setCallback(null);
                playQueueAdapter.release();
            }
            MediaControllerCompat controller = mediaController;
            if (controller != null) {
                controller.b(controllerCallback);
            }
        }
        gfi disposable = this.disposable;
        if (disposable != null) {
            disposable.a();
            // Nulled after disposal so it is not disposed twice.
            this.disposable = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        ActionBarDrawerToggle drawerToggle = this.drawerToggle;
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is created while finishing or before a toolbar exists.
        if(isFinishing()) return false;
        if(toolbar == null) return false;

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(2131558407, menu);

        // The route item is kept only when routing is enabled, and its provider uses the same
        // selector that onStart registers with the router.
        if(isRoutingEnabled()) {
            secondaryMenuItem = menu.findItem(2131296561);
            mediaRouteActionProvider = (MediaRouteActionProvider) if_.b(secondaryMenuItem);
            mediaRouteActionProvider.a(mediaRouteSelector);
        } else {
            menu.removeItem(2131296561);
        }

        // Only subclasses that implement SearchView.OnQueryTextListener keep the search item; all
        // others remove it.
        if (this instanceof SearchView.OnQueryTextListener) {
            pendingMenuItem = menu.findItem(2131296788);
            if_.a(pendingMenuItem, new if_.a() {
                // Captured when the listener is created, so b can restore the toolbar's original
                // inset after a gets it set to 0.
                final int contentInset = toolbar.getContentInsetStartWithNavigation();
                // b refuses, returning false, when there is no now-playing bar; otherwise it
                // restores the inset, posts 23 with TRUE and shows the route item. a zeroes the
                // inset, posts FALSE and hides the route item.
                @Override
                public boolean b(MenuItem item) {
                    if(!hasNowPlayingBar()) return false;
                    toolbar.setContentInsetStartWithNavigation(contentInset);
                    postMessage(23, Boolean.TRUE, false);
                    if(secondaryMenuItem != null)
                        secondaryMenuItem.setVisible(true);
                    return true;
                }

                @Override
                public boolean a(MenuItem item) {
                    toolbar.setContentInsetStartWithNavigation(0);
                    postMessage(23, Boolean.FALSE, false);
                    if(secondaryMenuItem != null)
                        secondaryMenuItem.setVisible(false);
                    return true;
                }
            });
            searchView = (SearchView) if_.a(pendingMenuItem);

            searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
            searchView.setOnQueryTextListener(searchQueryListener);
            // Integer.MAX_VALUE lifts SearchView's default width cap so it can span the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
        } else {
            menu.removeItem(2131296788);
        }

        return true;
    }

    private void scheduleUiUpdate(boolean useOffset, boolean arg2) {
        // Removing the pending message 5 debounces calls: two calls 100 ms apart give only one
        // update, 150 ms after the second.
        uiHandler.removeMessages(5);
        Message message = uiHandler.obtainMessage(5);
        // A WeakReference does not keep the activity alive while the message waits in the queue.
        message.obj = new WeakReference<>(this);
        message.arg1 = useOffset ? 1 : 0;
        message.arg2 = arg2 ? 1 : 0;
        uiHandler.sendMessageDelayed(message, 150L);
    }

    // keeps every item except the media route and search items
    private void cacheMenuItems(Menu menu) {
        // The list is reused and cleared instead of being reallocated on each prepare.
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

    public void setCachedMenuItemsVisible(boolean visible) {
        // Does nothing until onPrepareOptionsMenu has cached the items.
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
                // Reads the private "mRemoteIndicator" field by reflection; if the field or view
                // type does not match, the exception is logged and the indicator keeps its
                // original color.
                Field remoteIndicatorField = mj.class.getDeclaredField("mRemoteIndicator");
                remoteIndicatorField.setAccessible(true);

                Drawable drawable = (Drawable) remoteIndicatorField.get(view);
                if(drawable != null)
                    remoteIndicatorField.set(view, tintDrawable(drawable));
            } catch (Exception e) {
                Logger.error("BasePlayerActivity", "error tinting MediaRouter RemoteIndicator", e);
            }
        }

        if(searchView != null) {
            // Clears the search plate background and colors the text, hint and close button with
            // the normal control color.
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

        if(pendingMenuItem != null) {
            // Re-cached on every prepare, so the cache follows menu changes.
            cacheMenuItems(menu);
            // don't collapse a search view if there's a query
            String query = getSearchQuery();
            // With no query, if_.e and if_.d are applied and preparation ends; with a query, the
            // listener is detached while the item is handled and the query resubmitted, so the
            // restore does not fire onQueryTextChange or onQueryTextSubmit.
            if(query == null) {
                if(if_.e(pendingMenuItem)) {
                    if_.d(pendingMenuItem);
                }
                return true;
            }
            searchView.setOnQueryTextListener(null);
            if_.c(pendingMenuItem);
            searchView.setQuery(query, true);
            searchView.clearFocus();
            searchView.setOnQueryTextListener(searchQueryListener);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume the item.
        if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each branch handles one press; only when nothing else is open does the press reach
        // moveBackOrFinish.
        if(isSelectionActive()) {
            setOverlayVisible(false, true);
        } else if(drawerLayout != null && drawerLayout.h(Gravity.START)) {
            drawerLayout.f(Gravity.START);
        } else if(actionMode != null)
            actionMode.c();
        else if(pendingMenuItem != null && if_.e(pendingMenuItem))
            if_.d(pendingMenuItem);
        else if(getSupportFragmentManager().e() > 0)
            getSupportFragmentManager().c();
        else
            moveBackOrFinish();
    }

    protected void moveBackOrFinish() {
        // moveTaskToBack(false) returns false when this activity is not the task root, and the
        // default back handling then finishes it.
        if(!moveTaskToBack(false))
            super.onBackPressed();
    }

    private boolean canCloseCurrentFragment() {
        Fragment fragment = getContentFragment();
        // Fragments that are not BaseFragment count as closable.
        return fragment instanceof BaseFragment ? ((BaseFragment) fragment).canClose() : true;
    }

    @Override
    public void onBackStackChanged() {
        // The navigation icon gets true when off the activity's top level or when no nav menu item
        // id is set; the nav item is checked only at top level.
        boolean hasNoNavItem = getNavMenuItemId() == 0;
        boolean topLevel = isActivityState();
        updateNavigationIcon(!topLevel || hasNoNavItem);
        geo navigationView = this.navigationView;
        if(navigationView != null) {
            MenuItem item = navigationView.getMenu().findItem(getNavMenuItemId());
            if(item != null)
                item.setChecked(topLevel);
        }
        // Toolbar, header and status colors are reapplied only when the current fragment can
        // close.
        if(canCloseCurrentFragment()) {
            setToolbarBackgroundColor(getPrimaryColor());
            setHeaderAlpha(getAppBarElevation());
            applyStatusColor(getPrimaryDarkColor());
            applyStatusBarStyle();
        }
        updateContentInset();
        invalidateOptionsMenu();
        updatePlayingState();
    }

    protected void applyStatusColor(int color) {
        // The bounded drawable is preferred; without it, the color goes straight to the status
        // bar.
        BoundedColorDrawable boundedDrawable = this.boundedDrawable;
        if(boundedDrawable != null)
            boundedDrawable.setColor(color);
        else
            setStatusBarColor2(color);
    }

    // falls back to the drawable's color when no override is set
    private int getCurrentStatusColor() {
        int color = getStatusBarColorOverride();
        // 0 means no override is set.
        if(color == 0) {
            BoundedColorDrawable boundedDrawable = this.boundedDrawable;
            if(boundedDrawable != null)
                color = boundedDrawable.getColor();
        }
        return color;
    }

    protected int evaluateColor(float fraction, int colorFrom, int colorTo) {
        // Interpolates in ARGB space and applies the result to the status bar too; a fraction of 0
        // gives colorFrom and 1 gives colorTo.
        int color = (Integer) argbEvaluator.evaluate(fraction, colorFrom, colorTo);
        applyStatusColor(color);
        return color;
    }

    private void updateContentInset() {
        if(!insetContent) return;
        // Top padding is the toolbar height plus the status bar height when the fragment can
        // close, otherwise 0; for example, 56 plus 24 gives 80.
        ViewUtils.setTopPadding(contentView, canCloseCurrentFragment() ? getToolbarHeight() + statusBarHeight : 0);
    }

    @Override
    protected int getNormalControlColor() {
        // -1 is opaque white, used while the current fragment cannot close.
        return canCloseCurrentFragment() ? super.getNormalControlColor() : -1;
    }

    public boolean onQueryTextChange(String text) {
        Fragment contentFragment = getContentFragment();
        // Filtering is delegated to a BaseFragment; any other fragment leaves the change
        // unhandled.
        if(contentFragment instanceof BaseFragment)
            return ((BaseFragment) contentFragment).filter(text);
        return false;
    }

    public boolean onQueryTextSubmit(String text) {
        // Returning false leaves the submit to SearchView's default handling after focus is
        // dropped.
        searchView.clearFocus();
        return false;
    }

    private String getSearchQuery() {
        Fragment fragment = getContentFragment();
        // Null here makes onPrepareOptionsMenu treat the search as empty.
        return fragment instanceof BaseFragment ? ((BaseFragment) fragment).getQuery() : null;
    }
}
