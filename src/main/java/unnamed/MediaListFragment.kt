/*
 * A generic base fragment that lists a view model's items in a fast-scrolling RecyclerView,
 * switching between a linear list and a grid. It adds a contextual action mode for multi-select,
 * optional drag-to-reorder and a floating button that slides away on scroll. Subclasses supply the
 * adapter, view model, content URI and listeners. onViewCreated builds the adapter and wires its
 * callbacks, and onActivityCreated registers a ContentObserver that calls viewModel.refresh when
 * the URI changes. Coroutines launched here run on the main dispatcher under a Job that is created
 * in onCreate and cancelled in onDestroy, with loads moved into withContext(backgroundDispatcher).
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.annotation.PluralsRes
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valreVel.cloudPlayer.R
import com.valreVel.db.BaseViewModel
import com.valreVel.providers.NGMediaStore
import com.valreVel.widget.FastScroller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * T must expose an id, which getSelectedIds reads. VH and VM tie the adapter's holders and the
 * view model to the same item type.
 */
abstract class MediaListFragment<T : Identifiable, VH : ItemViewHolder<T>, VM : BaseViewModel<T>> :
    BaseFragment(), CoroutineScope {

    /**
     * Created in onCreate and cancelled in onDestroy, so every coroutine started through launch in
     * this class is cancelled along with the fragment.
     */
    private lateinit var job: Job

    /**
     * Uses the main dispatcher so launched blocks can touch views and the adapter directly; loads
     * are wrapped in withContext(backgroundDispatcher).
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Not assigned in this class, so it must be set before anything reads it, such as the content
     * observer, refreshAction, onDataChanged or select-all.
     */
    lateinit var viewModel: VM
    /**
     * Replaced in every onViewCreated by createAdapter. updateMultiSelect checks isInitialized
     * because selectionEnabled may be set before any view exists.
     */
    protected lateinit var adapter: SelectableAdapter<T, VH>

    /**
     * Passed as orderBy each time onDataChanged reconfigures the view model.
     */
    abstract val filterKey: String
    /**
     * Used for media commands, deletion and refreshAction playback, and, after mapping, as the URI
     * the content observer watches.
     */
    protected abstract val contentUri: Uri
    /**
     * Handed directly to the adapter's onItemClick. itemSelectListener runs on a secondary click
     * only after any open action mode is finished.
     */
    abstract val itemClickListener: ((T) -> Unit)?
    abstract val itemSelectListener: ((T) -> Unit)?
    protected open val onItemMoved: ((Int, Int) -> Unit)? = null

    /**
     * Paged lists go through ListObserver, which also updates the activity title and the section
     * index.
     */
    val pagedObserver: Observer<PagedList<T>> = ListObserver()
    /**
     * Only submits the list; the title and the sections stay unchanged.
     */
    val listObserver : Observer<List<T>> = Observer { adapter.submitList(it) }

    /**
     * Called once per view in onViewCreated, so each recreated view gets a fresh adapter.
     */
    abstract fun createAdapter(): SelectableAdapter<T, VH>

    /**
     * Plural resource for the action mode title; the selected count serves both as the quantity
     * and as the format argument.
     */
    @get:PluralsRes
    abstract val titleQuantityResId: Int

    /**
     * Inflated into the base layout unless the host activity is a pick intent; null skips it. It
     * is also compared with the square fab layout to decide whether the fab gets a cross icon.
     */
    @get:LayoutRes
    open val layoutId: Int?
            = R.layout.fab_recyclerview_fastscroll

    /**
     * Kept in the fragment arguments under titleKey, so it survives recreation. Assigning null
     * removes the key.
     */
    var title: String?
        get() = getArgString(titleKey)
        set(value) = setArgString(titleKey, value)

    /**
     * The base layout must contain recycler_view and fast_scroller, because those getters use
     * findViewById with !!.
     */
    @LayoutRes
    protected open fun inflateLayoutId(context: Context) = R.layout.recyclerview_fastscroll

    // enables drag-to-reorder; while set, a long press doesn't start multi-select
    protected var selectionEnabled = false
        set(value) {
            // Only a real change calls updateMultiSelect, so assigning the same value again
            // neither detaches nor rebuilds the drag helper.
            val changed = field != value
            field = value
            if (changed) updateMultiSelect(value)
        }

    /**
     * Non-null only while drag-to-reorder is attached to the current recyclerView.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Each animator is non-null only while the fab is animating. The listeners reset it on end or
     * cancel, and showFab and animateFabOut test for null so they never start a second run.
     */
    protected var showAnimator: ObjectAnimator? = null
    protected var hideAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any launch, because coroutineContext reads this lateinit.
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    /**
     * Despite the name, this attaches or detaches the drag-to-reorder ItemTouchHelper. Disabling
     * detaches it and drops it. Enabling builds one only if none exists and the adapter is ready;
     * otherwise onViewCreated calls this again once the adapter exists.
     */
    private fun updateMultiSelect(enabled: Boolean) {
        if (!enabled) {
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = null
            return
        }
        if (itemTouchHelper == null && ::adapter.isInitialized) {
            // Drag is allowed only up and down, and the swipe flags are 0, so no swipe is enabled
            // and onSwiped is left empty.
            itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                0
            ) {
                override fun isLongPressDragEnabled() = true

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

                // dragFrom keeps the origin of the drag and dragTo its latest target, so a drag
                // across several rows is reported as one move. Example: dragging row 2 to row 5
                // calls moveItem 2→3, 3→4 and 4→5, then onItemMoved(2, 5) once.
                private var dragFrom = -1
                private var dragTo = -1

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Each step moves the item in the adapter at once for visual feedback.
                    // Returning true tells the helper that the move took place.
                    dragTo = target.adapterPosition
                    adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                    return true
                }

                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                    // Clears the highlight that onSelectedChanged set when the drag began.
                    viewHolder.itemView.isSelected = false
                }

                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                    super.onSelectedChanged(viewHolder, actionState)
                    when (actionState) {
                        // A drag start records the origin position and highlights the row.
                        ItemTouchHelper.ACTION_STATE_DRAG ->
                            viewHolder?.run {
                                dragFrom = viewHolder.adapterPosition
                                itemView.isSelected = true
                            }
                        // Idle ends the gesture. The net move is reported only if one happened; a
                        // drag that never moved, or that returned to its start, reports nothing.
                        // Both positions are then reset to -1 for the next gesture.
                        ItemTouchHelper.ACTION_STATE_IDLE -> {
                            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                                onItemMoved?.invoke(dragFrom, dragTo)
                            }
                            dragFrom = -1
                            dragTo = -1
                        }
                    }
                }
            }).apply {
                attachToRecyclerView(recyclerView)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // inflate the base layout, then the optional content layout into it
        val context = inflater.context
        // The base layout is inflated unattached and returned; the content layout is added into
        // it, so the base root must be a ViewGroup.
        val view = inflater.inflate(inflateLayoutId(context), container, false)

        val contentLayoutId = layoutId
        // A host that is not a BaseActivity still gets the content layout, because the safe cast
        // yields null rather than true.
        if (contentLayoutId != null && (activity as? BaseActivity)?.isPickIntent != true) {
            inflater.inflate(contentLayoutId, view as ViewGroup, true)
        }
        return view
    }

    private var actionMode: ActionMode? = null

    /**
     * Opens the selection action mode. Returns false if a mode is already open or the host is not
     * a BasePlayerActivity, and true once the mode is requested. The long-click filter returns
     * this result.
     */
    private fun startMultiSelect(): Boolean {
        if (actionMode != null) return false
        return (activity as? BasePlayerActivity)?.let {
            it.startSupportActionMode(
            object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    actionMode = mode
                    adapter.isSelectionMode = true
                    // actionMode is assigned above rather than from the startSupportActionMode
                    // return value, so this call already sees it and sets the title for zero
                    // items.
                    updateSelectionTitle(0)
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // Delete and add-to-new-queue are enabled only while something is selected.
                    // Returning whether any item changed avoids a menu update when nothing did.
                    // updateSelectionTitle invalidates the mode on every count change, which runs
                    // this again.
                    val enabled = adapter.selectedItems.isNotEmpty()
                    var changed = false
                    intArrayOf(R.id.menu_delete, R.id.menu_add_to_new_queue)
                            .forEach { id ->
                                menu.findItem(id)?.let {
                                    if (it.isEnabled != enabled) {
                                        it.isEnabled = enabled
                                        changed = true
                                    }
                                }
                            }
                    return changed
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    (activity as? BasePlayerActivity)?.let { activity ->
                        launch {
                            // Runs on the main scope: ids are gathered in
                            // withContext(backgroundDispatcher) and then passed to the activity on
                            // the main thread. The click returns true at once, before this
                            // finishes.
                            when (item.itemId) {
                                // These five commands share one path; the activity tells them
                                // apart by the menu id it receives along with the URI and ids.
                                R.id.menu_add_to_new_queue,
                                R.id.menu_add_to_playlist,
                                R.id.menu_add_to_queue,
                                R.id.menu_add_to_queue_next,
                                R.id.action_shuffle -> {
                                    val ids = withContext(backgroundDispatcher) { getSelectedIds() }
                                    activity.onMediaCommand(contentUri, ids, item.itemId)
                                }
                                R.id.menu_delete -> {
                                    val uri = contentUri
                                    // Passed on so the activity knows whether the ids are members
                                    // of a collection.
                                    val isMembers = NGMediaStore.Collection2.CollectionMembers.isMembersUri(uri)
                                    val ids = withContext(backgroundDispatcher) { getSelectedIds() }
                                    activity.onDeleteSelection(uri, ids, isMembers)
                                }
                                R.id.menu_select_all -> {
                                    // Select all toggles. If every item is already selected, the
                                    // selection is cleared; otherwise the full item list is loaded
                                    // and selected. Example: with 10 of 10 selected it clears, and
                                    // with 3 of 10 it selects all 10.
                                    if (adapter.selectedItems.size == adapter.itemCount) {
                                        adapter.selectedItems = emptyList()
                                    } else {
                                        adapter.selectedItems = withContext(backgroundDispatcher) {
                                            viewModel.loadItems()
                                        }
                                    }
                                }
                            }
                        }
                        return true
                    }
                    return false
                }

                // Ends selection in the adapter and clears actionMode, so startMultiSelect can
                // open a new mode later.
                override fun onDestroyActionMode(mode: ActionMode) {
                    adapter.isSelectionMode = false
                    actionMode = null
                }

            }
            )
            true
        } ?: false
    }

    /**
     * Only NextGenSongsFragment and FoldersFragment forward the id, null included, to the
     * adapter's selectedId; other subclasses ignore it.
     */
    fun updateItemId(l: Long?) {
        if (this is NextGenSongsFragment || this is FoldersFragment) adapter.selectedId = l
    }

    /**
     * Receives the new list-view state when the list/grid menu item toggles, before the layout
     * switches.
     */
    abstract fun onSelectionModeChanged(value: Boolean)

    /**
     * Does nothing outside action mode. Example: a count of 3 picks the plural form for 3 and
     * formats 3 into it. invalidate then reruns onPrepareActionMode, which updates the enabled
     * items.
     */
    private fun updateSelectionTitle(count: Int) {
        if (actionMode == null) return
        val format = resources.getQuantityString(titleQuantityResId, count)
        actionMode?.title = String.format(format, count)
        actionMode?.invalidate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup recycleview and fastscroll
        val context = view.context
        val appCtx = context.applicationContext

        recyclerView.setHasFixedSize(true)

        // Runs before any adapter is attached, so applyLayoutMode only sets the layout manager and
        // decorations here.
        applyLayoutMode(appCtx, isListView)
        fastScroller.setRecyclerView(recyclerView)

        adapter = createAdapter()

        adapter.onItemClick = itemClickListener
        // A secondary click first closes any action mode, then passes the item to
        // itemSelectListener.
        adapter.onSecondaryClick = {
            actionMode?.finish()
            itemSelectListener?.invoke(it)
        }
        // The filter returns false without starting an action mode whenever selectionEnabled is
        // true.
        adapter.longClickFilter = {
            if (!selectionEnabled) startMultiSelect() else false
        }

        // The adapter reports its selected count here, and that count becomes the action mode
        // title.
        adapter.setOnCountChanged {
            updateSelectionTitle(it)
        }

        // Attaches the drag helper now if selectionEnabled was set before the adapter existed.
        updateMultiSelect(selectionEnabled)

        recyclerView.adapter = adapter

        // The fab is optional. Without R.id.fab no scroll hooks are installed, and animateFabOut
        // and showFab are only called from the listener installed below.
        fab = view.findViewById(R.id.fab)
        val fab = fab
        if (fab != null) {
            fab.setOnClickListener { refreshAction() }
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Any scroll that leaves the top hides the fab at once without animation.
                    // While an animated hide is running, this call is skipped because hideAnimator
                    // is set.
                    val scrollOffset = recyclerView.computeVerticalScrollOffset()
                    if (scrollOffset > 0) {
                        animateFabOut(false)
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (adapter.itemCount == 0) {
                        // no items; leave the fab as it is
                        return
                    }
                    when (newState) {
                        // When scrolling stops at the very top, the fab slides back in. A finger
                        // drag starts the animated slide out.
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            val scrollOffset = recyclerView.computeVerticalScrollOffset()
                            if (scrollOffset == 0) showFab()
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            animateFabOut(true)
                        }
                    }
                }
            })
            // Only the square fab layout gets the cross icon. The listener waits for the first
            // layout and then removes itself, so the drawable is built once.
            if (layoutId == R.layout.fab_square_recyclerview_fastscroll) {
                fab.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // use a cross as the fab icon
                        val crossShape = CrossShape(v.context)
                        val shapeDrawable = ShapeDrawable(crossShape).apply {
                            // With no intrinsic size, the drawable takes the ImageView's bounds,
                            // and CrossShape reads its width from them.
                            intrinsicWidth = -1
                            intrinsicHeight = -1
                        }
                        shapeDrawable.paint.run {
                            color = -1
                            style = Paint.Style.FILL
                            isAntiAlias = true
                        }
                        if (fab is ImageView) fab.setImageDrawable(shapeDrawable)
                        fab.removeOnLayoutChangeListener(this)
                    }
                })
            }
        }
    }

    private var fab: View? = null
    /**
     * Looked up with requireView on every access, so it throws whenever no view exists, such as
     * before onCreateView.
     */
    private val recyclerView: RecyclerView
        get() = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
    private val fastScroller: FastScroller
        get() = requireView().findViewById<FastScroller>(R.id.fast_scroller)!!

    /**
     * The fab's click action: all ids are loaded in withContext(backgroundDispatcher) and played
     * under contentUri, and a null result does nothing. The cast requires a BasePlayerActivity
     * host.
     */
    open val refreshAction: () -> Unit = {
        launch {
            withContext(backgroundDispatcher) { viewModel.loadIds() }?.let {
                (activity as BasePlayerActivity).playItems(it.toLongArray(), contentUri)
            }
        }
    }
    private var contentObserver: ContentObserver? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Titles the activity with the item count. Example: title "Mix" with 12 items gives "Mix
        // (12)", while an empty adapter shows just "Mix".
        title?.let { title ->
            activity?.title = when (adapter.itemCount) {
                0   -> title
                else -> String.format("%s (%d)", title, adapter.itemCount)
            }
        }

        // Captures the fragment for onChange, where this refers to the observer.
        val self = this@MediaListFragment
        // Any change under contentUri, including descendants, refreshes the view model on the main
        // thread. The provider announces album artists under the artists URI and videos under the
        // media URI, so those two lists listen there.
        contentObserver = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                self.viewModel.refresh()
            }
        }

        // Registered on the application context's resolver with descendants included;
        // onDestroyView unregisters it from the same resolver.
        activity?.applicationContext
                ?.contentResolver?.registerContentObserver(
                    when (contentUri) {
                        NGMediaStore.Artist.albumArtistsUri -> NGMediaStore.Artist.CONTENT_URI
                        NGMediaStore.Video.CONTENT_URI -> NGMediaStore.Media.CONTENT_URI
                        else -> contentUri
                    },
                    true,
                    contentObserver!!)
    }

    override fun onDestroyView() {
        // unregister content observer
        contentObserver?.let {
            // The view can still be read here because super.onDestroyView runs last, and the
            // recyclerView getter needs it.
            val ctx = recyclerView.context
            ctx.applicationContext.contentResolver.unregisterContentObserver(it)
            contentObserver = null
        }
        // cancel any pending scroll
        recyclerView.stopScroll()
        // clear adapter
        recyclerView.adapter = null
        // detach the drag helper so onViewCreated attaches a new one to the next list
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = null
        super.onDestroyView()
    }

    /**
     * With toList true, the list uses a linear layout and has no decorations. Otherwise it uses a
     * grid with the configured column count, and a single spacing decoration is kept unless the
     * grid is flat.
     */
    private fun applyLayoutMode(ctx: Context, toList: Boolean) {
        // switch between list and grid layout
        with(recyclerView) {
            if (toList) {
                layoutManager = LinearLayoutManager(ctx)
                // Removes index 0 repeatedly until none are left, since each removal shifts the
                // rest down.
                while (itemDecorationCount > 0) removeItemDecorationAt(0)
            } else {
                layoutManager = GridLayoutManager(ctx, SettingsUtils.getGridColumns(ctx))
                val flatGrid = SettingsUtils.getFlatGrid(ctx)
                val count = itemDecorationCount
                // The spacing is added only when none is present, so repeated calls don't stack
                // decorations. Example: switching from list (0 decorations) to a non-flat grid
                // adds one, and switching to a flat grid removes it.
                if (!flatGrid && count == 0) addItemDecoration(GridSpacingItemDecoration(ctx, ctx.resources.getDimensionPixelSize(R.dimen.grid_spacing)))
                else if (flatGrid && count != 0) removeItemDecorationAt(0)
            }
        }

        // set the adapter again for the new layout manager
        val recycler = recyclerView
        val adapter = recycler.adapter
        // On the first call from onViewCreated no adapter is attached yet, so this is skipped.
        if (adapter != null) {
            recycler.adapter = adapter
        }
    }

    /**
     * The list's bottom edge in its parent's coordinates, y plus height; the fab slides to and
     * from this position.
     */
    private fun getRecyclerBottom() = recyclerView.let { it.y + it.height }

    /**
     * Resting y for a visible fab: the list bottom minus the fab's height and bottom margin.
     * Example: bottom 1000, height 56 and margin 16 give 928. Before the first layout the height
     * is 0, so TextMeasure measures the fab instead.
     */
    private fun computeFabTargetY(): Float {
        val fab = fab!!
        val fabLp = fab.layoutParams as ViewGroup.MarginLayoutParams
        val height = fab.height
        return getRecyclerBottom() - ((if (height == 0) TextMeasure.measureHeight(fab) else height) + fabLp.bottomMargin)
    }

    /**
     * Cancels any running show first, then hides only if no hide is running and the fab isn't
     * already gone. With animate false the fab becomes GONE at once. With true it slides down to
     * the list bottom over 250 ms and becomes GONE at the end.
     */
    private fun animateFabOut(animate: Boolean) {
        showAnimator?.cancel()
        if (hideAnimator == null && fab!!.visibility != View.GONE) {
            if (!animate) {
                fab!!.visibility = View.GONE
            } else {
                val fab = fab!!
                val startY = fab.y
                val targetY = getRecyclerBottom()
                hideAnimator = ObjectAnimator.ofFloat(fab,
                        "y",
                        startY,
                        targetY).setDuration(250L).also {
                    it.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@MediaListFragment.fab!!.visibility = View.GONE
                            hideAnimator = null
                        }

                        override fun onAnimationStart(animation: Animator) = Unit

                        override fun onAnimationCancel(animation: Animator) {
                            hideAnimator = null
                        }
                    })
                    it.start()
                }
            }
        }
    }

    /**
     * Cancels a running hide, then slides the fab to computeFabTargetY over 250 ms, unless it is
     * already visible or already showing. A y of 0 is taken as never positioned, so the slide then
     * starts from the list bottom. The fab becomes VISIBLE when the animation starts.
     */
    private fun showFab() {
        hideAnimator?.cancel()
        if (showAnimator == null && fab!!.visibility != View.VISIBLE) {
            val fab = fab!!
            val startY = fab.y
            val targetY = computeFabTargetY()
            showAnimator = ObjectAnimator.ofFloat(fab,
                    "y",
                    if (startY == 0f) getRecyclerBottom() else startY, targetY).setDuration(250L).also {
                it.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        showAnimator = null
                    }

                    override fun onAnimationStart(animation: Animator) {
                        this@MediaListFragment.fab!!.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        showAnimator = null
                    }
                })
                it.start()
            }
        }
    }

    /**
     * Chooses the layout in onViewCreated and the menu check state in onPrepareOptionsMenu.
     */
    abstract val isListView: Boolean

    init {
        // Set at construction so the menu callbacks below are invoked.
        setHasOptionsMenu(true)
    }

    override fun onDataChanged() {
        super.onDataChanged()
        // Reapplies the current filter as the query and filterKey as the sort order whenever the
        // data changes.
        viewModel.configure {
            query = filter
            orderBy = filterKey
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_list_container)?.isChecked = isListView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no attached activity, every item falls through to super.
        val ctx = activity?.applicationContext ?: return super.onOptionsItemSelected(item)

        when (item.itemId) {
            R.id.action_list_container -> {
                // Flips the checked state and passes the new value to onSelectionModeChanged, then
                // rebuilds the layout manager.
                val listView = !item.isChecked
                item.isChecked = listView
                onSelectionModeChanged(listView)
                applyLayoutMode(ctx, listView)
            }
            // The item counts as handled whether or not an action mode opened.
            R.id.action_list_menu -> startMultiSelect()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Ids of the adapter's selected items, in the order of its selection list, and empty when
     * nothing is selected. The action mode calls it inside withContext(backgroundDispatcher).
     */
    open fun getSelectedIds(): Array<Long> = adapter.selectedItems.map { it.id }.toTypedArray()

    /**
     * The argument getters return null when the key is absent, so a missing value differs from 0
     * or false. The setters create the arguments bundle if needed and remove the key when given
     * null.
     */
    protected fun getArgLong(name: String) = if (arguments?.containsKey(name) == true) arguments?.getLong(name) else null
    protected fun setArgLong(name: String, value: Long?) {
        val args = arguments ?: Bundle().apply { arguments = this }
        value?.let { long -> args.putLong(name, long) } ?: args.remove(name)
    }

    protected fun getArgBoolean(name: String) = if (arguments?.containsKey(name) == true) arguments?.getBoolean(name) else null
    protected fun setArgBoolean(name: String, value: Boolean?) {
        val args = arguments ?: Bundle().apply { arguments = this }
        value?.let { boolean -> args.putBoolean(name, boolean) } ?: args.remove(name)
    }

    protected fun getArgString(name: String) = if (arguments?.containsKey(name) == true) arguments?.getString(name) else null
    protected fun setArgString(name: String, value: String?) {
        val args = arguments ?: Bundle().apply { arguments = this }
        value?.let { string -> args.putString(name, string) } ?: args.remove(name)
    }

    /**
     * Hands the paged list to the adapter, then titles the activity. With a title set, the count
     * comes from the adapter. Without one, a BaseActivity shows its own title resource with the
     * list size, where a null list counts as 0.
     */
    inner class ListObserver : Observer<PagedList<T>> {
        override fun onChanged(list: PagedList<T>?) {
            adapter.setPagedListListener(list)
            val size = list?.size ?: 0
            title?.let { title ->
                activity?.title = when (adapter.itemCount) {
                    0   -> title
                    else -> String.format("%s (%d)", title, adapter.itemCount)
                }
            } ?: run {
                (activity as? BaseActivity)?.let {
                    // Applies only with an empty back stack and a nonzero title resource;
                    // otherwise the activity title is left unchanged.
                    if (it.isBackStackEmpty && it.titleResId != 0) {
                        it.title = String.format(
                                "%s (%d)",
                                getString(it.titleResId),
                                size)
                    }
                }
            }
            // Each list change reloads the section index in withContext(backgroundDispatcher). The
            // load is cancelled with the job if the fragment is destroyed first.
            launch {
                adapter.setSections(withContext(backgroundDispatcher) { viewModel.loadSectionIndex() })
            }

        }
    }

    companion object {
        /**
         * Argument key that backs title.
         */
        private val titleKey = "Title"
        /**
         * 0 on API levels below Lollipop, 150 ms from Lollipop on.
         */
        val animDuration = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 0L else 150L
    }

    /**
     * Draws a plus sign from two equal rectangles crossing at the center. Both arms use width for
     * the vertical axis as well, so the cross is centered within square bounds.
     */
    class CrossShape(ctx: Context) : Shape() {
        private var armLength = 0f
        private var armThickness = 0f

        init {
            val resources = ctx.resources
            armLength = resources.getDimensionPixelSize(R.dimen.cross_armLength).toFloat()
            // Stored as half the thickness, because each arm extends this far on either side of
            // the center line.
            armThickness = resources.getDimensionPixelSize(R.dimen.cross_armThickness) / 2f
        }

        override fun draw(canvas: Canvas, paint: Paint) {
            // first arm
            val midpoint = width / 2
            val center = midpoint.toFloat()
            // Example: width 100, armLength 40 and half thickness 4 give a horizontal bar from x
            // 30 to 70 and y 46 to 54; the vertical bar is the same rectangle turned.
            val armStart = (width - armLength) / 2f
            canvas.drawRect(
                armStart,
                center - armThickness,
                width.toFloat() - armStart,
                center + armThickness,
                paint
            )
            // second arm
            canvas.drawRect(
                center - armThickness,
                armStart,
                center + armThickness,
                width.toFloat() - armStart,
                paint
            )
        }
    }
}
