/*
 * Extends the AndroidX multi-select list preference so that it tolerates restore state saved by
 * the framework's MultiSelectListPreference. Such state is unwrapped to its super state before
 * restoring, and any exception during restore is logged instead of thrown.
 */
package com.valreVel.preference;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;


public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {
    private static Class<?> savedStateClass;

    static {
        try {
            // The class is looked up by name. If the lookup fails, the field stays null and no
            // state class equals it, so every state takes the else branch.
            savedStateClass = Class.forName("android.preference.MultiSelectListPreference$SavedState");
        } catch (Exception e) {
        }
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(Context context) {
        // Passes a null AttributeSet to the two-argument constructor.
        super(context, null);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (null != state && state.getClass().equals(savedStateClass)) {
            try {
                // Only the wrapped super state is restored, and any values held in the framework
                // state object are dropped.
                super.onRestoreInstanceState(((android.view.AbsSavedState) state).getSuperState());
            } catch (Exception e) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState SuperState error", e);
            }
        }
        else
        {
            try {
                super.onRestoreInstanceState(state);
            } catch (Exception e) {
                Log.d("MultiSelectListPreference", "onRestoreInstanceState error", e);
            }
        }
    }
}
