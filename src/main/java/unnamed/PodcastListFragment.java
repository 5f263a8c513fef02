/*
 * Shows a podcast list in one of two modes chosen by the "Subscriptions" argument. In
 * subscriptions mode the loader queries subscribed podcasts, and pull-to-refresh or the refresh
 * menu item start PodcastUpdateService; a local broadcast that the update finished stops the
 * spinner. Otherwise it browses the directory by search filter or category: the loader reads
 * directory rows, and when none are there yet or the user scrolls near the end, page requests of
 * 20 are queued on a background HandlerThread and fetched through PodcastDirectory. Failed fetches
 * come back as MSG_ERROR, which ends paging and may show an error text, and tapping a podcast
 * opens PodcastEpisodesActivity with a shared-element transition.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.cloudPlayer.PodcastEpisodesActivity;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PodcastListFragment extends BaseItemFragment implements BaseItemAdapter.ItemActionListener {
    @Override
    public boolean onItemLongClicked(int pos, long id, String title) {
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onItemClicked(int pos, long id, String title, String details, int extra) {
    }

    /**
     * Yields a cursor with the expected columns but no rows, so the list empties; onLoadFinished
     * also tests for this type to know no search or category is active and no fetch should start.
     */
    static final class EmptyCursorLoader extends OverridableCursorLoader {
        @Override
        public Object loadData() {
            return loadCursor();
        }

        private String[] columns = null;

        public EmptyCursorLoader(Context context, String[] columns) {
            super(context);
            this.columns = columns;
        }

        @Override
        public Cursor loadCursor() {
            // Initial capacity 0 and no rows are ever added.
            return new MatrixCursor(columns, 0);
        }
    }

    /**
     * Set only in directory mode without full or podcast access, where it wraps the real adapter
     * with header rows; null otherwise.
     */
    private HeaderAdapter adapter2 = null;

    public PodcastListFragment() {
        setListType(0);
    }

    /**
     * Only this factory switches subscriptions mode on; a fragment built with the constructor
     * alone stays in directory mode.
     */
    public static PodcastListFragment newInstance() {
        PodcastListFragment fragment = new PodcastListFragment();
        fragment.setSubscriptionsMode();
        return fragment;
    }

    private void setSubscriptionsMode() {
        putBooleanArg("Subscriptions", true);
    }

    private boolean isSubscriptionsMode() {
        return getBooleanArgOrDefault("Subscriptions", false);
    }

    public void setCategoryId(long id) {
        putLongArg("CategoryId", id);
    }

    private long getCategoryId() {
        // -1 means "no category" and is the value both onCreateLoader and handleFragmentMessage
        // test for.
        return getLongArgOrDefault("CategoryId", -1);
    }

    @Override
    protected String readPref(String id) {
        return null;
    }

    @Override
    protected int getSortMenuResId() {
        return 0;
    }

    @Override
    protected int getLayoutResId(Context context) {
        // Subscriptions mode picks one of two fixed layouts depending on shouldShowUpsell;
        // directory mode keeps the base layout.
        if (isSubscriptionsMode())
            return shouldShowUpsell(context) ? 2131493073 : 2131493072;
        return super.getLayoutResId(context);
    }

    @Override
    protected Uri getContentUri() {
        return NGPodcastStore.SearchHistory.getSearchHistoryUri();
    }

    @Override
    protected BaseItemAdapter createAdapter(Context context) {
        return new PodcastListAdapter(context, this, isSubscriptionsMode());
    }

    @Override
    protected void setupAdapter(Context context) {
        // Subscriptions mode and users with full or podcast access get the plain base setup with
        // no header rows.
        if (isSubscriptionsMode() || PremiumUtils.hasFullAccess(context) || PremiumUtils.hasPodcastAccess(context)) {
            super.setupAdapter(context);
            return;
        }
        adapter2 = new HeaderAdapter(context, context.getString(R.string.header_local_shows));
        // The header wrapper is configured with a start position, an interval, a minimum item
        // count and a cap on inserts.
        adapter2.setStartPosition(1);
        adapter2.setInterval(15);
        adapter2.setMinimumItems(5);
        adapter2.setMaximumInserts(3);
        // The field adapter still holds the PodcastListAdapter, which setLoadingState and
        // loadNextPage cast, while the RecyclerView gets the wrapper.
        adapter = createAdapter(context);
        adapter2.setInnerAdapter(adapter);
        recyclerView.setAdapter(adapter2);
    }

    private HandlerThread handlerThread = null;
    private Handler handler2 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only directory mode needs the page-fetching thread; the null check stops a second thread
        // from starting.
        if (!isSubscriptionsMode() && handlerThread == null) {
            handlerThread = new HandlerThread("PodcastListFragment");
            handlerThread.start();
            // The handler runs on the new thread's looper and dispatches through messageCallback.
            handler2 = new Handler(handlerThread.getLooper(), messageCallback);
        }
    }

    private SwipeRefreshLayout refreshLayout = null;
    private boolean receiverRegistered = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isSubscriptionsMode()) {
            // The application context is used so onDestroyView can unregister through the same
            // LocalBroadcastManager instance.
            Context localContext = view.getContext().getApplicationContext();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valreVel.podcast.subscribed_podcasts_updated");
            LocalBroadcastManager.getInstance(localContext).registerReceiver(updateReceiver, filter);
            // This flag guards the unregister in onDestroyView and makes the receiver ignore
            // broadcasts that arrive afterwards.
            receiverRegistered = true;

            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.podcasts_swipe);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestUpdate();
                }
            });
        } else {
            progressView = view.findViewById(android.R.id.progress);

            // The listener is built with a threshold of 5 and asks for more only while canLoadMore
            // is set, which onLoadFinished and MSG_ERROR toggle.
            scrollListener = new EndlessScrollListener(5) {
                @Override
                public void onLoadMore() {
                    if (canLoadMore)
                        loadNextPage();
                }
            };
            
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering must come before refreshLayout is cleared, because its context is used to
        // reach the broadcast manager.
        if (receiverRegistered) {
            receiverRegistered = false;
            Context localContext = refreshLayout.getContext().getApplicationContext();
            LocalBroadcastManager.getInstance(localContext).unregisterReceiver(updateReceiver);
        }

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }

        super.onDestroyView();

        // The header wrapper drops its inner adapter only after the base class has torn down the
        // view.
        if (adapter2 != null)
            adapter2.setInnerAdapter(null);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any queued page requests; the thread and handler are rebuilt
        // only by a later onCreate.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler2 = null;
        }
        lastLoader = null;
        super.onDestroy();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores a broadcast delivered after the fragment has unregistered.
            if (!receiverRegistered)
                return;
            if ("com.valreVel.podcast.subscribed_podcasts_updated".equals(intent.getAction()))
                refreshLayout.setRefreshing(false);
        }
    };

    /**
     * Fire-and-forget: the spinner stays on until the service's "subscribed_podcasts_updated"
     * broadcast reaches updateReceiver.
     */
    private void requestUpdate() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        Context localContext = activity.getApplicationContext();
        Intent serviceIntent = new Intent(localContext, PodcastUpdateService.class);
        serviceIntent.setAction("com.valreVel.podcast.update_subscribed_podcasts");
        localContext.startService(serviceIntent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle args) {
        Activity activity = getActivity();
        if (activity == null)
            return null;
        Context localContext = activity.getApplicationContext();

        // Base columns shared by every mode; subscriptions mode appends three count columns below.
        ArrayList<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("FullTitle");
        columns.add("Author");
        columns.add("ArtworkPath");
        columns.add("SubscriptionCount");
        columns.add("Description");

        StringBuilder where = new StringBuilder();

        ArrayList<String> params = new ArrayList<>();

        Uri uri = NGPodcastStore.Directory.getDirectoryUri();

        String order = null;

        long categoryId = getCategoryId();

        // Precedence: a non-empty filter wins over a category; with neither, directory mode gets
        // an empty loader and subscriptions mode queries the subscribed podcasts.
        if (!TextUtils.isEmpty(filter)) {
            where.append("SearchTerms=?");
            params.add(filter);
        } else if (categoryId != -1) {
            where.append("CategoryId=?");
            params.add(String.valueOf(categoryId));
        } else if (!isSubscriptionsMode())
            return new EmptyCursorLoader(localContext, columns.toArray(new String[columns.size()]));
        else {
            // Subscribed rows carry episode counts and are sorted by title ignoring case.
            columns.add("NewCount");
            columns.add("EpisodeCount");
            columns.add("UnlistenedCount");

            uri = NGPodcastStore.Podcasts.getSubscribedPodcastsUri();
            order = "FullTitle COLLATE NOCASE";
        }

        String selection = where.toString();
        String[] values = null;

        // With no where clause both the selection and its arguments are passed as null.
        if (selection.length() == 0)
            selection = null;
        else
            values = params.toArray(new String[params.size()]);

        return new OverridableCursorLoader(localContext, uri, columns.toArray(new String[columns.size()]), selection, values,
                                 order);
    }

    private boolean canLoadMore = true;
    private EndlessScrollListener scrollListener = null;
    private View progressView = null;
    private Loader<Cursor> lastLoader = null;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newData) {
        // itemCount is read before the base class handles the new cursor so the two counts can be
        // compared afterwards.
        int prevCount = itemCount;

        super.onLoadFinished(loader, newData);

        // A repeat delivery from the same loader with an unchanged row count is ignored, so a
        // reload with no new rows does not request pages again.
        if (isSubscriptionsMode() || loader == lastLoader && prevCount == itemCount)
            return;

        boolean isEmpty = loader instanceof EmptyCursorLoader;

        // The spinner shows only while a real search or category query still has no rows; the
        // empty view is hidden until MSG_ERROR shows it.
        progressView.setVisibility(itemCount == 0 && !isEmpty ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(View.GONE);

        // No rows yet: paging stops and the footer hides, and for a real query the first page
        // (start 0, count 20) is fetched.
        if (itemCount == 0) {
            canLoadMore = false;
            setLoadingState(false, false);

            // schedule the search...
            if (!isEmpty)
                requestPage(0, 20);
        } else if (itemCount >= 20) {
            // A full page of 20 or more rows means more may exist, so the loading footer shows and
            // the scroll listener is re-armed; 1 to 19 rows change nothing here.
            setLoadingState(true, false);
            canLoadMore = true;
            scrollListener.resetLoading();
        }

        lastLoader = loader;
    }

    public void openPodcast(long itemId, String title, String artwork, String description, int followState,
                            View heroImage) {
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null)
            return;

        // Shared elements are the tapped artwork as "appbar_image", the player view when the
        // bottom sheet is visible, and the navigation bar background when present.
        ArrayList<androidx.core.util.Pair<View, String>> shared = new ArrayList<>();
        shared.add(androidx.core.util.Pair.create(heroImage, "appbar_image"));
        boolean playerVisible = activity.isBottomSheetVisible();
        if (playerVisible) {
            View playerView = activity.findViewById(R.id.player);
            if (playerView != null)
                shared.add(androidx.core.util.Pair.create(playerView, ViewCompat.getTransitionName(playerView)));
        }

        View navigationBackground = activity.findViewById(android.R.id.navigationBarBackground);
        if (navigationBackground != null)
            shared.add(androidx.core.util.Pair.create(navigationBackground, "android:navigation:background"));

        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                            shared.toArray(new androidx.core.util.Pair[shared.size()]));

        Intent podcastIntent = new Intent(activity.getApplicationContext(), PodcastEpisodesActivity.class);
        podcastIntent.putExtra("PodcastArtworkUri", artwork);
        podcastIntent.putExtra("PodcastId", itemId);
        podcastIntent.putExtra("PodcastTitle", title);
        podcastIntent.putExtra("PlayerVisible", playerVisible);
        // When bit 0x1000 of followState is set, the episodes screen is told the podcast is
        // subscribed and gets no description; otherwise the description is passed.
        if ((followState & 0x1000) != 0)
            podcastIntent.putExtra("PodcastSubscribed", true);
        else
            podcastIntent.putExtra("PodcastDescription", description);
        ActivityCompat.startActivity(activity, podcastIntent,
                                            transitionActivityOptions.toBundle());
    }

    @Override
    public void onItemButtonClicked(long id, String text, View button, int pos) {
        // The hosting activity must be a SubscribeActivity here, while openPodcast casts it to
        // BasePlayerActivity.
        SubscribeActivity activity = (SubscribeActivity) getActivity();
        if (activity == null)
            return;
        activity.showPodcastMenu(id, text, pos);
    }

    private void setLoadingState(boolean loadingVisible, boolean endVisible) {
        // The cast holds because createAdapter always builds a PodcastListAdapter.
        PodcastListAdapter podcastAdapter = (PodcastListAdapter) adapter;
        podcastAdapter.setLoadingFooter(loadingVisible, endVisible);
    }

    private void loadNextPage() {
        PodcastListAdapter podcastAdapter = (PodcastListAdapter) adapter;
        // The next page starts at the count getCountWithFooter(true) reports and asks for 20 more.
        requestPage(podcastAdapter.getCountWithFooter(true), 20);
    }

    private static final int MSG_NEXT_PAGE = 43423;
    private static final int MSG_ERROR = 43424;

    private void requestPage(int start, int count) {
        // Clears a queued page request on handler2 and a queued error on handler, so only the
        // newest request runs and an old error cannot end paging.
        handler2.removeMessages(MSG_NEXT_PAGE);
        handler.removeMessages(MSG_ERROR);
        Message message = handler2.obtainMessage(MSG_NEXT_PAGE);
        // A weak reference keeps a queued message from holding the fragment in memory.
        message.obj = new Pair<>(new WeakReference<>(this), null);
        message.arg1 = start;
        message.arg2 = count;
        handler2.sendMessage(message);
    }

    @Override
    protected boolean handleFragmentMessage(Message message) {
        Activity activity = getActivity();
        // Without an activity there is no context for fetching or strings, so the base class
        // handles the message.
        if (activity == null)
            return super.handleFragmentMessage(message);
        Context localContext = activity.getApplicationContext();

        switch (message.what) {
            case MSG_NEXT_PAGE:
                int res = 0;
                String error = null;
                long categoryId = getCategoryId();
                // A search returning 0 gets a "search failed" text naming the filter; a category
                // fetch or a request with neither filter nor category leaves the error null.
                if (!TextUtils.isEmpty(filter)) {
                    res =
                            PodcastDirectory.searchPodcasts(localContext, filter, message.arg1, message.arg2);
                    if (res == 0)
                        error = localContext.getString(R.string.search_error_despair, filter);
                } else if (categoryId != -1)
                    res = PodcastDirectory.fetchCategoryRemaining(localContext, (int) categoryId, message.arg1,
                                                                  message.arg2);
                // res <= 0 is a failure and a negative res means offline, which replaces any
                // search text; the error is posted 500 ms later and only if no newer page request
                // is queued.
                handler.removeMessages(MSG_ERROR);
                if (res <= 0) {
                    if (res < 0)
                        error = localContext.getString(R.string.toast_error_offline);
                    if (!handler2.hasMessages(MSG_NEXT_PAGE))
                        postMessage(MSG_ERROR, error, 500);
                }
                break;
            case MSG_ERROR:
                // An error ends paging and shows the end footer; its text replaces the spinner
                // only when the list is empty and a message exists.
                canLoadMore = false;
                setLoadingState(false, true);
                if (itemCount == 0 && message.obj != null) {
                    emptyView.setText((String) message.obj);
                    emptyView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
                break;
            default:
                return super.handleFragmentMessage(message);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isSubscriptionsMode())
            inflater.inflate(R.menu.podcast_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; everything else goes to the base class.
        if (item.getItemId() != R.id.menu_refresh)
            return super.onOptionsItemSelected(item);
        // refreshLayout is set only in subscriptions mode, the only mode that inflates this menu.
        refreshLayout.setRefreshing(true);
        requestUpdate();
        return true;
    }

    @Override
    protected int getLoaderId() {
        return 947979362;
    }

    @Override
    protected int getCountPluralRes() {
        return 0;
    }

    @Override
    protected boolean isEmptyStateVisible() {
        return false;
    }
}
