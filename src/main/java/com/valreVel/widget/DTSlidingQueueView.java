/*
 * Shows a horizontal strip of covers for the queue positions around a current index, slides the
 * strip with a spring animation, and turns touch gestures into paging. The DataSource supplies the
 * item count, the current index and the covers, and draw() does most of the work on each frame: it
 * notices index changes, moves currentOffset toward targetOffset, finishes a fling by moving
 * targetIndex and calling the Listener, and paints seven slots. Scroll and fling gestures,
 * showNext and showPrevious only change targetIndex, the two offsets and state, then invalidate so
 * that draw() carries out the motion. targetIndex set to -1 means no animation or drag is in
 * progress. A DataSource must be set before any touch or show call, and onSizeChanged must run
 * before covers can be sized.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;

import unnamed.R;

public class DTSlidingQueueView extends View {
    private static final String TAG = "DTSlidingQueueView";

    /**
     * Slot numbers in the order they are painted: the centre slot 3 comes first, then the slots to
     * either side working outward. Each later slot is painted on top of the earlier ones wherever
     * they overlap.
     */
    private final static int drawOrder[] = new int[]{3, 4, 2, 5, 1, 6, 0};
    private final static int slotCount = drawOrder.length;
    /**
     * With seven slots this is 3, the slot that shows the base index.
     */
    private final static int centerIndex = (slotCount - 1) / 2;

    public enum ScrollState {IDLE, SCROLLING, FLINGING}

    private boolean square;
    private int extraHeight;

    private Listener listener;
    private DataSource dataSource;
    private Drawable defaultCover;

    private RectF coverRect;
    private Paint paint;
    private int cellSize;

    /**
     * The current index recorded on the last idle frame, or -1 before any frame has drawn an item.
     * draw() compares it with the data source to detect a change.
     */
    private int lastIndex;
    /**
     * The index that the animation or drag is centred on while one is active, and -1 when the view
     * is idle.
     */
    private int targetIndex;
    /**
     * Set when the animation was started by an index change in the data source rather than by the
     * user. When it is set, no page callback is sent as the animation finishes.
     */
    private boolean jumping;

    private ScrollState state;
    private long lastFrameTime;

    /**
     * The fraction of the remaining gap between currentOffset and targetOffset that is closed per
     * millisecond of frame time.
     */
    private final float springFactor;

    /**
     * Offsets are measured in cell widths. A slot is drawn at (slot - centre + currentOffset)
     * cells from the middle, so a negative offset moves the strip left, toward later items.
     */
    private float currentOffset;
    private float targetOffset;
    private DecelerateInterpolator interpolator;

    /*
    Gesture handling
     */
    private int touchSlop;
    /**
     * The x position of the last ACTION_DOWN. It is used to decide when a drag has gone far enough
     * sideways to take the touch away from the parent.
     */
    private float downX;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;

    /**
     * The page callbacks fire only when a fling that the user started settles on a different
     * index. As wired below, the tap and long-press callbacks receive -1.
     */
    public interface Listener {
        void onPageForward(int newIndex);

        void onPageBackward(int newIndex);

        void onSingleTap(int newIndex);

        void onLongPress2(int index);
    }

    /**
     * After each draw, drawCover calls setInUse(false) on the cover it used.
     */
    public interface Cover {
        void setInUse(boolean inUse);

        Bitmap getBitmap();
    }

    /**
     * If getCurrentIndex returns -1, or getCount returns 0, draw() paints only the background.
     */
    public interface DataSource {
        int getCount();

        int getCurrentIndex();

        Cover getCover(int position);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    public void setDefaultCover(Drawable dismissCover) {
        this.defaultCover = dismissCover;
        this.invalidate();
    }

    public DTSlidingQueueView(Context context) {
        this(context, null, 0);
    }

    public DTSlidingQueueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTSlidingQueueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        square = false;
        extraHeight = 0;

        cellSize = 0;

        state = ScrollState.IDLE;

        lastIndex = -1;
        targetIndex = -1;

        jumping = false;
        lastFrameTime = 0;
        currentOffset = 0;
        targetOffset = 0;

        springFactor = 0.009330001f;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        coverRect = new RectF();
        interpolator = new DecelerateInterpolator(.925f);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DTSlidingQueueView, defStyle, 0);

        try {
            // Styleable attributes are read by index. The array is recycled in finally, so it is
            // released even if reading throws.
            square = a.getBoolean(15, false);
            extraHeight = Math.round(a.getDimension(16, 0));

            int dismissCoverId = a.getResourceId(7, 0);
            if (dismissCoverId != 0)
                defaultCover = context.getResources().getDrawable(dismissCoverId);
        } finally {
            a.recycle();
        }

        /*
        Scroll handling
         */

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Scroll and fling gestures are turned into offset changes. Taps and long presses are only
        // passed on to the listener.
        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                if (listener != null) {
                    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                    listener.onSingleTap(-1);

                    return true;
                } else
                    return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    listener.onLongPress2(-1);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports distanceX as the previous x minus the new x. Dragging
                // the finger left therefore gives a positive value, and scrollBy subtracts it.
                DTSlidingQueueView.this.scrollBy(distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                DTSlidingQueueView.this.fling(velocityX);
                // This returns false, but onTouchEvent still reports ACTION_UP as handled.
                return false;
            }
        };

        gestureDetector = new GestureDetector(context, gestureListener);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In square mode the smaller side of the spec is used for the width. For example, specs of
        // 400 and 600 measure as 400 wide by 400 + extraHeight tall.
        if (square) {
            int size = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size + extraHeight, MeasureSpec.EXACTLY)
            );
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The cover rectangle is the largest square that fits, centred in the view. For example,
        // at w=400 and h=500 the cellSize is 400, top is 50 and left is 0.
        cellSize = Math.min(w, h);
        coverRect.top = (h - cellSize) / 2;
        coverRect.bottom = coverRect.top + cellSize;
        coverRect.left = (w - cellSize) / 2;
        coverRect.right = coverRect.left + cellSize;
    }

    public void draw(Canvas c) {
        super.draw(c);
        // An opaque background fill is painted before any covers on every frame.
        c.drawARGB(255, 56, 65, 74);

        if (dataSource == null) {
            return;
        }

        int queueSize = dataSource.getCount();
        int currentIndex = dataSource.getCurrentIndex();

        if (queueSize == 0 || currentIndex == -1) {
            return;
        }

    /*
      This detects changes in current index and animates them.
     */
        if (targetIndex == -1 && lastIndex != -1 && lastIndex != currentIndex) {
            if (currentIndex == lastIndex + 1) {
                jumping = true;
                // The fling starts from the old index with an offset of -1, so the strip slides
                // toward the new item.
                flingToNext(queueSize, lastIndex);
            } else if (currentIndex == lastIndex - 1) {
                jumping = true;
                flingToPrevious(queueSize, lastIndex);
            }
        } else if (jumping) {
  /*
    Renderer was jumping and got a new index change during animation (eg skipping past a track).
    Reset the animation state.
   */
            if (targetIndex != -1 && Math.abs(targetIndex - currentIndex) > 1) {
                jumping = false;
                targetIndex = -1;
                currentOffset = targetOffset = 0;
                state = ScrollState.IDLE;
            }
        }

    /*
      Animate.
     */
        long currentTime = System.currentTimeMillis();
        // The frame time is capped at 100 ms, so delta*springFactor stays below 1 and the offset
        // never passes its target. For example, a 16 ms frame closes about 15% of the gap.
        long delta = Math.min(100, currentTime - lastFrameTime);
        lastFrameTime = currentTime;

        currentOffset += delta * springFactor * (targetOffset - currentOffset);

        if (state == ScrollState.FLINGING) {
            // Once the offset is close enough, the whole-cell offset is moved into targetIndex.
            // For example, a targetOffset of -1 becomes shiftBy(1), which raises targetIndex by
            // one, and both offsets are then zeroed.
            if (Math.abs(currentOffset - targetOffset) < .0025f) {
                shiftBy((int) -targetOffset);
                currentOffset = targetOffset = 0;

                // For jumps the data source has already changed its index, so the listener is not
                // told.
                if (jumping) {
                    jumping = false;
                } else {
                    if (listener != null) {
                        if (targetIndex > currentIndex)
                            listener.onPageForward(targetIndex);
                        else if (targetIndex < currentIndex)
                            listener.onPageBackward(targetIndex);
                    }
                }

                // This updates the local copy only, so this frame draws and records the settled
                // index.
                currentIndex = targetIndex;
                state = ScrollState.IDLE;

                Log.d(TAG, "State FLINGING -> IDLE");
            }
        }

        /*
        Draw.
         */
        int baseIndex = state == ScrollState.IDLE || targetIndex == -1 ? currentIndex : targetIndex;

        for (int i = 0; i < drawOrder.length; i++) {
            // Slot 3 maps to baseIndex and the other slots map to the indexes on either side.
            // Indexes outside 0..count-1 are skipped.
            int index = baseIndex - centerIndex + drawOrder[i];

            if (index >= 0 && index < queueSize) {
                c.save();

                // The translation has already been applied, so restore() is needed whether or not
                // the cover is drawn.
                if (translateSlot(c, drawOrder[i])) {
                    drawCover(c, index);
                }

                c.restore();
            }
        }

        // Frames keep being requested until the view is idle. The idle frame records lastIndex and
        // clears targetIndex, so the next index change can be detected.
        if (state != ScrollState.IDLE) {
            invalidate();
        } else {
            lastIndex = currentIndex;
            targetIndex = -1;
        }
    }

    /**
     * This moves targetIndex by the given number of steps, clamped to stay within 0..count-1. It
     * then moves both offsets by the same unclamped steps. When no clamping happens, every item
     * keeps its on-screen position while the integer part moves into the index. For example,
     * targetIndex 5 with offset -3 and steps 3 gives index 8 with offset 0.
     */
    private void shiftBy(int steps) {
        if (steps > 0)
            targetIndex += Math.min(steps, dataSource.getCount() - 1 - targetIndex);
        else if (steps < 0)
            targetIndex -= Math.min(-steps, targetIndex);
        else
            return;

        targetOffset += steps;
        currentOffset += steps;
    }

    private boolean translateSlot(Canvas c, int slot) {
        // The slot's x shift in pixels from the centred cover. For example, slot 4 with an offset
        // of -0.5 is shifted half a cell to the right.
        float translateX = (slot - centerIndex + currentOffset) * cellSize;
        c.translate(translateX, 0);
        int width = getWidth();

        // A slot counts as visible only while its shift is within one view width either side.
        return !(translateX < -width || translateX > width);
    }

    /**
     * Draws the cover's bitmap scaled into the centred square. If there is no cover, the default
     * drawable is drawn instead, clipped to the same square.
     */
    private void drawCover(Canvas c, int index) {
        Cover cover = dataSource.getCover(index);

        if (cover != null) {
            try {
                c.drawBitmap(cover.getBitmap(), null, coverRect, paint);
            } catch (RuntimeException e) {
                Log.e(TAG, "error drawing bitmap", e);
            }

            // The cover is released even when drawing its bitmap threw.
            cover.setInUse(false);
        } else if (defaultCover != null) {
            c.save();
            c.clipRect(coverRect);
            defaultCover.setBounds((int) coverRect.left, (int) coverRect.top,
                    (int) coverRect.right, (int) coverRect.bottom);

            try {
                defaultCover.draw(c);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "oom drawing default cover", e);
            }

            c.restore();
        }
    }

    /**
     * On the first call, the target is one cell forward, or 0 if the start index is already the
     * last one. On repeated calls while a fling is running, the target grows by one more cell,
     * capped at the items left after targetIndex. For example, with 10 items, targetIndex 8 and
     * offset -1, the offset becomes -2 and is then capped to -1.
     */
    private void flingToNext(int queueSize, int currentIndex) {
        if (state != ScrollState.FLINGING) {
            Log.d(TAG, "State -> FLINGING (next)");
            targetOffset = currentIndex == queueSize - 1 ? 0 : -1;
            targetIndex = currentIndex;

            state = ScrollState.FLINGING;
        } else {
            targetOffset -= 1;
            targetOffset = -Math.min(Math.abs(targetOffset), queueSize - 1 - targetIndex);
        }

        // Targets more than two cells away are folded into targetIndex, so the offset stays small.
        if (Math.abs(targetOffset) > 2) {
            shiftBy(-(int) targetOffset);
        }

        // The frame clock is reset so the first animated frame does not see a large gap in time.
        lastFrameTime = System.currentTimeMillis();
    }

    public void showNext() {
        flingToNext(dataSource.getCount(), dataSource.getCurrentIndex());
        invalidate();
    }

    private void flingToPrevious(int queueSize, int currentIndex) {
        if (state != ScrollState.FLINGING) {
            Log.d(TAG, "State -> FLINGING (previous)");
            // At index 0 there is nothing before, so the target stays at 0.
            targetOffset = currentIndex - 1 < 0 ? 0 : 1;
            targetIndex = currentIndex;

            state = ScrollState.FLINGING;
        } else {
            targetOffset += 1;
            // The cap is the number of items before targetIndex. For example, at targetIndex 1 an
            // offset of 2 is capped to 1.
            targetOffset = Math.min(Math.abs(targetOffset), targetIndex);
        }

        if (Math.abs(targetOffset) > 2) {
            shiftBy(-(int) targetOffset);
        }

        lastFrameTime = System.currentTimeMillis();
    }

    public void showPrevious() {
        flingToPrevious(dataSource.getCount(), dataSource.getCurrentIndex());
        invalidate();
    }

    /**
     * Converts the drag distance from pixels into cell widths. It starts a drag at the data
     * source's current index if no index is active yet.
     */
    private void scrollBy(float distanceX) {
        if (targetIndex == -1) {
            targetIndex = dataSource.getCurrentIndex();
        }

    /*
      Reduce movement on edges.
     */
        float offset = targetIndex - currentOffset;
        float reduceFactor = offset <= 0 || offset >= dataSource.getCount() - 1 ? .5f : 1;
        currentOffset -= reduceFactor * distanceX / (float) getWidth();
        // The target follows the finger, so the spring does not pull against the drag.
        targetOffset = currentOffset;

        if (Math.abs(targetOffset) > 2) {
            shiftBy(-(int) targetOffset);
        }

        // Only the first scroll event of a drag switches state and starts the redraw loop.
        if (state != ScrollState.SCROLLING) {
            Log.d(TAG, "State -> SCROLLING");
            lastFrameTime = System.currentTimeMillis();
            state = ScrollState.SCROLLING;
            invalidate();
        }
    }

    /**
     * The fling velocity is scaled to cells and added to the target as a capped nudge, then the
     * target is snapped. For example, on a 400 px view a velocity of -1200 gives -0.99, which is
     * capped to -0.5. A target of -0.3 becomes -0.8 and rounds to -1.
     */
    private void fling(float velocityX) {
        if (Math.abs(targetOffset) < 1) {
            targetOffset += Math.min(.5f, Math.max(-.5f, velocityX / (float) getWidth() * .33f));
        } else {
            targetOffset += Math.min(.425f, Math.max(-.425f, velocityX / (float) getWidth() * .33f));
        }

        // The total target is limited to two cells in either direction.
        targetOffset = Math.min(2f, Math.max(-2f, targetOffset));

        snapToNearest();
    }

    /**
     * Rounds the target to a whole cell and starts the settle animation. It does nothing if a
     * fling is already running.
     */
    private void snapToNearest() {
        if (state != ScrollState.FLINGING) {
            Log.d(TAG, "State -> FLINGING (snap)");
            targetOffset = Math.round(targetOffset);
            targetOffset = clampTarget(targetOffset);

            state = ScrollState.FLINGING;
            invalidate();
        }
    }

    /**
     * A negative offset moves toward later items, since the landing index is targetIndex - offset.
     * The offset is stepped back toward zero until that index is within 0..count-1. For example,
     * with 5 items, targetIndex 4 and offset -1, the index would be 5, so the result is 0.
     */
    private float clampTarget(float offset) {
        if (-offset > 0 && targetIndex - offset >= dataSource.getCount()) {
            return clampTarget(offset + 1);
        }

        if (-offset < 0 && (targetIndex - offset) < 0) {
            return clampTarget(offset - 1);
        }

        return offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so its scroll and fling callbacks have already run
        // when the switch below executes.
        boolean gestureHandled = gestureDetector.onTouchEvent(event);
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // ACTION_DOWN is reported as handled so that the rest of the gesture is delivered
                // to this view.
                gestureHandled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    // Once the finger has moved sideways past the touch slop, the parent is asked
                    // not to intercept the remaining events.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If the release was a fling, the detector has already set FLINGING, so only slow
                // releases snap here.
                if (state == ScrollState.SCROLLING)
                    snapToNearest();

                gestureHandled = true;
                break;
        }

        return gestureHandled;
    }
}
