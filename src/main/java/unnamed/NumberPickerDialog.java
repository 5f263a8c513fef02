/*
 * Shows a NumberPicker for a NumberPickerPreference. The picker's min, max and value are set when
 * the dialog view binds. The picked number is written back only on a positive close that the
 * preference's change listener accepts.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.valreVel.cloudPlayer.R;
import com.valreVel.preference.NumberPickerPreference;

/**
 * An alternative to EditTextPreferenceDialogFragment that uses a NumberPicker. 
 */
public class NumberPickerDialog extends PreferenceDialogFragmentCompat {
	
	private NumberPicker picker;

	public static NumberPickerDialog newInstance(String key) {
		final NumberPickerDialog fragment = new NumberPickerDialog();
        final Bundle b = new Bundle(1);
        // PreferenceDialogFragmentCompat reads this "key" argument to find the preference that
        // getPreference later returns.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		NumberPickerPreference preference = (NumberPickerPreference)getPreference();
		picker = (NumberPicker) view.findViewById(R.id.number_picker);
		// With wrapping off, scrolling stops at the ends instead of looping from max back to min.
		picker.setWrapSelectorWheel(false);
		picker.setMaxValue(preference.max);
		picker.setMinValue(preference.min);
		picker.setValue(preference.value);
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			NumberPickerPreference preference = (NumberPickerPreference)getPreference();
			Integer newValue = picker.getValue();
			if (preference.callChangeListener(newValue)) {
				preference.setValue(newValue.intValue());
			}	
		}
	}

}
