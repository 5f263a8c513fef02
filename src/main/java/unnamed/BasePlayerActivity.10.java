/*
 * Base activity for the player screens. It starts playback of selected library items, keeps the
 * launcher shortcuts up to date, sends media and volume keys to the media session on older
 * platforms, and decides when ads and reward prompts appear. For a multi-item selection, playItems
 * expands only one item into a play queue and starts it at once. It then passes every id, the play
 * order and that same queue on as a MediaBatch request. The many nested dialog fragments each get
 * their host through getActivity(), return early when it is null, and call back into the activity.
 * Through the activity they share mediaController, rewardedAd and the app preferences.
 */
package unnamed;
import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.ContactActivity;
import com.valreVel.cloudPlayer.GoogleSignInActivity;
import com.valreVel.cloudPlayer.LockPlayerActivity;
import com.valreVel.cloudPlayer.PlaylistsActivity;
import com.valreVel.cloudPlayer.PodcastEpisodesActivity;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.cloudPlayer.RadioActivity;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.sync.SyncService;
import com.valreVel.widget.RepeatingImageButton;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract base for the player activities. Several protected hooks return fixed defaults that
 * subclasses override: ads supported, a now-playing bar shown, not fullscreen, no post-setup work,
 * and zero from createLooper.
 */
public abstract class BasePlayerActivity extends BaseActivity
       implements MenuBottomSheetFragment.MenuItemListener,
       FragmentManager.c
{

    private boolean isResumed = false;
    private boolean hasBackdrop = false;
    private boolean isForeground = false;

    /**
     * initAds acts only while this is non-null.
     */
    private gfi adController = null;
    /**
     * refreshMenuState collapses this item when it is non-null and expanded.
     */
    private MenuItem pendingMenuItem = null;

    private boolean isCastEnabled = false;
    private MenuItem secondaryMenuItem = null;

    private ImageView artworkView = null;
    private Drawable artworkPlaceholder = null;

    /**
     * Static, so one evaluator is shared by every instance of every subclass.
     */
    private static final TypeEvaluator argbEvaluator = new ArgbEvaluator();

    private ImageView flagIconAlt = null;
    private ImageView nextButton2 = null;
    private RepeatingImageButton nextButton3 = null;

    /**
     * Read by onKeyDown, PlaybackSpeedDialog and SleepTimerDialog, and each of them checks it for
     * null before use.
     */
    protected MediaControllerCompat mediaController = null;

    /**
     * Replaced on each loadRewardedAd call. The reward dialogs call a() on it only when it is
     * non-null.
     */
    private btm rewardedAd = null;

    /**
     * Static, so the call in initAds happens at most once per process, across all activity
     * instances.
     */
    private static boolean adsInitialized = false;

    /**
     * Plays a selection of library items of the kind given by uri. An empty array returns at once.
     * Only the item at playOrder[0] is looked up and turned into media ids. Those ids become an
     * unshuffled queue that starts at index 0 and is passed to startQueue with true.
     */
    protected void playItems(long[] itemIds, Uri uri) {
        if(itemIds.length == 0)
            return;

        // Holds one index into itemIds per element. Only element 0 is used here; the full array
        // travels with the MediaBatch.
        int[] playOrder = IoUtils.createPlayOrder(itemIds.length);

        ArrayList<Long> mediaIds = new ArrayList<Long>();

        Context context = getApplicationContext();
        long itemId = itemIds[playOrder[0]];
        ArrayList<Long> trackIds = MediaLookup.getMediaIds(context, itemId, uri);
        // A null result marks a failed lookup and is logged. An empty list just returns quietly a
        // few lines below. In both cases nothing is played and no batch is posted.
        if(trackIds == null) {
            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
            return;
        }
        mediaIds.addAll(trackIds);
        if(mediaIds.size() == 0)
            return;

        Class<? extends NGMediaStore.Domain> domainClass = NGMediaStore.Domain.class;

        ArrayPlayQueue playQueue = new ArrayPlayQueue(mediaIds, 0, domainClass);
        playQueue.setShuffle(false);
        startQueue(playQueue, true);

        // A single item needs no batch. With two or more, the user sees a count toast and the
        // whole selection is posted as a pending request.
        if(itemIds.length > 1)
        {
            // Stays 0 for any uri not listed below. In that case no toast is shown, but the batch
            // is still posted.
            int messageId = 0;
            if(NGMediaStore.Albums.CONTENT_URI.equals(uri))
                messageId = 2131689472;
            else if(NGMediaStore.Artists.CONTENT_URI.equals(uri) || NGMediaStore.Artists.ALBUM_ARTISTS_URI.equals(uri))
                messageId = 2131689473;
            else if(NGMediaStore.Genres.CONTENT_URI.equals(uri))
                messageId = 2131689474;
            else if(NGMediaStore.Playlists.CONTENT_URI.equals(uri))
                messageId = 2131689476;
            if(messageId != 0) {
                // The plural string is picked by the item count and then formatted with that same
                // count. For 3 albums, the plural form for 3 is chosen, filled with 3, and wrapped
                // in the outer message.
                Toast toast = Toast.makeText(context, context.getString(2131755759, String.format(context.getResources().getQuantityString(messageId, itemIds.length), itemIds.length)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // only the first selected item has been expanded; the rest are handed on as a batch
            postPendingRequest(new MediaBatch(itemIds, uri, playOrder, playQueue));
        }
    }

    /**
     * Carries a multi-item selection: all item ids, their uri, the play order and the queue
     * already started. The constructor leaves mediaIds null.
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

    /**
     * Only content fragments that are BaseFragment instances are told the data changed. Any other
     * fragment, or no fragment, is ignored.
     */
    protected void refreshCurrentFragment() {
        Fragment fragment = getContentFragment();
        if(fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onDataChanged();
    }

    /**
     * The default only logs, so a play request does nothing unless a subclass overrides this.
     */
    protected void onPlayRequest(Uri uri, long curItemId, String curItemName) {
        Logger.debug("BasePlayerActivity", "NOP - subclass must override");
    }

    /**
     * When an AlbumArtistFragment is showing, its own tint replaces the tint inherited from
     * BaseActivity.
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

    protected boolean isAdSupported() {
        return true;
    }

    protected boolean hasNowPlayingBar() {
        return true;
    }

    protected boolean isFullscreen() {
        return false;
    }

    protected void onPostSetup() {
    }

    @Override
    protected int getLayoutResId() {
        return 2131492897;
    }

    protected int createLooper() {
        return 0;
    }

    protected void refreshMenuState() {
        if(pendingMenuItem != null && MenuItems.isExpanded(pendingMenuItem))
            MenuItems.collapse(pendingMenuItem);
    }

    /**
     * Bit 1 of flags skips the check. With flags=1 the method returns true and shows no dialog.
     * With flags=0, and data use not allowed in settings, it shows the confirm dialog and returns
     * false, so the caller should not go on.
     */
    protected boolean checkDataUseForFlags(int flags) {
        if((flags & 1) == 0 && !SettingsUtils.isDataUseAllowed(getApplicationContext())) {
            AlertDialogFragment dataUseDialog = new ConfirmFragment();
            dataUseDialog.setTitleId(2131755234).setMessageId(2131755601).setPositiveTextId(2131755579).setNegativeTextId(2131755158);
            dataUseDialog.show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    /**
     * Runs the same data-use check as checkDataUseForFlags, with no flag bypass and a different
     * message. It returns false only when the confirm dialog was shown.
     */
    protected boolean resolveThemeOverride(Context context) {
        boolean result = true;
        if(!SettingsUtils.isDataUseAllowed(context)) {
            AlertDialogFragment dataUseDialog = new ConfirmFragment();
            dataUseDialog.setTitleId(2131755234).setMessageId(2131755233).setPositiveTextId(2131755579).setNegativeTextId(2131755158);
            dataUseDialog.show(getSupportFragmentManager(), "DataUseDialog");
            result = false;
        }
        return result;
    }

    /**
     * The data-use confirm dialog. Its positive button selects a fixed menu item on the host. Like
     * every dialog here, it does nothing when it is no longer attached to an activity.
     */
    public static class ConfirmFragment extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            activity.selectMenuItem(2131296674);
        }

    }

    /**
     * The flag is set only after the call, and only when adController exists. A null controller
     * therefore leaves initialization open for a later call.
     */
    private void initAds() {
        if(adController != null && !adsInitialized) {
            adController.a(consentListener);
            adsInitialized = true;
        }
    }

    private void showLicenseError() {
        AlertDialogFragment licenseErrorDialog = new LicenseErrorDialog();
        licenseErrorDialog.setTitleId(2131755510).setMessageId(2131755509).setPositiveTextId(2131755578).setNegativeTextId(2131755279);
        licenseErrorDialog.show(getSupportFragmentManager(), "LicenseErrorDialog");
    }

    public static class LicenseErrorDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            String packageName = activity.getPackageName();
            // Tries the store app's market scheme first. If no activity handles it, the catch
            // opens the same details page through the web store address.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch(ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }

    }

    /**
     * Publishes four dynamic launcher shortcuts: up next, recently added, top rated, and either
     * podcasts or radio. ShortcutManager needs API 25, and the lock-screen player is skipped. If
     * none exist yet, the list replaces the set. Otherwise addDynamicShortcuts updates shortcuts
     * that have the same ids.
     */
    private void updateShortcuts() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;
        if(this instanceof LockPlayerActivity)
            return;
        Context context = getApplicationContext();
        ShortcutManager shortcutManager = (ShortcutManager) getSystemService(ShortcutManager.class);

        List<ShortcutInfo> dynamicShortcuts = shortcutManager.getDynamicShortcuts();
        boolean needsAdd = false;
        if(dynamicShortcuts == null || dynamicShortcuts.size() == 0)
            needsAdd = true;

        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        Intent actionIntent = null;
        String shortcutText = null;
        int shortcutTextId = 0;

        // Targets the current activity class. CLEAR_TOP together with SINGLE_TOP lets an existing
        // instance on top receive the UP_NEXT intent instead of a new instance being stacked.
        actionIntent = new Intent(context, getClass());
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

        // The recently-added and top-rated shortcuts both open PlaylistsActivity and differ only
        // in the playlist id extra, -2 or -4. CLEAR_TASK starts each of them in a fresh task.
        actionIntent = new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
        actionIntent.putExtra(PlaylistsActivity.Companion.getPlaylistIdExtra(), -2L);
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
        actionIntent.putExtra(PlaylistsActivity.Companion.getPlaylistIdExtra(), -4L);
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

        // The fourth shortcut depends on App.podcastsEnabled. Both branches use rank 1 but
        // different ids, so a shortcut from the other branch may stay from an earlier call when
        // addDynamicShortcuts is used.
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
        if(needsAdd) {
            shortcutManager.setDynamicShortcuts(shortcuts);
        } else {
            shortcutManager.addDynamicShortcuts(shortcuts);
        }
    }

    /**
     * Media keys go to dispatchMediaButtonEvent. If the session does not consume one, it falls
     * through to super. Volume keys are always consumed. For example, KEYCODE_VOLUME_DOWN becomes
     * ADJUST_LOWER on the session volume, with the system volume UI shown. From Lollipop on, or
     * without a controller, every key goes straight to super.
     */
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

    /**
     * A solid color drawable whose bottom edge is clamped to maxHeight. With maxHeight 200,
     * setBounds(0, 0, 1080, 500) keeps a bottom of 200. Until setMaxHeight is called, maxHeight is
     * 0, so the bottom is clamped to at most 0.
     */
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
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }

    }

    /**
     * Replaces rewardedAd with a new object from bml.a, attaches the listener below, and then
     * calls a with a unit id string and an object built by bmf.a. The expired flag is captured by
     * the listener and chooses which dialog its a() shows.
     */
    private void loadRewardedAd(final boolean expired) {
        rewardedAd = bml.a(this);
        rewardedAd.a(
            new btn() {

                // Per-listener state. a(btl) sets it and d() reads it, so the reward is granted
                // only after a(btl) has run with a non-null item.
                private boolean rewarded = false;

                @Override
                public void a() {
                    // When expired, the dialog offers two buttons, handled by RewardExpiredDialog.
                    // Otherwise RewardedAdDialog offers a single positive button.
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
                public void b() {
                }

                @Override
                public void c() {
                }

                @Override
                public void d() {
                    // Grants the reward first. It then starts a sync and the artwork service only
                    // if each is enabled after the grant, and confirms with a long centered toast.
                    if(rewarded) {
                        final Context context = BasePlayerActivity.this.getApplicationContext();
                        PremiumUtils.grantReward(context);
                        if(SettingsUtils.isSyncEnabled(context))
                            SyncService.requestSync(context);
                        if(PremiumUtils.isArtworkEnabled(context))
                            ArtworkService.Companion.start(context);
                        Toast toast = Toast.makeText(context, 2131755717, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                @Override
                public void e() {

                }

                @Override
                public void f() {
                }

                @Override
                public void a(btl rewardItem) {
                    Logger.debug("BasePlayerActivity", "onRewarded: type=" + rewardItem.a() + ", amount=" + rewardItem.b());
                    rewarded = rewardItem != null;
                }

                @Override
                public void a(int errorCode) {

                }

            }
        );
        rewardedAd.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new bmf.a().a());
    }

    /**
     * Records the expired-reward prompt before acting, so the prompt counts as handled even when
     * rewardedAd is null or the dialog was cancelled. Button 0 calls a() on the existing
     * rewardedAd. Button 1 buys the default premium product.
     */
    public static class RewardExpiredDialog extends AlertDialogFragment {

        @Override
        protected void handleButtonClick(int id) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            PremiumUtils.markRewardExpiredPrompt(activity);
            switch(id) {
            case 0:
                if(activity.rewardedAd != null)
                    activity.rewardedAd.a();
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
     * Every button and a cancel record the rewarded-ad prompt. Only button 1 calls a() on
     * rewardedAd, and only when it exists.
     */
    public static class RewardedAdDialog extends AlertDialogFragment {

        @Override
        protected void handleButtonClick(int id) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            PremiumUtils.markRewardedAdPrompt(activity);
            if(id == 1 && activity.rewardedAd != null)
                activity.rewardedAd.a();
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            PremiumUtils.markRewardedAdPrompt(activity);
        }
    }

    /**
     * A preference key for each class, such as "RadioActivityLastInterstitialAd", so each subclass
     * keeps its own interstitial timestamp.
     */
    private String getInterstitialKey() {
        return String.format("%sLastInterstitialAd", getClass().getSimpleName());
    }

    /**
     * Premium users never qualify. With podcasts enabled, only RadioActivity and
     * PodcastEpisodesActivity can qualify. With podcasts disabled and a reward active, only
     * RadioActivity can. Otherwise the class's stored time decides.
     */
    private boolean shouldShowInterstitial(Context context) {
        boolean result = false;

        if(PremiumUtils.isPremium(context))
            return result;

        if(App.podcastsEnabled && !(this instanceof RadioActivity || this instanceof PodcastEpisodesActivity))
            return result;
        else if(!App.podcastsEnabled && PremiumUtils.isRewardActive(context) && !(this instanceof RadioActivity))
            return result;

        String adKey = getInterstitialKey();
        long lastInstallTime = AppPrefs.getLong(context, adKey, 0l);
        // On the first check for a class, the current time is stored. The elapsed time is then
        // about 0 and the result is false. This method writes the time only when none is stored.
        if(lastInstallTime == 0) {
            lastInstallTime = System.currentTimeMillis();
            AppPrefs.putLong(context, adKey, lastInstallTime);
        }
        // True once more than one day has passed since the stored time. For example, a time stored
        // 25 hours ago gives true, and one stored 23 hours ago gives false.
        result = System.currentTimeMillis() - lastInstallTime > DateUtils.DAY_IN_MILLIS;

        return result;
    }

    private boolean isSpecialMenuItem(int id) {
        return id == 2131296674 || id == 2131296676 || id == 2131296664;
    }

    /**
     * The "itemIds" and "playlistIds" arguments must be Long[]. The index of the chosen row picks
     * both the label from getItems() and the id from playlistIds. These two arrays must therefore
     * be in the same order and at least as long as the row count.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            Bundle args = getArguments();
            Long[] mediaIds = (Long[]) args.getSerializable("itemIds");
            activity.addToNewPlaylist(mediaIds);
        }

        @Override
        protected void onItemSelected(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            Bundle args = getArguments();
            String[] playlistItems = getItems();
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
            String playlistName = playlistItems[which];
            long playlistId = playlistIds[which].longValue();
            Long[] mediaIds = (Long[]) args.getSerializable("itemIds");
            activity.addToExistingPlaylist(playlistId, playlistName, mediaIds);
        }
    }

    /**
     * Reads the new playlist name from the dialog's text field and passes it, with the "itemIds"
     * argument, to addToPlaylist.
     */
    public static class AddToPlaylistDialog2 extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            Bundle args = getArguments();
            Long[] mediaIds = (Long[]) args.getSerializable("itemIds");
            String playlistName = getMainInputText();
            activity.addToPlaylist(playlistName, mediaIds);
        }

    }

    /**
     * Posts message 26 to the host with the "uri" argument, the typed text and the "itemId"
     * argument. The item id falls back to -1 when that argument is missing.
     */
    public static class ItemActionFragment extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null)
                return;
            activity.postMessage2(26, new ItemInfo((Uri) getParcelable("uri"), getLong2("itemId", -1L), getMainInputText()));
        }

    }

    static class ItemInfo {
        protected Uri uri = null;
        protected long itemId = -1;
        protected String name = null;

        public ItemInfo(Uri uri, long itemId, String name) {
            this.uri = uri;
            this.itemId = itemId;
            this.name = name;
        }
    }

    /**
     * Saves the checkbox state as the "DeleteFromCloud" preference. It also copies the state into
     * the DeleteInfo argument before confirmDelete, so the request and the saved default agree.
     */
    public static class DeleteConfirmDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            Context context = activity.getApplicationContext();
            boolean deleteFromCloud = isCheckboxChecked();
            AppPrefs.putBoolean(context, "DeleteFromCloud", deleteFromCloud);
            DeleteInfo deleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDelete(deleteInfo);
        }

    }

    public static class FolderPickerDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            // The DeleteInfo is kept on the activity before the tree picker opens, so the handler
            // for request code 1024 can find it when the result returns.
            activity.deleteInfo = (DeleteInfo) getArguments().getSerializable("deleteInfo");
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1024);
        }

    }

    public static class BanFolderDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            // Posts message 21 with the "FolderId" argument, or -1 when it is missing. This is the
            // only message call here that passes true as the third argument.
            activity.postMessage(21, Long.valueOf(getArguments().getLong("FolderId", -1L)), true);
        }

    }

    /**
     * Serializable so it can travel in dialog arguments. hasLocal and hasCloud together decide
     * which delete case applies. For example, cloud true and local false gives isCloudOnly true,
     * and both true gives isCloudAndLocal true.
     */
    static class DeleteInfo implements Serializable {

        // the Uri is kept as a string, since Uri is not Serializable
        public String uriStr = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean hasLocal = false;
        public boolean hasCloud = false;
        /**
         * Transient, so it is null after deserialization. getUri rebuilds it from uriStr the first
         * time it is called and caches it.
         */
        private transient Uri uri = null;

        public DeleteInfo() {
        }

        /**
         * uri must be non-null, because toString is called on it at once.
         */
        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public Uri getUri() {
            if(uri == null)
                uri = Uri.parse(uriStr);
            return uri;
        }

        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }

    }

    public static class StoragePermissionDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null)
                return;
            // Asks for write access to external storage with a fixed request code. The permission
            // result has to be matched against that same code.
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1115788051);
        }

    }

    public static class RequestStorageDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null)
                return;
            activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
        }
    }

    /**
     * Offers a purchase on the positive button. Moving the slider sends a "SetSpeed" session
     * command right away, without any confirm step.
     */
    public static class PlaybackSpeedDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BaseActivity activity = (BaseActivity) getActivity();
            if(activity == null)
                return;
            activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
        }

        @Override
        protected void onProgressChanged(int progress, boolean fromUser) {
            // Changes that were set by code and not by the user are ignored, so no SetSpeed
            // command is sent for them.
            if(!fromUser)
                return;
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity != null && activity.mediaController != null) {
                Bundle params = new Bundle();
                params.putFloat("Speed", getSpeed(progress));
                activity.mediaController.sendCommand("SetSpeed", params, null);
            }
        }

        @Override
        protected String getProgressLabel(int progress) {
            // Shows one decimal place. For example, progress 7 gives "1.2x".
            return String.format("%.1fx", Float.valueOf(getSpeed(progress)));
        }

        // progress steps of 0.1x, starting at 0.5x
        private float getSpeed(int progress) {
            // Progress 0 gives 0.5, progress 5 gives 1.0 and progress 15 gives 2.0.
            return progress / 10.0F + 0.5F;
        }
    }

    /**
     * Both the positive and the negative button save "BatteryOptDoNotShow" when the checkbox is
     * checked. The positive button also opens the battery optimization settings. If that launch
     * fails, it is logged, not thrown.
     */
    public static class BatteryOptimizationDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if(activity == null)
                return;
            ensureArguments();
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch(Exception e) {
                Logger.error("BasePlayerActivity", "error starting battery opt settings", e);
            }
        }

        @Override
        protected void onNegativeClick() {
            ensureArguments();
        }

        private void ensureArguments() {
            Activity activity = getActivity();
            if(activity == null)
                return;
            if(!isCheckboxChecked())
                return;
            AppPrefs.putBoolean(activity.getApplicationContext(), "BatteryOptDoNotShow", true);
        }

    }

    /**
     * Any button marks "TrialExpiredDisplayed", which isTrialExpiredShown reads back. Only button
     * 1 goes on to buy the default product.
     */
    public static class TrialExpiredDialog extends AlertDialogFragment {

        public static boolean isTrialExpiredShown(Context context) {
            return AppPrefs.getBoolean(context, "TrialExpiredDisplayed", false);
        }

        @Override
        protected void handleButtonClick(int id) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            AppPrefs.putBoolean(activity, "TrialExpiredDisplayed", true);
            if(id == 1) {
                activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
            }
        }
    }

    /**
     * Any button, and a cancel, set "RatePromptDisplayed". Button 0 opens the contact screen with
     * fixed tags, subject and system info. Button 1 opens the store page.
     */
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
            AppPrefs.putBoolean(context, "RatePromptDisplayed", true);
            switch(which) {
            case 0:
                // The first line is one of three labels. The first label is used when
                // SignatureChecker.checkSignature fails; otherwise the label is "Premium" or
                // "Free". The result of PackageUtils.getSystemInfo follows after a blank line.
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

    /**
     * Passes the typed device name to onInputSubmitted. The negative button is routed through
     * onCancelled, so both dismissal paths call reset(0) on the activity's mediaRouter.
     */
    public static class AirPlayFragment extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            String deviceName = getMainInputText();
            activity.onInputSubmitted(deviceName);
        }

        @Override
        protected void onNegativeClick() {
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            activity.mediaRouter.reset(0);
        }

    }

    public static class SleepTimerDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            Context context = activity.getApplicationContext();
            // Without the sleep timer feature, the store opens and no command is sent.
            if(!PremiumUtils.isSleepTimerAvailable(context)) {
                Intent storeIntent = new Intent(context, StoreActivity.class);
                activity.startActivity(storeIntent);
                return;
            }
            Integer minutes = getPickerValue();
            // A null picker value, or no media controller, means nothing is sent and no toast
            // appears.
            if(minutes != null && activity.mediaController != null) {
                Bundle params = new Bundle();
                params.putInt("Minutes", minutes);
                // The receiver is built on the activity's uiHandler, so onReceiveResult runs on
                // that handler's thread. It shows the "TimeStr" value from the result in a
                // centered toast.
                activity.mediaController.sendCommand("SetSleepTimer", params, new ResultReceiver(activity.uiHandler) {
                    @Override
                    public void onReceiveResult(int resultCode, final Bundle resultData) {
                        String timeStr = resultData.getString("TimeStr");
                        Toast toast = Toast.makeText(context, context.getString(2131755772, timeStr), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                });
            }
        }

    }

    public static class GoogleSignInDialog extends AlertDialogFragment {

        @Override
        protected void onPositiveClick() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if(activity == null)
                return;
            // Starts GoogleSignInActivity with request code 1025. The result handler must match
            // that code.
            activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), 1025);
        }

    }

}
