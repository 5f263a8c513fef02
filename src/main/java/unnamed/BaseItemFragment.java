/*
 * Shows a media collection from a cursor loader in a RecyclerView laid out as a list or a grid,
 * with a floating button that slides out while the user scrolls and slides back when scrolling
 * stops at the top. Subclasses supply the adapter, content URI, loader id and plural title
 * resource. onResume starts the loader, and onLoadFinished hands each cursor to the adapter,
 * switches the empty text and floating button, and can add the item count to the activity title. A
 * long click or a menu item starts a support action mode whose callbacks put the adapter into
 * selection mode and send delete, select-all and media commands to the hosting player activity.
 * The list-or-grid choice must be settled before onViewCreated runs.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.FastScroller;

public abstract class BaseItemFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Non-null only while the selection action mode is active: set in onCreateActionMode and
     * cleared in onDestroyActionMode. While it is set, onItemLongClicked refuses to start a second
     * mode.
     */
    private ActionMode actionMode;
    protected RecyclerView recyclerView = null;
    protected BaseItemAdapter adapter = null;
    protected TextView emptyView = null;
    protected View fabView = null;
    /**
     * Each animator is nulled when it ends or is cancelled, and a new slide only starts while the
     * matching field is null. Starting a slide in one direction cancels the slide in the other, so
     * at most one of the two runs at a time.
     */
    private ObjectAnimator slideOutAnimator = null;
    private ObjectAnimator slideInAnimator = null;
    /**
     * Saved under "ShowCountInTitle" in onSaveInstanceState and read back in onCreate; when true,
     * onLoadFinished appends the count to the activity title.
     */
    private boolean showCountInTitle = false;
    /**
     * Count from the last cursor. onLoadFinished compares it with the new count to detect the
     * change from some items to none and from none to some. While it is zero, the scroll listener
     * leaves the button alone.
     */
    protected int itemCount = 0;
    /**
     * -1 means unset, 0 asks for a linear list and 1 for a grid. The subclass type is checked
     * first, so this value only decides for classes that are neither ItemListFragment nor
     * BaseFilterFragment.
     */
    private int listType = -1;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // With no items, the hidden state that onLoadFinished gave the button is kept; scroll
            // events do not bring it back.
            if (BaseItemFragment.this.itemCount == 0) {
                return;
            }
            // State 0 is idle: the button slides back only if scrolling stopped at the very top
            // (offset 0), and stays hidden anywhere lower. State 1 is dragging: starting a drag
            // slides the button out.
            if (newState == 0) {
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    BaseItemFragment.this.showFabAnimated();
                }
            } else if (newState == 1) {
                BaseItemFragment.this.animateFab(true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any scroll that leaves the top, fling or programmatic, hides the button at once
            // without animation. animateFab does nothing if the button is already gone or a
            // slide-out is already running.
            int offset = recyclerView.computeVerticalScrollOffset();
            if (offset > 0) {
                BaseItemFragment.this.animateFab(false);
            }
        }
    };

    /**
     * Called from setupAdapter each time the view is created, so every new view gets a new
     * adapter.
     */
    protected abstract BaseItemAdapter createAdapter(Context context);

    /**
     * The same URI is used for playback from the button, for media commands and deletes in the
     * action mode, and for openMedia on item clicks.
     */
    protected abstract Uri getContentUri();

    /**
     * The quantity string is looked up for the selection size and formatted with that size as its
     * single integer argument to build the action mode title.
     */
    protected abstract int getCountPluralRes();

    /**
     * Used for initLoader in onResume and for restartLoader in onDataChanged, so it must return
     * the same id every time it is called.
     */
    protected abstract int getLoaderId();

    public BaseItemFragment() {
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected below are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public void setListType(int listType) {
        // Only one assignment is allowed; a second call throws, even if it passes the same value.
        if (this.listType != -1) {
            throw new IllegalStateException("type already set");
        }
        this.listType = listType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowCountInTitle", this.showCountInTitle);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            this.showCountInTitle = savedState.getBoolean("ShowCountInTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(inflater.getContext()), container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // A layout from an overridden getLayoutResId may lack this view, so onLoadFinished and
        // isEmptyStateVisible check emptyView for null before using it.
        this.emptyView = (TextView) view.findViewById(2131296551);
        // A non-zero inner layout is added into the root view, except for pick intents. Returning
        // 0 skips it, and onViewCreated then registers no scroll listener.
        int layoutId = getInnerLayoutResId();
        if (layoutId != 0) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null || !activity.isPickIntent()) {
                // With attachToRoot true, the inflated views become children of the root, so the
                // outer layout's root must be a ViewGroup for this cast to succeed.
                inflater.inflate(layoutId, (ViewGroup) view, true);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView.LayoutManager layoutManager;
        super.onViewCreated(view, savedInstanceState);
        // The fast scroller is optional; it is only attached when the layout contains it.
        FastScroller fastScroller = (FastScroller) view.findViewById(2131296490);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(this.recyclerView);
        }
        this.fabView = view.findViewById(2131296488);
        View view2 = this.fabView;
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseItemFragment.this.onFabClick();
                }
            });
            // The scroll-driven slide animations are only wired up when both a floating button and
            // an inner layout exist.
            int layoutId = getInnerLayoutResId();
            if (layoutId != 0) {
                this.recyclerView.addOnScrollListener(this.scrollListener);
                // For this one inner layout, the button's icon is a PlusShape built on the first
                // layout change, once the view has real bounds. The listener removes itself, so
                // the drawable is created only once. An intrinsic size of -1 gives the drawable no
                // fixed size of its own.
                if (layoutId == 2131492967) {
                    this.fabView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            ShapeDrawable shapeDrawable = new ShapeDrawable(new PlusShape(v.getContext()));
                            shapeDrawable.setIntrinsicWidth(-1);
                            shapeDrawable.setIntrinsicHeight(-1);
                            Paint drawingPaint = shapeDrawable.getPaint();
                            drawingPaint.setColor(-1);
                            drawingPaint.setStyle(Paint.Style.FILL);
                            drawingPaint.setAntiAlias(true);
                            if (BaseItemFragment.this.fabView instanceof ImageView) {
                                ((ImageView) BaseItemFragment.this.fabView).setImageDrawable(shapeDrawable);
                            }
                            BaseItemFragment.this.fabView.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        }
        Context context = this.recyclerView.getContext();
        Context context2 = context.getApplicationContext();
        // ItemListFragment is tested first, so such a fragment always gets a list even if listType
        // is 1. Any other class must have called setListType with 0 or 1 before this point, or an
        // exception is thrown. The decoration is built with the view's context, while the layout
        // managers use the application context.
        if ((this instanceof ItemListFragment) || this.listType == 0) {
            RecyclerView.ItemDecoration decoration = createItemDecoration(context);
            if (decoration != null) {
                this.recyclerView.addItemDecoration(decoration);
            }
            this.recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(context2);
        } else if ((this instanceof BaseFilterFragment) || this.listType == 1) {
            // The spacing decoration is set up before the layout manager. onResume calls
            // configureLayout again to follow later changes to the setting.
            configureLayout(context2);
            this.recyclerView.setHasFixedSize(true);
            // The column count is read from settings here, and onResume reads it again to pick up
            // changes made while the fragment was away.
            layoutManager = new GridLayoutManager(context2, SettingsUtils.getGridColumns(context2));
        } else {
            throw new IllegalStateException("list or grid not specified");
        }
        this.recyclerView.setLayoutManager(layoutManager);
        setupAdapter(context2);
    }

    /**
     * Keeps the grid's spacing decoration in step with the flat-grid setting, treating index 0 as
     * that decoration. With the setting off and no decorations, it adds one; with the setting on
     * and one present, it removes index 0; in all other cases it returns without touching the
     * adapter. Example: with the setting off it adds the decoration on the first call, and a
     * second call sees one decoration and changes nothing.
     */
    private void configureLayout(Context context) {
        boolean isArt = SettingsUtils.getFlatGrid(context);
        int decorationCount = this.recyclerView.getItemDecorationCount();
        if (!isArt && decorationCount == 0) {
            Resources resources = context.getResources();
            this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, resources.getDimensionPixelSize(2131165353)));
        } else if (isArt && decorationCount != 0) {
            this.recyclerView.removeItemDecorationAt(0);
        } else {
            return;
        }
        // Re-setting the adapter makes the grid pick up the changed decorations.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * In a pick intent, multi-select is enabled before the adapter is attached, so the first bind
     * already sees it.
     */
    protected void setupAdapter(Context context) {
        BaseActivity activity = (BaseActivity) getActivity();
        this.adapter = createAdapter(context);
        if (activity != null && activity.isPickIntent()) {
            this.adapter.enableMultiSelect();
        }
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onDestroyView() {
        // Stops any fling before the adapter is detached. The field is then nulled; onResume
        // checks for null before using it.
        this.recyclerView.stopScroll();
        this.recyclerView.setAdapter(null);
        this.recyclerView = null;
        super.onDestroyView();
    }

    /**
     * Bottom edge of the list in its parent's coordinates. Sliding the button's y to this value
     * moves it just below the visible list.
     */
    private float getRecyclerBottom() {
        return this.recyclerView.getY() + this.recyclerView.getHeight();
    }

    /**
     * Resting y of the button: list bottom minus button height minus bottom margin. Example: a
     * list at y 0 with height 1000, a 56 px button and a 16 px margin gives 1000 - (56 + 16) =
     * 928. Before the first layout the height is 0, so it is measured with TextMeasure. The
     * button's layout params must be MarginLayoutParams for the cast to succeed.
     */
    private float getFabTargetY() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.fabView.getLayoutParams();
        int fabHeight = this.fabView.getHeight();
        if (fabHeight == 0) {
            fabHeight = TextMeasure.measureHeight(this.fabView);
        }
        return getRecyclerBottom() - (fabHeight + lp.bottomMargin);
    }

    // Hides the floating button, sliding it below the list when animated.
    private void animateFab(final boolean doAnimation) {
        // Cancelling a slide-in fires its cancel listener, which nulls slideInAnimator, so a later
        // show can start again.
        ObjectAnimator objectAnimator = this.slideInAnimator;
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
        // Runs only when no slide-out is in progress and the button is not GONE (8). Without
        // animation the button is hidden at once. With animation it slides from its current y to
        // the list bottom over 250 ms and becomes GONE only when the slide ends; if it is
        // cancelled, it stays visible where it stopped.
        if (this.slideOutAnimator == null && this.fabView.getVisibility() != 8) {
            if (!doAnimation) {
                this.fabView.setVisibility(View.GONE);
                return;
            }
            final View view = this.fabView;
            this.slideOutAnimator = ObjectAnimator.ofFloat(view, "y", view.getY(), getRecyclerBottom()).setDuration(250L);
            this.slideOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    BaseItemFragment.this.fabView.setVisibility(View.GONE);
                    BaseItemFragment.this.slideOutAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    BaseItemFragment.this.slideOutAnimator = null;
                }
            });
            this.slideOutAnimator.start();
        }
    }

    /**
     * Mirror of animateFab: cancels any slide-out, then runs only when no slide-in is in progress
     * and the button is not VISIBLE (0). The button is made visible as the 250 ms slide toward
     * getFabTargetY starts.
     */
    private void showFabAnimated() {
        ObjectAnimator objectAnimator = this.slideOutAnimator;
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
        if (this.slideInAnimator == null && this.fabView.getVisibility() != 0) {
            float initialY = this.fabView.getY();
            float targetY = getFabTargetY();
            // A y of 0 is taken to mean the button was never placed, so the slide starts from the
            // list bottom instead of from the top of the parent.
            if (initialY == 0.0f) {
                initialY = getRecyclerBottom();
            }
            this.slideInAnimator = ObjectAnimator.ofFloat(this.fabView, "y", initialY, targetY).setDuration(250L);
            this.slideInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    BaseItemFragment.this.fabView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    BaseItemFragment.this.slideInAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    BaseItemFragment.this.slideInAnimator = null;
                }
            });
            this.slideInAnimator.start();
        }
    }

    /**
     * Plays the adapter's current selection through the host, which must be a BasePlayerActivity
     * for the cast to succeed. A null selection array or a detached fragment does nothing.
     */
    protected void onFabClick() {
        long[] selectedIds = this.adapter.getSelectedIdArray();
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity != null && selectedIds != null) {
            activity.playItems(selectedIds, getContentUri());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Grid layouts re-read the column count when the fragment returns. If it changed, the span
        // is updated and the decorations are invalidated so their offsets are computed again.
        // configureLayout then follows any change to the flat-grid setting.
        if ((this instanceof BaseFilterFragment) || this.listType == 1) {
            RecyclerView recyclerView = this.recyclerView;
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    Context context = this.recyclerView.getContext();
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    int spanCount = SettingsUtils.getGridColumns(context);
                    if (gridLayoutManager.getSpanCount() != spanCount) {
                        gridLayoutManager.setSpanCount(spanCount);
                        this.recyclerView.invalidateItemDecorations();
                    }
                    configureLayout(context);
                }
            }
        }
        // initLoader reuses an existing loader with this id and delivers its last data again; it
        // only asks onCreateLoader for a new one when none exists.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    /**
     * Called when a load brings the list from some items down to none. It pops the back stack only
     * when no filter is set and the subclass allows it; canShowEmptyAction returns false by
     * default.
     */
    protected void onEmptyList() {
        if (this.filter == null && canShowEmptyAction()) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }
            activity.requestPopBackStack();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the old cursor from the adapter when the loader is reset.
        this.adapter.changeCursor((Cursor) null, (String) null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cast assumes every loader reaching this callback is a CursorLoader.
        this.adapter.changeCursor(cursor, ((CursorLoader) loader).getSortOrder());
        if (cursor != null) {
            int count = cursor.getCount();
            // Only a drop from a non-zero count to zero calls onEmptyList. A first load with zero
            // items does not, because itemCount starts at 0.
            if (this.itemCount != 0 && count == 0) {
                onEmptyList();
            }
            // Example: counts 0 then 5 hide the empty text and show the button; 5 then 7 change
            // nothing here; 7 then 0 call onEmptyList and hide the button.
            if (count == 0) {
                View view = this.fabView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } else if (this.itemCount == 0) {
                TextView textView = this.emptyView;
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                View view2 = this.fabView;
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
            }
            // Stored before isEmptyStateVisible runs, because that check reads the new count.
            this.itemCount = count;
            if (isEmptyStateVisible()) {
                showEmptyText();
            }
        }
        // The title becomes the activity's title string plus " (n)", for example " (12)". A null
        // cursor leaves the title without a count.
        if (this.showCountInTitle) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                String title = activity.getString(activity.getTitleResId());
                if (cursor != null) {
                    title = title + String.format(" (%d)", Integer.valueOf(this.itemCount));
                }
                activity.setTitle(title);
            }
        }
    }

    /**
     * Returns true when the empty text should be shown now: zero items, fragment resumed, empty
     * view not already VISIBLE (0), and MediaLookup.isLibraryEmpty false. It returns false without
     * an activity or an empty view, which keeps showEmptyText from using a null view.
     */
    protected boolean isEmptyStateVisible() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || this.emptyView == null) {
            return false;
        }
        Context appContext = activity.getApplicationContext();
        return this.itemCount == 0 && isResumed() && this.emptyView.getVisibility() != 0 && !MediaLookup.isLibraryEmpty(appContext);
    }

    /**
     * The empty message resource depends on App.isClassicBuild.
     */
    protected int getEmptyTextResId() {
        if (App.isClassicBuild) {
            return 2131755564;
        }
        return 2131755565;
    }

    private void showEmptyText() {
        this.emptyView.setVisibility(View.VISIBLE);
        // While a library scan is in progress, a different message replaces the normal empty text.
        boolean isRefreshing = MediaLibraryService.Companion.getScanInProgress();
        this.emptyView.setText(isRefreshing ? 2131755566 : getEmptyTextResId());
    }

    @Override
    protected void onDataChanged() {
        // Ignored unless the fragment is resumed. restartLoader drops the current loader's data
        // and runs the query again under the same id.
        if (!isResumed()) {
            return;
        }
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    /**
     * A plain item click ends any active selection mode before the item is opened.
     */
    public void onItemButtonClicked(long id, String name, View view, int position) {
        ActionMode actionMode = this.actionMode;
        if (actionMode != null) {
            actionMode.finish();
        }
        openMedia(getContentUri(), id, name, view, position);
    }

    /**
     * Returns false when a mode is already active or no activity is attached, and true once a mode
     * is started. The position, id and tag are not used here; the options menu passes -1, -1 and
     * null.
     */
    public boolean onItemLongClicked(int position, long id, String tag) {
        if (this.actionMode != null) {
            return false;
        }
        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return false;
        }
        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Log.d("BaseItemFragment", "onPrepareActionMode");
                // Enables the two listed menu items only while something is selected. It returns
                // true only when an item's enabled state actually changed, which tells the action
                // mode its menu was updated.
                Long[] selected = BaseItemFragment.this.adapter.getSelectedIds();
                boolean hasSelection = selected != null && selected.length > 0;
                boolean updated = false;
                int[] menuItemIds = {2131296573, 2131296562};
                for (int menuItemId : menuItemIds) {
                    MenuItem menuItem = menu.findItem(menuItemId);
                    if (menuItem == null) {
                        Log.e("BaseItemFragment", "unable to find menuItem");
                    } else if (menuItem.isEnabled() != hasSelection) {
                        menuItem.setEnabled(hasSelection);
                        updated = true;
                    }
                }
                return updated;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d("BaseItemFragment", "onCreateActionMode");
                // The mode is stored before onSelectionChanged is called, because that method
                // returns early while actionMode is null; this sets the title for zero selected
                // items.
                BaseItemFragment.this.actionMode = mode;
                BaseItemFragment.this.adapter.setSelectionMode(true);
                BaseItemFragment.this.onSelectionChanged(new Long[0]);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Log.d("BaseItemFragment", "onDestroyActionMode");
                // Turns selection mode off in the adapter and clears the field, so a new long
                // click can start another mode.
                BaseItemFragment.this.adapter.setSelectionMode(false);
                BaseItemFragment.this.actionMode = null;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d("BaseItemFragment", "onActionItemClicked: " + item.getTitle());
                BasePlayerActivity activity2 = (BasePlayerActivity) BaseItemFragment.this.getActivity();
                if (activity2 == null) {
                    return false;
                }
                Long[] selection = BaseItemFragment.this.adapter.getSelectedIds();
                int menuItemId = item.getItemId();
                // The first id is sent to onDeleteSelection, together with whether the URI is a
                // collection-members URI. The other listed ids are passed to onMediaCommand, and
                // one id selects all items. Any other id is logged and returns false, so the click
                // is not consumed.
                if (menuItemId != 2131296573) {
                    if (menuItemId == 2131296576) {
                        activity2.onMediaCommand(BaseItemFragment.this.getContentUri(), selection, item.getItemId());
                    } else if (menuItemId == 2131296589) {
                        BaseItemFragment.this.adapter.selectAll();
                    } else if (menuItemId == 2131296563 || menuItemId == 2131296564 || menuItemId == 2131296565 || menuItemId == 2131296566) {
                        activity2.onMediaCommand(BaseItemFragment.this.getContentUri(), selection, item.getItemId());
                    } else {
                        Log.d("BaseItemFragment", "onActionItemClicked unhandled: " + item.getTitle());
                        return false;
                    }
                } else {
                    Uri uri = BaseItemFragment.this.getContentUri();
                    activity2.onDeleteSelection(uri, selection, NGMediaStore.Collection2.CollectionMembers.isMembersUri(uri));
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Does nothing unless a mode is active. Example: 3 selected ids pick the quantity string for 3
     * and format it with 3. invalidate makes onPrepareActionMode run again, which updates the
     * enabled menu items.
     */
    public void onSelectionChanged(Long[] selectedIds) {
        if (this.actionMode == null) {
            return;
        }
        int resId = getCountPluralRes();
        String format = getResources().getQuantityString(resId, selectedIds.length);
        this.actionMode.setTitle(String.format(format, Integer.valueOf(selectedIds.length)));
        this.actionMode.invalidate();
    }

    /**
     * The preference key comes from readPref("ListView"). It throws when that returns null, so a
     * subclass that shows the toggle must supply a key.
     */
    private String getPrefName() {
        String prefName = readPref("ListView");
        if (prefName != null) {
            return prefName;
        }
        throw new UnsupportedOperationException("subclass must provide prefName");
    }

    private void setPrefEnabled(Context c, boolean isEnabled) {
        AppPrefs.putBoolean(c, getPrefName(), isEnabled);
    }

    public boolean isPrefEnabled(Context c) {
        // When nothing has been stored under the key, the default comes from
        // SettingsUtils.getDefaultToListView.
        return AppPrefs.getBoolean(c, getPrefName(), SettingsUtils.getDefaultToListView(c));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        Context appContext = activity.getApplicationContext();
        // This item is hidden for pick intents; its click starts selection mode through
        // onItemLongClicked.
        MenuItem menuItem = menu.findItem(2131296800);
        if (menuItem != null) {
            menuItem.setVisible(!activity.isPickIntent());
        }
        MenuItem prefItem = menu.findItem(2131296550);
        if (prefItem != null) {
            prefItem.setChecked(isPrefEnabled(appContext));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Activity activity = getActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(menuItem);
        }
        Context appContext = activity.getApplicationContext();
        switch (menuItem.getItemId()) {
            case 2131296550:
                // The checkable item is flipped, stored under getPrefName(), and then
                // onPrefsChanged is called; that hook does nothing by default.
                boolean isEnabled = !menuItem.isChecked();
                menuItem.setChecked(isEnabled);
                setPrefEnabled(appContext, isEnabled);
                onPrefsChanged();
                return true;
            case 2131296800:
                onItemLongClicked(-1, -1L, null);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    protected int getLayoutResId(Context context) {
        return 2131493071;
    }

    protected int getInnerLayoutResId() {
        return 2131492968;
    }

    /**
     * Subclasses return true to let onEmptyList pop the back stack when the list becomes empty.
     */
    protected boolean canShowEmptyAction() {
        return false;
    }

    /**
     * Used only for list layouts; null adds no decoration.
     */
    protected RecyclerView.ItemDecoration createItemDecoration(Context context) {
        return null;
    }

    protected void onPrefsChanged() {
    }

    // Draws a plus sign centred in the shape's bounds.
    static class PlusShape extends Shape {
        /**
         * Half of the bar thickness, so each bar extends this far on either side of the centre
         * line.
         */
        private float thickness = 0.0f;
        private float size = 0.0f;

        public PlusShape(Context context) {
            Resources res = context.getResources();
            this.size = res.getDimensionPixelSize(2131165334);
            this.thickness = res.getDimensionPixelSize(2131165335) / 2.0f;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // Example: width 100, size 40 and a full thickness of 8 (half 4) give edge 30, centre
            // 50 and edge2 70. The horizontal bar covers x 30 to 70 and y 46 to 54, and the
            // vertical bar x 46 to 54 and y 30 to 70. Both axes are computed from getWidth(), so
            // the sign is only centred vertically when the bounds are square.
            float edge = (getWidth() - this.size) / 2.0f;
            float center = getWidth() / 2.0f;
            float edge2 = getWidth() - edge;
            canvas.drawRect(edge, center - this.thickness, edge2, center + this.thickness, paint);
            float f2 = this.thickness;
            canvas.drawRect(center - f2, edge, center + f2, edge2, paint);
        }
    }
}
