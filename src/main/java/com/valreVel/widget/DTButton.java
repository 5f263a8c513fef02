/*
 * A button whose background is tinted with a button colour and a pressed (ripple) colour, taken
 * from the DTButton styleable attributes or set in code. From Lollipop on, the button colour is a
 * SRC_ATOP filter on the background and the ripple colour goes into the RippleDrawable's pressed
 * state. Earlier versions have no ripple, so onTouchEvent swaps filters by hand on each touch
 * event, showing the ripple colour while touched and restoring the button colour on release or
 * cancel. In both fields 0 means not set.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import unnamed.R;

public class DTButton extends Button {

    /**
     * 0 means no colour was set; onTouchEvent then clears the filter instead of tinting.
     */
    private int buttonColor = 0;
    private int rippleColor = 0;

    public DTButton(Context context) {
        super(context);
    }

    public DTButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public DTButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public DTButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index: 0 is the button colour and 1 the ripple colour, each as a
        // plain int.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DTButton);
        try {
            final int buttonColor = ta.getInt(0, 0);
            final int rippleColor = ta.getInt(1, 0);
            if (buttonColor != 0) {
                setButtonColor(buttonColor);
            }
            if (rippleColor != 0) {
                setRippleColor(rippleColor);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            ta.recycle();
        }
    }

    public void setRippleColor(int color) {
        rippleColor = color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = getBackground();
            if (drawable instanceof RippleDrawable) {
                ((RippleDrawable) drawable).setColor(new ColorStateList(
                        new int[][]{new int[]{ android.R.attr.state_pressed }},
                        new int[]{ rippleColor }));
            } else {
                // Any other background is left unchanged, so on these versions the ripple colour
                // then has no visible effect.
                Log.d("DTButton", "background not RippleDrawable");
            }
        }
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        Drawable drawable = getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SRC_ATOP tints only the background's opaque pixels, so its shape and alpha are kept.
            drawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Between Jelly Bean and Lollipop the background is first replaced with
                // btn_colored; older versions tint the existing background.
                setBackground(getResources().getDrawable(R.drawable.btn_colored));
            }
            getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The normal click and press handling runs first and its result is returned unchanged, so
        // tinting never consumes events.
        boolean superResult = super.onTouchEvent(event);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On release or cancel the button colour is restored, or the filter is cleared if
                // none was set. Any other action shows the ripple colour.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (buttonColor != 0) {
                        getBackground().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        getBackground().clearColorFilter();
                    }
                } else {
                    if (rippleColor != 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Every non-release event, moves included, replaces the background
                            // with btn_colored_ripple and tints it; after release that drawable
                            // stays, carrying the button colour filter.
                            setBackground(getResources().getDrawable(R.drawable.btn_colored_ripple));
                        } else {
                            //noinspection deprecation
                            setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_colored_ripple));
                        }
                        getBackground().setColorFilter(rippleColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            } else {
                // Below Honeycomb only the colour filter changes; the background drawable itself
                // is never replaced.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (buttonColor != 0) {
                        getBackground().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        getBackground().clearColorFilter();
                    }
                } else {
                    if (rippleColor != 0) {
                        getBackground().setColorFilter(rippleColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
        return superResult;
    }
}
