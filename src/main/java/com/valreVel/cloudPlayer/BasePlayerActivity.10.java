/*
 * Shared base for player screens. It builds the toolbar menu with a cast route button and a search
 * field that forwards queries to the current searchable fragment, and it shows prompts for trial
 * expiry, cloud sign-in, battery optimization, storage permission, renaming and new playlists
 * through small ActionDialogFragment subclasses. Those dialogs act only through their hosting
 * activity, which they cast to this type, and pass work on through its methods or handler
 * messages. On resume it reloads cloud and equalizer settings, consumes pending refreshes and
 * intent actions, and asks for storage permission at most once per process from that path.
 * Permission results either start scans or lead to a follow-up dialog, with preferences recording
 * repeated or permanent denial.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.util.Prefs;
import com.valreVel.util.TextViewUtils;
import com.valreVel.widget.sheet.OnSheetStateListener;
import com.google.android.vending.licensing.LicenseChecker;
import java.lang.reflect.Field;

public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, OnSheetStateListener {

    // dialog fragments

    public static class PurchaseFragment extends ActionDialogFragment {
        /**
         * Called for both buttons: true opens the store screen, false unlinks the cloud account. A
         * null activity means the fragment is no longer attached, and then nothing happens.
         */
        private void openStoreOrHelp(final boolean startStoreActivity) {
            // The cast assumes the dialog is only ever shown from a BasePlayerActivity; any other
            // host would throw ClassCastException here.
            final BasePlayerActivity pa = (BasePlayerActivity)getActivity();

            if (pa != null) {
                final Context context = pa.getApplicationContext();

                if (startStoreActivity) {
                    final Intent intent = new Intent(context, StoreActivity.class);
                    pa.startActivity(intent);
                } else {
                    // The negative button of the trial-expired dialog is labelled unlink account,
                    // so declining the upgrade removes the cloud link. Since onPostResume only
                    // shows that dialog while an account is linked, this stops it from
                    // reappearing.
                    AppSettingsHelper.unlinkCloudAccount(context);
                }
            }
        }

        @Override
        protected void performAction() {
            openStoreOrHelp(true);
        }

        @Override
        protected void onNegativeClick() {
            openStoreOrHelp(false);
        }
    }

    public static class SignInDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            final BasePlayerActivity pa = (BasePlayerActivity)getActivity();
            if (pa != null) {
                final Intent intent = new Intent(pa.getApplicationContext(), GoogleSignInActivity.class);
                // The result comes back with request code 1025 to this activity's
                // onActivityResult.
                pa.startActivityForResult(intent, 1025);
            }
        }
    }

    public static class BatteryOptimizationDialog extends ActionDialogFragment {
        /**
         * Shared by both buttons, so the do-not-show flag is stored whichever way the dialog is
         * closed. It is stored only when the user ticked the checkbox.
         */
        private void markBatteryOptDismissed() {
            final Activity activity = getActivity();
            if (activity != null) {
                if (isCheckboxChecked()) {
                    Prefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
                }
            }
        }

        @Override
        protected void performAction() {
            final Activity activity = getActivity();
            if (activity != null) {
                markBatteryOptDismissed();
                // Opening the system screen can fail, for example with ActivityNotFoundException
                // when no activity handles the action. The error is logged and the dialog still
                // closes normally.
                try {
                    final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    activity.startActivity(intent);
                } catch (final Exception e) {
                    Log.e("BasePlayerActivity", "error starting battery opt settings", e);
                }
            }
        }

        @Override
        protected void onNegativeClick() {
            markBatteryOptDismissed();
        }
    }

    public static class StoragePermissionDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            final BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null) {
                // Uses the same request code that onRequestPermissionsResult handles for the
                // import path, so granting here leads to the playlist and cloud scans.
                activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1115788051);
            }
        }
    }

    public static class SettingsPromptDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            final BasePlayerActivity pa = (BasePlayerActivity)getActivity();
            if (pa != null) {
                pa.selectNavigationItem(R.id.nav_settings);
            }
        }
    }

    public static class RenameDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            final BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null) {
                // The item id falls back to -1 when the argument is missing. The uri, id and typed
                // text are wrapped in one RenameRequest so they travel as a single message object.
                activity.sendMessage(26, new RenameRequest((Uri)getParcelableArgument("uri"), getLongArgument("itemId", -1L), getInputText()));
            }
        }
    }

    /**
     * Plain holder for the three values a rename message carries. It has no behaviour of its own.
     */
    private static class RenameRequest {
        protected Uri uri;
        protected long itemId;
        protected String text;

        public RenameRequest(Uri uri, long itemId, String text) {
            this.uri = uri;
            this.itemId = itemId;
            this.text = text;
        }
    }

    public static class NewPlaylistDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            final BasePlayerActivity pa = (BasePlayerActivity)getActivity();
            if (pa != null) {
                // The ids arrive as a serialized Long[] under "itemIds". If that argument is
                // absent the array is null and is passed to createPlaylist as null.
                final Long[] itemIds = (Long[])getArguments().getSerializable("itemIds");
                pa.createPlaylist(getInputText(), itemIds);
            }
        }
    }

    public static class FolderConfirmDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            final BasePlayerActivity pa = (BasePlayerActivity)getActivity();
            if (pa != null) {
                // Sends the folder id, or -1 when the argument is missing, as the payload of
                // message 21.
                pa.postMessage(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
            }
        }
    }

    /**
     * Last known storage permission state, or null before any check. onResume compares it with the
     * current state to notice a change from denied to granted, and both onResume and the
     * permission callback update it.
     */
    private Integer lastPermissionResult = null;

    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean paused = false;

    /**
     * cloudEnabled is reloaded from settings on every resume. pendingRefresh is read and reset in
     * onResume, and a true value there causes a player service rebind.
     */
    private boolean cloudEnabled = false, pendingRefresh = false;
    protected View contentView = null;

    private boolean mFirstResume = false;

    private LicenseChecker licenseChecker = null;

    protected MediaRouter mediaRouter;
    private MediaRouteSelector mediaRouteSelector;
    private MediaRouteActionProvider mediaRouteActionProvider;

    private ActionBarDrawerToggle drawerToggle = null;
    private NavigationView navigationView = null;
    private TextView titleView = null;
    private int lastRequestedIndex = 0;

    private MenuItem searchMenuItem = null, castMenuItem = null;
    private SearchView searchView = null;

    // player
    private ImageView albumArt = null;
    private Drawable albumArtDrawable = null;
    private ImageView backdropView = null;
    private LayerDrawable artworkLayers = null;
    private TextView titleView2 = null, subtitleView = null, countView = null;
    private ImageView equalizerButton = null;

    private RecyclerView playQueueList = null;
    private ArrayPlayQueue.PlayQueueAdapter queueAdapter = null;
    private ItemTouchHelper itemTouchHelper = null;

    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    protected MediaControllerCompat.TransportControls transportControls = null;

    /**
     * Holds a PUI or UP_NEXT intent action that arrived before the media controller existed, so it
     * can be handled later.
     */
    private String pendingAction = null;

    /**
     * Forwards to the activity's own methods. Keeping it as one field lets onPrepareOptionsMenu
     * detach it and attach it again around a programmatic query change.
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false means the menu is not shown. This happens while finishing and also
        // before the toolbar exists.
        if (isFinishing() || (toolbar == null)) {
            return false;
        }

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base, menu);

        // The cast item is kept only when shouldInterceptBack() is true; otherwise it is removed.
        // Its route selector must already be set up at this point, because the provider receives
        // it right away.
        if (shouldInterceptBack()) {
            castMenuItem = menu.findItem(R.id.media_route_menu_item);

            mediaRouteActionProvider = (MediaRouteActionProvider)MenuItemCompat.getActionProvider(castMenuItem);
            mediaRouteActionProvider.setRouteSelector(mediaRouteSelector);
        } else {
            menu.removeItem(R.id.media_route_menu_item);
        }
        // Search is offered only by subclasses that implement OnQueryTextListener themselves; for
        // the others the search item is removed.
        if (this instanceof SearchView.OnQueryTextListener) {
            searchMenuItem = menu.findItem(R.id.search_menu_item);

            MenuItemCompat.setOnActionExpandListener(
                    searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                        // Captured once, when the listener is created, so collapsing restores the
                        // toolbar's original inset instead of the zero that expanding sets.
                        final int insetStart = toolbar.getContentInsetStartWithNavigation();

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Returning false from collapse keeps the search view expanded. So
                            // when navigation is disabled, the search bar cannot be closed and the
                            // cast button stays hidden.
                            boolean hideSearchToolbar = isNavigationEnabled();
                            if (hideSearchToolbar) {
                                toolbar.setContentInsetStartWithNavigation(insetStart);
                                postMessage(23, Boolean.TRUE, false);
                                if (castMenuItem != null) {
                                    castMenuItem.setVisible(true);
                                }
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            toolbar.setContentInsetStartWithNavigation(0);
                            // Expanding and collapsing post message 23 with opposite values, FALSE
                            // here and TRUE on collapse. The cast button is hidden only while
                            // search is open.
                            postMessage(23, Boolean.FALSE, false);

                            if (castMenuItem != null) {
                                castMenuItem.setVisible(false);
                            }
                            return true;
                        }
                    }
            );
            searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
            searchView.setOnQueryTextListener(queryTextListener);
            // maximize search width
            searchView.setMaxWidth(Integer.MAX_VALUE);
        } else {
            menu.removeItem(R.id.search_menu_item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        final Context context = getApplicationContext();
        // The list, media controller and service binding are released only for screens that allow
        // the drawer. Teardown detaches the touch helper and adapter from the list before
        // releasing the adapter, so the list stops calling into it first.
        if (allowsDrawer()) {
            if (playQueueList != null) {
                itemTouchHelper.attachToRecyclerView(null);
                playQueueList.clearOnScrollListeners();
                playQueueList.setAdapter(null);
                queueAdapter.setListener(null);
                queueAdapter.release();
            }
            if (mediaController != null) {
                mediaController.unregisterCallback(mediaCallback);
            }
            // unbindService throws IllegalArgumentException for a connection that is not bound.
            // The failure is logged and does not stop the rest of onDestroy.
            try {
                context.unbindService(serviceConnection);
            } catch (final Exception e) {
                Log.e("BasePlayerActivity", "error unbinding service", e);
            }
        }
        // The license checker is destroyed and its field cleared, so a second pass through this
        // code skips it.
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // Only before Lollipop, and only once a media controller exists, are hardware media and
        // volume keys sent to the session here. Otherwise every key goes to the default handling.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (mediaController != null)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MUTE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                    // If the controller does not consume a media key, control falls through to
                    // super.onKeyDown instead of returning.
                    handled = mediaController.dispatchMediaButtonEvent(event);

                    if (handled) {
                        return true;
                    }

                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    final int direction;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            direction = AudioManager.ADJUST_RAISE;
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            direction = AudioManager.ADJUST_LOWER;
                            break;
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            direction = AudioManager.ADJUST_TOGGLE_MUTE;
                            break;
                        default:
                            direction = AudioManager.ADJUST_SAME;
                            break;
                    }

                    // Volume keys are always consumed here: the session volume moves and the
                    // system volume panel is shown. For example, KEYCODE_VOLUME_DOWN becomes
                    // ADJUST_LOWER.
                    mediaController.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
                    return true;

                default:
                    break;
            }
        }

        handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onResume and onPostResume read the new action
        // and extras via getIntent().
        setIntent(intent);
        Log.d("BasePlayerActivity", "onNewIntent: " + intent);
        sendEmptyMessage(15);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance, so the home button opens the drawer. Other
        // items go to the superclass.
        return ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has finished, so the views both setups look up already exist.
        initNavigationDrawer();

        initPlayerSheet();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        final Context context = getApplicationContext();

        // At most one prompt appears per resume. The trial-expired dialog wins over the cloud
        // prompt, and either one returns early, which puts off the store-sale check until a later
        // resume.
        if (!App.disablePrompts) {
            if (!PurchaseChecker.isLicensed(context) && PurchaseChecker.isTrialExpired(context) && AppSettingsHelper.isCloudAccountLinked(context)) {
                final ActionDialogFragment trialExpired = new PurchaseFragment();
                // Not cancelable, so the user must pick upgrade or unlink account;
                // PurchaseFragment handles both buttons.
                trialExpired.setCancelable(false);
                trialExpired.setTitle(R.string.trial_expired_title).setMessage(R.string.trial_expired_cloud_message).setPositiveButton(R.string.upgrade).setNegativeButton(R.string.unlink_account);
                //noinspection ConstantConditions
                trialExpired.show(getFragmentManager(), "TrialExpiredDialog");
                return;
            } else if (shouldShowCloudPrompt(context)) {
                final ActionDialogFragment cloudPrompt = new SignInDialog();
                cloudPrompt.setTitle(R.string.cloud_playlists_prompt_title).setMessage(R.string.cloud_playlists_prompt_message).setPositiveButton(R.string.enable).setNegativeButton(R.string.cancel);
                //noinspection ConstantConditions
                cloudPrompt.show(getFragmentManager(), "CloudPlaylistsDialog");
                return;
            }
        }

        // check for store sale
        final Intent intent = getIntent();
        // The extra is removed before the store opens, so the same intent does not open the store
        // again on the next resume.
        if ((intent != null) && intent.hasExtra("StoreSale")) {
            final Intent storeIntent = new Intent(context, StoreActivity.class);
            //noinspection ConstantConditions
            storeIntent.putExtra("SKU", intent.getStringExtra("StoreSale"));
            intent.removeExtra("StoreSale");
            startActivity(storeIntent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (isFinishing()) {
            return false;
        }

        super.onPrepareOptionsMenu(menu);

        // castMenuItem is only set when onCreateOptionsMenu kept the route item, so the tinting
        // below runs only for screens with a cast button.
        if (castMenuItem != null) {
            final View actionView = MenuItemCompat.getActionView(castMenuItem);

            // the route button keeps its icon in a private field, so it is tinted through reflection
            try {
                final Field remoteIndicatorField = actionView.getClass().getDeclaredField("mRemoteIndicator");
                remoteIndicatorField.setAccessible(true);
                final Drawable icon = (Drawable)remoteIndicatorField.get(actionView);
                if (icon != null) {
                    remoteIndicatorField.set(actionView, tintDrawable(icon));
                }
            } catch (final Exception e) {
                // Any reflection failure, such as the field being missing, is only logged, and the
                // icon keeps its original colour.
                Log.e("BasePlayerActivity", "error tinting MediaRouter RemoteIndicator");
            }
        }
        // The search text, hint and close icon take the action-mode title colour and tint so they
        // stay readable on the toolbar.
        if (searchView != null) {
            final TextView textView = (TextView)searchView.findViewById(R.id.search_src_text);
            if (textView != null) {
                final int color = getActionModeTitleColor();
                textView.setTextColor(color);
                textView.setHintTextColor(color);
            }

            ImageView searchClose = (ImageView)searchView.findViewById(R.id.search_close_btn);
            if (searchClose != null) {
                final Drawable icon = searchClose.getDrawable();
                if (icon != null) {
                    searchClose.setImageDrawable(tintDrawable(icon));
                }
            }
        }
        if (searchMenuItem != null) {
            filterMenuItems(menu);

            // A non-null title makes the search field reopen showing that text. A null title
            // closes the search field if it is open.
            final String searchString = getCurrentFragmentTitle();

            if (searchString == null) {
                if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                }
            } else {
                // The listener is detached while the query is restored, because setQuery with
                // submit set to true would otherwise call onQueryTextChange and onQueryTextSubmit
                // and re-run the fragment search.
                searchView.setOnQueryTextListener(null);
                MenuItemCompat.expandActionView(searchMenuItem);
                searchView.setQuery(searchString, true);
                searchView.clearFocus();
                searchView.setOnQueryTextListener(queryTextListener);
            }
        }
        return true;
    }

    public boolean onQueryTextChange(String newText) {
        final Fragment fragment = getCurrentFragment();
        // Only a current fragment that is a SearchableFragment receives the text; in every other
        // case false is returned.
        return (fragment instanceof SearchableFragment) && ((SearchableFragment)fragment).onSearchQueryChanged(newText);
    }

    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard. Returning false leaves the rest to the SearchView's
        // default handling.
        searchView.clearFocus();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Playback starts only when the first requested permission was granted. A denial shows the
        // storage permission error instead. Empty result arrays, as when the request is
        // interrupted, do nothing.
        if (requestCode == 1115788050) {
            if ((permissions.length > 0) && (grantResults.length > 0)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    transportControls.play();
                } else {
                    showStoragePermissionError(false);
                }
            }
        } else if (requestCode == 1115788051) {
            if ((permissions.length > 0) && (grantResults.length > 0)) {
                final Context context = getApplicationContext();

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanPlaylists(context);
                    scanCloudStorage(context);
                } else {
                    // After a denial, a false rationale flag means the user chose not to be asked
                    // again, so it counts as permanent.
                    final boolean permanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                    // Example: on a first denial with rationale still allowed, the flag is false,
                    // so the info dialog appears and "StoragePermissionAgain" is stored. On the
                    // next such denial the flag is true and the permission is requested again at
                    // once, without a dialog.
                    final boolean showAgain = (!permanentlyDenied) && Prefs.getBoolean(context, "StoragePermissionAgain", false);

                    if (showAgain) {
                        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1115788051);
                    } else {
                        final int resId = permanentlyDenied ? R.string.storage_permission_import_error : R.string.storage_permission_import_info;
                        final String message = context.getString(resId, context.getString(R.string.app_name));

                        // A permanent denial gets a dialog that opens the app settings, plus a
                        // dismiss button. A temporary denial gets StoragePermissionDialog, whose
                        // OK button asks again.
                        final ActionDialogFragment requestDialog = (permanentlyDenied ? new BaseActivity.AppSettingsDialog() : new StoragePermissionDialog());
                        requestDialog.setTitle(R.string.storage_permission).setMessageText(message).setPositiveButton(permanentlyDenied ? R.string.open_settings : R.string.ok);
                        if (permanentlyDenied) {
                            requestDialog.setNegativeButton(R.string.dismiss);
                        }
                        //noinspection ConstantConditions
                        requestDialog.show(getFragmentManager(), "PermissionRequestDialog");

                        // "StoragePermissionDenied" stops onResume from requesting again. Cloud
                        // storage is still scanned, because it does not need the local permission.
                        Prefs.putBoolean(context, permanentlyDenied ? "StoragePermissionDenied" : "StoragePermissionAgain", true);
                        if (permanentlyDenied) {
                            scanCloudStorage(context);
                        }
                    }
                }

                // Recorded for the import request only, including denials, so onResume can notice
                // a later grant.
                lastPermissionResult = grantResults[0];
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the content padding is recomputed after the saved state is restored.
            updateContentPadding();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        refreshNavigationDrawer();

        // check for cloud setting
        final Context context = getApplicationContext();
        cloudEnabled = AppSettingsHelper.isCloudEnabled(context);

        // titleView is set to null after removal, so the license check and the view removal happen
        // only once.
        if (titleView != null) {
            // remove title view from navigation view once the app is licensed
            if (PurchaseChecker.isLicensed(context)) {
                ((ViewGroup)titleView.getParent()).removeView(titleView);
                TextViewUtils.setPaddingTop(navigationView.findViewById(R.id.design_navigation_view), 0);
                titleView = null;
            }
        }

        if (equalizerButton != null) {
            // Image level 1 shows the enabled state and level 0 the disabled state of the
            // equalizer icon.
            equalizerButton.setImageLevel(AppSettingsHelper.isEqualizerEnabled(context) ? 1 : 0);
        }

        // The flag is cleared before rebinding so a single request leads to a single rebind.
        if (pendingRefresh) {
            pendingRefresh = false;
            rebindPlayerService(true);
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            // The action is reset to ACTION_MAIN so that a later resume with the same intent does
            // not open the queue again.
            intent.setAction(Intent.ACTION_MAIN);
            if (mediaController == null) {
                pendingAction = action;
            } else if (mediaController.getMetadata() != null) {
                setQueueVisible(true);
                collapseOrExpandSheet(true, false);

                // The overlay animates only for UP_NEXT and only when the service queue is an
                // ArrayPlayQueue.
                final boolean animate = "com.valreVel.cloudPlayer.UP_NEXT".equals(action) && (playerService.getPlayQueue() instanceof ArrayPlayQueue);
                animateOverlay(animate, false);
            }
        }

        // From Android M onward the storage permission is checked at runtime. The license listener
        // is registered only when it is granted, or on older versions where it is granted at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int permissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (!Prefs.getBoolean(context, "StoragePermissionDenied", false)) {
                    // No new request is made while the import permission dialog is already
                    // showing.
                    if (getFragmentManager().findFragmentByTag("PermissionRequestDialog") == null) {
                        // only request once per process
                        if (!sInitialized) {
                            sInitialized = true;
                            requestPermissions(
                                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1115788051
                            );
                        }
                    }
                }
            } else {
                registerLicenseListener();

                // permission was denied at the last check and is granted now
                if ((lastPermissionResult != null) && (lastPermissionResult == PackageManager.PERMISSION_DENIED)) {
                    scanPlaylists(context);
                }
            }
            // Stored on every resume on M and later, so a denied result followed by a grant, for
            // example from the settings screen, triggers one playlist scan.
            lastPermissionResult = permissionCheck;
        } else {
            registerLicenseListener();
        }

        // Message 28 is queued to run one second after every resume.
        sendEmptyMessageDelayed(28, 1000L);
    }

    @Override
    public void onStart() {
        super.onStart();

        getApplicationContext();

        // Route discovery and progress updates run only on screens that allow the drawer, and
        // onStop undoes the same steps under the same condition.
        if (allowsDrawer()) {
            updateProgress();

            if (mediaRouter != null) {
                mediaRouter.addCallback(mediaRouteSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                // The selected route is applied right away, so the cast state is correct before
                // any route callback arrives.
                setCastRoute(mediaRouter.updateSelectedRoute(mediaRouteSelector));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (allowsDrawer()) {
            // Removes queued messages of what 3 and the route callback, pairing with onStart so no
            // route discovery continues while the activity is stopped.
            handler.removeMessages(3);

            if (mediaRouter != null) {
                mediaRouter.removeCallback(routeCallback);
            }
        }
    }

    /**
     * Static, so it lasts as long as the process and limits the onResume permission request to
     * once per process across all activity instances.
     */
    private static boolean sInitialized = false;

    private static boolean castInitialized = false;

}
