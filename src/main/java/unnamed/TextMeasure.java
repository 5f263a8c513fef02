/*
 * Measures text and views and changes view size, margins and padding through their layout
 * parameters. The margin helpers cast to MarginLayoutParams, so they throw ClassCastException for
 * views whose parent uses plain LayoutParams. The setters only call setLayoutParams or setPadding
 * when a value actually changes, so no relayout is triggered for nothing. findChildOfType walks a
 * view tree recursively.
 */
package unnamed;

import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Utility methods for reading and modifying views.
 */
public final class TextMeasure {
    public static int measureTextWidth(String string, TextPaint paint) {
        try {
            // Rounds up so that a fractional width such as 40.2 px becomes 41 and the text is not
            // clipped. Any exception returns -1.
            return (int) Math.ceil(paint.measureText(string));
        }
        catch (Exception e) {
            Log.e("ViewUtils", "doesTextFit error", e);
            return -1;
        }
    }

    public static int measureTextViewWidth(TextView textView) {
        return measureTextWidth(textView.getText().toString(), textView.getPaint());
    }

    /**
     * @return true if the layout parameters width were updated, false if no change were necessary
     */
    public static boolean fitWidthToText(TextView textView) {
        int stringWidth = measureTextViewWidth(textView);
        int currentWidth = textView.getWidth();
        // A width of 0 means the view has not been laid out yet, so nothing is changed. The width
        // is only ever increased, never decreased.
        if (currentWidth != 0 && currentWidth < stringWidth) {
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            params.width = stringWidth;
            textView.setLayoutParams(params);
            return true;
        }
        return false;
    }

    /**
     * Returns the measured height of a view
     *
     * @param v view to measure
     * @return measured height in pixels
     */
    public static int measureHeight(View v) {
        // UNSPECIFIED specs let the view report its natural size. Calling measure overwrites the
        // view's current measured dimensions.
        int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(specWidth, specHeight);
        return v.getMeasuredHeight();
    }

    /**
     * Gets the top margin of a view.
     * Assumes the view's layout parameters is an instance of ViewGroup.MarginLayoutParams
     *
     * @param v view to get the top margin from
     * @return top margin, in pixels
     */
    public static int getTopMargin(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
    }

    /**
     * Sets the top margin for a view.
     * Assumes the view's layout parameters is an instance of ViewGroup.MarginLayoutParams
     *
     * @param v view to set the top margin for
     * @param topMargin top margin, in pixels
     */
    public static void setTopMargin(View v, int topMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Skipping an unchanged value avoids calling setLayoutParams, which would request a new
        // layout.
        if (params.topMargin != topMargin) {
            params.topMargin = topMargin;
            v.setLayoutParams(params);
        }
    }

    /**
     * Gets the right margin of a view.
     * Assumes the view's layout parameters is an instance of ViewGroup.MarginLayoutParams
     *
     * @param v view to get the right margin from
     * @return right margin, in pixels
     */
    public static int getRightMargin(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin;
    }

    /**
     * Gets the start margin of a view (the left one in left-to-right layouts).
     * Assumes the view's layout parameters is an instance of ViewGroup.MarginLayoutParams
     *
     * @param v view to get the start margin from
     * @return start margin, in pixels
     */
    public static int getMarginStart(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).getMarginStart();
    }

    /**
     * Sets the right margin for a view.
     * Assumes the view's layout parameters is an instance of ViewGroup.MarginLayoutParams
     *
     * @param v view to set the right margin for
     * @param rightMargin right margin, in pixels
     */
    public static void setRightMargin(View v, int rightMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (params.rightMargin != rightMargin) {
            params.rightMargin = rightMargin;
            v.setLayoutParams(params);
        }
    }

    /**
     * Sets the bottom margin for a view.
     * Assumes the view's layout parameters is an instance of ViewGroup.MarginLayoutParams
     *
     * @param v view to set the bottom margin for
     * @param bottomMargin bottom margin, in pixels
     */
    public static void setBottomMargin(View v, int bottomMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin;
            v.setLayoutParams(params);
        }
    }

    /**
     * Keeps the other three paddings and replaces only the bottom one, and does nothing if it is
     * already equal.
     */
    public static void setPaddingBottom(View v, int paddingBottomPx) {
        if (v.getPaddingBottom() == paddingBottomPx)
            return;

        v.setPadding(
                v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), paddingBottomPx);
    }

    /**
     * Writes the layout-parameter width, which can also be MATCH_PARENT or WRAP_CONTENT. The view
     * must already have layout parameters.
     */
    public static void setWidth(View v, int width) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = width;
        v.setLayoutParams(params);
    }

    /**
     * Returns the requested width from the layout parameters, not the measured or drawn width, so
     * the value may be a negative constant.
     */
    public static int getWidth(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        return params.width;
    }

    public static void setHeight(View v, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = height;
        v.setLayoutParams(params);
    }

    public static int getHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        return params.height;
    }

    /**
     * Returns the measured width of a view
     *
     * @param v view to measure
     * @return measured width in pixels
     */
    public static int measureWidth(View v) {
        int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(specWidth, specHeight);
        return v.getMeasuredWidth();
    }

    /**
     * Searches all child views recursively for a view that is an instance of the specified class.
     * A child's descendants are searched before the child itself.
     * @param group ViewGroup to search
     * @param clazz class or interface to search for
     * @return the first matching view found, null if not found
     */
    public static View findChildOfType(ViewGroup group, Class clazz) {
        // Searches depth-first in child order and returns the first match, so an inner match beats
        // a later sibling.
        for (int i = 0; i < group.getChildCount(); i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof ViewGroup) {
                View result = findChildOfType((ViewGroup) childView, clazz);
                if (result != null)
                    return result;
            }
            if (clazz.isInstance(childView))
                return childView;
        }
        return null;
    }
}
