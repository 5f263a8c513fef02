/*
 * Image view that, when a squareSize attribute is set, forces its height to its available width
 * plus that size, and otherwise measures normally.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import unnamed.R;

public class SquareImageView extends AppCompatImageView {

	private int squareSize = 0;

	public SquareImageView(final Context context) {
		super(context);
	}

	public SquareImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

    public SquareImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the attribute; the others leave squareSize 0, which keeps
        // default measuring, and the dimension is rounded to whole pixels.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);
        try {
            squareSize = Math.round(a.getDimension(0, 0));
        } finally {
            a.recycle();
        }
    }

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (squareSize == 0 || width == 0 || height == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// Both specs become EXACTLY: width 300, squareSize 48 and no padding give a view 300 wide
		// and 348 tall.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(width + squareSize + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
	}

}
