/*
 * Activity base that carries out podcast actions by starting the podcast update service with
 * subscribe, unsubscribe, feed-update or episode-download intents. While resumed, it listens for
 * local auth-required broadcasts and answers them with a single credentials dialog, whose positive
 * button sends the request again with a username and password. Play and mark-as-played are posted
 * as messages and handled later in handleBaseMessage. Play builds a queue with fallback filters;
 * mark-as-played moves every episode's play position to the end. The podcast bottom-sheet menu
 * shows only the items that the flags allow, and sends each selection to these actions.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.util.ArrayList;

public class SubscribeActivity extends BasePlayerActivity implements MenuBottomSheetFragment.MenuItemListener {
    /**
     * Used for both the unsubscribe and the remove prompts; either way, confirming sends the same
     * unsubscribe action for the stored podcast id.
     */
    public static class UnsubscribeDialog extends AlertDialogFragment {
        public static UnsubscribeDialog forPodcast(long podcastId) {
            UnsubscribeDialog dialog = new UnsubscribeDialog();
            dialog.putLong2("PodcastId", podcastId);
            return dialog;
        }

        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.setAction("com.valreVel.podcast.unsubscribe");
            // If the id was never stored, -1 is sent.
            intent.putExtra("podcast_id", getLong2("PodcastId", -1));
            context.startService(intent);
        }
    }

    public static class CredentialsDialog extends AlertDialogFragment {
        /**
         * An episode id of -1 is not stored, so reading it back gives the same -1 default, and the
         * feed-update path is taken.
         */
        public CredentialsDialog withIds(long podcastId, long episodeId) {
            putLong2("PodcastId", podcastId);
            if (episodeId != -1) {
                putLong2("EpisodeId", episodeId);
            }
            return this;
        }

        @Override
        protected void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();

            long podcastId = getLong2("PodcastId", -1);
            long episodeId = getLong2("EpisodeId", -1);

            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.putExtra("podcast_id", podcastId);
            intent.putExtra("username", getInputTextById(2131296913));
            intent.putExtra("password", getInputTextById(2131296711));
            // With an episode id, the download is tried again with the credentials; otherwise the
            // whole feed is refreshed.
            if (episodeId != -1) {
                intent.setAction("com.valreVel.podcast.download_episode");
                intent.putExtra("episode_id", episodeId);
            } else {
                intent.setAction("com.valreVel.podcast.update_feed");
            }
            context.startService(intent);
        }
    }

    /**
     * Opens the credentials dialog whenever the service reports that a feed or episode needs a
     * login.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.valreVel.podcast.auth_required".equals(action)) {
                long podcastId = intent.getLongExtra("podcast_id", -1);
                long episodeId = intent.getLongExtra("episode_id", -1);
                String podcastTitle = intent.getStringExtra("podcast_title");
                String username = intent.getStringExtra("username");
                showCredentialsDialog(podcastId, episodeId, podcastTitle, username);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        IntentFilter f = new IntentFilter();
        f.addAction("com.valreVel.podcast.auth_required");
        // Registered only while resumed and removed in onPause, so dialogs are never shown on a
        // paused activity.
        LocalBroadcastManager.getInstance(context).registerReceiver(authReceiver, f);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(authReceiver);

        super.onPause();
    }

    /**
     * Subscribes by a known podcast id; subscribeUrl sends the same action with a feed URL.
     */
    public void scheduleUpdate(long podcastId) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.valreVel.podcast.subscribe");
        intent.putExtra("podcast_id", podcastId);
        context.startService(intent);

        App.logEvent(context, "dt_podcast_subscribe");
    }

    public void subscribeUrl(String url) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.valreVel.podcast.subscribe");
        intent.putExtra("podcast_url", url);
        context.startService(intent);

        App.logEvent(context, "dt_podcast_subscribe");
    }

    protected void showUnsubscribeDialog(long podcastId, String title) {
        UnsubscribeDialog.forPodcast(podcastId)
                .setMessage(getString(2131755646, title))
                .setNegativeTextId(2131755158)
                .setPositiveTextId(2131755843)
                .show(getSupportFragmentManager(), "UnsubscribeDialog");
    }

    /**
     * Same confirmation as unsubscribe, with a different message and button text.
     */
    protected void showRemoveDialog(long podcastId, String title) {
        UnsubscribeDialog.forPodcast(podcastId)
                .setMessage(getString(2131755645, title))
                .setNegativeTextId(2131755158)
                .setPositiveTextId(2131755692)
                .show(getSupportFragmentManager(), "RemoveDialog");
    }

    public void play(long podcastId) {
        // The message is handled in handleBaseMessage, which builds and sets the play queue.
        postMessage2(12401, podcastId);

        App.logEvent(getApplicationContext(), "dt_podcast_play");
    }

    private void showCredentialsDialog(long podcastId, long episodeId, String podcastTitle, String username) {
        FragmentManager fm = getSupportFragmentManager();
        // A second auth request while the dialog is open is ignored, so only one dialog appears.
        if (fm.findFragmentByTag("CredentialsDialog") != null) {
            Log.d("PodcastBaseActivity", "onCredentialsRequested: already displaying dialog");
            return;
        }

        AlertDialogFragment f = new CredentialsDialog()
                .withIds(podcastId, episodeId)
                .setCustomViewId(2131492945)
                .setPositiveTextId(2131755732)
                .setTitle2(podcastTitle);

        // An empty username means a first prompt. Otherwise the message is shown in red and the
        // earlier username is passed in, since a login with it was already tried.
        if (TextUtils.isEmpty(username)) {
            f.setMessageId(2131755611);
        } else {
            f.setMessageId(2131755493);
            f.setMessageColor(Color.RED);
            f.setText(username);
        }

        f.show(fm, "CredentialsDialog");
    }

    protected void markPlayed(long podcastId) {
        // Handled in handleBaseMessage, which updates every episode of the podcast.
        postMessage2(12400, podcastId);
    }

    @Override
    protected boolean handleBaseMessage(Message m) {
        Context context = getApplicationContext();
        switch (m.what) {
            case 12401: {
                Long podcastId = (Long) m.obj;

                String sort = PodcastEpisodesFragment.getSortOrder(context, podcastId);

                Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);

                // prefer downloaded unplayed episodes, then any unplayed ones, then all
                String where = "(Location IS NOT NULL) AND (Unlistened=1)";

                ArrayList<Long> list = ContentUtils.getLongs(context, uri, BaseColumns._ID, where, null, sort);
                // Each query runs only if the one before it found nothing. For example, a podcast
                // with no downloaded unplayed episodes but three unplayed ones queues those three.
                if (list == null || list.size() == 0) {
                    where = "Unlistened=1";

                    list = ContentUtils.getLongs(context, uri, BaseColumns._ID, where, null, sort);
                    if (list == null || list.size() == 0) {
                        list = ContentUtils.getLongs(context, uri, BaseColumns._ID, null, null, sort);
                    }
                }

                // If the podcast has no episodes at all, the current queue is not changed.
                if (list != null && list.size() > 0) {
                    setPlayQueue(ArrayPlayQueue.fromCollection(list, NGPodcastStore.Domain.class), true);
                }

                break;
            }

            case 12400: {
                Long podcastId = (Long) m.obj;

                // move the play positions of all episodes to the end
                ContentValues values = new ContentValues(2);
                values.put("LastPlayPosition", Long.MAX_VALUE);
                values.put("FurthestPlayPosition", Long.MAX_VALUE);

                Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
                // With a null selection the update applies to every episode under this podcast's
                // URI. The episode list then shows a full played ring for each.
                context.getContentResolver().update(uri, values, null, null);

                break;
            }

            default:
                return super.handleBaseMessage(m);
        }

        // True marks the message as handled; other codes go to the base class.
        return true;
    }

    protected void showPodcastMenu(long podcastId, String title, int flags) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putLong("podcastId", podcastId);

        MenuBottomSheetFragment f = MenuBottomSheetFragment.newInstance(2131558425)
                .setIconId(2131231281)
                .setTitle(title)
                .setExtraBundle(b);

        // If flag 0x1000 is set, the remove item is hidden and unsubscribe is kept; if not,
        // unsubscribe is hidden and remove is kept. Flag 0x2000 has to be set for mark-as-played
        // to appear.
        if ((flags & 0x1000) != 0) {
            f.addRemovedItem(2131296586);
        } else {
            f.addRemovedItem(2131296603);
        }

        if ((flags & 0x2000) == 0) {
            f.addRemovedItem(2131296582);
        }

        f.show(this.getSupportFragmentManager(), "PodcastMenu");
    }

    @Override
    public boolean onItemSelected(MenuBottomSheetFragment f, MenuItem item) {
        // Selections from other menus go to the base class; for this menu, the title and id come
        // from the bundle attached in showPodcastMenu.
        if (f.getMenuResId() != 2131558425) {
            return super.onItemSelected(f, item);
        }

        Bundle b = f.getExtraBundle();

        String title = b.getString("title");
        long podcastId = b.getLong("podcastId");

        switch (item.getItemId()) {
            case 2131296603:
                showUnsubscribeDialog(podcastId, title);
                break;

            case 2131296586:
                showRemoveDialog(podcastId, title);
                break;

            case 2131296582:
                markPlayed(podcastId);
                break;
        }

        // Every item of this menu counts as handled, even one not matched above.
        return true;
    }
}
