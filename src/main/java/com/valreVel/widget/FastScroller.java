/*
 * Draws a draggable handle and an optional label bubble beside a RecyclerView and keeps the two in
 * step in both directions. When the list scrolls, the scroll listener moves the handle to match
 * the list's scroll offset and fades it in on fast scrolls. When the user drags the handle,
 * onTouchEvent moves the handle and bubble and scrolls the list to the matching item. The dragging
 * flag stops the listener from fighting a drag. One Handler runs the delayed auto-hide and the
 * deferred scroll for large lists, and touches do nothing until setRecyclerView is called.
 */
package com.valreVel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.R;

public class FastScroller extends LinearLayout {

	public FastScroller(final Context context) {
		this(context, null, 0);
	}

	public FastScroller(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FastScroller(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setClipChildren(false);
		setOrientation(HORIZONTAL);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.fast_scroller, this, true);
		bubble = (TextView)findViewById(R.id.scroller_bubble);
		handle = findViewById(R.id.scroller_handle);
		// The bubble starts hidden and fades in only during a drag, and only when the adapter
		// reports sections.
		bubble.setVisibility(View.INVISIBLE);
	}

	/**
	 * The RecyclerView's adapter may implement this; when hasSections is true, the bubble shows
	 * getSectionName for the item the drag points at.
	 */
	public interface SectionProvider {
		public boolean hasSections();
		public String getSectionName(int position);
	}

	/**
	 * Bounds come first and the value last: clamp(0, 9, 12) gives 9, and if upper is below lower
	 * the result is upper.
	 */
	private int clamp(final int lower, final int upper, final int value) {
		return Math.min(Math.max(lower, value), upper);
	}

	/**
	 * Cancelling first matters here: a cancelled fade-out sets the bubble INVISIBLE, so the
	 * visibility check then lets a fresh fade-in start from alpha 0.
	 */
	private void showBubble() {
		final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		if (!(adapter instanceof SectionProvider)) return;
		if (!((SectionProvider)adapter).hasSections()) return;
		if (bubbleAnimator != null) bubbleAnimator.cancel();
    	if (bubble.getVisibility() == VISIBLE) return;
        bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f).setDuration(BUBBLE_ANIMATION_DURATION);
        bubbleAnimator.addListener(new AnimatorListenerAdapter() {
        	@Override public void onAnimationStart(final Animator animation) {
        		bubble.setVisibility(View.VISIBLE);
        	}
            @Override public void onAnimationEnd(final Animator animation) {
            	bubbleAnimator = null;
            }
            @Override public void onAnimationCancel(final Animator animation) {
            	bubbleAnimator = null;
            }
        });
        bubbleAnimator.start();
    }

	/**
	 * Both end and cancel leave the bubble INVISIBLE, so an interrupted fade never leaves it
	 * partly transparent.
	 */
	private void hideBubble() {
		if (bubbleAnimator != null) bubbleAnimator.cancel();
    	if (bubble.getVisibility() == INVISIBLE) return;
        bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f).setDuration(BUBBLE_ANIMATION_DURATION);
        bubbleAnimator.addListener(new AnimatorListenerAdapter() {
        	@Override public void onAnimationEnd(final Animator animation) {
        		bubble.setVisibility(View.INVISIBLE);
            	bubbleAnimator = null;
            }
            @Override public void onAnimationCancel(final Animator animation) {
            	bubble.setVisibility(View.INVISIBLE);
            	bubbleAnimator = null;
            }
        });
        bubbleAnimator.start();
    }

	/**
	 * With animate false the handle snaps to full alpha (touch down); with true it fades in (fast
	 * scroll). A pending auto-hide is removed, a running fade-in is left alone, and a running
	 * fade-out is cancelled, which sets the view INVISIBLE so the fade-in proceeds.
	 */
	private void showHandle(final boolean animate) {
		handler.removeCallbacks(autoHideRunnable);
		if (handleShowAnimator != null) return;
		if (handleHideAnimator != null) handleHideAnimator.cancel();
    	if (getVisibility() == VISIBLE && handle.getAlpha() == 1f) return;
    	if (!animate) {
    		setVisibility(View.VISIBLE);
    		handle.setAlpha(1f);
    	} else {
	    	handleShowAnimator = ObjectAnimator.ofFloat(handle, "alpha", 0f, 1f).setDuration(HANDLE_ANIMATION_DURATION);
	        handleShowAnimator.addListener(new AnimatorListenerAdapter() {
	        	@Override public void onAnimationStart(final Animator animation) {
	        		setVisibility(View.VISIBLE);
	        	}
	            @Override public void onAnimationEnd(final Animator animation) {
	            	handleShowAnimator = null;
	            }
	            @Override public void onAnimationCancel(final Animator animation) {
	            	handleShowAnimator = null;
	            }
	        });
	        handleShowAnimator.start();
    	}
    }

	/**
	 * Centers the handle on y and puts the bubble's bottom at y, both offset by top padding. With
	 * trackHeight 800 and a 40 px handle, y 10 gives -10, clamped to 0, and y 790 clamps to 760.
	 */
	private void setPosition(final float y) {
		int bubbleHeight = bubble.getHeight();
		int handleHeight = handle.getHeight();
		int paddingTop = getPaddingTop();
		handle.setY(paddingTop + clamp(0, trackHeight - handleHeight, (int)(y - handleHeight / 2)));
		bubble.setY(paddingTop + clamp(0, trackHeight - bubbleHeight - handleHeight / 2, (int)(y - bubbleHeight)));
	}

	/**
	 * Maps y to a position by its share of trackHeight. The share is pinned to 0 when the handle
	 * sits at Y 0, and to 1 when its bottom is within 5 px of the track end. For 200 items, y 400
	 * of 800 gives position 100. Lists over 1000 items scroll through scrollTask after 500 ms
	 * instead of at once.
	 */
	private void setRecyclerViewPosition(final float y) {
		final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		int itemCount = adapter.getItemCount();
		float proportion = handle.getY() != 0.0f ?
				handle.getY() + handle.getHeight() >= trackHeight - 5 ?
				1.0f : y / ((float) trackHeight) : 0f;
		int targetPosition = clamp(0, itemCount - 1, (int)(proportion * (float)itemCount));
		if (itemCount <= 1000) {
			recyclerView.scrollToPosition(targetPosition);
		} else {
			scrollTask.position = targetPosition;
			handler.postDelayed(scrollTask, 500);
		}
		if ((adapter instanceof SectionProvider)) {
			SectionProvider sectionAdapter = (SectionProvider)adapter;
			if (sectionAdapter.hasSections()) {
				bubble.setText(sectionAdapter.getSectionName(targetPosition));
			}
		}
	}

	/**
	 * Moves the scroll listener from any previous RecyclerView to the new one; null only detaches
	 * it.
	 */
	public void setRecyclerView(final RecyclerView recyclerView) {
		if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
		this.recyclerView = recyclerView;
		if (this.recyclerView != null) this.recyclerView.addOnScrollListener(scrollListener);
	}

	@Override protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// setPosition and every proportion are measured against this padding-free height.
		trackHeight = h - getPaddingTop() - getPaddingBottom();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (recyclerView == null) {
			return super.onTouchEvent(event);
		}
		final float X = event.getX(), Y = event.getY();
		final float handleX = handle.getX(), handleY = handle.getY();
		final float handleHeight = handle.getHeight();
		final float thresh = handleHeight / 2f;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (X < handleX)
				return false;
			// A drag starts only at or right of the handle's left edge and within half a handle
			// height of it: with handle Y 100 and height 40, Y from 80 up to 160 is accepted;
			// false lets other touches through.
			if (Y < Math.max(0, handleY - thresh) || Y >= handleY + handleHeight + thresh) {
				return false;
			}
			handle.setSelected(true);
			// Setting dragging before moving keeps the scroll listener from pulling the handle
			// back from the finger.
			dragging = true;
			showHandle(false);
			showBubble();
			setPosition(Y);
            setRecyclerViewPosition(Y);
			return true;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release schedules the handle's fade-out after HANDLE_HIDE_DELAY but fades the bubble
			// at once.
			handler.postDelayed(autoHideRunnable, HANDLE_HIDE_DELAY);
			handle.setSelected(false);
			dragging = false;
			hideBubble();
            return true;

		case MotionEvent.ACTION_MOVE:
			setPosition(Y);
			setRecyclerViewPosition(Y);
			return true;
		}
		return super.onTouchEvent(event);
	}

	// handle, bubble, and track
	private TextView bubble = null;
	private View handle = null;
	private int trackHeight = 0;
	/**
	 * Each animator field is non-null only while its animation runs, because its listeners reset
	 * it on end or cancel.
	 */
	private ObjectAnimator handleHideAnimator = null;
	private ObjectAnimator handleShowAnimator = null;
	private ObjectAnimator bubbleAnimator = null;
	private RecyclerView recyclerView = null;
	private boolean dragging = false;
	private Handler handler = new Handler();

	private static final int BUBBLE_ANIMATION_DURATION = 200;
	private static final int HANDLE_HIDE_DELAY = 500;
	private static final int HANDLE_ANIMATION_DURATION = 250;
	private static final int HANDLE_HIDE_DURATION = 150;

	private ScrollTask scrollTask = new ScrollTask();

	/**
	 * One instance is reused: each move overwrites position and posts it again, and the first post
	 * to run scrolls to the latest position and removes those still queued.
	 */
	class ScrollTask implements Runnable {

		public int position;

		@Override
		public void run() {
			if (recyclerView != null) recyclerView.scrollToPosition(position);
			handler.removeCallbacks(this);
		}
	}

	/**
	 * Fades the whole scroller out and leaves it INVISIBLE even if cancelled; it does nothing
	 * while a fade-out runs or once hidden, and cancels any fade-in first.
	 */
	private Runnable autoHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (handleHideAnimator != null) return;
			if (handleShowAnimator != null) handleShowAnimator.cancel();
    		if (FastScroller.this.getVisibility() == INVISIBLE) return;
	        handleHideAnimator = ObjectAnimator.ofFloat(handle, "alpha", 1f, 0f).setDuration(HANDLE_HIDE_DURATION);
	        handleHideAnimator.addListener(new AnimatorListenerAdapter() {
	            @Override public void onAnimationEnd(final Animator animation) {
	                setVisibility(View.INVISIBLE);
	                handleHideAnimator = null;
	            }
	            @Override public void onAnimationCancel(final Animator animation) {
	            	setVisibility(View.INVISIBLE);
	            	handleHideAnimator = null;
	            }
	        });
	        handleHideAnimator.start();
		}
	};

	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
			if (dragging) {
				return;
			}
			// Only fast scrolls reveal the handle: the step must exceed 1.8% of the view height,
			// at least 10 px, so a 1000 px view needs over 18 px.
			final int THRESH = Math.max(10, (int)((float)getHeight() * 0.018f));
			if (Math.abs(dy) > THRESH) {
				showHandle(true);
			}
			int verticalScrollRange = FastScroller.this.recyclerView.computeVerticalScrollRange();
			int verticalScrollExtent = FastScroller.this.recyclerView.computeVerticalScrollExtent();
			// Range 2000, extent 500 and offset 750 give 0.5, placing the handle halfway down the
			// track.
			float proportion = (float)FastScroller.this.recyclerView.computeVerticalScrollOffset() / (float)(verticalScrollRange - verticalScrollExtent);
			setPosition(trackHeight * proportion);
		}

		@Override
		public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
			if (dragging) return;
			// When the content fits exactly, the list cannot scroll, so no hide is scheduled.
			if (recyclerView.computeVerticalScrollRange() == recyclerView.computeVerticalScrollExtent()) return;
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				handler.postDelayed(autoHideRunnable, 500);
			}
		}
	};
}
