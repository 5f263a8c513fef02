/*
 * A horizontal scroller that sizes, spaces and optionally pads the children of its single content
 * group, then snaps so that one child sits centred in the view. Each onLayout pass applies the
 * child layout and rebuilds childCenters, which snapToChild, getOffsetPosition and state restore
 * all read. Releasing a touch snaps to the nearest child, and scrollToNext moves one child
 * further. Every scroll change reports a fractional child index to an optional listener. The saved
 * state keeps the whole-number part of that index.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import unnamed.R;

public class DTHorizontalScrollView extends HorizontalScrollView {

	/**
	 * A value of -1 means unset. A ratio that is zero or more overrides the matching pixel value
	 * on every layout, as a fraction of this view's width.
	 */
	int childWidth = -1;
	float childWidthRatio = -1;
	int childMargin = -1;
	float childMarginRatio = -1;
	boolean centerContent = false;

	/**
	 * The horizontal centre of each content child, in content coordinates, so they compare
	 * directly with getScrollX() plus half the width.
	 */
	int[] childCenters;
	/**
	 * The index that snapToChild last settled on. snapToChild penalises it when choosing the
	 * nearest child.
	 */
	int currentIndex = 0;

	private HorizontalOffsetListener listener;

	float offsetPosition;

	int widthMeasureSpec;
	int heightMeasureSpec;

	float scrollCenterX;

	public interface HorizontalOffsetListener {
		public void onOffsetChanged(float offset);
	}

	/**
	 * Finds the pair of adjacent centres around the view's centre and interpolates between them.
	 * For example, with centres [100, 300, 500], width 200 and scrollX 100, the view's centre is
	 * 200, giving 0 + 100/200 = 0.5. It returns the last index once the last centre is reached,
	 * and -1 if childCenters is empty.
	 */
	public float getOffsetPosition() {

		if (childCenters == null)
			return 0;

		offsetPosition = -1;
		scrollCenterX = getScrollX() + 0.5f * getWidth();

		for (int curChild = 0; curChild < childCenters.length; ++curChild) {
			if (curChild >= childCenters.length - 1)
				offsetPosition = curChild;
			else if (scrollCenterX >= childCenters[curChild] && scrollCenterX < childCenters[curChild + 1]) {
				offsetPosition = curChild + (scrollCenterX - childCenters[curChild]) / (childCenters[curChild + 1] - childCenters[curChild]);
				break;
			}
		}

		return offsetPosition;
	}

	public DTHorizontalScrollView(Context context) {
		this(context, null);
	}

	public DTHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes are read by index from the styleable. Missing ones keep -1 or false, which later
	 * code treats as unset.
	 */
	public DTHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		int[] value = R.styleable.DTHorizontalScrollView;

		TypedArray a = context.obtainStyledAttributes(attrs, value, defStyle, 0);

		try {
			childWidth = a.getDimensionPixelSize(3, -1);
			childWidthRatio = a.getFloat(4, -1);
			childMargin = a.getDimensionPixelSize(1, -1);
			childMarginRatio = a.getFloat(2, -1);
			centerContent = a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
	};

	private ViewGroup contentGroup;

	/**
	 * Runs on every layout, so ratios are recomputed from the current width. For example, width
	 * 1000 with ratio 0.8 gives childWidth 800. Layout params are rewritten only when they differ,
	 * which avoids a new layout request each pass.
	 */
	private void applyChildLayout() {

		View contentView = getChildAt(0);
		if (!(contentView instanceof ViewGroup))
			return;

		contentGroup = (ViewGroup) contentView;

		int childCount = contentGroup.getChildCount();

		if (childWidthRatio >= 0)
			childWidth = Math.round(getWidth() * childWidthRatio);

		if (childMarginRatio >= 0)
			childMargin = Math.round(getWidth() * childMarginRatio);

		if (childWidth >= 0) {
			for (int curChild = 0; curChild < childCount; ++curChild) {

				View child = contentGroup.getChildAt(curChild);
				ViewGroup.LayoutParams params = child.getLayoutParams();

				if (params.width != childWidth) {
					params.width = childWidth;
					child.setLayoutParams(params);
					child.requestLayout();
				}
			}
		}

		if (childMargin >= 0) {
			for (int curChild = 0; curChild < childCount; ++curChild) {

				View child = contentGroup.getChildAt(curChild);
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();

				// Margins go only on inner edges. The first child gets no left margin and the last
				// child gets no right margin, so spacing appears only between children.
				if (params.leftMargin != childMargin && params.rightMargin != childMargin) {

					if (curChild != 0)
						params.leftMargin = childMargin;

					if (curChild < childCount - 1)
						params.rightMargin = childMargin;

					child.setLayoutParams(params);
					child.requestLayout();
				}
			}
		}

		// Padding of (width - childWidth) / 2 on both sides lets the first and last child reach
		// the view's centre. For example, (1000 - 800) / 2 gives 100.
		if (centerContent) {

			int fillerWidth = (getWidth() - childWidth) / 2;

			if (fillerWidth != contentView.getPaddingLeft() || fillerWidth != contentView.getPaddingRight()) {
				contentView.setPadding(fillerWidth, contentView.getPaddingTop(), fillerWidth, contentView.getPaddingBottom());
				contentView.requestLayout();
			}
		}

		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getHeight() - getPaddingBottom() - getPaddingTop(), MeasureSpec.AT_MOST);
		contentGroup.measure(0, childHeightMeasureSpec);
	}

	/**
	 * Must run after the content has been laid out, since it reads child left and right edges. A
	 * content view that is not a ViewGroup is treated as one child.
	 */
	private void updateChildCenters() {

		View contentView = getChildAt(0);

		if (contentView instanceof ViewGroup) {

			contentGroup = (ViewGroup) contentView;

			int childCount = contentGroup.getChildCount();

			childCenters = new int[childCount];

			for (int curChild = 0; curChild < childCount; ++curChild) {
				View child = contentGroup.getChildAt(curChild);
				int childCenter = (child.getLeft() + child.getRight()) / 2;
				childCenters[curChild] = childCenter;
			}
		} else {
			childCenters = new int[1];
			childCenters[0] = (contentView.getLeft() + contentView.getRight()) / 2;
		}
	}

	public void scrollToNext() {
		snapToChild(1);
	}

	/**
	 * Picks the child whose centre is closest to the view's centre, shifts the result by offset,
	 * and smooth-scrolls so that child's centre lands mid-view. Nothing happens if the shifted
	 * index falls outside the array. The method requires childCenters to be filled by a prior
	 * layout.
	 */
	private void snapToChild(int offset) {

		int centerX = (getWidth() / 2);
		int scrollX = getScrollX();

		int childCenterX = scrollX + centerX;

		int closestChild = 0;
		int smallestDistance = Integer.MAX_VALUE;
		int distance;
		int nearestChild = -1;

		for (int curChild = 0; curChild < childCenters.length; ++curChild) {
			distance = Math.abs(childCenterX - childCenters[curChild]);

			// Penalize the current child so a small drag moves on to a neighbour
			if (curChild == currentIndex)
				distance *= 5;

			// Strict less-than keeps the lower index on ties. Because the current child's distance
			// is multiplied by five, a current child at 40 px (scored as 200) loses to a neighbour
			// at 160 px.
			if (distance < smallestDistance) {
				smallestDistance = distance;
				nearestChild = curChild;
			}
		}

		if (nearestChild == -1)
			return;

		nearestChild += offset;

		if (nearestChild < 0 || nearestChild > childCenters.length - 1)
			return;

		currentIndex = nearestChild;
		closestChild = childCenters[currentIndex];

		// This is the scrollX that puts the chosen centre at the view's centre.
		int offsetScrollAmount = closestChild - centerX;

		if (offsetScrollAmount == scrollX)
			return;

		smoothScrollTo(offsetScrollAmount, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean isEventConsumed = super.dispatchTouchEvent(event);
		// Action 1 is ACTION_UP. The snap runs after the superclass has handled the release.
		if (event.getAction() == 1)
			snapToChild(0);
		return isEventConsumed;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		applyChildLayout();
		updateChildCenters();
		if (changed)
			layout(l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.widthMeasureSpec = widthMeasureSpec;
		this.heightMeasureSpec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	static class SavedState extends BaseSavedState {

		int currentIndex;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			currentIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(currentIndex);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		currentIndex = ss.currentIndex;

		// Posted so the jump runs later on the UI thread, when a layout may have filled
		// childCenters. If none has run yet, it does nothing.
		post(new Runnable() {
			@Override
			public void run() {
				if (childCenters == null || currentIndex < 0 || currentIndex >= childCenters.length)
					return;

				int centerX = getWidth() / 2;
				int childCenterX = childCenters[currentIndex];
				scrollTo(childCenterX - centerX, 0);
			}
		});
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// The cast truncates toward zero, so an offset of 1.7 is saved as index 1.
		ss.currentIndex = (int) getOffsetPosition();
		return (ss);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// The offset is only computed when someone is listening.
		if (listener == null)
			return;

		offsetPosition = getOffsetPosition();
		listener.onOffsetChanged(offsetPosition);
	}

	public void setListener(HorizontalOffsetListener listener) {
		this.listener = listener;
	}

}
