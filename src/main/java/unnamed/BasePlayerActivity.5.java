/*
 * Abstract base activity that runs the navigation drawer, styles the action-mode bar, opens
 * section activities from drawer picks and updates the player panel when the play queue changes.
 * Each nested AlertDialogFragment subclass turns a button press into a call back on its host
 * activity, such as creating a playlist, deleting items or submitting an AirPlay code. A route's
 * player task goes through handlePlayerTask, which may first show a battery-optimisation prompt,
 * and then to setPlayerTask. setPlayerTask gives the task to the player service, or keeps it in
 * pendingTask while no service is bound. AirPlay routes use a loop of password or pairing-code
 * dialogs that repeats after an authentication failure. Storage permission uses two request codes,
 * and their results are handled in onRequestPermissionsResult.
 */
package unnamed;
import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Pair;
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
import androidx.fragment.app.FragmentManager;

import com.valreVel.cloudPlayer.AlbumsActivity;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.ArtistsActivity;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.ComposersActivity;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.cloudPlayer.FoldersActivity;
import com.valreVel.cloudPlayer.GenresActivity;
import com.valreVel.cloudPlayer.GoogleSignInActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayer.PlaylistsActivity;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.cloudPlayer.R;
import com.valreVel.cloudPlayer.RadioActivity;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.SongsActivity;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.cloudPlayer.VideosActivity;
import com.valreVel.media.RTSPClient;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.ref.WeakReference;
import java.util.Set;

abstract public class BasePlayerActivity extends BaseActivity implements
        MenuBottomSheetFragment.MenuItemListener,
        FragmentManager.c
{
    /**
     * ArgbEvaluator holds no per-call state, so every instance can share this single static
     * evaluator.
     */
    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    protected MediaRouter2 mediaRouter;
    /**
     * Stays null until a scan-permission result (request code 1115788051) arrives with non-empty
     * arrays. After that it holds grantResults[0] from the latest such result.
     */
    private Integer lastPermissionResult = null;
    protected View contentView2 = null;

    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private NavigationDrawerView navigationView = null;
    private View headerView = null;
    /**
     * When greater than zero, the action_layout item in the action-mode bar is given this width.
     * When it is zero or less, that item is removed from the action-mode menu.
     */
    private int actionLayoutWidth = 0;
    /**
     * If this item is in the state MenuItems.e checks for when an action mode starts, its
     * SearchView loses focus.
     */
    private MenuItem searchMenuItem = null;
    /**
     * Hidden while an action mode is showing and made visible again when the action mode is
     * destroyed.
     */
    private MenuItem secondaryMenuItem = null;

    /**
     * Set once the wrapped action-mode callback accepts creation and cleared on destroy, so a
     * non-null value means an action mode is currently showing.
     */
    private ActionMode actionMode = null;

    private TextView titleText = null;
    private RatingBar ratingBar = null;
    private ImageView altIconA = null;
    private AudioPlayerService playerService = null;
    protected MediaControllerCompat mediaController = null;
    protected MediaControllerCompat.h transportControls = null;

    /**
     * setPlayerTask stores a task here instead of calling the service whenever playerService is
     * still null.
     */
    private MediaRouter2.PlayerTask pendingTask = null;

    /**
     * The positive button opens the settings section through startSectionActivity. The null check
     * covers a fragment that is no longer attached to an activity, where getActivity returns null.
     */
    public static class ConfirmFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            activity.startSectionActivity(R.id.nav_settings);
        }
    }

    public static class ItemActionFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity == null)
                return;
            // Posts message 26 with an ItemInfo built from the "uri" argument, the "itemId"
            // argument (-1 when absent) and the text typed into the dialog.
            activity.postMessage2(
                    26,
                    new ItemInfo(
                            (Uri)getArgument("uri"),
                            getLongArgument("itemId", -1L),
                            getInputText()
                    )
            );
        }
    }


    /**
     * The "itemIds" argument must have been stored as a Long[]; any other serializable type makes
     * the cast throw ClassCastException. The typed text becomes the new playlist's name.
     */
    public static class NewPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            Long[] audioItemIds = (Long[])getArguments().getSerializable("itemIds");
            activity.createPlaylist(getInputText(), audioItemIds);
        }
    }

    /**
     * The positive button starts a new playlist through promptNewPlaylist with the same item ids.
     * Tapping a list row instead adds the items to an existing playlist.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            Long[] audioItemIds = (Long[])getArguments().getSerializable("itemIds");
            activity.promptNewPlaylist(audioItemIds);
        }

        @Override
        protected void onItemClick(int position) {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            Bundle args = getArguments();
            String[] playlists = getItems();
            Long[] audioItemIds = (Long[])args.getSerializable("itemIds");
            Long[] playlistIds = (Long[])args.getSerializable("playlistIds");

            // The dialog's items and the "playlistIds" argument are parallel arrays. For example,
            // tapping position 2 passes playlistIds[2] together with its label playlists[2]. If
            // the two arrays have different lengths, indexing past the shorter one throws
            // ArrayIndexOutOfBoundsException.
            activity.addToPlaylist(
                    playlistIds[position],
                    playlists[position],
                    audioItemIds
            );
        }
    }

    public static class DeleteConfirmDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            // The checkbox state is saved under "DeleteFromCloud" so it persists as a preference.
            // It is also written onto the DeleteInfo passed to deleteItems, so that delete call
            // follows the current choice.
            Context context = activity.getApplicationContext();
            boolean deleteFromCloud = isChecked();
            AppPrefs.putBoolean(
                    context,
                    "DeleteFromCloud",
                    deleteFromCloud
            );
            DeleteInfo deleteInfo = (DeleteInfo)getArguments().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;

            activity.deleteItems(deleteInfo);
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;
            // Posts message 21 with the "FolderId" argument, which is -1 when absent, and the flag
            // true.
            activity.postMessage(
                    21,
                    getArguments().getLong("FolderId", -1),
                    true
            );
        }
    }

    public static class UpgradeDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity == null)
                return;
            activity.startPurchase(PremiumUtils.UPGRADE);
        }
    }

    public static class StoragePermissionDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity == null)
                return;
            // Asks again with request code 1115788051, the code whose grant result triggers a
            // library scan in onRequestPermissionsResult.
            activity.requestPermissions(
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    1115788051
            );
        }
    }

    /**
     * Both buttons record the do-not-show choice. The positive button also opens the system
     * battery-optimisation settings.
     */
    public static class BatteryOptimizationDialog extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if(activity == null)
                return;
            saveDoNotShow();
            // startActivity throws ActivityNotFoundException when no activity handles the intent.
            // Any exception is logged here instead of crashing the dialog callback.
            try {
                activity.startActivity(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
            catch(Exception ex) {
                Logger.error("BasePlayerActivity", "error starting battery opt settings", ex);
            }
        }

        @Override
        protected void onNegativeClick() {
            saveDoNotShow();
        }

        private void saveDoNotShow() {
            Activity activity = getActivity();
            if(activity == null)
                return;
            // Only a checked box is written, and it is always written as true. An unchecked box
            // leaves the stored value alone, so the prompt can appear again later.
            if(!isChecked())
                return;
            AppPrefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }

    }

    /**
     * Serves both the AirPlay password dialog and the pairing-code dialog. The positive button
     * submits the typed text through submitAirPlayCode.
     */
    public static class AirPlayFragment extends AlertDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;
            activity.submitAirPlayCode(getInputText());
        }

        @Override
        protected void onNegativeClick() {
            // The negative button goes through onDialogCancelled, so pressing it and cancelling
            // the dialog both run the same mediaRouter.a(0) call.
            onDialogCancelled();
        }

        @Override
        protected void onDialogCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null)
                activity.mediaRouter.a(0);
        }
    }


    public static class TrialExpiredDialog extends AlertDialogFragment {
        /**
         * True once any button of the trial-expired dialog has been pressed, which lets callers
         * avoid showing it twice.
         */
        static public boolean isTrialExpiredShown(Context context) {
            return AppPrefs.getBoolean(context, "TrialExpiredDisplayed", false);
        }

        @Override
        protected void onButtonClick(int id) {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity == null)
                return;

            // Every button marks the dialog as displayed. Only button id 1 goes on to start the
            // upgrade purchase.
            AppPrefs.putBoolean(activity, "TrialExpiredDisplayed", true);

            if(id == 1) {
                activity.startPurchase(PremiumUtils.UPGRADE);
            }
        }
    }

    public static class GoogleSignInDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            // Opens the sign-in activity for a result using request code 1025.
            activity.startActivityForResult(
                    new Intent(activity.getApplicationContext(), GoogleSignInActivity.class),
                    1025
            );
        }
    }

    /**
     * Updates item visibility and the account header in the drawer menu from current settings,
     * billing state and sign-in state. Does nothing until navigationView exists.
     */
    private void updateNavigationMenu() {
        if(navigationView == null)
            return;
        Menu menu = navigationView.getMenu();
        Context context = getApplicationContext();

        Set<String> visibleSections = SettingsUtils.getVisibleSections(context);
        // SECTION_KEYS and SECTION_MENU_IDS are parallel arrays: menu item i is visible only when
        // key i is in the user's set of visible sections.
        for(int i=0; i<SettingsUtils.SECTION_KEYS.length; i++ ) {
            MenuItem item = menu.findItem(SettingsUtils.SECTION_MENU_IDS[i]);
            item.setVisible(visibleSections.contains(SettingsUtils.SECTION_KEYS[i]));
        }

        // Runs after the loop, so when podcasts are disabled this hides the podcasts item even if
        // its key is in the visible set.
        if(!SettingsUtils.PODCASTS_ENABLED)
            menu.findItem(R.id.nav_podcasts).setVisible(false);

        boolean isCloudAccountActive =
                SettingsUtils.isCloudEnabled(context);
        menu.findItem(
                R.id.nav_cloudPlayer).setVisible(isCloudAccountActive);

        boolean iapConnected = App.billingAvailable;
        // && binds tighter than ||, so the store item shows when billing is available and nothing
        // is purchased, or whenever PremiumUtils.isStoreVisible says so.
        menu.findItem(R.id.nav_store).setVisible(
                iapConnected && !App.purchased || PremiumUtils.isStoreVisible(context));

        // The downloads item only appears while DownloadService reports at least one download.
        menu.findItem(R.id.nav_downloads).setVisible(DownloadService.getDownloadCount() > 0);

        // The store item's action view acts as a badge, shown only when
        // StoreActivity.COMPANION.shouldShowBadge returns true.
        View companionView = menu.findItem(R.id.nav_store).getActionView();
        if(companionView != null)
            companionView.setVisibility(StoreActivity.COMPANION.shouldShowBadge(
                    context) ? View.VISIBLE :
                    View.GONE);

        // The header is only added or removed when billing is available. After a removal the
        // method returns early, so a detached header is never filled. Without billing, the header
        // contents below are still updated whether or not it is attached.
        if(iapConnected) {
            int headerViewCount = navigationView.getHeaderCount();
            boolean showHeader = PremiumUtils.isAccountHeaderEnabled(context);
            if(showHeader && headerViewCount == 0)
                navigationView.a(headerView);
            else if(!showHeader && headerViewCount == 1) {
                navigationView.b(headerView);
                return;
            }
        }

        View anonView = headerView.findViewById(R.id.signInLayout);
        View signedInView = headerView.findViewById(R.id.signedInLayout);
        FirebaseUser user = null;
        // Any exception from FirebaseAuth is logged, and user stays null, so the anonymous sign-in
        // layout is the one shown.
        try {
            user = FirebaseAuth.getInstance().a();
        }
        catch(Exception ex) {
            Logger.error("BasePlayerActivity", "error getting fbUser", ex);
        }
        anonView.setVisibility(user == null ? View.VISIBLE : View.GONE);
        signedInView.setVisibility(user != null ? View.VISIBLE : View.GONE);
        if(user != null) {
            TextView nameText = (TextView) signedInView.findViewById(R.id.userNameText);
            int tintColor = nameText.getTextColors().getDefaultColor();
            Drawable[] compoundDrawables = nameText.getCompoundDrawables();
            // TextView.getCompoundDrawables returns start/left, top, end/right and bottom slots,
            // so index 2 is the right-hand drawable. Calling mutate before setting the color
            // filter keeps the tint from spreading to other views that share the same drawable
            // state.
            if(compoundDrawables != null && compoundDrawables.length >= 3 && compoundDrawables[2] != null)
                compoundDrawables[2].mutate().setColorFilter(tintColor,  PorterDuff.Mode.SRC_IN);
            String name = user.g();
            // When PremiumUtils.showsBadge is true, the display name is prefixed with a fixed
            // symbol and a space. Otherwise the name is shown unchanged.
            nameText.setText(
                    PremiumUtils.showsBadge(context) ?
                    ("\ud83c\udfb8 " + name) :
                    (name));
            Uri imageUri = user.h();
            ImageView noPhotoImage = (ImageView)signedInView.findViewById(R.id.noPhotoImage);
            ImageView photoImage = (ImageView)signedInView.findViewById(R.id.photoImage);
            // Exactly one of the two image views is visible, depending on whether the user has a
            // photo URI.
            noPhotoImage.setVisibility(imageUri == null ? View.VISIBLE : View.GONE);
            photoImage.setVisibility(imageUri != null ? View.VISIBLE : View.GONE);
            // With a photo URI, the photo view is filled through the app's Picasso instance.
            // Without one, the placeholder image is tinted with the same text color as the name.
            if(imageUri != null)
                App.getPicasso(context).a(imageUri).a(
                        photoImage);
            else
                noPhotoImage.getDrawable().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When a drawer toggle exists, it receives the negated flag. Otherwise the action bar is
     * called with the flag as given.
     */
    private void setDrawerIndicator(boolean asDrawer) {
        if(drawerToggle != null)
            drawerToggle.a(!asDrawer);
        else
            getSupportActionBar().a(asDrawer);
    }

    /**
     * Wraps the caller's action-mode callback so the bar, status bar and menu icons are themed
     * around the caller's own create, prepare and destroy steps. Every click is passed straight
     * through to the caller.
     */
    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // The effective color is read once when the action mode starts and is reused by the create
        // step.
        final int color = getEffectiveColor();
        return super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean a(ActionMode mode, Menu menu) {
                // If the caller refuses creation, return before any styling so the status bar and
                // menu stay untouched.
                boolean ret = callback.a(mode, menu);
                if(!ret)
                    return false;

                // A translucent color becomes plain black for the status bar. For example,
                // 0x80FF0000 (alpha 128) gives Color.BLACK, while 0xFFFF0000 (alpha 255) is used
                // as is.
                setStatusBarColor2(Color.alpha(color) != 255 ?
                        Color.BLACK : color);

                // Inflates an extra menu resource into the same menu after the caller has added
                // its items.
                mode.a().inflate(
                        2131558418, menu);

                int[] menuIds = {
                        R.id.edit,
                        R.id.delete,
                        R.id.action_search
                };

                // Only edit, delete and search icons that the menu actually contains are tinted;
                // missing ids are skipped.
                for(int menuId : menuIds) {
                    MenuItem item = menu.findItem(menuId);
                    if(item == null)
                        continue;
                    item.setIcon(tintDrawable(item.getIcon()));
                }

                if(actionLayoutWidth > 0) {
                    View layout = MenuItems.a(menu.findItem(
                            R.id.action_layout));
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    params.width = actionLayoutWidth;
                    layout.setLayoutParams(params);
                }
                else
                    menu.removeItem(R.id.action_layout);

                if(searchMenuItem != null &&
                        MenuItems.e(searchMenuItem))
                    ((SearchView)MenuItems.a(searchMenuItem)).clearFocus();

                if(secondaryMenuItem != null)
                    secondaryMenuItem.setVisible(false);

               actionMode = mode;
               return true;
            }

            @Override
            public boolean b(ActionMode mode, Menu menu) {
                // Styling is skipped if the action-mode bar view cannot be found, but the caller's
                // prepare step always runs at the end.
                final View view = findViewById(com.zendesk.sdk.R.id.action_mode_bar);
                if(view != null) {
                    Drawable background = view.getBackground();
                    if (background instanceof LayerDrawable) {
                        LayerDrawable layerDrawable = (LayerDrawable) background;

                        // Only a LayerDrawable background whose first layer is a GradientDrawable
                        // gets recolored. Its color filter is cleared so the new default tint
                        // shows unaltered.
                        Drawable layerDrawable0 = layerDrawable.getNumberOfLayers() > 0 ? layerDrawable.getDrawable(0) : null;
                        if (layerDrawable0 != null &&
                                layerDrawable0 instanceof GradientDrawable) {
                            final int tint = getDefaultTint();
                            ((GradientDrawable) layerDrawable0).setColor(tint);
                            layerDrawable0.clearColorFilter();
                        }
                    }

                    final int textColor = getNormalControlColor();
                    // The close button may not be laid out yet on the first prepare. In that case
                    // the recoloring is posted to the bar's message queue so it runs after the
                    // view tree is built; otherwise it runs at once.
                    final Runnable colorCloseImage = new Runnable() {
                        @Override
                        public void run() {
                            View closeButton = view.findViewById(com.zendesk.sdk.R.id.action_mode_close_button);
                            if(closeButton instanceof ImageView) {
                                ImageView image = (ImageView)closeButton;
                                Drawable oldDrawable = image.getDrawable();
                                if(oldDrawable != null) {
                                    oldDrawable = DrawableCompat.g(oldDrawable);
                                    DrawableCompat.a(oldDrawable, textColor);
                                    // The tinted drawable is set back on the ImageView so the
                                    // button shows it in place of the old one.
                                    image.setImageDrawable(oldDrawable);
                                }
                            }
                        }
                    };

                    View closeView = view.findViewById(com.zendesk.sdk.R.id.action_mode_close_button);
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
                return callback.b(mode, menu);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                // Runs after the caller's destroy step and posts message 22 with a 500 ms delay.
                postMessage(22, 0, false, 500);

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
     * Maps a drawer menu id to its section activity; an id with no case leaves intent null, and
     * nothing is started.
     */
    private void startSectionActivity(int sectionId) {
        Intent intent = null;
        switch(sectionId) {
            case R.id.nav_allMusic:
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
            case R.id.nav_genre:
                intent = new Intent(this, GenresActivity.class);
                break;
            case R.id.nav_datastune:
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
        if(intent != null) {
            startActivity(intent);
            // This activity finishes after starting the new section unless isLocalPickIntent
            // returns true for the id, so moving between sections replaces the screen instead of
            // stacking it.
            if(!isLocalPickIntent(sectionId))
                finish();
        }
    }

    private void selectDrawerItem(int position) {
        // Picking the section already showing pops the whole fragment back stack, the first entry
        // included because of POP_BACK_STACK_INCLUSIVE, then closes the drawer.
        if(position == getPosition()) {
            // this page is already showing
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(fragmentManager.e() > 0) {
                FragmentManager.a entry = fragmentManager.b(0);
                if(entry != null)
                    fragmentManager.b(
                            entry.a(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                    );
            }
            drawerLayout.f(Gravity.START);
            return;
        }

        // Otherwise the switch is sent as message 1 with a 250 ms delay, and the drawer closes
        // right away. A weak reference is used so that a message still waiting in the queue does
        // not keep a finished activity in memory.
        Message msg = uiHandler.obtainMessage(1);
        msg.obj = new WeakReference<android.app.Activity>(this);
        msg.arg1 = position;
        uiHandler.sendMessageDelayed(msg, 250);

        // Close the drawer
        drawerLayout.f(Gravity.START);
    }

    private void postStartActivity(Intent intent, int finishThis, int delayMsec) {
        // Any pending message 16 is removed first, so only the latest call's intent is started.
        // arg2 carries the finishThis value for the handler.
        uiHandler.removeMessages(16);
        Message msg = uiHandler.obtainMessage(16);
        msg.obj = new Pair<>(new WeakReference<android.app.Activity>(this), intent);
        msg.arg2 = finishThis;
        uiHandler.sendMessageDelayed(msg, delayMsec);
    }

    private void handlePlayerTask(MediaRouter2.PlayerTask task) {
        // The battery check only runs on API 23 exactly, and only when task.p() is false. The
        // dialog needs both optimisation to be active for this package and the user not to have
        // ticked do-not-show.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !task.p()) {
            Context appContext = getApplicationContext();
            PowerManager powerManager = (PowerManager)appContext.getSystemService(POWER_SERVICE);
            boolean needsBatteryOpt = !powerManager.isIgnoringBatteryOptimizations(
                    appContext.getPackageName()
            )
            &&
            !AppPrefs.getBoolean(appContext, "BatteryOptDoNotShow", false);

            if (needsBatteryOpt) {
                BatteryOptimizationDialog dialog = new BatteryOptimizationDialog();
                dialog.setTitle(2131755136);
                dialog.setMessage(
                        appContext.getString(
                                2131755135,
                                appContext.getString(
                                        com.zendesk.sdk.R.string.app_name
                                )
                        )
                )
                        .setCheckbox(2131755280, false)
                        .setPositiveButton(2131755579)
                        .setNegativeButton(2131755279);

                dialog.show(
                        getSupportFragmentManager(),
                        "BatteryOptDialog"
                );
            }
        }
        // The task is set whether or not the dialog appeared; showing the dialog does not wait for
        // its answer.
        setPlayerTask(task);
    }

    private void setPlayerTask(MediaRouter2.PlayerTask task) {
        // With no bound service, the task waits in pendingTask, and a later call replaces any
        // earlier waiting task.
        if(playerService != null)
            playerService.setPlayerTask(task);
        else
            this.pendingTask = task;

        // The icon is enabled when there is no task, or when task.p() is true.
        if(altIconA != null)
            altIconA.setEnabled(task == null || task.p());
    }

    private void showAirPlayError(MediaRouter2.PlayerTask task, Throwable t) {
        // Calls mediaRouter.a(0) before the error dialog, which shows task.d() and the throwable's
        // message.
        mediaRouter.a(0);
        Context context = getApplicationContext();
        new AlertDialogFragment().setTitle(2131755068).setMessage(
                context.getString(2131755069,
                        task.d(),
                        t.getMessage()
                )
        )
        .setPositiveButton(2131755572)
        .show(
                getSupportFragmentManager(),
                "AirPlayErrorDialog"
        );
    }

    private void requestAirPlayConnect(MediaRouter2.PlayerTask task, boolean onError) {
        AirPlayRouteProvider provider = (AirPlayRouteProvider)task.b().a();

        // Authentication type 3 gets the password dialog, whose validator rejects input shorter
        // than 1 character, so an empty password cannot be submitted. Other types take the
        // pairing-code path.
        if(provider.getAuthenticationType(task) == 3) {
            AlertDialogFragment authDialog = new AirPlayFragment()
                    .setTitle(2131755070)
                    .setIcon(2131492947)
                    .setNegativeButton(2131755158)
                    .setPositiveButton(2131755572)
                    .setInputValidator(AlertDialogFragment.LengthValidator.forMinLength(1));
            // onError marks a retry after a failed attempt: the message becomes a fixed string
            // shown in red instead of the prompt that includes task.d().
            if(onError)
                authDialog.setMessageRes(2131755491).setMessageColor(Color.RED);
            else
                authDialog.setMessage(
                        getApplicationContext().getString(
                                2131755071, task.d()));

            authDialog.show(
                    getSupportFragmentManager(),
                    "AirPlayPassDialog"
            );
        }
        else {
            // On a retry the pairing request is not sent again; the code dialog is shown straight
            // away. A first attempt asks the provider for pairing and only shows the code dialog
            // if that succeeds. On failure it shows the error dialog.
            if(onError)
                showAirPlayCodeDialog(task, onError);
            else {
                Futures.a(
                        provider.requestPairing(task),
                        new FutureCallback<Void>() {
                            @Override
                            public void a(Void nothing) {
                                showAirPlayCodeDialog(task, onError);
                            }

                            @Override
                            public void a(Throwable t) {
                                Logger.error("BasePlayerActivity", "t3 error", t);
                                showAirPlayError(task, t);
                            }
                        },
                        Executors2.a
                );
            }
        }
    }

    private void showAirPlayCodeDialog(MediaRouter2.PlayerTask task, boolean onError) {
        AlertDialogFragment authDialog = new AirPlayFragment()
                .setTitle(2131755066)
                .setIcon(2131492952)
                .setNegativeButton(2131755158);

        if(onError)
            authDialog.setMessageRes(2131755490).setMessageColor(Color.RED);
        else
            authDialog.setMessage(
                    getApplicationContext().getString(
                            2131755067, task.d()));

        authDialog.show(
                getSupportFragmentManager(),
                "AirPlayCodeDialog"
        );
    }

    protected void submitAirPlayCode(String code) {
        // The task is taken from mediaRouter.d() at submit time, not from the dialog, so the
        // dialog carries only the typed code.
        final MediaRouter2.PlayerTask task = mediaRouter.d();
        AirPlayRouteProvider provider = (AirPlayRouteProvider)task.b().a();
        Futures.a(
                provider.submitCode(task, code),
                new FutureCallback<Void>() {
                    @Override
                    public void a(Void nothing) {
                        // A successful code or password hands the task to handlePlayerTask, the
                        // same path as routes without authentication.
                        handlePlayerTask(task);
                    }

                    @Override
                    public void a(Throwable t) {
                        // An AuthRequiredException re-prompts with onError true, so the dialog
                        // loop continues until the code succeeds, the user cancels or a different
                        // error occurs.
                        if(t instanceof RTSPClient.AuthRequiredException)
                            requestAirPlayConnect(task, true);
                        else {
                            Logger.error("BasePlayerActivity", "t4 error", t);
                            showAirPlayError(task, t);
                        }
                    }
                },
                Executors2.a
        );
    }

    /**
     * Returns true when no prompt is needed: below API 23 or when the permission is already
     * granted. Otherwise it returns false after either requesting the permission with req or
     * reporting the error. A caller that gets false has to retry its work after the result
     * arrives.
     */
    protected boolean ensureStoragePermission(int req) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                requestPermissions(
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        req
                );
            else
                reportStoragePermission(true);
            return false;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1115788050: a grant calls transportControls.a(), and a denial shows the
        // storage-permission error.
        if(requestCode == 1115788050) {
            // Android delivers empty arrays when the request was interrupted, so those results are
            // ignored.
            if (permissions.length > 0 && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    transportControls.a();
                else
                    reportStoragePermission(false);
            }
        }
        else if(requestCode == 1115788051) {
            if (permissions.length > 0 && grantResults.length > 0) {
                Context context = getApplicationContext();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    MediaLibraryService.Scanner.requestScan(context, true);
                else {
                    // After a denial, shouldShowRequestPermissionRationale returning false is
                    // taken to mean the user chose not to be asked again.
                    boolean permanentlyDenied = !shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // An explanation dialog appears on a permanent denial or on the first ordinary
                    // denial. A later ordinary denial, once "StoragePermissionAgain" is set, just
                    // requests the permission again without a dialog.
                    if (permanentlyDenied ||
                            !AppPrefs.getBoolean(context, "StoragePermissionAgain", false)) {
                        AlertDialogFragment dialog = permanentlyDenied ?
                                new BaseActivity.PermissionSettingsDialog() :
                                new StoragePermissionDialog();
                        dialog.setTitle(2131755782)
                                .setMessage(
                                        context.getString(
                                                permanentlyDenied ?
                                                        2131755785 :
                                                        2131755786,
                                                context.getString(com.zendesk.sdk.R.string.app_name)
                                        )
                                )
                                .setPositiveButton(
                                        permanentlyDenied ? 2131755579 : 2131755572
                                );
                        // Only the settings variant gets a negative button; the re-ask variant has
                        // a positive button alone.
                        if (permanentlyDenied) {
                            dialog.setNegativeButton(
                                    2131755279);
                        }
                        dialog.show(
                                getSupportFragmentManager(),
                                "PermissionRequestDialog"
                        );
                        // Records which dialog was shown, so the next ordinary denial skips the
                        // explanation and asks directly.
                        AppPrefs.putBoolean(
                                context,
                                permanentlyDenied ?
                                        "StoragePermissionDenied" :
                                        "StoragePermissionAgain",
                                true
                        );
                        // Even with storage permanently denied, a scan is still requested when
                        // cloud is enabled.
                        if (permanentlyDenied && SettingsUtils.isCloudEnabled(context))
                            MediaLibraryService.Scanner.requestScan(context, true);
                    }
                    else
                        requestPermissions(
                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                1115788051
                        );
                }
                // Records the outcome for both granted and denied results.
                lastPermissionResult = grantResults[0];
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void reportStoragePermission(boolean marshmallow) {
        showPermissionError(marshmallow, 2131755787);
    }

    /**
     * Updates the player panel for a new queue or a null queue, first refreshing the sliding queue
     * view and the playing state.
     */
    protected void onQueueChanged(PlayQueue queue) {
        slidingQueueView.invalidate();
        updatePlayingState();

        boolean sizedPanel = isAltAnchorShown();
        // Only an ArrayPlayQueue is given to queueHelper and turns the background layers on. Any
        // other queue, or null, clears the helper, hides the layers and hides the play-state icon
        // when the alt anchor is shown.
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
            playStateIcon.setVisibility(sizedPanel ? View.INVISIBLE : View.VISIBLE);
            queueHelper.setPlayQueue(null);
        }

        // Crossfade is set to 1 when the alt anchor is shown and to 0 otherwise.
        crossfade.setProgress(sizedPanel ? 1 : 0);

        // For a null queue the controls are updated and the method returns. The skip, repeat and
        // shuffle buttons keep whatever visibility they had before.
        if(queue == null) {
            updatePlayerControls(
                    false,
                    !sizedPanel
            );
            return;
        }

        previousButton.setVisibility(queue.canSkipToPrevious() ? View.VISIBLE : View.GONE);

        nextButton.setVisibility(queue.canSkipToNext() ? View.VISIBLE : View.GONE);

        if(repeatButton != null) {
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
                // Level 1 means shuffled. The content description switches with it, and the off
                // state (level 0) is tinted black in landscape.
                int imageLevel = queue.isShuffled() ? 1 : 0;
                shuffleButton.setContentDescription(getString(imageLevel != 0 ?  2131755822 : 2131755823));
                shuffleButton.setImageLevel(imageLevel);
                tintIcon(shuffleButton, imageLevel == 0);
            }
            else
                shuffleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only acts in landscape. In portrait it returns early, leaving any existing color filter as
     * it is.
     */
    private void tintIcon(ImageView view, boolean tint) {
        if(!isLandscape())
            return;
        if(tint)
            view.setColorFilter(Color.BLACK);
        else
            view.clearColorFilter();
    }

    private void setRepeatLevel(int repeatLevel) {
        if(repeatButton != null) {
            // Clamps to the range 0..2 before setting the image level, for example -1 becomes 0
            // and 5 becomes 2. Level 0 is the one tinted black in landscape.
            if(repeatLevel < 0)
                repeatLevel = 0;
            if(repeatLevel > 2)
                repeatLevel = 2;
            repeatButton.setImageLevel(repeatLevel);
            tintIcon(repeatButton, repeatLevel == 0);
        }
    }
}
