/*
 * Shared base for the app's list screens. It keeps a text filter and a sort order, each change of
 * which is reported through onDataChanged. It restores them across recreation and loads the sort
 * from preferences under a key that subclasses supply through readPref. Messages reach the
 * fragment through a per-instance Handler with one static callback that holds only weak
 * references. It also builds play queues from item ids for the hosting player activity. It shows a
 * collapsible upsell banner if the layout has one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.R;
import com.valreVel.providers.NGMediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class BaseFragment extends Fragment {
    /**
     * One callback object serves every instance. It finds the target fragment from msg.obj, which
     * postMessage sets to a Pair of a weak fragment reference and the payload, or which may be a
     * bare weak reference. It hands the message on with only the payload left in msg.obj.
     */
    protected static Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // The target fragment is held through a WeakReference; if it
            // has already been collected the message is dropped.
            WeakReference<BaseFragment> weakfrag;
            if (msg.obj instanceof Pair) {
                //noinspection unchecked
                Pair<WeakReference<BaseFragment>, Object> pair =
                        (Pair<WeakReference<BaseFragment>, Object>) msg.obj;
                // Unwrap so that handleFragmentMessage sees the caller's object in msg.obj, not
                // the routing pair.
                weakfrag = pair.first;
                msg.obj = pair.second;
            } else {
                //noinspection unchecked
                weakfrag = (WeakReference<BaseFragment>) msg.obj;
                msg.obj = null;
            }

            // An exception thrown by a subclass handler is logged and reported as unhandled, so it
            // does not escape the Handler.
            BaseFragment fragment = weakfrag.get();
            if (fragment != null) {
                try {
                    return fragment.handleFragmentMessage(msg);
                } catch (Exception e) {
                    Log.e("BaseFragment",
                            "handleMessage error for what=" + msg.what, e);
                    return false;
                }
            }
            return false;
        }
    };

    /**
     * Created with the instance, so it delivers on the Looper of the thread that constructed the
     * fragment.
     */
    protected Handler handler = new Handler(messageCallback);

    /**
     * Subclasses override this to act on messages sent through sendMessage and its variants;
     * returning false marks the message as not handled.
     */
    protected boolean handleFragmentMessage(Message msg) {
        return false;
    }

    public boolean isFilterable() {
        return true;
    }

    /**
     * Whether the screen is an ordinary one that the activity's back button and toolbar close; a
     * list screen always is.
     */
    public boolean canClose() {
        return true;
    }

    protected void onDataChanged() {
    }

    /**
     * An empty string is treated the same as null, so clearing the search box and having no filter
     * are one state. onDataChanged runs only when the value really differs. For example, going
     * from null to "" changes nothing, while going from "ab" to "abc" reloads.
     */
    public boolean setFilter(String filterStr) {
        if (TextUtils.isEmpty(filterStr)) {
            filterStr = null;
        }
        // The reference test catches the both-null case cheaply, and the equals test then compares
        // content; a null filter against a non-null one counts as a change.
        if (filter != filterStr && (filterStr == null || !filterStr.equals(filter))) {
            filter = filterStr;
            onDataChanged();
        }
        return true;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * The filter is written only when set, so onCreate can tell "no filter" apart from a saved
     * value by checking containsKey.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (filter != null) {
            bundle.putString("Filter", filter);
        }
        bundle.putInt("Sorting", sortOrder);
        bundle.putBoolean("SortReverseOrder", sortReverse);
    }

    /**
     * Restores the state saved by onSaveInstanceState. A sortable fragment later has its sort
     * overwritten from preferences in onActivityCreated.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            if (savedState.containsKey("Filter")) {
                filter = savedState.getString("Filter", null);
            }
            // These fields are assigned directly rather than through setSort, so restoring does
            // not fire onDataChanged.
            sortOrder = savedState.getInt("Sorting");
            sortReverse = savedState.getBoolean("SortReverseOrder");
        }
    }

    /**
     * The put*Arg helpers create the arguments Bundle on first use and return this so calls can be
     * chained.
     */
    public BaseFragment putBooleanArg(String key, boolean value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean(key, value);
        return this;
    }

    /**
     * containsKey is checked so that a missing key yields the caller's default rather than
     * Bundle's false.
     */
    public boolean getBooleanArgOrDefault(String key, boolean dfl) {
        Bundle args = getArguments();
        if (args != null && args.containsKey(key)) {
            return args.getBoolean(key);
        }
        return dfl;
    }

    public BaseFragment putStringArg(String key, String value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(key, value);
        return this;
    }

    public String getStringArg(String key) {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(key);
        }
        return null;
    }


    public BaseFragment putLongArg(String key, long value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putLong(key, value);
        return this;
    }

    /**
     * Returns a boxed value so that a missing key comes back as null rather than 0.
     */
    public Long getLongArg(String key) {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(key)) {
                return args.getLong(key);
            }
        }
        return null;
    }

    public long getLongArgOrDefault(String key, long dfl) {
        Bundle args = getArguments();
        if (args != null) {
            return args.getLong(key, dfl);
        }
        return dfl;
    }

    /**
     * The payload is wrapped with a weak reference to this fragment so that a queued or delayed
     * message does not keep a destroyed fragment alive. A delay of zero or less sends at once.
     */
    protected void postMessage(int msgType, Object o, int delay) {
        Message msg = handler.obtainMessage(msgType);
        msg.obj = new Pair<WeakReference<BaseFragment>,
                Object>(new WeakReference<BaseFragment>(this), o);
        if (delay > 0) {
            handler.sendMessageDelayed(msg, delay);
        } else {
            handler.sendMessage(msg);
        }
    }


    public void sendMessage(int what, Object o) {
        postMessage(what, o, 0);
    }

    public void sendEmptyMessage(int what) {
        postMessage(what, null, 0);
    }

    protected void sendEmptyMessageDelayed(int what, int delayMs) {
        postMessage(what, null, delayMs);
    }


    /**
     * Hands the chosen menu item id back to the target fragment as the resultCode of
     * onActivityResult, using the target request code. BaseFragment.onActivityResult then turns
     * that id into a sort code.
     */
    public static class SortDialog extends AlertDialogFragment {

        @Override
        protected void onItemSelected(int itemId) {
            getTargetFragment().onActivityResult(
                    getTargetRequestCode(), itemId, null);
        }
    }


    /**
     * Menu resource listing the sort choices. Zero means none, and choosing "sort by" then throws
     * in onOptionsItemSelected.
     */
    protected int getSortMenuResId() {
        return 0;
    }


    /**
     * Queues the ids in the media-store domain. Only a shuffled start of two or more tracks also
     * shows a count message on the player activity.
     */
    protected void playItems(Long[] ids, int startPosition,
                             boolean shuffle) {
        queueItems(NGMediaStore.Domain.class, ids, startPosition, shuffle);
        if (shuffle && ids != null && ids.length > 1) {
            BasePlayerActivity prefActivity = (BasePlayerActivity) getActivity();
            prefActivity.showCountMessage(R.plurals.PlayingCountNumTracks,
                    ids.length, false);
        }
    }

    /**
     * Does nothing for a null or empty array. Otherwise it copies the ids into a List<Object>, the
     * element type startPlayQueue takes.
     */
    protected void queueItems(Class domain, Long[] ids,
                              int startPos, boolean shuffle) {
        if (ids == null || ids.length == 0) {
            return;
        }
        ArrayList<Object> itemList = new ArrayList<Object>(ids.length);
        for (Object id: ids) {
            itemList.add(id);
        }
        startPlayQueue(domain, itemList, startPos, shuffle);
    }

    /**
     * Builds an ArrayPlayQueue from the items and installs it on the hosting player activity,
     * which must be a BasePlayerActivity.
     */
    protected void startPlayQueue(Class domain,
                                  List<Object> itemList, int startPos,
                                  boolean shuffle) {
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        BasePlayerActivity prefActivity = (BasePlayerActivity) getActivity();
        // When shuffling, the start position is random in [0, size-1]; for size 3 it is 0, 1 or 2.
        // A size of 1 keeps the caller's position.
        startPos = (shuffle && itemList.size() > 1) ?
                new Random().nextInt(itemList.size()) : startPos;
        ArrayPlayQueue paq = new ArrayPlayQueue(itemList,
                startPos, domain);
        if (shuffle) {
            paq.setShuffleEnabled(true);
        }
        // The queue gets shuffle turned on after it is built, so the random start position above
        // picks the first track played.
        prefActivity.setPlayQueue(paq, true);
    }


    /**
     * Passes the item to the player activity's option menu; it returns quietly when the fragment
     * is no longer attached.
     */
    protected void openMedia(Uri mediaUri, long id, String title,
                             View animationView, int flags) {
        BasePlayerActivity prefActivity =
                (BasePlayerActivity) getActivity();
        if (prefActivity == null) {
            return;
        }
        prefActivity.showOptionMenu(mediaUri, id, title, flags);
    }

    //----------------------------------------------------------------------------------------------
    // Sort Handling

    protected int sortOrder = 0;
    /**
     * Numeric sort codes; 0 to 13 are mapped to sort menu items in updateSortMenu and
     * sortFromMenuId.
     */
    protected boolean sortReverse = false;
    /**
     * Current filter text, never empty: setFilter turns "" into null.
     */
    protected String filter = null;


    /**
     * Pair of sort code and reverse flag as read from preferences by loadSortState.
     */
    static class SortState {
        public int order;
        public boolean reverse;

        private SortState() {
        }
    }

    /**
     * Returns null by default. A null result for the "Sorting" key marks the fragment as
     * unsortable, which hides the sort menu items.
     */
    protected String readPref(final String iKey) {
        return null;
    }

    private String getSortPrefKey() {
        return readPref("Sorting");
    }

    /**
     * Used by the preference read and write paths, which cannot work without a key.
     */
    private String requireSortPrefKey() {
        String prefKey = getSortPrefKey();
        if (prefKey == null) {
            throw new UnsupportedOperationException(
                    "subclass must provide prefName");
        }
        return prefKey;
    }

    /**
     * Each sort code stores its own reverse flag. For example, key "K" and sort 9 give
     * "K-ReverseOrder-9", so switching sorts brings back the direction last used for that sort.
     */
    protected static String reverseOrderKey(String prefKey, int sort) {
        return prefKey + "-ReverseOrder-" + sort;
    }

    /**
     * Updates both fields and reloads only when either differs from the current state.
     */
    public void setSort(final int sort, boolean reverse) {
        if (sortOrder != sort || sortReverse != reverse) {
            sortReverse = reverse;
            sortOrder = sort;
            onDataChanged();
        }
    }

    protected int getDefaultSort() {
        return 0;
    }

    /**
     * Reads the sort code, falling back to getDefaultSort, and then the reverse flag stored for
     * that code, falling back to false.
     */
    private SortState loadSortState(final Context context) {
        String prefKey = requireSortPrefKey();
        SortState sortState = new SortState();
        sortState.order = AppPrefs.getInt(context, prefKey, getDefaultSort());
        sortState.reverse = AppPrefs.getBoolean(
                context, reverseOrderKey(prefKey, sortState.order), false);
        return sortState;
    }

    /**
     * A null sort writes nothing. The reverse flag is written only with a sort code, because its
     * key depends on the code.
     */
    private SortState saveSortState(final Context context, Integer sort,
                                       Boolean sortReverse) {
        String prefKey = requireSortPrefKey();
        if (sort != null) {
            AppPrefs.putInt(context, prefKey, sort);
        }
        if (sort != null && sortReverse != null) {
            AppPrefs.putBoolean(context, reverseOrderKey(prefKey, sort),
                    sortReverse);
        }
        // Reads back what is now stored and applies it, so a null reverse flag picks up the
        // direction already saved for the new sort. The returned state is the stored one after
        // writing.
        final SortState oldSort = loadSortState(context);
        setSort(oldSort.order, oldSort.reverse);
        return oldSort;
    }

    /**
     * Checks the menu entry for the stored sort so the dialog shows the current choice. This table
     * is the inverse of sortFromMenuId; the two must be kept in step when a sort is added.
     */
    protected void updateSortMenu(Menu menu) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();

        LongSparseArray<Integer> menuIds = new LongSparseArray<>();
        menuIds.put(9L, R.id.sort_album);
        menuIds.put(10L, R.id.sort_year);
        menuIds.put(0L, R.id.sort_artist);
        menuIds.put(1L, R.id.sort_album_artist);
        menuIds.put(2L, R.id.sort_artist_album);
        menuIds.put(3L, R.id.sort_composer);
        menuIds.put(4L, R.id.sort_date_added);
        menuIds.put(5L, R.id.sort_genre);
        menuIds.put(6L, R.id.sort_title);
        menuIds.put(7L, R.id.sort_play_count);
        menuIds.put(8L, R.id.sort_last_played);
        menuIds.put(11L, R.id.sort_date_modified);
        menuIds.put(12L, R.id.sort_track);
        menuIds.put(13L, R.id.sort_genius);

        SortState sortState = loadSortState(context);
        // LongSparseArray.get returns null for a code with no entry; such a code is logged, and no
        // item is checked.
        Integer menuId = menuIds.get(sortState.order);
        if (menuId == null) {
            Log.e("BaseFragment", "unknown sort value: " + sortState.order);
        } else {
            MenuItem menuItem = menu.findItem(menuId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }

    /**
     * An unknown menu id falls back to 0, the artist sort. A list with sort codes of its own
     * (SongsFragment) maps its menu ids itself.
     */
    protected int sortFromMenuId(int menuId) {
        switch (menuId) {
            case R.id.sort_album:
                return 9;
            case R.id.sort_year:
                return 10;
            case R.id.sort_artist:
                return 0;
            case R.id.sort_album_artist:
                return 1;
            case R.id.sort_artist_album:
                return 2;
            case R.id.sort_composer:
                return 3;
            case R.id.sort_date_added:
                return 4;
            case R.id.sort_genre:
                return 5;
            case R.id.sort_title:
                return 6;
            case R.id.sort_track:
                return 12;
            case R.id.sort_play_count:
                return 7;
            case R.id.sort_last_played:
                return 8;
            case R.id.sort_date_modified:
                return 11;
            case R.id.sort_genius:
                return 13;
            default:
                return 0;
        }
    }

    /**
     * Only the sort dialog's request code is handled here; the dialog's resultCode carries the
     * chosen menu item id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        // Passing null for reverse keeps the direction stored for the newly chosen sort.
        if (requestCode == 880898865) {
            saveSortState(context, sortFromMenuId(resultCode),
                    null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the sort and reverse items only when readPref supplies a sort key. The reverse check
     * mark reflects the stored flag for the stored sort.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        String sortPrefKey = this.getSortPrefKey();
        boolean isSortable = (sortPrefKey != null);
        MenuItem menuItem = menu.findItem(R.id.sortby);
        if (menuItem != null) {
            menuItem.setVisible(isSortable);
        }
        menuItem = menu.findItem(R.id.reverse_order);
        if (menuItem != null) {
            menuItem.setVisible(isSortable);
            if (isSortable) {
                final SortState sortState = loadSortState(context);
                menuItem.setChecked(sortState.reverse);
            }
        }
    }

    /**
     * Handles the reverse toggle and the sort dialog; any other item goes to the superclass. It
     * returns true when this method handled the item.
     */
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }
        final Context context = activity.getApplicationContext();

        int id = item.getItemId();
        if (id == R.id.reverse_order) {
            SortState oldSort = loadSortState(context);
            // The new reverse flag is the opposite of the item's current check state; it is saved
            // for the current sort code only.
            oldSort.reverse = !item.isChecked();
            item.setChecked(oldSort.reverse);
            saveSortState(context, oldSort.order, oldSort.reverse);
        } else if (id == R.id.sortby) {
            final int sortMenuResId = getSortMenuResId();
            if (sortMenuResId == 0) {
                throw new IllegalStateException("sortMenuResId = 0");
            }
            // A PopupMenu with no anchor is used only as a Menu to inflate the sort resource into;
            // it is never shown.
            Menu systemPopup = new PopupMenu(context, null /* anchor */).getMenu();
            MenuInflater menuInflater = new MenuInflater(context);
            menuInflater.inflate(sortMenuResId, systemPopup);
            updateSortMenu(systemPopup);
            // The target fragment and request code route the user's choice back through SortDialog
            // to onActivityResult.
            SortDialog sortDialog = new SortDialog();
            sortDialog.setTitleId(R.string.Sort_by_MenuItem)
                .setItemsFromMenu(systemPopup)
                .setTargetFragment(this, 880898865);
            sortDialog.show(activity.getSupportFragmentManager(), "SortByDialog");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Preference values win over the saved instance state for sortable fragments. This runs after
     * onCreate and assigns the fields directly, without calling onDataChanged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getActivity().getApplicationContext();
        String sortPrefKey = this.getSortPrefKey();
        if (sortPrefKey != null) {
            SortState loadedSort = loadSortState(context);
            this.sortOrder = loadedSort.order;
            this.sortReverse = loadedSort.reverse;
        }
    }

    /**
     * True only on the classic build, for a user without the pass for whom a trial offer applies,
     * once 28 days (2,419,200,000 ms) have passed since the last dismissal.
     */
    protected static boolean shouldShowUpsell(final Context context) {
        boolean result = false;

        if (App.isClassicBuild &&
                !PremiumUtils.hasTwistPass(context) &&
                PremiumUtils.shouldShowTrialOffer(context)) {
            long now = System.currentTimeMillis();
            // The fixed default is used when no dismissal has been stored.
            long lastDismissed = AppPrefs.getLong(context,
                    "UpsellDismissed", 1517875200000L);
            // shown again 28 days after the last dismissal
            result = ((now - lastDismissed) >
                    (1000L * 60L * 60L * 24L * 28));
        }

        return result;
    }


    /**
     * Wires the optional upsell banner. Both of its buttons share one listener that stores the
     * dismissal time, collapses and fades the banner over 300 ms, then removes it.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View upsellView = view.findViewById(R.id.upsell);
        if (upsellView != null) {
            // On the dark theme the banner gets its own background color.
            if (SettingsUtils.isDarkTheme(upsellView.getContext())) {
                upsellView.setBackgroundColor(Color.parseColor("#10ffffff"));
            }
            final View.OnClickListener upsellDismiss = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // update last dismissed time in prefs
                    AppPrefs.putLong(v.getContext(), "UpsellDismissed",
                            System.currentTimeMillis());
                    // The billing flow is started afterwards only when the clicked view has the id
                    // upsell_cancel.
                    boolean openBrowser = (v.getId() == R.id.upsell_cancel);

                    // collapse and fade away the view
                    final int origHeight = upsellView.getHeight();
                    Animation anim = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime,
                                                           Transformation t) {
                            // Height and alpha shrink linearly together. For example, with an
                            // original height of 200 at interpolated time 0.25, delta is 50, so
                            // the height is 150 and alpha is 0.75.
                            int delta = (int)((float)origHeight * interpolatedTime);
                            TextMeasure.setHeight(upsellView, origHeight - delta);
                            upsellView.setAlpha(1.0f - interpolatedTime);
                        }
                    };
                    anim.setDuration(300);
                    anim.setInterpolator(new LinearInterpolator());
                    final boolean openBrowserFinal = openBrowser;
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // Removal waits for the end of the animation so the collapse is
                            // visible. The activity is checked again because the fragment may
                            // detach during the 300 ms.
                            ViewGroup parent = (ViewGroup)upsellView.getParent();
                            parent.removeView(upsellView);
                            if (openBrowserFinal) {
                                BaseActivity activity = (BaseActivity)getActivity();
                                if (activity != null) {
                                    activity.launchBillingFlow(PremiumUtils.TWISTPASS_SKUS[0],
                                            "subs");
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });
                    upsellView.startAnimation(anim);
                }
            };
            // Either button may be absent from the layout, so each listener is set only if its
            // view is found.
            View cancelView = upsellView.findViewById(R.id.upsell_cancel);
            View subscribeView = upsellView.findViewById(R.id.upsell_open_browser);
            if (cancelView != null) {
                cancelView.setOnClickListener(upsellDismiss);
            }
            if (subscribeView != null) {
                subscribeView.setOnClickListener(upsellDismiss);
            }
        }
    }
}
