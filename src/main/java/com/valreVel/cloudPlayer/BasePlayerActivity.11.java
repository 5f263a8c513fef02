/*
 * An abstract activity base that themes the support action mode and hosts small dialog fragments
 * whose buttons call back into the activity. startSupportActionMode wraps the caller's callback:
 * each event goes to the caller, and this class adds colours, tints the icons, sizes a filler
 * item, and hides and restores the cast item. Fields shared across calls include actionMode, which
 * is set only while a mode is active, and pendingDeleteInfo, which FolderAccessDialog stores
 * before it launches the folder picker. The dialogs get the activity with getActivity() and do
 * nothing when it returns null.
 */
package com.valreVel.cloudPlayer;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.valreVel.dialog.ActionDialogFragment;
import com.valreVel.util.Prefs;
import com.valreVel.widget.SheetLayout;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Listens for back stack and sheet state changes; subclasses supply the rest of the screen.
 */
public abstract class BasePlayerActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, SheetLayout.OnSheetStateListener {
    static private boolean sInitialized = false;
    static private boolean castInitialized = false;
    private Integer lastPermissionResult = null;
    protected View contentView = null;
    private ClippedColorDrawable actionBarBackground = null;
    private DrawerLayout drawerLayout = null;
    private android.support.design.widget.q navigationView = null;
    /**
     * Width of the filler item in the action mode menu; when this is zero or less, the filler is
     * removed instead.
     */
    private int lastRequestedIndex = 0;
    private MenuItem searchMenuItem = null;
    private MenuItem castMenuItem = null;
    /**
     * Non-null only between a successful onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode actionMode = null;
    private TextView titleView2 = null;
    private TextView titleView = null;
    protected MediaControllerCompat mediaController = null;
    /**
     * Set by FolderAccessDialog just before the folder picker starts, so the delete request stays
     * on the activity while the picker is open.
     */
    private DeleteInfo pendingDeleteInfo = null;

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        final ActionMode.Callback delegate = callback;
        final int themeColor = getThemeColor();
        return super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The caller's cleanup runs first; the class's own restore steps follow it.
                delegate.onDestroyActionMode(mode);
                // Posts command 22 with a 500 ms delay once the mode has closed.
                postCommandDelayed(22, 0, false, 500L);
                // Shows the cast item again after onCreateActionMode hid it.
                if (castMenuItem != null) {
                    castMenuItem.setVisible(true);
                }
                actionMode = null;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // If the caller refuses the mode, nothing is themed, the cast item stays visible
                // and actionMode stays null.
                if (!delegate.onCreateActionMode(mode, menu)) {
                    return false;
                }
                int color = themeColor;
                // For example, 0x80FF0000 has alpha 0x80, so black is used; the opaque 0xFFFF0000
                // is used as is.
                if (Color.alpha(themeColor) != 0xff) {
                    // non-opaque, switch to black
                    color = Color.BLACK;
                }
                setActionModeColor(color);
                mode.getMenuInflater().inflate(R.menu.multi_select, menu);
                // Only these three items get tinted icons, and any that the menu lacks are
                // skipped.
                int[] menuIDs = new int[] {R.id.menu_select_all, R.id.menu_delete,
                        R.id.menu_add_to};
                for (int menuID : menuIDs) {
                    MenuItem item = menu.findItem(menuID);
                    if(item != null) {
                        item.setIcon(tintIcon(item.getIcon()));
                    }
                }
                // For example, lastRequestedIndex 120 makes the filler's action view 120 pixels
                // wide.
                if(lastRequestedIndex > 0) {
                    View v = MenuItemCompat.getActionView(menu.findItem(R.id.menu_filler));
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = lastRequestedIndex;
                    v.setLayoutParams(lp);
                } else {
                    menu.removeItem(R.id.menu_filler);
                }
                // Takes focus off an expanded search field so it doesn't keep input while the
                // selection bar is shown.
                if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    searchView.clearFocus();
                }
                if (castMenuItem != null) {
                    castMenuItem.setVisible(false);
                }
                // Stored only after the caller has accepted the mode.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return delegate.onActionItemClicked(mode, item);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // If the bar view isn't found, only the caller's prepare runs.
                final View actionBarView = findViewById(R.id.action_mode_bar);
                if (actionBarView != null) {
                    Drawable drawableBackground = actionBarView.getBackground();
                    // The colour is replaced only when the background is a LayerDrawable whose
                    // first layer is a GradientDrawable.
                    if (drawableBackground instanceof LayerDrawable) {
                        LayerDrawable layerBackground = (LayerDrawable) drawableBackground;
                        if (layerBackground.getNumberOfLayers() > 0) {
                            Drawable d0 = layerBackground.getDrawable(0);
                            if (d0 instanceof GradientDrawable) {
                                GradientDrawable g = (GradientDrawable) d0;
                                int backgroundColor = getActionModeBackgroundColor();
                                g.setColor(backgroundColor);
                                // Clears any colour filter so the new solid colour shows
                                // unchanged.
                                d0.clearColorFilter();
                            }
                        }
                    }

                    // ensure the close button gets the correct tint
                    final int titleColor = getActionModeTitleColor();
                    Runnable tintOverflowButton = new Runnable() {
                        @Override
                        public void run() {
                            View closeButton = actionBarView.findViewById(R.id.action_mode_close_button);
                            if (closeButton instanceof ImageView) {
                                ImageView image = (ImageView) closeButton;
                                Drawable d = image.getDrawable();
                                if (d != null) {
                                    // Wrapping lets DrawableCompat apply the tint on older
                                    // platform versions too.
                                    d = DrawableCompat.wrap(d);
                                    DrawableCompat.setTint(d, titleColor);
                                    image.setImageDrawable(d);
                                }
                            }
                        }
                    };
                    // the close button may not be inflated yet, in which case tint it later
                    View existingButton = actionBarView.findViewById(R.id.action_mode_close_button);
                    if (existingButton == null) {
                        // post queues the tint on the bar's UI thread after pending work, by which
                        // time the button may exist; if it is still absent then, it stays
                        // untinted.
                        actionBarView.post(tintOverflowButton);
                    } else {
                        tintOverflowButton.run();
                    }

                    // This local shadows the titleView field; only the action mode's own title is
                    // recoloured.
                    View titleView = actionBarView.findViewById(R.id.action_bar_title);
                    if (titleView instanceof TextView) {
                        ((TextView) titleView).setTextColor(titleColor);
                    }
                }

                // The caller's result decides whether the menu is updated.
                return delegate.onPrepareActionMode(mode, menu);
            }
        });
    }

    @Override
    protected int getActionModeTitleColor() {
        // When canLeaveFragment() is false, the title is white whatever the base colour.
        return canLeaveFragment() ? super.getActionModeTitleColor() : Color.WHITE;
    }

    @Override
    protected int getActionModeBackgroundColor() {
        Fragment fragment = getCurrentFragment();
        // A current fragment that provides its own toolbar colour overrides the base colour.
        return (fragment instanceof ToolbarColorProvider) ? ((ToolbarColorProvider) fragment).getToolbarColor() : super.getActionModeBackgroundColor();
    }

    @Override
    protected void onToolbarReady() {
        refreshNavigationDrawer();
    }

    /**
     * Returns true here; subclasses can override it to opt out.
     */
    protected boolean usesNavigationDrawer() {
        return true;
    }

    // color drawable whose bottom edge is clipped to a maximum
    private static class ClippedColorDrawable extends ColorDrawable {
        private int maxBottom = 0;

        public ClippedColorDrawable(int color) {
            super(color);
        }

        public void setMaxBottom(int maxBottom) {
            this.maxBottom = maxBottom;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, Math.min(bottom, maxBottom));
        }
    }

    /**
     * Payload of message 26 sent by OpenUriFragment: a URI, an item id and a title.
     */
    private static class MediaRef {
        protected Uri uri = null;
        protected long itemId = 0;
        protected String title = null;
        public MediaRef(Uri uri, long itemId, String title) {
            this.uri = uri;
            this.itemId = itemId;
            this.title = title;
        }
    }

    /**
     * Serializable so it can travel in fragment arguments; the parsed Uri is transient and is
     * rebuilt from uriStr on first use after it is read back.
     */
    private static class DeleteInfo implements Serializable {
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        private transient Uri cachedUri = null;
        public DeleteInfo() {

        }

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            // Stores the URI as a string because Uri itself isn't Serializable.
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public Uri getUri() {
            // Parses once and caches the result; a later call reuses it.
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * True only when the selection has cloud items and no local ones.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean hasBothSources() {
            return hasCloud && hasLocal;
        }
    }

    /**
     * Holds the ids, URI, positions and queue for one play request; items isn't set by the
     * constructor and starts as null.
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
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity != null) {
                // itemId falls back to -1 when the argument is absent; the dialog's title becomes
                // the MediaRef title.
                activity.sendMessage(26, new MediaRef((Uri) getArgument("uri"), getLongArgument("itemId", -1L), getTitle()));
            }
        }
    }

    public static class SettingsNavFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                activity.startNavActivity(R.id.nav_settings);
            }
        }
    }

    public static class FolderActionDialog extends ActionDialogFragment {

        @Override
        protected void performAction() {
            BasePlayerActivity act = (BasePlayerActivity)getActivity();
            if(act != null) {
                Bundle args = getArguments();
                // A missing FolderId argument gives -1, which is still posted with command 21.
                long id = args.getLong("FolderId", -1L);
                act.postCommand(21, id, true);
            }
        }

    }

    public static class SleepTimerDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity act = (BasePlayerActivity)getActivity();
            if(act != null) {
                final Context ctx = act.getApplicationContext();
                // Without a purchase, the store opens and no timer is set.
                if(!PurchaseChecker.isPurchased(ctx)) {
                    act.startActivity(new Intent(ctx, StoreActivity.class));
                } else {
                    Integer minutes = getSelectedMinutes();
                    // A null selection means nothing is sent.
                    if(minutes != null) {
                        Bundle extras = new Bundle();
                        extras.putInt("Minutes", minutes);

                        // The result arrives on the activity's handler, and the toast shows the
                        // time string returned in TimeStr.
                        act.mediaController.sendCommand("SetSleepTimer", extras, new ResultReceiver(act.handler) {
                            @Override
                            public void onReceiveResult(int resultCode, Bundle resultData) {
                                String str = resultData.getString("TimeStr");
                                Toast toast = Toast.makeText(ctx, ctx.getString(R.string.sleep_timer_set, str), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                }
            }
        }
    }

    public static class PlaylistPickerDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                // The positive button creates a new playlist for the same item ids.
                activity.showNewPlaylistDialog((Long[])getArguments().getSerializable("itemIds"));
            }
        }

        @Override
        protected void onPlaylistItemClicked(int index) {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                Bundle args = getArguments();
                String[] names = getPlaylistNames();
                Long[] itemIds = (Long[]) args.getSerializable("itemIds");
                Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
                // playlistIds and the names from getPlaylistNames() are read as parallel arrays
                // indexed by the clicked row.
                activity.playPlaylist(playlistIds[index], names[index], itemIds);
            }
        }

    }

    public static class CreatePlaylistDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                Long[] itemIds = (Long[]) getArguments().getSerializable("itemIds");
                // The dialog's title is passed as the playlist name along with the selected item
                // ids.
                activity.addToPlaylist(getTitle(), itemIds);
            }
        }
    }

    public static class FolderAccessDialog extends ActionDialogFragment {

        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                // Saved before the picker launches; the tree picker's result comes back to
                // onActivityResult with request code 1024.
                activity.pendingDeleteInfo = (DeleteInfo)getArguments().getSerializable("deleteInfo");
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1024);
            }
        }
    }

    public static class DeleteFromCloudDialog extends ActionDialogFragment {

        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                Context context = activity.getApplicationContext();
                boolean deleteFromCloud = isChecked();
                // The checkbox choice is saved as a preference and also copied into this request
                // before deletion is confirmed.
                Prefs.putBoolean(context, "DeleteFromCloud", deleteFromCloud);
                DeleteInfo deleteInfo = (DeleteInfo)getArguments().getSerializable("deleteInfo");
                deleteInfo.deleteFromCloud = deleteFromCloud;
                activity.onDeleteSelectionConfirmed(deleteInfo);
            }
        }
    }

    public static class PurchaseFragment extends ActionDialogFragment {
        /**
         * true opens the store; false opens the app's settings via AppSettingsHelper.
         */
        private void openStoreOrHelp(boolean store) {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                final Context ctx = activity.getApplicationContext();
                if(store) {
                    activity.startActivity(new Intent(ctx, StoreActivity.class));
                } else {
                    AppSettingsHelper.openAppSettings(ctx);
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

    public static class RateAppFragment extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity act = (BasePlayerActivity)getActivity();
            if(act != null) {
                String id = act.getPackageName();
                try {
                    // Tries the market: scheme first; if no app handles it,
                    // ActivityNotFoundException falls back to the web URL.
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                } catch (ActivityNotFoundException e) {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
            }
        }
    }

    public static class StoragePermissionDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BaseActivity activity = (BaseActivity)getActivity();
            if(activity != null) {
                // The result comes back to onRequestPermissionsResult under this request code.
                activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1115788051);
            }
        }
    }

    public static class BatteryOptimizationDialog extends ActionDialogFragment {
        private void markBatteryOptDismissed() {
            Activity activity = getActivity();
            if(activity != null) {
                // The do-not-show flag is saved only when the checkbox is ticked; both buttons
                // call this method.
                if(isChecked()) {
                    Prefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
                }
            }
        }

        @Override
        protected void performAction() {
            Activity activity = getActivity();
            if(activity != null) {
                markBatteryOptDismissed();
                // A failure to open the battery settings is logged instead of crashing the dialog.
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

    public static class PlaybackSpeedFragment extends ActionDialogFragment {
        private float indexToSpeed(int index) {
            // Steps of 0.1 from 0.5: index 0 gives 0.5, 5 gives 1.0 and 15 gives 2.0.
            return +0.5f + index / 10.0f;
        }

        @Override
        protected void onSpeedToggled(int index, boolean show) {
            // Only the show event sends a speed, and nothing is sent while no media controller is
            // attached.
            if(show) {
                BasePlayerActivity act = (BasePlayerActivity)getActivity();
                if(act != null && act.mediaController != null) {
                    Bundle extras = new Bundle();
                    extras.putFloat("Speed", indexToSpeed(index));
                    act.mediaController.sendCommand("SetSpeed", extras, null);
                }
            }
        }

        @Override
        protected void performAction() {
            Activity activity = getActivity();
            if(activity != null) {
                final Context ctx = activity.getApplicationContext();
                activity.startActivity(new Intent(ctx, StoreActivity.class));
            }
        }

        @Override
        protected String formatSpeedLabel(int index) {
            // Uses the default locale, so index 7 gives 1.2x, or 1,2x where a comma is the decimal
            // mark.
            return String.format("%.1fx", indexToSpeed(index));
        }
    }

    public static class SignInDialog extends ActionDialogFragment {
        @Override
        protected void performAction() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if(activity != null) {
                // Sign-in runs as a separate activity, and its result returns with request code
                // 1025.
                activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), 1025);
            }
        }
    }
}
