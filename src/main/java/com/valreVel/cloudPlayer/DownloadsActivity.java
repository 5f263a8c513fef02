/*
 * Shows the download queue as a swipeable, reorderable list and lets the user play finished
 * downloads. The activity adds one DownloadsListFragment and sends its menu actions straight to
 * DownloadService. The fragment loads the service's items into a DownloadsAdapter, then follows
 * later changes through the service's listener callbacks. Touch gestures go the other way: a drag
 * or swipe calls the service, and the adapter only changes when the service reports back. Each row
 * holder listens to its own item for state and progress changes while bound. A swipe marks its
 * holder so an item decoration can fade a red band over the gap while the rows slide closed.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AdapterBase;
import unnamed.BaseFragment;
import unnamed.BasePlayerActivity;
import unnamed.HolderAwareTouchCallback;
import unnamed.ThemeUtils;
import unnamed.UiUtils;

public class DownloadsActivity extends BasePlayerActivity {
    @Override
    public int getTitleResId() {
        return R.string.menu_downloads;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The FragmentManager restores the fragment by itself after recreation, so it is only
        // added on a fresh start; adding it again would stack a second list in the same frame.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, new DownloadsListFragment(), "DownloadsFragment");
            ft.commit();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The base menu is built first and the download actions are added after it, so the base
        // class's return value is kept and passed on.
        final boolean r = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads_actionbar, menu);
        return r;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Context context = getApplicationContext();
        // Each action works on the whole queue in DownloadService, not on this screen's adapter;
        // any list change comes back through the fragment's listener callbacks.
        switch (item.getItemId()) {
            case R.id.menu_activity_pause_all:
                DownloadService.pauseAll();
                return true;
            case R.id.menu_activity_clear_all:
                DownloadService.removeTasks(DownloadService.finishedFilter);
                return true;
            case R.id.menu_activity_retry_all:
                DownloadService.retryFailed(context);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Owns the RecyclerView and its adapter for the lifetime of the view, and is registered with
     * DownloadService only between onViewCreated and onDestroyView.
     */
    public static class DownloadsListFragment extends BaseFragment implements
            DownloadService.DownloadListener,
            DownloadsAdapter.OnItemClickListener {
        private RecyclerView list = null;
        private DownloadsAdapter adapter = null;

        // reads the animator's private holder list by reflection and returns its first entry
        private static RecyclerView.ViewHolder findFirstViewHolder(final RecyclerView.ItemAnimator anim) {
            try {
                // The field is looked up on DefaultItemAnimator by the name "j"; if that field is absent or not an
                // ArrayList, the exception is swallowed and null comes back, which simply skips
                // the gap animation.
                final Field j_field = DefaultItemAnimator.class.getDeclaredField("j");
                j_field.setAccessible(true);
                final ArrayList holders = (ArrayList) j_field.get(anim);
                if (holders != null && holders.size() > 0) {
                    return (RecyclerView.ViewHolder) holders.get(0);
                }
            } catch (final Exception ignored) {
            }
            return null;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_downloads, container, false);
            list = (RecyclerView) view.findViewById(R.id.list);
            return view;
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The application context is used here so the layout manager does not hold on to the
            // activity.
            final Context context = list.getContext().getApplicationContext();
            list.setHasFixedSize(true);
            list.setLayoutManager(new LinearLayoutManager(context));
            adapter = new DownloadsAdapter(this);
            // The list starts from a snapshot of the service's items; anything that changes after
            // this point arrives through onItemAdded, onItemRemoved and onItemMoved.
            adapter.setItems(DownloadService.getAllItems());
            list.setAdapter(adapter);

            // attach touch helper, for swipe-to-delete and re-ordering
            final HolderAwareTouchCallback callback = new HolderAwareTouchCallback(3, 48) {
                // These are created on the first swipe frame, because they need a context from a
                // row view, and are then reused for every later frame.
                private Drawable background;
                private Drawable deleteIcon;
                private int iconMargin;

                // item dragged onto another position
                @Override
                public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target) {
                    // Only the service is reordered here; the adapter moves the row when the
                    // service calls onItemMoved on this fragment.
                    final int from = source.getAdapterPosition();
                    final int to = target.getAdapterPosition();
                    DownloadService.moveItem(from, to);
                    return true;
                }

                // item swiped away
                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                    // mark the holder so the gap animation starts
                    final DownloadsAdapter.DownloadItemHolder holder = (DownloadsAdapter.DownloadItemHolder) viewHolder;
                    holder.bound = true;
                    // delete this download
                    DownloadService.removeItem(holder.item);
                }

                // draws the delete background and icon behind a swiped item
                @Override
                public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
                    // holder no longer in the adapter
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        // A holder whose item was already removed can still be drawn while it
                        // animates out; nothing is drawn for it, not even the default translation.
                        return;
                    }

                    // only a swipe exposes the delete background
                    if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                        // Drags and idle states get only the default drawing, with no red
                        // background.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        return;
                    }

                    // Draw the red delete background
                    final View itemView = viewHolder.itemView;
                    // A null background means the other two fields have not been set yet either,
                    // since all three are filled in together.
                    if (background == null) {
                        background = new ColorDrawable(Color.RED);
                        final Context context = itemView.getContext();
                        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_trash);
                        deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        iconMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_padding_large);
                    }
                    // offsets for drawing delete icon
                    final int left;
                    final int right;
                    final int iconDrawLeft;
                    final int iconDrawRight;
                    int iconWidth = deleteIcon.getIntrinsicWidth();
                    // Worked example: a row with right edge 1080 swiped by dX = -200 gets red from
                    // 880 to 1080, and the icon sits iconMargin pixels in from the right edge.
                    if (dX < 0) { // swiping to the left, so draw on right
                        left = itemView.getRight() + (int) dX;
                        right = itemView.getRight();
                        iconDrawLeft = itemView.getRight() - iconMargin - iconWidth;
                        iconDrawRight = itemView.getRight() - iconMargin;
                    } else { // swiping to the right, so draw on left
                        left = 0;
                        // On a rightward swipe the red runs from the list's left edge to the row's
                        // current offset, so dX = 150 colors 0 to 150.
                        right = (int) dX;
                        iconDrawLeft = iconMargin;
                        iconDrawRight = iconDrawLeft + iconWidth;
                    }
                    background.setBounds(left, itemView.getTop(), right, itemView.getBottom());
                    background.draw(c);

                    // The icon's width is also used as its height and it is centred vertically: a
                    // row from 100 to 300 with a 48 px icon gives top 176 and bottom 224.
                    int iconTop = itemView.getTop() + (itemView.getBottom() - itemView.getTop() - iconWidth)/2;
                    int iconBottom = iconTop + iconWidth;
                    deleteIcon.setBounds(iconDrawLeft, iconTop, iconDrawRight, iconBottom);
                    deleteIcon.draw(c);

                    // The default drawing runs last so it can move the row over the background
                    // that is already painted.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };
            final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(list);

            // fills the gap left by a removed item with a fading red background while items animate
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                // startTime is null between animations; it is set on the first frame of an
                // animation that follows a swipe and cleared once the animator stops.
                private Drawable background = new ColorDrawable(Color.RED);
                private Long startTime = null;
                @Override
                public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
                    final RecyclerView.ItemAnimator anim = parent.getItemAnimator();
                    // With no animation running, the timer is cleared so the next removal starts
                    // its fade again at full opacity.
                    if (anim == null || !anim.isRunning()) {
                        startTime = null;
                        return;
                    }

                    final long currentTime = System.currentTimeMillis();
                    // use factor of time-so-far for drawing alpha
                    final float factor;
                    // first time running, save the time
                    if (startTime == null) {
                        // only animate when the first holder is marked
                        final DownloadsAdapter.DownloadItemHolder vh = (DownloadsAdapter.DownloadItemHolder) findFirstViewHolder(anim);
                        // The band is only drawn when the animator's first holder was marked by
                        // onSwiped, so other animations, such as adds or moves, draw nothing.
                        if (vh == null || !vh.bound) {
                            return;
                        }
                        Log.d("WTF", "weeee!");
                        startTime = currentTime;
                        // The first frame draws at full opacity; later frames fade using the time
                        // since this one.
                        factor = 1.0f;
                    } else {
                        // Alpha falls linearly from full to zero over the animator's duration.
                        // With a move duration of 250 ms and 100 ms elapsed, factor = 1 - 0.4 = 0.6, an alpha
                        // of 153; after 250 ms it stays at 0.
                        factor = 1 - Math.min((currentTime - startTime)/(float)anim.getMoveDuration(), 1.0f);
                    }

                    View topView = null, bottomView = null;
                    // last view moving up and first view moving down
                    final int totalCount = parent.getLayoutManager().getChildCount();
                    // Children are visited from the top down. The last child that is shifted up
                    // sits just above the gap, and the first child shifted down sits just below
                    // it. With rows A, B and C shifted by 0, -80 and +80, topView is B and
                    // bottomView is C.
                    for (int i = 0; i < totalCount; i++) {
                        final View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            topView = child;
                        } else if (child.getTranslationY() > 0 && bottomView == null) {
                            bottomView = child;
                        }
                    }

                    // set bounds for drawing and draw
                    final int y1;
                    final int y2;
                    // The band covers the space between where the row above now ends and where the
                    // row below now starts. For example, topView with bottom 400 and translation
                    // -80 gives y1 = 320, and bottomView with top 500 and translation 80 gives y2
                    // = 580.
                    if (topView != null && bottomView != null) {
                        y1 = topView.getBottom() + (int)topView.getTranslationY();
                        y2 = bottomView.getTop() + (int)bottomView.getTranslationY();
                    } else if (topView != null) {
                        y1 = topView.getBottom() + (int)topView.getTranslationY();
                        y2 = topView.getBottom();
                    } else if (bottomView != null) {
                        y1 = bottomView.getTop();
                        y2 = bottomView.getTop() + (int)bottomView.getTranslationY();
                    } else {
                        // With no shifted rows the bounds have zero height, so the draw below
                        // paints nothing.
                        y1 = y2 = 0;
                    }
                    background.setBounds(0, y1, parent.getWidth(), y2);
                    background.setAlpha((int)(factor*255f));
                    background.draw(c);

                    super.onDraw(c, parent, state);
                }
            });

            // Registration comes after the adapter is filled and attached, so the first callback
            // already has an adapter to update.
            DownloadService.addListener(this);
        }

        @Override
        public void onDestroyView() {
            // The listener is removed first so that no service callback reaches an adapter that is
            // about to be detached. Clearing the adapter lets its holders be recycled, which
            // through onViewRecycled stops them from listening to their items.
            DownloadService.removeListener(this);
            list.stopScroll();
            list.setAdapter(null);
            list = null;
            super.onDestroyView();
        }

        @Override
        public void onItemAdded(final DownloadService.DownloadItem item) {
            adapter.addItem(item);
        }

        @Override
        public void onItemRemoved(final DownloadService.DownloadItem item) {
            adapter.removeItem(item);
        }

        @Override
        public void onItemMoved(final int fromPosition, final int toPosition) {
            adapter.moveItem(fromPosition, toPosition);
        }

        @Override
        public void onItemClicked(final DownloadService.DownloadItem item) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            // getActivity() returns null once the fragment is detached, so a late click is
            // ignored.
            if (activity == null) {
                return;
            }

            // The queue is built from the service's list, not the adapter's, so it matches the
            // order shown.
            final ArrayPlayQueue queue = new ArrayPlayQueue();
            int initialPosition = 0;
            // Every item the list shows goes into the queue, in the list's order; types other than
            // 1 and 2 are skipped and take no queue position.
            for (final DownloadService.DownloadItem downloadItem : DownloadService.getAllItems()) {
                final List<Long> ids = Arrays.asList(downloadItem.id);

                // Type 1 items go in under the podcast domain and type 2 items under the media
                // domain; the queue keeps each item's domain with its id.
                switch (downloadItem.getType()) {
                    case 1:
                        queue.append(ids, NGPodcastStore.Domain.class);
                        break;
                    case 2:
                        queue.append(ids, NGMediaStore.Domain.class);
                        break;
                    default:
                        continue;
                }

                // The match is by reference, and the position is read right after the item's own
                // append. With items [type 1, type 3, type 2] and the third one clicked, the
                // skipped type 3 leaves the queue size at 2, so playback starts at position 1.
                if (downloadItem == item) {
                    initialPosition = queue.size() - 1;
                }
            }
            // If the clicked item is skipped or not found, playback starts from the first queued
            // item.
            queue.setPosition(initialPosition);
            activity.setPlayQueue(queue, true);
        }
    }

    /**
     * Stable ids let RecyclerView match rows to holders across inserts, removals and moves, so a
     * holder keeps its item listener while its row animates.
     */
    static class DownloadsAdapter extends AdapterBase<DownloadService.DownloadItem> {
        /**
         * Each holder acts as the progress listener of the one item it is bound to, and updates
         * its own views when that item reports a change.
         */
        public static class DownloadItemHolder extends RecyclerView.ViewHolder implements DownloadService.ProgressListener {
            protected final TextView titleView;
            protected final TextView subtitleView;
            protected final ImageView iconView;
            protected final ImageButton downloadButton;
            protected final ImageButton deleteButton;
            protected final ProgressBar progressBar;

            public DownloadItemHolder(final View v) {
                super(v);
                titleView = (TextView) v.findViewById(R.id.line1);
                subtitleView = (TextView) v.findViewById(R.id.line2);
                iconView = (ImageView) v.findViewById(R.id.icon);
                downloadButton = (ImageButton) v.findViewById(R.id.download_button);
                deleteButton = (ImageButton) v.findViewById(R.id.delete_button);
                progressBar = (ProgressBar) v.findViewById(R.id.progress);

                final int iconColor = ContextCompat.getColor(v.getContext(), 2131099825);
                // The plain icon and both buttons get the same tint from one color resource.
                final ImageView[] iconViews = new ImageView[]{iconView, downloadButton, deleteButton};
                for (ImageView view : iconViews) {
                    UiUtils.tintImageView(view, iconColor);
                }
            }

            /**
             * The bound flag is set by a swipe and cleared on recycle; the gap decoration reads it
             * to decide whether to draw.
             */
            private boolean bound;
            private DownloadService.DownloadItem item;
            protected void bindItem(final DownloadService.DownloadItem newItem) {
                // Rebinding the same item is skipped, so a holder is never added twice to the same
                // item's listener list. A holder listens to at most one item at a time.
                if (item != newItem) {
                    if (item != null) {
                        item.removeListener(this);
                    }
                    item = newItem;
                    if (item != null) {
                        item.addListener(this);
                    }
                }
            }

            @Override
            public void onStateChanged() {
                if (item == null) {
                    return;
                }

                final boolean isActive = item.isRunning();
                final boolean isCompleted = item.isDone();
                final boolean isCancelled = item.isPaused();
                final boolean isFailed = item.isFailed();
                // The item's flags decide which views show. Done shows the icon and running shows
                // the progress bar. Paused or failed shows the delete button. The download button
                // shows in any other state, including while running.
                iconView.setVisibility(isCompleted ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(isActive ? View.VISIBLE : View.GONE);
                downloadButton.setVisibility(!isCompleted && !isCancelled && !isFailed ? View.VISIBLE : View.GONE);
                deleteButton.setVisibility(isCancelled || isFailed ? View.VISIBLE : View.GONE);
                if (isFailed) {
                    final SpannableString spanString =
                            new SpannableString(itemView.getContext().getString(
                                    R.string.downloading_failed_, item.getError().getMessage()));
                    spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subtitleView.setText(spanString);
                } else {
                    // show details, and also source if present
                    CharSequence details = item.getDetails();
                    String versionName = item.getSource();
                    if (versionName != null) {
                        int firstStringLen = versionName.length() + 1;
                        final int color = ThemeUtils.resolveColor(itemView.getContext(), 2130968661, Color.BLACK);
                        final SpannableString spanString = new SpannableString(String.format("%s \u00b7 %s", versionName, details));
                        // For a source "abc", firstStringLen is 4 and the text is "abc · details".
                        // The color span covers indices 0 to 3, which is "abc", and the bold span
                        // covers indices 4 to 5, which is only the middle dot.
                        spanString.setSpan(new ForegroundColorSpan(color), 0, firstStringLen-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanString.setSpan(new StyleSpan(Typeface.BOLD), firstStringLen, firstStringLen + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        details = spanString;
                    }
                    subtitleView.setText(details);
                }
                // allow clicks to play
                itemView.setClickable(isCompleted);
            }

            @Override
            public void onProgressChanged() {
                if (item == null) {
                    return;
                }

                final float progress = item.getProgress();
                // A progress of exactly 0 shows an indeterminate bar, because no progress has been
                // reported yet.
                progressBar.setIndeterminate(progress == 0.0f);
                // With a maximum of 100 and a progress of 0.37, the bar shows 37. An item that is
                // not running always shows 0.
                progressBar.setProgress(item.isRunning() ? (int)(progressBar.getMax() * progress) : 0);
            }
        }

        public interface OnItemClickListener {
            void onItemClicked(DownloadService.DownloadItem item);
        }

        /**
         * Set once in the constructor; a null listener makes row clicks do nothing.
         */
        private OnItemClickListener listener = null;

        public DownloadsAdapter(final OnItemClickListener listener) {
            super();
            this.listener = listener;
            setHasStableIds(true);
        }

        @Override
        public long getItemId(final int position) {
            // The id is the hash of the item's tag, so two items with equal tags get the same id.
            return getItem(position).getTag().hashCode();
        }

        @Override
        public DownloadsAdapter.DownloadItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
            final DownloadItemHolder holder = new DownloadItemHolder(view);

            // clicking the item notifies the listener
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        // The item is read from the holder when the click happens, not when the
                        // holder is created. So a reused holder reports the item it currently
                        // shows.
                        listener.onItemClicked(holder.item);
                    }
                }
            });
            // set download/delete button clicks to do their thing
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Like the delete button below, this acts on whichever item is bound to the
                    // holder at the moment of the click.
                    holder.item.reset();
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    holder.item.delete();
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            final DownloadItemHolder holder = (DownloadItemHolder) viewHolder;
            final DownloadService.DownloadItem item = getItem(position);
            // bind this item, and then set its data
            holder.bindItem(item);
            holder.titleView.setText(item.getTitle());
            // update texts and progress, depending on state
            holder.onStateChanged();
            holder.onProgressChanged();
        }

        @Override
        public void onViewRecycled(final RecyclerView.ViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            final DownloadItemHolder holder = (DownloadItemHolder) viewHolder;
            // A reused holder must not carry the swipe mark into a later animation, or the
            // decoration would draw a gap fade for an unrelated change.
            holder.bound = false; // reset on recycle
            // Unbinding removes the holder from the old item's listeners, so that item's updates
            // stop reaching views that now show something else.
            holder.bindItem(null);
        }
    }
}
