/*
 * Shows the episodes of one podcast, whose id is kept in the fragment arguments, as a list filled
 * by a CursorLoader over the podcast episode provider. onCreateLoader builds the query from a
 * per-podcast "hide listened" preference and from buildSortOrder; getSortOrder exposes the same
 * builder statically, so other code gets the same ordering from the saved preferences.
 * Pull-to-refresh and the update menu item start PodcastUpdateService for this podcast, and a
 * local "feed_updated" broadcast carrying the same id stops the refresh indicator. A download
 * listener redraws the list on type-1 download changes; it and the broadcast receiver are
 * registered as the view is set up and released in onDestroyView. Taps open video or queue
 * playback, and EpisodeDialogFragment shows an episode's title and HTML synopsis in a bottom
 * sheet.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.PodcastEpisodesActivity;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The base adapter reports taps to this fragment through ItemActionListener, and onItemClicked
 * turns them into playback.
 */
public class PodcastEpisodesFragment extends BaseItemFragment implements BaseItemAdapter.ItemActionListener {
    /**
     * Set only for users with neither full nor podcast access, where it wraps the episode adapter;
     * otherwise it stays null and onDestroyView skips the detach step.
     */
    private HeaderAdapter listAdapter = null;
    /**
     * Assigned in onViewCreated and nulled in onDestroyView, which reads its context first to
     * unregister the receiver.
     */
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Keeps the unregister from running twice and makes onReceive ignore broadcasts that arrive
     * after teardown has begun.
     */
    private boolean receiverRegistered = false;

    public PodcastEpisodesFragment() {
        setListType(0);
    }

    /**
     * Stores the id in the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    @NonNull
    public static PodcastEpisodesFragment newInstance(long podcastId) {
        final PodcastEpisodesFragment i = new PodcastEpisodesFragment();
        i.setPodcastId(podcastId);
        return i;
    }

    private void setPodcastId(long id) {
        putLongArg("PodcastId", id);
    }

    /**
     * Returns -1 when no id was stored; a feed_updated broadcast without a podcast_id extra also
     * reads as -1 and would then match.
     */
    private long getPodcastId() {
        return getLongArgOrDefault("PodcastId", -1L);
    }

    /**
     * The value is stored in the arguments, and createAdapter reapplies it, so it takes effect
     * whether it is set before or after the adapter exists.
     */
    public void setDescription(@Nullable String description) {
        putStringArg("PodcastDescription", description);
        if (adapter != null) ((EpisodeCursorAdapter)adapter).setFilterText(description);
    }

    public String getDescription() {
        return getStringArg("PodcastDescription");
    }

    /**
     * Scopes every preference key to this podcast, e.g. "HideListened" for podcast 42 becomes
     * "PodcastHideListened-42".
     */
    @Override
    protected String readPref(@NonNull String key) {
        return formatPodcastKey(key, getPodcastId());
    }

    @NonNull
    public static String formatPodcastKey(@NonNull String key, long podcastId) {
        return String.format(Locale.US, "Podcast%s-%d", key, podcastId);
    }

    @Override
    protected Uri getContentUri() {
        return NGPodcastStore.Episodes.getContentUri();
    }

    @Override
    protected @NonNull BaseItemAdapter createAdapter(@NonNull Context context) {
        final EpisodeCursorAdapter adapter = new EpisodeCursorAdapter(context, this);
        adapter.setFilterText(getDescription());
        return adapter;
    }

    /**
     * Without either access, the HeaderAdapter wrapper becomes the RecyclerView's adapter, but the
     * `adapter` field still points at the inner episode adapter, so setDescription and the
     * download listener act on the episodes directly.
     */
    @Override
    protected void setupAdapter(@NonNull final Context context) {
        if (!PremiumUtils.hasFullAccess(context) && !PremiumUtils.hasPodcastAccess(context)) {
            listAdapter = new HeaderAdapter(context, context.getString(R.string.no_full_access));
            listAdapter.setStartPosition(1);
            listAdapter.setInterval(15);
            listAdapter.setMinimumItems(5);
            listAdapter.setMaximumInserts(3);
            adapter = createAdapter(context);
            listAdapter.setInnerAdapter(adapter);
            recyclerView.setAdapter(listAdapter);
        } else {
            super.setupAdapter(context);
        }

        // Added on both branches; onDestroyView removes it.
        DownloadService.addListener(downloadListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The broadcast manager is obtained from the application context, and onDestroyView gets
        // the same instance through refreshLayout's application context.
        Context context = view.getContext().getApplicationContext();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valreVel.podcast.feed_updated");
        LocalBroadcastManager.getInstance(context).registerReceiver(feedUpdateReceiver, filter);
        receiverRegistered = true;

        refreshLayout = view.findViewById(R.id.refresh_layout);
        // A swipe shows the indicator itself; only the feed_updated receiver turns it off again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestFeedUpdate();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The unregister must run before refreshLayout is nulled below, because it takes its
        // context from that view.
        if (receiverRegistered) {
            receiverRegistered = false;
            Context context = refreshLayout.getContext().getApplicationContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(feedUpdateReceiver);
        }

        DownloadService.removeListener(downloadListener);

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }

        super.onDestroyView();

        // Runs after the base teardown and detaches the inner episode adapter from the header
        // wrapper.
        if (listAdapter != null) {
            listAdapter.setInnerAdapter(null);
        }
    }

    /**
     * Does nothing once the fragment is detached; the service gets the podcast id and the update
     * action, and reports completion through the feed_updated broadcast handled below.
     */
    private void requestFeedUpdate() {
        final Activity activity = getActivity();
        if (activity == null) return;

        final Context applicationContext = activity.getApplicationContext();
        final Intent intent = new Intent(applicationContext, PodcastUpdateService.class);
        intent.putExtra("podcast_id", getPodcastId());
        intent.setAction("com.valreVel.podcast.update_feed");
        applicationContext.startService(intent);
    }

    /**
     * Only download items of type 1 (the type cancelEpisodeDownload also uses) cause a redraw, and
     * then every row of the episode adapter is redrawn.
     */
    private DownloadService.DownloadListener downloadListener = new DownloadService.DownloadListener() {
        @Override
        public void onItemAdded(DownloadService.DownloadItem info) {
            if (info.getType() == 1) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRemoved(DownloadService.DownloadItem info) {
            if (info.getType() == 1) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    // receiver to listen to feed updated event
    private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a broadcast delivered after onDestroyView has begun, when
            // refreshLayout may already be null.
            if (!receiverRegistered) return;
            final String action = intent.getAction();
            if ("com.valreVel.podcast.feed_updated".equals(action)) {
                final long podcastId = intent.getLongExtra("podcast_id", -1L);
                // Updates for other podcasts are ignored, so another feed finishing does not stop
                // this list's indicator.
                if (podcastId == getPodcastId()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };

    /**
     * Returns null when detached; otherwise the query covers only episodes of this podcast's URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Activity activity = getActivity();
        if (activity == null) return null;
        final Context context = activity.getApplicationContext();

        final Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(getPodcastId());

        final ArrayList<String> projection = new ArrayList<>(12);
        projection.add("_id");
        projection.add("Type");
        projection.add("Location");
        projection.add("PartialLocation");
        projection.add("SourceUri");
        projection.add("FullTitle");
        projection.add("Duration");
        projection.add("PublicationDate");
        projection.add("LastPlayPosition");
        projection.add("Size");
        projection.add("Synopsis");
        projection.add("Type");

        final StringBuilder selection = new StringBuilder();
        final ArrayList<String> selectionArgs = new ArrayList<>();

        // The hide-listened preference is the only filter; with it off, selection and args stay
        // null and every episode of the podcast is returned, and with it on the selection is the
        // literal clause with an empty args array.
        if (AppPrefs.getBoolean(context, getHideListenedKey(), false)) {
            selection.append("Unlistened=1");
        }

        String selectionString;
        String[] selectionArgsArray;
        if (selection.length() == 0) {
            selectionString = null;
            selectionArgsArray = null;
        } else {
            selectionString = selection.toString();
            selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        // The local name shadows the inherited sortOrder field, which together with sortReverse
        // holds the current menu choice.
        final String sortOrder = buildSortOrder(this.sortOrder, sortReverse);
        final String[] projectionArray = projection.toArray(new String[projection.size()]);

        return new CursorLoader(context, uri, projectionArray, selectionString, selectionArgsArray, sortOrder);
    }

    // "Hide listened" (when it is checked, only show unlistened items)
    @NonNull
    private String getHideListenedKey() {
        return readPref("HideListened");
    }

    @Override
    public void onItemClicked(int position, long id, String title, String description, int flags) {
        final PodcastEpisodesActivity activity = (PodcastEpisodesActivity)getActivity();
        // Taps whose flags the activity's data-use check rejects do nothing and are not logged.
        if (activity == null || !activity.checkDataUseForFlags(flags)) return;

        // Flag bit 8 (video) opens the episode in the video player; any other tap queues the single episode for
        // playback from position 0.
        if ((flags & 8) != 0) {
            activity.openVideo(NGPodcastStore.Episodes.getEpisodeUri(id));
        } else {
            queueItems(NGPodcastStore.Domain.class, new Long[] { id }, 0, false);
        }

        // Logged for both the video and the queue branch, but not for taps rejected above.
        App.logEvent(activity.getApplicationContext(), "dt_podcast_episode_play");
    }

    /**
     * Does nothing when detached; the event is logged after the download request is handed to
     * DownloadService.
     */
    public void downloadEpisode(long id) {
        final Activity activity = getActivity();
        if (activity == null) return;
        final Context context = activity.getApplicationContext();
        DownloadService.downloadEpisode(context, id, true);

        App.logEvent(context, "dt_podcast_episode_download");
    }

    public void cancelEpisodeDownload(long id) {
        DownloadService.cancelDownload(1, id);
    }

    /**
     * Deletion runs in PodcastUpdateService, reached with the delete action and the episode id;
     * nothing is done here when detached.
     */
    public void deleteEpisode(long id) {
        final Activity activity = getActivity();
        if (activity == null) return;

        final Context context = activity.getApplicationContext();
        final Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.putExtra("episode_id", id);
        intent.setAction("com.valreVel.podcast.delete_episode");
        context.startService(intent);
    }

    /**
     * Title and synopsis travel as dialog arguments, so they are still there when the dialog is
     * recreated.
     */
    public void showEpisodeDialog(long episodeId, String title, String description) {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) return;

        new EpisodeDialogFragment()
            .setTitle(title)
            .setSynopsis(description)
            .show(activity.getSupportFragmentManager(), "EpisodeDialog");
    }

    @Override
    protected int getCountPluralRes() {
        return 0;
    }

    @Override
    protected int getLayoutResId(@NonNull Context context) {
        return 2131493072;
    }

    @Override
    protected int getSortMenuResId() {
        return R.menu.episodes_sort_menu;
    }

    @Override
    protected int getLoaderId() {
        return 310444898;
    }

    /**
     * Sort code 11 has no case of its own in buildSortOrder, so the default order is
     * PublicationDate DESC.
     */
    @Override
    protected int getDefaultSort() {
        return 11;
    }

    protected int requireSortPrefKey() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.options_menu_episodes, menu);
    }

    /**
     * The check mark is read from the same per-podcast key each time the menu is prepared, so it
     * matches the current query.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final Activity activity = getActivity();
        if (activity == null) return;
        final Context context = activity.getApplicationContext();

        MenuItem item = menu.findItem(R.id.menu_hide_listened);
        if (item != null) {
            item.setChecked(AppPrefs.getBoolean(context, getHideListenedKey(), false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        if (activity == null) return super.onOptionsItemSelected(item);
        final Context context = activity.getApplicationContext();

        switch (item.getItemId()) {
            case R.id.menu_hide_listened:
            {
                // The flipped state is saved before onDataChanged runs, because onCreateLoader
                // reads the preference to build its selection.
                final boolean isChecked = !item.isChecked();
                item.setChecked(isChecked);
                AppPrefs.putBoolean(context, getHideListenedKey(), isChecked);
                onDataChanged();
                return true;
            }

            case R.id.menu_update: {
                // The menu path has no swipe gesture, so the indicator is shown by hand; the
                // feed_updated receiver hides it.
                refreshLayout.setRefreshing(true);
                requestFeedUpdate();

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Maps a sort code to an ORDER BY clause, e.g. 3 gives "Duration DESC" and any unlisted code
     * such as 11 gives "PublicationDate DESC"; reverse passes that clause through
     * ContentUtils.reverseSortOrder.
     */
    private static String buildSortOrder(int sort, boolean reverse) {
        String orderBy;
        switch (sort) {
            case 0:
                orderBy = "FullTitle COLLATE NOCASE";
                break;

            case 3:
                orderBy = "Duration DESC";
                break;

            case 12:
                orderBy = "Size DESC";
                break;

            default:
                orderBy = "PublicationDate DESC";
                break;
        }

        if (reverse) {
            return ContentUtils.reverseSortOrder(orderBy);
        }
        return orderBy;
    }

    /**
     * Reads the same keys the fragment writes, e.g. podcast 7 uses "PodcastSorting-7" with default
     * 11, and the reverse flag under reverseOrderKey for that key and sort code.
     */
    public static String getSortOrder(@NonNull Context context, long podcastId) {
        final String key = formatPodcastKey("Sorting", podcastId);
        final int sort = AppPrefs.getInt(context, key, 11);
        final boolean reverse = AppPrefs.getBoolean(context, reverseOrderKey(key, sort), false);

        return buildSortOrder(sort, reverse);
    }

    /**
     * Setters are chained and each stores a string in the arguments bundle; setupDialog reads them
     * back when the sheet is built.
     */
    public static class EpisodeDialogFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
        /**
         * Creates the bundle on first use, so the setters must be chained before show() attaches
         * the fragment.
         */
        public EpisodeDialogFragment putArgument(String key, String value) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putString(key, value);
            return this;
        }

        public EpisodeDialogFragment setTitle(String value) {
            return putArgument("Title", value);
        }

        public EpisodeDialogFragment setSynopsis(String value) {
            return putArgument("Synopsis", value);
        }

        /**
         * Returns null when no arguments were set, which setupDialog treats as a missing title or
         * synopsis.
         */
        private String getArgument(String key) {
            Bundle args = getArguments();
            return args == null ? null : args.getString(key);
        }

        /**
         * The synopsis is parsed as HTML and given LinkMovementMethod so its links respond to
         * taps; a null or empty synopsis shows the no_synopsis string.
         */
        @Override
        public void setupDialog(Dialog dialog, int style) {
            super.setupDialog(dialog, style);

            final View contentView = View.inflate(getContext(), R.layout.dialog_podcast_episode, null);

            final TextView titleView = contentView.findViewById(android.R.id.title);
            titleView.setText(getArgument("Title"));

            final TextView synopsisView = contentView.findViewById(android.R.id.message);
            synopsisView.setMovementMethod(LinkMovementMethod.getInstance());
            final String description = getArgument("Synopsis");
            if (!TextUtils.isEmpty(description)) {
                synopsisView.setText(Html.fromHtml(description));
            } else {
                synopsisView.setText(getString(R.string.no_synopsis));
            }

            dialog.setContentView(contentView);
        }
    }
}
