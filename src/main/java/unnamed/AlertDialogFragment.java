/*
 * Builds an AlertDialog from options kept in the fragment's arguments Bundle, so they are rebuilt
 * whenever the fragment recreates its dialog. Chained setters write keys into that Bundle, and
 * onCreateDialog reads them back to pick the title, message, buttons, item list and any custom
 * layout, then wires the widgets that layout contains. The validators and the number formatter are
 * Parcelable so they can sit in the same Bundle. Button clicks, item picks, seek bar moves and
 * cancelling are routed to empty protected hooks for subclasses to override. The public getters
 * read the live widget state from the dialog while it exists.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.widget.PinCodeView;
import com.zendesk.sdk.R;

import java.util.ArrayList;

public class AlertDialogFragment
	extends DialogFragment
{
	/**
	 * Shared instance with no fields, ready to pass to setTextValidator.
	 */
	public static UrlValidator urlValidator = new UrlValidator();

	private Dialog dialog = null;

	/**
	 * NumberPicker formatter that can be stored in the arguments; its context is not parceled, so
	 * onCreateDialog sets the application context before giving it to the picker. This base format
	 * returns null for every value.
	 */
	public static class ContextNumberFormatter implements Parcelable, NumberPicker.Formatter
	{
		protected Context context = null;

		public ContextNumberFormatter() {
			super();
		}

		/**
		 * Reads nothing, matching writeToParcel, which writes nothing.
		 */
		private ContextNumberFormatter(Parcel in) {
		}

		@Override
		public String format(int value) {
			return null;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		public static final Parcelable.Creator<ContextNumberFormatter> CREATOR = new Parcelable.Creator<ContextNumberFormatter>() {
			@Override
			public ContextNumberFormatter createFromParcel(Parcel in) {
				return new ContextNumberFormatter(in);
			}

			@Override
			public ContextNumberFormatter[] newArray(int size) {
				return new ContextNumberFormatter[size];
			}
		};

	}

	public interface TextValidator
	{
		boolean isValid(String text);
	}

	/**
	 * A bound of -1 means that side is unchecked. Example with forMinLength(3): "ab" is 2 chars,
	 * so it is rejected; "abc" passes; null is always rejected.
	 */
	public static class LengthValidator
		implements TextValidator, Parcelable
	{
		protected int minLength = -1;
		protected int maxLength = -1;

		public LengthValidator() {
			super();
		}

		/**
		 * Reads the bounds in the same order writeToParcel writes them: min, then max.
		 */
		private LengthValidator(Parcel in) {
			minLength = in.readInt();
			maxLength = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(minLength);
			dest.writeInt(maxLength);
		}

		/**
		 * maxLength stays -1, so the length has no upper limit.
		 */
		public static LengthValidator forMinLength(int minLength)
		{
			LengthValidator validator = new LengthValidator();
			validator.minLength = minLength;
			return validator;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean isValid(String text) {
			if (text == null)
				return false;
			int textLength = text.length();
			if (minLength != -1 && textLength < minLength)
				return false;
			if (maxLength != -1 && textLength > maxLength)
				return false;
			return true;
		}

		public static final Parcelable.Creator<LengthValidator> CREATOR = new Parcelable.Creator<LengthValidator>() {
			@Override
			public LengthValidator createFromParcel(Parcel in) {
				return new LengthValidator(in);
			}

			@Override
			public LengthValidator[] newArray(int size) {
				return new LengthValidator[size];
			}
		};

	}

	/**
	 * Holds no state, so its parcel methods write and read nothing.
	 */
	public static class UrlValidator
		implements TextValidator, Parcelable
	{
		public UrlValidator() {
			super();
		}

		private UrlValidator(Parcel in) {
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean isValid(String text) {
			if (text == null || text.length() == 0)
				return false;

			// The text is lowercased first, and matches() needs the whole text to fit the web URL
			// pattern, not just part of it.
			String lowerCaseText = text.toLowerCase();
			java.util.regex.Matcher m = Patterns.WEB_URL.matcher(lowerCaseText);
			if (m == null)
				return false;
			return m.matches();
		}

		public static final Parcelable.Creator<UrlValidator> CREATOR = new Parcelable.Creator<UrlValidator>() {
			@Override
			public UrlValidator createFromParcel(Parcel in) {
				return new UrlValidator(in);
			}

			@Override
			public UrlValidator[] newArray(int size) {
				return new UrlValidator[size];
			}
		};

	}

	/**
	 * Every put method goes through here, so the first put creates and attaches the Bundle and
	 * later puts add to that same Bundle.
	 */
	private Bundle ensureArguments()
	{
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}

	/**
	 * Each put method returns this so setters can be chained.
	 */
	public AlertDialogFragment putSerializable2(java.lang.String key, java.io.Serializable value) {
		ensureArguments().putSerializable(key, value);
		return this;
	}

	/**
	 * Each getter below returns null, or the given default, when no arguments were ever set.
	 */
	public java.io.Serializable getSerializable2(java.lang.String key) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getSerializable(key);
	}

	protected AlertDialogFragment putInt2(java.lang.String key, int
	value) {
		ensureArguments().putInt(key, value);
		return this;
	}

	protected AlertDialogFragment putIntArray2(java.lang.String key, int[]
	value) {
		ensureArguments().putIntArray(key, value);
		return this;
	}

	protected AlertDialogFragment putLong2(java.lang.String key, long
	value) {
		ensureArguments().putLong(key, value);
		return this;
	}

	protected AlertDialogFragment putString2(java.lang.String key, java.lang.String
	value) {
		ensureArguments().putString(key, value);
		return this;
	}

	protected AlertDialogFragment putStringArray2(java.lang.String key, java.lang.String[]
	value) {
		ensureArguments().putStringArray(key, value);
		return this;
	}

	protected AlertDialogFragment putBoolean2(java.lang.String key, boolean
	value) {
		ensureArguments().putBoolean(key, value);
		return this;
	}

	protected AlertDialogFragment putBooleanArray2(java.lang.String key, boolean[]
	value) {
		ensureArguments().putBooleanArray(key, value);
		return this;
	}

	/**
	 * Lets callers tell a stored value from a default, which matters for messageColor where any
	 * int, including 0, is a real colour.
	 */
	protected boolean hasArgument(String key) {
		Bundle args = getArguments();
		return (args != null ? args.containsKey(key) : false);
	}

	protected int getInt(java.lang.String key, int defaultValue) {
		Bundle args = getArguments();
		if (args == null) {
			return defaultValue;
		}
		return args.getInt(key, defaultValue);
	}

	protected int[] getIntArray(java.lang.String key) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getIntArray(key);
	}

	protected long getLong2(java.lang.String key, long defaultValue) {
		Bundle args = getArguments();
		if (args == null) {
			return defaultValue;
		}
		return args.getLong(key, defaultValue);
	}

	protected java.lang.String getString2(java.lang.String key) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getString(key);
	}

	protected java.lang.String[] getStringArray(java.lang.String key) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getStringArray(key);
	}

	protected boolean getBoolean2(java.lang.String key, boolean defaultValue) {
		Bundle args = getArguments();
		if (args == null) {
			return defaultValue;
		}
		return args.getBoolean(key, defaultValue);
	}

	protected boolean[] getBooleanArray(java.lang.String key) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getBooleanArray(key);
	}

	protected AlertDialogFragment putParcelable2(java.lang.String key, android.os.Parcelable value) {
		ensureArguments().putParcelable(key, value);
		return this;
	}

	protected android.os.Parcelable getParcelable(java.lang.String key) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}
		return args.getParcelable(key);
	}

	/**
	 * These setters share keys with one another, so a later call overwrites an earlier one, e.g.
	 * setSeekBarOptions after setCustomViewId replaces the layout.
	 */
	public AlertDialogFragment setStyleId(int style)
	{
		return putInt2("styleId", style);
	}

	public AlertDialogFragment setTitleId(int title)
	{
		return putInt2("titleId", title);
	}

	public AlertDialogFragment setTitle2(java.lang.String title)
	{
		return putString2("title", title);
	}

	public AlertDialogFragment setMessageId(int message)
	{
		return putInt2("messageId", message);
	}

	public AlertDialogFragment setMessage(java.lang.String message)
	{
		return putString2("message", message);
	}

	public AlertDialogFragment setMessageColor(int color)
	{
		return putInt2("messageColor", color);
	}

	/**
	 * Sets the HTML flag as well; onCreateDialog checks that flag for a string message too, so it
	 * also affects setMessage text.
	 */
	public AlertDialogFragment setHtmlMessageId(int message)
	{
		putInt2("messageId", message);
		return putBoolean2("messageIsHtml", true);
	}

	public AlertDialogFragment setPositiveTextId(int positiveText)
	{
		return putInt2("positiveTextId", positiveText);
	}

	public AlertDialogFragment setNegativeTextId(int negativeText)
	{
		return putInt2("negativeTextId", negativeText);
	}

	public AlertDialogFragment setCustomViewId(int customView)
	{
		return putInt2("customView", customView);
	}

	/**
	 * The layout passed in becomes the custom view; onCreateDialog applies the max and start value
	 * only if that layout contains a view with the seekBar id.
	 */
	public AlertDialogFragment setSeekBarOptions(int seekBarViewId, int maxValue, int initialValue)
	{
		putInt2("seekBarMax", maxValue);
		putInt2("seekBarValue", initialValue);
		return putInt2("customView", seekBarViewId);
	}

	/**
	 * The formatter is stored only when non-null; the layout must contain a view with the
	 * numberPicker id for any of these values to be used.
	 */
	public AlertDialogFragment setNumberPickerOptions(int pickerViewId, int minValue, int maxValue, int initialValue, ContextNumberFormatter formatter)
	{
		putInt2("numberPickerMin", minValue);
		putInt2("numberPickerMax", maxValue);
		putInt2("numberPickerValue", initialValue);
		if (formatter != null)
			putParcelable2("numberPickerFormatter", formatter);
		return putInt2("customView", pickerViewId);
	}

	public AlertDialogFragment setItems(String[] items)
	{
		return putStringArray2("items", items);
	}

	/**
	 * Copies only visible items, keeping titles and ids at matching positions. Example: A visible,
	 * B hidden, C visible and checked gives items [A, C], itemIds [idA, idC], checkedItem 1. The
	 * index is taken after the add, and if several items are checked the last one wins; with none
	 * checked it stays -1 and a plain list is shown.
	 */
	public AlertDialogFragment setItemsFromMenu(Menu menu)
	{
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<Integer> itemIds = new ArrayList<Integer>();
		int checkedItem = -1;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			if (!mi.isVisible())
				continue;
			items.add(mi.getTitle().toString());
			itemIds.add(mi.getItemId());
			if (mi.isChecked()) {
				checkedItem = items.size() - 1;
			}
		}
		putStringArray2("items", items.toArray(new String[items.size()]));
		// Bundle stores primitive arrays, so the boxed ids are copied into an int[].
		int[] itemIdsL_ = new int[itemIds.size()];
		for (int i = 0; i < itemIdsL_.length; i++) {
			itemIdsL_[i] = itemIds.get(i);
		}
		putIntArray2("itemIds", itemIdsL_);
		return putInt2("checkedItem", checkedItem);
	}

	/**
	 * checkedStates should have one entry per item; the dialog's multi-choice listener writes into
	 * the array it gets back from the arguments.
	 */
	public AlertDialogFragment setMultiChoiceItems(String[] items, boolean[] checkedStates)
	{
		putStringArray2("items", items);
		return putBooleanArray2("checkedStates", checkedStates);
	}

	/**
	 * The object must also implement TextValidator, because onCreateDialog casts it to that type
	 * when the text changes.
	 */
	public AlertDialogFragment setTextValidator(Parcelable textValidator)
	{
		return putParcelable2("textValidator", textValidator);
	}

	/**
	 * Prefills the main input, or the login field in the login and password layout.
	 */
	public AlertDialogFragment setText(String text)
	{
		return putString2("text", text);
	}

	/**
	 * Uses the built-in checkbox layout; titleId 0 leaves the checkbox text as the layout defines
	 * it.
	 */
	public AlertDialogFragment setCheckboxOptions(int titleId, boolean enablerChecked)
	{
		putBoolean2("checkboxChecked", enablerChecked);
		putInt2("checkboxTextId", titleId);
		return setCustomViewId(R.layout.dialog_custom_checkbox);
	}

	public String[] getItems()
	{
		return getStringArray("items");
	}

	public boolean[] getCheckedStates()
	{
		return getBooleanArray("checkedStates");
	}

	/**
	 * An IllegalStateException from showing, for instance after state is saved, is logged and -1
	 * is returned instead of a commit id.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		try {
			return super.show(transaction, tag);
		} catch (IllegalStateException ise) {
			Log.e("DTAlertDialogFragment", "show error " + tag, ise);
		}
		return -1;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		try {
			super.show(manager, tag);
		} catch (IllegalStateException ise) {
			Log.e("DTAlertDialogFragment", "show error " + tag, ise);
		}
	}

	/**
	 * The colour span covers the whole text, from 0 to its length.
	 */
	private static CharSequence colorText(String text, int color)
	{
		SpannableString ss = new SpannableString(text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		ss.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity activity = getActivity();
		AlertDialog.Builder builder;

		// 0 means no style was set, so the builder's default theme is used.
		int styleId = getInt("styleId", 0);
		if (styleId != 0) {
			builder = new AlertDialog.Builder(activity, styleId);
		} else {
			builder = new AlertDialog.Builder(activity);
		}

		final int iconId = getInt("iconId", 0);
		if (iconId != 0) {
			builder.setIcon(iconId);
		}

		// A string title takes precedence over a title resource id.
		String title = getString2("title");
		if (title != null) {
			builder.setTitle(title);
		} else {
			final int titleId = getInt("titleId", 0);
			if (titleId != 0) {
				builder.setTitle(titleId);
			}
		}

		// A string message wins over messageId; for either, HTML comes first, then colour, then
		// plain. Example: setMessage("x") plus setMessageColor(red) shows red "x", but adding the
		// HTML flag ignores the colour.
		String message = getString2("message");
		int messageId = getInt("messageId", 0);
		boolean messageIsHtml = getBoolean2("messageIsHtml", false);
		if (message != null) {
			if (messageIsHtml) {
				builder.setMessage(Html.fromHtml(message));
			} else if (hasArgument("messageColor")) {
				// The BLACK default is never reached, since hasArgument confirmed the key is
				// present.
				int messageColor = getInt("messageColor", Color.BLACK);
				builder.setMessage(colorText(message, messageColor));
			} else {
				builder.setMessage(message);
			}
		} else if (messageId != 0) {
			if (messageIsHtml) {
				builder.setMessage(Html.fromHtml(activity.getString(messageId)));
			} else if (hasArgument("messageColor")) {
				int messageColor = getInt("messageColor", Color.BLACK);
				builder.setMessage(colorText(activity.getString(messageId), messageColor));
			} else {
				builder.setMessage(messageId);
			}
		}

		// A button is added only when its text id is non-zero; positive passes 1 and negative 0 to
		// handleButtonClick.
		final int positiveTextId = getInt("positiveTextId", 0);
		if (positiveTextId != 0) {
			builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleButtonClick(1);
				}
			});
		}

		final int negativeTextId = getInt("negativeTextId", 0);
		if (negativeTextId != 0) {
			builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleButtonClick(0);
				}
			});
		}

		// Inflated without a parent; kept final so the listeners below can use it.
		final int customViewId = getInt("customView", 0);
		final View customView;
		if (customViewId != 0) {
			View v = LayoutInflater.from(activity).inflate(customViewId, null);
			builder.setView(v);
			customView = v;
		} else {
			customView = null;
		}

		final boolean[] checkedStates = getBooleanArray("checkedStates");
		final int[] itemIds = getIntArray("itemIds");
		final int checkedItem = getInt("checkedItem", -1);

		final String[] items = getItems();
		// Mode is chosen in this order: multi-choice when checkedStates exists, single-choice when
		// checkedItem is not -1, otherwise a plain list. Single-choice dismisses itself after
		// reporting the pick.
		if (checkedStates != null && items != null) {
			builder.setMultiChoiceItems(items, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checkedStates[which] = isChecked;
				}
			});
		} else if (checkedItem != -1 && items != null) {
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reports the menu item id when the items came from setItemsFromMenu,
					// otherwise the list position.
					int id = (itemIds != null ? itemIds[which] : which);
					onItemSelected(id);
					dismiss();
				}
			});
		} else if (items != null) {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int id = (itemIds != null ? itemIds[which] : which);
					onItemSelected(id);
				}
			});
		}

		// Without a custom layout nothing else needs wiring.
		if (customView == null) {
			return builder.create();
		}

		// Handles buttons inside the custom layout: button1 maps to 1, button2 to 0, button3 to 2,
		// other views are ignored. It dismisses itself, because these are not builder buttons.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int which;
				switch (v.getId()) {
				case R.id.button1:
					which = 1;
					break;
				case R.id.button2:
					which = 0;
					break;
				case R.id.button3:
					which = 2;
					break;
				default:
					return;
				}
				handleButtonClick(which);
				dismiss();
			}
		};

		final AlertDialog dialog = builder.create();

		// Each of the three buttons is optional in the layout.
		View v = customView.findViewById(R.id.button1);
		if (v != null)
			v.setOnClickListener(l);
		v = customView.findViewById(R.id.button2);
		if (v != null)
			v.setOnClickListener(l);
		v = customView.findViewById(R.id.button3);
		if (v != null)
			v.setOnClickListener(l);

		// True when a message is set; it only decides whether applyTitleDivider shows the divider.
		boolean hasTitle = (message != null || messageId != 0);

		// A main input keeps the soft keyboard visible and may get a watcher for validation or PIN
		// entry.
		final EditText mainInput = (EditText)customView.findViewById(R.id.input);
		if (mainInput != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			final Parcelable textValidator = getParcelable("textValidator");
			// The watcher is added before onShow sets the prefilled text, so that text passes
			// through it too.
			if (textValidator != null || customViewId == R.layout.dialog_custom_pincode) {
				mainInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// In the PIN layout, reaching getNumChars characters counts as a positive
						// click and closes the dialog; the input there is cast to PinCodeView.
						// Otherwise the validator turns the positive button on or off on each
						// change.
						if (customViewId == R.layout.dialog_custom_pincode && s.length() == ((PinCodeView)mainInput).getNumChars())
						{
							handleButtonClick(1);
							dismiss();
						}
						else if (textValidator != null)
						{
							boolean valid = ((TextValidator)textValidator).isValid(s.toString());
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
						}
					}
				});
			}
			// After setting the prefilled text the cursor is moved to its end.
			final String text = getString2("text");
			final boolean hasTitleF = hasTitle;
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					applyTitleDivider(hasTitleF, dialog);

					mainInput.setText(text);
					if (text != null)
						mainInput.setSelection(text.length());
				}
			});
		}

		// Both login and password fields must exist; the positive button is enabled only while
		// both are non-empty, and the shared watcher runs for edits in either field.
		EditText loginInput = (EditText)customView.findViewById(R.id.loginInput);
		EditText passwordInput = (EditText)customView.findViewById(R.id.passwordInput);
		if (loginInput != null && passwordInput != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			final EditText loginInputF = loginInput;
			final EditText passwordInputF = passwordInput;
			TextWatcher tw = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String login = loginInputF.getText().toString();
					String password = passwordInputF.getText().toString();
					boolean valid = !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
				}
			};
			loginInput.addTextChangedListener(tw);
			passwordInput.addTextChangedListener(tw);
			// The same "text" argument prefills the login field; when present, focus jumps to the
			// password.
			final String loginText = getString2("text");
			final boolean hasTitleF = hasTitle;
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					applyTitleDivider(hasTitleF, dialog);

					loginInputF.setText(loginText);
					if (loginText != null)
						passwordInputF.requestFocus();
				}
			});
		}

		CheckBox checkbox = (CheckBox)customView.findViewById(R.id.checkbox);
		if (checkbox != null) {
			int id = getInt("checkboxTextId", 0);
			if (id != 0) {
				checkbox.setText(id);
			}
			checkbox.setChecked(getBoolean2("checkboxChecked", false));
		}

		// The bar is enabled only if its layout leaves it focusable. The listener is attached
		// before setProgress, so the start value can reach the hook and the label; the base
		// formatProgress returns null, so the label is empty unless overridden.
		SeekBar seekBar = (SeekBar)customView.findViewById(R.id.seekBar);
		if (seekBar != null) {
			seekBar.setEnabled(seekBar.isFocusable());
			TextView seekBarValue = (TextView)customView.findViewById(R.id.seekBarValue);
			seekBar.setMax(getInt("seekBarMax", 100));
			final TextView valueText = seekBarValue;
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					onSeekBarProgressChanged(progress, fromUser);
					if (valueText != null)
						valueText.setText(formatProgress(progress));
				}
			});
			seekBar.setProgress(getInt("seekBarValue", 0));
		}

		// Min and max are set before the value because NumberPicker keeps the value inside its
		// range; each defaults to 0.
		NumberPicker numberPicker = (NumberPicker)customView.findViewById(R.id.numberPicker);
		if (numberPicker != null) {
			numberPicker.setMinValue(getInt("numberPickerMin", 0));
			numberPicker.setMaxValue(getInt("numberPickerMax", 0));
			numberPicker.setValue(getInt("numberPickerValue", 0));
			Parcelable formatterParcel = getParcelable("numberPickerFormatter");
			if (formatterParcel instanceof ContextNumberFormatter)
			{
				ContextNumberFormatter formatter = (ContextNumberFormatter)formatterParcel;
				formatter.setContext(activity.getApplicationContext());
				numberPicker.setFormatter(formatter);
			}
		}

		// A dialog keeps one show listener, so this one is set only when no input block above
		// already set one that applies the divider.
		if ((checkbox != null || seekBar != null || numberPicker != null) && mainInput == null
				&& (loginInput == null || passwordInput == null)) {
			final boolean hasTitleF = hasTitle;
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					applyTitleDivider(hasTitleF, dialog);
				}
			});
		}

		// Subclasses get the dialog and layout after all wiring is done, before it is returned.
		onDialogReady(dialog, customView);

		return dialog;
	}

	/**
	 * Looked up when the dialog is shown, since the divider view is searched for in the dialog's
	 * window then.
	 */
	private void applyTitleDivider(boolean hasTitle, AlertDialog dialog)
	{
		if (!hasTitle)
			return;
		View titleDivider = dialog.findViewById(R.id.titleDividerNoCustom);
		if (titleDivider != null)
			titleDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns null when there is no dialog or no view with that id; the view is cast to EditText.
	 */
	public String getInputTextById(int id)
	{
		Dialog dialog = getDialog();
		if (dialog == null)
			return null;
		EditText input = (EditText)dialog.findViewById(id);
		if (input != null) {
			return input.getText().toString();
		}
		return null;
	}

	public String getMainInputText()
	{
		return getInputTextById(R.id.input);
	}

	/**
	 * False when there is no dialog or no checkbox in it.
	 */
	public boolean isCheckboxChecked()
	{
		Dialog dialog = getDialog();
		if (dialog == null)
			return false;
		CheckBox cb = (CheckBox)dialog.findViewById(R.id.checkbox);
		if (cb != null) {
			return cb.isChecked();
		}
		return false;
	}

	/**
	 * Integer so null can mean there is no dialog or picker.
	 */
	public Integer getPickerValueById(int id)
	{
		Dialog dialog = getDialog();
		if (dialog == null)
			return null;
		NumberPicker numberPicker = (NumberPicker)dialog.findViewById(id);
		if (numberPicker != null) {
			return numberPicker.getValue();
		}
		return null;
	}

	public Integer getPickerValue()
	{
		return getPickerValueById(R.id.numberPicker);
	}

	// 1 = positive, 0 = negative, 2 = neutral
	protected void handleButtonClick(int which)
	{
		// Any other value is ignored.
		switch (which) {
		case 1:
			onPositiveClick();
			break;
		case 0:
			onNegativeClick();
			break;
		case 2:
			onNeutralClick();
			break;
		}
	}

	/**
	 * The hook runs after the framework's own cancel handling; the custom-layout buttons dismiss
	 * rather than cancel, so they do not reach it.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		onCancelled();
	}

	/**
	 * Every hook below is empty here; subclasses override the ones they need.
	 */
	protected void onDialogReady(Dialog dialog, View customView) {
	}

	protected void onSeekBarProgressChanged(int progress, boolean fromUser) {
	}

	protected String formatProgress(int progress) {
		return null;
	}

	protected void onPositiveClick() {
	}

	protected void onNegativeClick() {
	}

	protected void onNeutralClick() {
	}

	protected void onCancelled() {
	}

	protected void onItemSelected(int id) {
	}

}
