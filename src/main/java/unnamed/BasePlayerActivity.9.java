/*
 * Base activity for player screens that turns menu, dialog and popup choices into library, queue
 * and sound actions for the playing or selected track. Bottom-sheet choices go to onMenuItemClick,
 * and dialog fragments reach back into this activity by casting their host. The queue overlay is
 * shown or hidden by animateOverlay, which fades the overlay and, when there is no backdrop, fades
 * background layer 1 and the artwork placeholder the opposite way. The sound popup reads and
 * writes the stored SuperSound config. getQueueFromIntent turns a VIEW or play-from-search launch
 * intent into a play queue.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.AlbumsActivity;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.ArtistsActivity;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.EqualizerActivity;
import com.valreVel.cloudPlayer.FileMediaDomain;
import com.valreVel.cloudPlayer.PlayQueue;
import com.valreVel.cloudPlayer.PlaylistsActivity;
import com.valreVel.cloudPlayer.R;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the bottom-sheet menu listener, so sheets opened by this activity report their
 * choices to onMenuItemClick.
 */
public abstract class BasePlayerActivity extends BaseActivity implements MenuBottomSheetFragment.MenuItemListener, FragmentManager.c {
    private final static String TAG = "BasePlayerActivity";
    private static boolean sStateFlag;
    private Integer pendingValue = null;
    /**
     * When false, the overlay animation also fades background layer 1 and the artwork placeholder,
     * in the direction opposite to the overlay.
     */
    private boolean hasBackdrop = false;
    private TaskHandle taskHandle = null;
    private int stateCode = 0;
    private View rootView = null;
    private View altAnchorView = null;
    private Drawable artworkPlaceholder = null;
    /**
     * animateOverlay reads layer 1 through getDrawable(1), so this drawable needs at least two
     * layers whenever hasBackdrop is false.
     */
    private LayerDrawable backgroundLayers = null;
    private RatingBar ratingBar = null;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private DTSeekBar seekBar = null;
    private ImageView artworkView = null;
    private RepeatingImageButton repeatButton = null;
    private View overlayView = null;
    private RecyclerView queueList = null;
    private ArrayPlayQueue.Helper queueHelper = null;
    private AudioPlayerService playerService = null;
    /**
     * Item the player menu acts on; when null the service's current item is used instead, and it
     * is reset to null after every player-menu choice.
     */
    private PlayableItem selectedItem = null;
    /**
     * Running overlay animation, or null; a new call cancels it first, and its end listener clears
     * this field.
     */
    private AnimatorSet animator = null;

    /**
     * Both a button press and a cancel call markRewardExpiredPrompt before anything else, so the
     * mark is set whatever the user chooses.
     */
    public static class PermissionPromptFragment extends BaseDialogFragment {
        @Override
        protected void handleButtonClick(int button) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            // getActivity() returns null once the fragment is detached, so the handler returns
            // without acting; the other dialogs here use the same guard.
            if (activity == null) return;
            PremiumUtils.markRewardExpiredPrompt(activity);
            // Button 0 starts the rewarded ad only if one is loaded, button 1 starts a purchase of
            // the default product, and any other index only sets the mark.
            switch (button) {
            case 0:
                if (activity.rewardedAd != null) activity.rewardedAd.start();
                break;
            case 1:
                activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
                break;
            }
        }
        @Override protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            PremiumUtils.markRewardExpiredPrompt(activity);
        };
    }

    public static class LicenseErrorDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            final String MARKET_URI_PREFIX = "market://details?id=";
            final String WEB_URI_PREFIX = "https://play.google.com/store/apps/details?id=";
            final String appPackage = activity.getPackageName();
            // The market scheme is tried first; if no activity handles it, startActivity throws
            // ActivityNotFoundException and the same package page opens as a web address.
            try {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI_PREFIX + appPackage));
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // no market, use URL
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URI_PREFIX + appPackage));
                activity.startActivity(goToMarket);
            }
        }
    }

    public static class SleepTimerDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            final Context context = activity.getApplicationContext();
            // Without full access the confirm button opens the store, and no timer is set.
            if (!PremiumUtils.hasFullAccess(context)) {
                Intent storeIntent = new Intent(context, StoreActivity.class);
                activity.startActivity(storeIntent);
            } else {
                Integer minutes = getPickerValue();
                // A null picker value or a missing controller sends no command.
                if (minutes != null && activity.mediaController != null) {
                    Bundle args = new Bundle();
                    args.putInt("Minutes", minutes);
                    // The minutes go out as a custom session command, and the result receiver runs
                    // on the activity's UI handler to show the returned time string in a centred
                    // toast.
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

    public static class ItemActionFragment extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) return;
            // The uri argument, the itemId argument (-1 when absent) and the typed text are packed
            // into an ItemInfo and posted to the host as message 26.
            ItemInfo info = new ItemInfo((Uri) getParcelable("uri"), getLong("itemId", -1L), getMainInputText());
            activity.postMessage2(26, info);
        }
    }

    public static class AddToPlaylistDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // The positive button creates a new playlist from the item ids stored in the dialog
            // arguments.
            activity.createPlaylist((Long[]) getArguments().getSerializable("itemIds"));
        }

        @Override
        protected void onItemSelected(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            Bundle args = getArguments();
            String[] items = getItems();
            Long[] ids = (Long[]) args.getSerializable("itemIds");
            // The selected row index picks both the playlist id and its shown name, so playlistIds
            // and the item list must be in the same order and have the same length.
            activity.addToPlaylist(
                    ((Long[]) args.getSerializable("playlistIds"))[which], items[which], ids);
        }
    }

    public static class BanFolderDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // Passes the FolderId argument to openLibraryItem with code 21, using -1 when the
            // argument is absent.
            activity.openLibraryItem(21,
                    Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }
    }

    public static class BatteryOptimizationDialog extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) return;
            // Both buttons go through markDoNotShow, which stores the preference only when the
            // dialog's checkbox is checked.
            markDoNotShow();
            // Any exception from launching the settings screen is logged and not rethrown, so a
            // device without that screen leaves the dialog working.
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.error(TAG, "error starting battery opt settings", e);
            }
        }
        @Override protected void onNegativeClick() {
            markDoNotShow();
        };

        private void markDoNotShow() {
            Activity activity = getActivity();
            if (activity == null) return;
            if (!isCheckboxChecked()) return;
            AppPrefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }
    }

    public static class AirPlayFragment extends BaseDialogFragment {
        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            // Confirm passes the typed password to connectWithPassword; the negative button and a
            // cancel both switch the media router to route 0.
            activity.connectWithPassword(getMainInputText());
        }
        @Override
        protected void onNegativeClick() {
            onCancelled();
        }
        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) return;
            activity.mediaRouter.switchTo(0);
        }
    }

    /**
     * Dispatches on the sheet's menu resource: the player menu acts on one track, and the item
     * menu acts on the library item described by the sheet's args. It returns false only for an
     * unknown menu resource.
     */
    @Override
    public boolean onMenuItemClick(MenuBottomSheetFragment sheet, MenuItem item) {
        final Context context = getApplicationContext();
        int menuRes = sheet.getMenuResource();
        if (menuRes == 2131558420) {
            // player menu: acts on the selected item, or on the playing one
            PlayableItem currentItem = selectedItem;
            // When nothing is selected, playerService must be set; the id is cast to Long, so the
            // current item's id must be a Long.
            if (currentItem == null) currentItem = playerService.getCurrentItem();
            int itemId = item.getItemId();
            switch (itemId) {
            case 2131296564:
            case 2131296590:
                // Both ids go to handleItemAction with the tracks content URI and a one-element id
                // array.
                handleItemAction(NGMediaStore.Tracks.CONTENT_URI, new Long[]{(Long) currentItem.getId()}, itemId);
                break;
            case 2131296568:
                goToAlbum(currentItem.getDetails());
                break;
            case 2131296569:
                goToArtist(currentItem.getDetails());
                break;
            case 2131296571:
                saveQueueAsPlaylist((PlayQueue) null, false);
                break;
            case 2131296573:
                addToQueue(NGMediaStore.Tracks.CONTENT_URI, new Long[]{(Long) currentItem.getId()}, false);
                break;
            case 2131296577:
                startActivity(new Intent(context, EqualizerActivity.class));
                break;
            case 2131296588:
                openLibraryItem(19, playerService.getSourceId(), true);
                break;
            case 2131296592: {
                boolean fullAccess = PremiumUtils.hasFullAccess(context);
                // The picker layout and positive label depend on full access; without it,
                // SleepTimerDialog's confirm opens the store. Each value is labelled through a
                // quantity string, so 1 and 15 get the right singular or plural form.
                new SleepTimerDialog().setTitle(2131755771)
                        .setPicker(fullAccess ? 2131492951 : 2131492954, 1, 120, 15, new BaseDialogFragment.ValueFormatter() {
                            @Override
                            public String format(int value) {
                                return context.getResources().getQuantityString(2131689479, value, Integer.valueOf(value));
                            }
                        })
                        .setPositiveButton(fullAccess ? 2131755757 : 2131755846).setNegativeButton(2131755158)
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
            // Cleared after every player-menu choice, unhandled ones included, so a later sheet
            // opened without a selection falls back to the playing item.
            selectedItem = null;
        } else {
            if (menuRes != 2131558417) return false;
            Bundle args = sheet.getItemArgs();
            // Missing keys read as 0 for flags and itemId and as null for the title and URI.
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
                // These four reach handleItemAction only when the item is neither a track nor a
                // stream, or when checkDataUseForFlags(flags) is true. For a stream where it
                // returns false, the method returns true and nothing happens.
                if (!NGMediaStore.Tracks.CONTENT_URI.equals(contentUri) && !NGMediaStore.Streams.CONTENT_URI.equals(contentUri)
                        || checkDataUseForFlags(flags)) {
                    break;
                }
                return true;
            case 2131296564:
            case 2131296575:
            case 2131296576:
            case 2131296590:
                // These four go straight to the shared handleItemAction call after the switch.
                break;
            case 2131296567:
                deletePlaylist(itemId);
                return true;
            case 2131296572: {
                // pin a home screen shortcut for the playlist, using its artwork when there is one
                final LiveData<String> artworkPath = MediaDatabase.Provider.get(context).playlistDao().getArtworkPath(itemId);
                artworkPath.observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(String path) {
                        artworkPath.removeObserver(this);
                        ArtworkCache.Entry entry;
                        if (path != null) {
                            // The bitmap is looked up in the cache as a file URI; with no path the
                            // entry stays null and the fallback resource icon is used.
                            entry = ArtworkCache.getInstance().get("file://" + path, 0);
                        } else {
                            entry = null;
                        }
                        try {
                            IconCompat icon = entry != null ? IconCompat.createWithBitmap(entry.getBitmap())
                                    : IconCompat.createWithResource(context, 2131231050);
                            Intent intent = new Intent(context, PlaylistsActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            // CLEAR_TASK together with NEW_TASK makes the shortcut start
                            // PlaylistsActivity in a fresh task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), itemId);
                            intent.putExtra(PlaylistsActivity.ExtraKeys.getPlaylistNameExtra(), title);
                            // The shortcut id is "Playlist-" plus the playlist id, so id 42 gives
                            // "Playlist-42" and pinning the same playlist again uses the same id.
                            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context,
                                    String.format("Playlist-%d", Long.valueOf(itemId))).setShortLabel(title).setIntent(intent)
                                    .setIcon(icon);
                            ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
                        } finally {
                            // The cache entry is marked unreferenced in finally, so it is released
                            // even when building or requesting the shortcut throws.
                            if (entry != null) entry.setReferenced(false);
                        }
                    }
                });
                return true;
            }
            case 2131296573:
            case 2131296586:
                // Both ids add the item to the queue; the third argument is true only for the
                // second id.
                addToQueue(contentUri, ids, item.getItemId() == 2131296586);
                return true;
            case 2131296581: {
                // isChecked reports the state from before the click, so the new offline value is
                // its inverse. A toast appears only when turning offline on, with a longer,
                // different message when offline use is disabled in settings.
                boolean offline = !item.isChecked();
                if (offline) {
                    Toast toast;
                    if (!SettingsUtils.isOfflineEnabled(context)) {
                        toast = Toast.makeText(context, 2131755498, Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(context, 2131755285, Toast.LENGTH_SHORT);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                setAvailableOffline(contentUri, ids, offline);
                return true;
            }
            case 2131296587:
                renameItem(contentUri, itemId, title);
                return true;
            case 2131296604:
                showItemDetails(contentUri, itemId, title);
                return true;
            default:
                Logger.info(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                // Unknown ids are logged but still return true, so the click counts as consumed.
                return true;
            }
            handleItemAction(contentUri, ids, item.getItemId());
        }
        return true;
    }

    /**
     * A null overlay counts as hidden.
     */
    private boolean isOverlayVisible() {
        return overlayView != null && overlayView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the queue overlay, animated or immediately. A call asking for the state the
     * overlay is already in returns at once, so repeated calls have no effect.
     */
    private void animateOverlay(final boolean show, boolean animate) {
        if (isOverlayVisible() == show) return;
        // Cancelling a running AnimatorSet fires its end listener, which applies that animation's
        // final visibility before the new animation starts.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        rootView.requestLayout();
        if (show) {
            LinearLayoutManager layout = (LinearLayoutManager)queueList.getLayoutManager();
            // Before showing, the queue list is scrolled so the current play position sits at the
            // top; this needs queueHelper and its queue to be set.
            layout.scrollToPositionWithOffset(queueHelper.getPlayQueue().getPosition(), 0);
        }
        if (animate) {
            ArrayList<Animator> animatorList = new ArrayList<>();
            ObjectAnimator anim = ObjectAnimator.ofFloat(overlayView, "alpha", show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            animatorList.add(anim);
            if (!hasBackdrop) {
                // The background runs opposite to the overlay: when showing, layer 1 and the
                // placeholder go from 1 to 0 while the overlay alpha goes from 0 to 1.
                ValueAnimator animator = ValueAnimator.ofFloat(show ? 1.0f : 0.0f, show ? 0.0f : 1.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Maps the 0 to 1 fraction to a drawable alpha from 0 to 255; for example,
                        // 0.5 gives 127.5, which rounds to 128.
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
                    // At start, a show makes the overlay visible so its fade-in can be seen, and a
                    // hide makes layer 1 visible so it can fade back in.
                    if (show) {
                        overlayView.setVisibility(View.VISIBLE);
                    } else {
                        if (!hasBackdrop) backgroundLayers.getDrawable(1).setVisible(true, false);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    // At end, a hidden overlay becomes GONE and, after a show, fully transparent
                    // layer 1 is hidden. Clearing the field tells the next call that nothing is
                    // running.
                    if (!show) {
                        overlayView.setVisibility(View.GONE);
                    } else {
                        if (!hasBackdrop) backgroundLayers.getDrawable(1).setVisible(false, false);
                    }
                    BasePlayerActivity.this.animator = null;
                }
            });
            animator.playTogether(animatorList);
            animator.start();
        } else {
            // Without animation the end state is set directly: alpha 0 or 255 for the background
            // and 1 or 0 for the overlay.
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
        animateOverlay(!isOverlayVisible(), true);
    }

    /**
     * Builds the sound popup, anchored to the alternate view or the toolbar, with check marks
     * taken from the stored SuperSound config; each choice writes an updated config back.
     */
    private void showSoundPopupMenu() {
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
                    // Without equalizer access every sound item opens the store and leaves the
                    // config unchanged.
                    if (!PremiumUtils.hasEqualizerAccess(context)) {
                        Intent storeIntent = new Intent(context, StoreActivity.class);
                        startActivity(storeIntent);
                        break;
                    }
                    // Choosing the mode that is already checked does nothing. Otherwise the item
                    // id maps to mode 0 to 4, and the mode is written through a builder made from
                    // the stored config; custom, for example, gives mode 1.
                    if (!item.isChecked()) {
                        item.setChecked(true);
                        LongSparseArray<Integer> modeMap = new LongSparseArray<>();
                        modeMap.put(R.id.menu_sound_fixed, 0);
                        modeMap.put(R.id.menu_sound_custom, 1);
                        modeMap.put(R.id.menu_sound_a, 2);
                        modeMap.put(R.id.menu_sound_b, 3);
                        modeMap.put(R.id.menu_sound_c, 4);
                        Integer mappedMode = modeMap.get((long)item.getItemId());
                        if (mappedMode != null) {
                            SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                            // With no stored config the check mark still moves, but nothing is
                            // saved.
                            if (config != null) {
                                SuperSoundProcessor.Config.a configBuilder = new SuperSoundProcessor.Config.a(config);
                                configBuilder.a(mappedMode.intValue()).b(false);
                                SettingsUtils.setSuperSoundConfig(context, configBuilder.a());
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
                    // The new bass boost state is the inverse of the item's check mark from before
                    // the click.
                    boolean checked = !item.isChecked();
                    item.setChecked(checked);
                    SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                    if (config != null) {
                        SuperSoundProcessor.Config.a configBuilder = new SuperSoundProcessor.Config.a(config);
                        configBuilder.a(checked).b(false);
                        SettingsUtils.setSuperSoundConfig(context, configBuilder.a());
                    }
                    break;
                default:
                    Logger.info(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                    // Unknown items return false, so the popup treats them as not handled.
                    return false;
                }
                return true;
            }
        });
        popupMenu.inflate(2131558433);
        Menu menu = popupMenu.getMenu();
        final SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
        if (config != null) {
            // Reverse of the click map: the stored mode picks which item starts checked, and an
            // unmapped mode is logged with no mode item checked.
            LongSparseArray<Integer> idMap = new LongSparseArray<>();
            idMap.put(0L, R.id.menu_sound_fixed);
            idMap.put(1L, R.id.menu_sound_custom);
            idMap.put(2L, R.id.menu_sound_a);
            idMap.put(3L, R.id.menu_sound_b);
            idMap.put(4L, R.id.menu_sound_c);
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

    /**
     * Opens the artist screen and finishes this activity, removing the player from the back stack.
     */
    public void openArtist(long id, String name) {
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, ArtistsActivity.class);
        intent.putExtra(ArtistsActivity.ExtraKeys.getArtistIdExtra(), id);
        intent.putExtra(ArtistsActivity.ExtraKeys.getArtistNameExtra(), name);
        startActivity(intent);
        finish();
    }

    public void openAlbum(long id, String name, String artworkUrl) {
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, AlbumsActivity.class);
        intent.putExtra(AlbumsActivity.ExtraKeys.getAlbumIdExtra(), id);
        intent.putExtra(AlbumsActivity.ExtraKeys.getAlbumNameExtra(), name);
        // The artwork extra is added only when a URL is given.
        if (artworkUrl != null) intent.putExtra(AlbumsActivity.ExtraKeys.getAlbumArtworkUriExtra(), artworkUrl);
        startActivity(intent);
        finish();
    }

    /**
     * Turns the launch intent into a play queue: a VIEW uri becomes a single-item queue, and a
     * play-from-search query becomes a queue of matched library ids. Any other intent, or a
     * failure, gives null.
     */
    private PlayQueue getQueueFromIntent() {
        final Context context = getApplicationContext();
        final Intent intent = getIntent();
        if (intent == null) return null;
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) return null;
            // The intent is replaced with an empty one before parsing, so a recreated activity
            // does not handle the same uri again, even if it fails to resolve.
            setIntent(new Intent());
            String uriString = uri.toString();
            String authority = uri.getAuthority();
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // For download URIs, the last path segment is the download id, read back under
                // public_downloads to get a file path; a uri ending in /42 queries
                // public_downloads/42. A non-numeric segment throws, and the method returns null.
                if (uriString.startsWith("content://downloads/")
                    || uriString.startsWith("content://com.android.providers.downloads.documents/document/")) {
                    try {
                        List<String> segments = uri.getPathSegments();
                        long downloadId = Long.parseLong(segments.get(segments.size() - 1));
                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), downloadId);
                        String downloadPath = ContentUtils.getString(context, downloadUri, MediaStore.MediaColumns.DATA, null, null, null, null);
                        if (downloadPath != null) {
                            uriString = ContentResolver.SCHEME_FILE + "://" + downloadPath;
                            uri = Uri.parse(uriString);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "could not get file path for download=" + uriString);
                        return null;
                    }
                } else if (MediaStore.AUTHORITY.equals(authority) || authority.endsWith("@" + MediaStore.AUTHORITY)) {
                    String data = ContentUtils.getString(context, uri, MediaStore.MediaColumns.DATA, null, null, null, null);
                    if (data != null) {
                        uriString = ContentResolver.SCHEME_FILE + "://" + data;
                        uri = Uri.parse(uriString);
                    }
                } else {
                    final String DOCUMENT_PREFIX = "/file/";
                    String path = uri.getPath(); // try deconstructing content uri
                    if (path != null && path.startsWith(DOCUMENT_PREFIX)) {
                        // keeps the leading slash of the file path
                        String pathName = path.substring(DOCUMENT_PREFIX.length() - 1);
                        if (FileSizeUtils.isValidPath(pathName)) {
                            uriString = ContentResolver.SCHEME_FILE + "://" + pathName;
                            uri = Uri.parse(uriString);
                        }
                    }
                }
            }
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                // A file already in the library becomes a queue holding that one library id; -1
                // means it was not found, and the code falls through.
                long id = MediaLookup.findIdByPath(context, uri.getPath());
                if (id != -1) {
                    List<Long> idList = Arrays.asList(id);
                    return new ArrayPlayQueue(idList, 0, NGMediaStore.Domain.class);
                }

            }
            // Otherwise the item is built straight from the uri string, so content URIs that could
            // not be mapped to a file arrive here unchanged.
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
            // Cleared right away, like the VIEW case, so the search is not repeated on recreation.
            setIntent(new Intent());
            String query = intent.getStringExtra(SearchManager.QUERY);
            VoiceSearchParams params = new VoiceSearchParams(query, intent.getExtras());
            Logger.info(TAG, "VoiceSearchParams: " + params);
            ArrayList<Long> searchResults = MediaLookup.searchByVoice(context, params);
            // A null or empty result shows a toast naming the query and returns null.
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

    /**
     * Fades the rating bar's parent in or out over 200 ms and saves the new state under
     * RatingVisible. It does nothing when the bar is absent or is itself GONE.
     */
    private void toggleRatingBar() {
        if (ratingBar == null || ratingBar.getVisibility() == View.GONE) return;
        final Context context = getApplicationContext();
        final View container = (View) ratingBar.getParent();
        int visibility = container.getVisibility();
        if (visibility == View.VISIBLE) {
            AppPrefs.putBoolean(context, "RatingVisible", false);
            // The preference is written before the fade starts, and GONE is set only when the
            // fade-out ends, so the container stays visible while its alpha drops.
            container.animate().alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.GONE);
                }
            });
        } else {
            container.setAlpha(0.0f);
            container.setVisibility(View.VISIBLE);
            container.animate().alpha(1.0f).setDuration(200);
            AppPrefs.putBoolean(context, "RatingVisible", true);
        }
    }
}
