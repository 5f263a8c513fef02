/*
 * Provides a dialog preference for one integer, with max and min read from XML attributes
 * (defaults 100 and 0) and the number_picker_dialog layout. setValue is the single path that
 * changes the value: it persists when allowed and notifies listeners only on a real change. When
 * the preference is not persistent, the value is carried through instance state in SavedState.
 */
package com.valreVel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import unnamed.R;

public class NumberPickerPreference extends DialogPreference {
    public int value;
    public int max;
    public int min;
    /**
     * Stays false until the first setValue, so that first call stores and persists the value even
     * when it equals the field's initial 0.
     */
    private boolean valueSet;

   public NumberPickerPreference(Context context, AttributeSet attrs) {
       super(context, attrs);
       setDialogLayoutResource(R.layout.number_picker_dialog);

       TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0);
       try {
           // Indices 0 and 1 are read by position, so the order of the styleable's attributes
           // decides which one is max and which is min.
           max = a.getInt(0, 100);
           min = a.getInt(1, 0);
       } finally {
           a.recycle();
       }
   }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute reads as 0.
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the current field value, 0 before any set, is the fallback for a missing
        // persisted value. Otherwise defaultValue must be a non-null Integer for the unboxing to
        // succeed.
        setValue(restoreValue ? getPersistedInt(value) : ((Integer)defaultValue));
    }

   public void setValue(int newValue) {
       final boolean changed = value != newValue;
       if (changed || ! valueSet) {
           value = newValue;
           valueSet = true;
           // Persisting happens only when shouldPersist() allows it, but the field changes either way.
           if (shouldPersist()) {
               persistInt(value);
           }
           if (changed) {
               notifyDependencyChange(shouldDisableDependents());
               notifyChanged();
           }
       }
   }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // If isPersistent() holds, the value can be restored elsewhere and no extra state is added.
        if (isPersistent()) {
            return superState;
        }

        // In the non-persistent case, the value travels in SavedState alongside the super state.
        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Requires an exact class match, and any other state goes straight to the superclass.
        if (null != state && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Restoring goes through setValue, so listeners are notified if the value differs and
            // persistence follows shouldPersist().
            setValue(myState.value);
        }
        else
            super.onRestoreInstanceState(state);
    }

    static class SavedState extends Preference.BaseSavedState {
        int value;

        public SavedState(Parcel source) {
            super(source);
            // Reads value after the superclass fields, matching the order in writeToParcel.
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Lets a Parcel rebuild a SavedState through the Parcel constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

}
