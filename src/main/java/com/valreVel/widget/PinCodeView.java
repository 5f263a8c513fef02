package com.valreVel.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry field for a numeric pass code of a fixed length. The length is the field's
 * android:maxLength, 4 when none is set.
 */
public class PinCodeView extends AppCompatEditText {
    private static final int DEFAULT_NUM_CHARS = 4;

    public PinCodeView(Context context) {
        super(context);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** How many characters make a complete code. */
    public int getNumChars() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return DEFAULT_NUM_CHARS;
    }
}
