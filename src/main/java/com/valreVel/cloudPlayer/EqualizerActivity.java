/*
 * Shows a ten-band equalizer with a preamp bar, a preset spinner and an on/off switch, and keeps
 * them in step with the stored SuperSoundProcessor config. Moving a bar turns its position into a
 * gain in dB and stores a new config built from the current one. A band drag also makes the curve
 * into a Custom preset at spinner position 0, and the preset list is saved as JSON a second after
 * the last change. Picking a preset animates the bars to its gains and stores them. The activity
 * owns the adapter, spinner and switch; the nested fragment owns the bars and calls back through
 * getActivity().
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.zendesk.sdk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.view.MenuItemCompat;

import unnamed.AlertDialogFragment;
import unnamed.BaseActivity;
import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;
import unnamed.TextMeasure;

/**
 * Allows the user to manage equalizer settings and presets
 */
public class EqualizerActivity extends BaseActivity {

	/**
	 * Named preset: an id, a display name and one gain in dB per band. The constructor copies the
	 * gains it is given, but getBandGains returns the stored array itself, and applyBandGains
	 * relies on that to edit the Custom preset in place. Id 0 marks the Custom preset built from
	 * manual bar moves, the built-in presets use 1 to 17, and -1 is the "nothing chosen" value in
	 * preferences. toString supplies the text the ArrayAdapter shows.
	 */
	static class EqPreset {
		private int presetId = -1;
		private String presetName = null;
		private double[] bandGains = null;
		
		public EqPreset(int presetId, String presetName, double[] bandGains) {
			this.presetId = presetId;
			this.presetName = presetName;
			this.bandGains = new double[bandGains.length];
			for (int i=0; i<this.bandGains.length; i++) {
				this.bandGains[i] = bandGains[i];
			}
		}
		
		public int getPresetId() { return presetId; }
		public String getPresetName() { return presetName; }
		public double[] getBandGains() { return bandGains; }
		
		@Override
		public String toString() { return this.presetName; }
	}
	
    /**
     * Hosts the preamp bar and the ten band bars. The bar listeners read the stored config, change
     * one value and store the result, so every change starts from the latest stored config rather
     * than from state kept here.
     */
    public static class EqualizerFragment extends Fragment {

        /**
         * SeekBar of each band, indexed like bandViewIds; an entry stays null when its container
         * or bar is missing, and animateBands skips such entries.
         */
        private View[] bandViews = new View[bandViewIds.length];

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);

            final Context context = rootView.getContext();
            final Resources resources = context.getResources();

            // the layout is a bit nonstandard, so dig out the elements we need
            SeekBar preampSeekBar = (SeekBar)rootView.findViewById(R.id.preampSeekBar);
            // If the preamp bar has no id of its own, it is searched for inside the eq_preamp
            // container, which then also gets the preamp progress drawable and its label text.
            if (preampSeekBar == null) {
                ViewGroup preamp = (ViewGroup)rootView.findViewById(R.id.eq_preamp);
                if (preamp != null) {
                    preampSeekBar = (SeekBar)TextMeasure.findChildOfType(preamp, SeekBar.class);
                    if (preampSeekBar != null) {
                        Drawable d = resources.getDrawable(R.drawable.preamp_seekbar);
                        preampSeekBar.setProgressDrawable(d);
                    }

                    TextView tv = (TextView)preamp.findViewById(R.id.label);
                    if (tv != null) {
                        tv.setText(R.string.preamp);
                    }
                }
            }

            if (preampSeekBar != null) {
                preampSeekBar.setOnSeekBarChangeListener(preampListener);
            }


            // loop through each band
            for (int bi=0; bi<bandViewIds.length; bi++) {
                // Containers that are missing or not ViewGroups are skipped, leaving bandViews[bi]
                // null and the label unset.
                final View bandView = rootView.findViewById(bandViewIds[bi]);
                if (bandView != null && bandView instanceof ViewGroup) {
                    // bandView consists of a label and a seekbar
                    SeekBar bandSeekBar = (SeekBar)TextMeasure.findChildOfType((ViewGroup)bandView, SeekBar.class);
                    if (bandSeekBar != null) {
                        Drawable progressDrawable = null;
                        // Context.getDrawable exists from API 21 and resolves against the theme;
                        // older releases fall back to Resources.getDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            progressDrawable = context.getDrawable(bandDrawableIds[bi]);
                        }
                        else {
                            progressDrawable = resources.getDrawable(bandDrawableIds[bi]);
                        }
                        bandSeekBar.setProgressDrawable(progressDrawable);
                        bandSeekBar.setOnSeekBarChangeListener(bandListener);
                        // The index tag is how bandListener later learns which band a bar
                        // controls.
                        bandSeekBar.setTag(Integer.valueOf(bi));
                        bandViews[bi] = bandSeekBar;
                    }
                    else {
                        Log.d("EqualizerActivity", "could not find seekBar");
                    }

                    TextView textView = (TextView)bandView.findViewById(R.id.label);
                    if (textView != null) {
                        textView.setText(bandLabels[bi]);
                    }
                }
            }

            // initialize the views with the values from the config
            SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
            // Bars are set from the stored config without animation; these setProgress calls
            // report fromTracking false, so the listeners ignore them and nothing is written back.
            // Example: a preamp gain of -2.5 dB gives (int)(-25.0) + 120 = 95.
            if (config != null) {
            	if (preampSeekBar != null) {
	                int progress = (int) (10.0 * config.getEqPreAmpGain()) + 120;
	                preampSeekBar.setProgress(progress);
            	}
            	
                double bandGains[] = config.getEqBandGains();
                animateBands(bandGains, false);
            }

            return rootView;
        }
        
        /**
         * Moves every found band bar to progress 10 × gain + 120, either at once or as one 500 ms
         * decelerating animation of the "progress" property played on all bars together. bandGains
         * must hold at least one entry per band in bandViewIds, or the lookup runs past its end.
         * Example: 3.5 dB becomes progress 155.
         */
        private void animateBands(double[] bandGains, boolean useAnimation) {
        	ArrayList<Animator> animators = null;
        	if (useAnimation) {
        		animators = new ArrayList<Animator>();
        	}

            for (int bi=0; bi<bandViewIds.length; bi++) {
                SeekBar bandSeekBar = (SeekBar)bandViews[bi];
                if (bandSeekBar != null) {
                    // The cast truncates toward zero: -2.55 dB gives (int)(-25.5) = -25, so
                    // progress 95.
                    int progress = (int) (10.0 * bandGains[bi]) + 120;
                    if (!useAnimation) {
                    	bandSeekBar.setProgress(progress);
                    }
                    else {
                    	Animator animator = ObjectAnimator.ofInt(bandSeekBar, "progress", progress);
                        animators.add(animator);
                    }
                }
            }
            
            // animators is non-null exactly when useAnimation is true; if no bar was found, an
            // empty set is started.
            if (animators != null) {
            	AnimatorSet set = new AnimatorSet();
            	set.playTogether(animators);
            	set.setInterpolator(new DecelerateInterpolator());
            	set.setDuration(500);
            	set.start();
            }
        }
        
        private SeekBar.OnSeekBarChangeListener preampListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTracking) {
                final EqualizerActivity activity = (EqualizerActivity)getActivity();
                // Only user drags are acted on; without this check the initial setProgress calls
                // and the preset animations would rewrite the config and force the switch on. A
                // null activity means the fragment is no longer attached.
                if (!fromTracking || activity == null) {
                    return;
                }

                // the seekbar's midpoint is 0 dB, one step is 0.1 dB
                double gain = (double)(progress - seekBar.getMax() / 2) / 10.0;
                // With a max of 240 the midpoint is 120, so progress 95 gives (95 - 120) / 10 =
                // -2.5 dB, the inverse of the mapping used when the bars are set; the two agree
                // only while max / 2 is 120.
                Context context = seekBar.getContext();
                SuperSoundProcessor.Config ssConfig = SettingsUtils.getSuperSoundConfig(context);
                if (ssConfig != null) {
                	// A copy of the stored config gets the new preamp gain and the enabled flag before
                	// being stored. Turning the switch on afterwards also stores the enabled flag
                	// through its listener. Unlike a band drag, this leaves the preset selection
                	// alone.
                	SuperSoundProcessor.Config.Builder builder = (new SuperSoundProcessor.Config.Builder(ssConfig));
                	builder.setEqPreAmpGain(gain).setEqEnabled(true);
                	SettingsUtils.setSuperSoundConfig(context, builder.build());
                	activity.setSwitchChecked(true);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };

        /**
         * Same drag-only rule as the preamp, but the changed band comes from the bar's tag, and
         * the updated band gains go to the activity to become the Custom preset.
         */
        private SeekBar.OnSeekBarChangeListener bandListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTracking) {
                final EqualizerActivity activity = (EqualizerActivity)getActivity();
                if (!fromTracking || activity == null) {
                    return;
                }

                Object tag = seekBar.getTag();
                // A bar without an Integer tag was not set up by onCreateView and is ignored.
                if (!(tag instanceof Integer)) return;

                int bandIndex = ((Integer)tag).intValue();
                if (bandIndex < 0 || bandIndex >= bandViewIds.length) {
                    Log.d("EqualizerActivity", "invalid bandIndex: " + bandIndex);
                    return;
                }

                // the seekbar's midpoint is 0 dB, one step is 0.1 dB
                double gain = (double)(progress - seekBar.getMax() / 2) / 10.0;
                Context context = seekBar.getContext();
                SuperSoundProcessor.Config ssConfig = SettingsUtils.getSuperSoundConfig(context);
                if (ssConfig != null) {
                	SuperSoundProcessor.Config.Builder builder = (new SuperSoundProcessor.Config.Builder(ssConfig));
                	// builder.setEqBandGain(bandIndex, gain) replaces one band in the copied config.
                	// applyBandGains receives the new config's full array, so the Custom preset
                	// holds all ten bands and not just the dragged one.
                	builder.setEqBandGain(bandIndex, gain).setEqEnabled(true);
                	SuperSoundProcessor.Config updatedConfig = builder.build();
                	SettingsUtils.setSuperSoundConfig(context, updatedConfig);
                	
                	activity.applyBandGains(updatedConfig.getEqBandGains());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }
    
    /**
     * Found again by its tag after recreation, so a second fragment is not added on top of the
     * restored one.
     */
    private EqualizerFragment fragment = null;
    
    // band container views, in the order of bandLabels
    private final static int[] bandViewIds = { 
        R.id.band1,
        R.id.band2,
        R.id.band3,
        R.id.band4,
        R.id.band5,
        R.id.band6,
        R.id.band7,
        R.id.band8,
        R.id.band9,
        R.id.band10
    };

    /**
     * Progress drawables, one per band, paired with bandViewIds by index. This array, bandViewIds
     * and bandLabels must stay the same length, since onCreateView indexes all three with the same
     * bi.
     */
    private final static int[] bandDrawableIds = {
            R.drawable.sb_slider_icons_1,
            R.drawable.sb_slider_icons_2,
            R.drawable.sb_slider_icons_3,
            R.drawable.sb_slider_icons_4,
            R.drawable.sb_slider_icons_5,
            R.drawable.sb_slider_icons_6,
            R.drawable.sb_slider_icons_7,
            R.drawable.sb_slider_icons_8,
            R.drawable.sb_slider_icons_9,
            R.drawable.sb_slider_icons_10,
    };

    /**
     * Label text per band, set as-is on each band's label view.
     */
    private final static String[] bandLabels = {
        "32",
        "64",
        "125",
        "250",
        "500",
        "1K",
        "2K",
        "4K",
        "8K",
        "16K",
    };

    /**
     * spinner and enabledSwitch stay null until onCreateOptionsMenu finds them in the action bar;
     * the code that touches them checks for null first.
     */
    private Spinner spinner = null;
    private SwitchCompat enabledSwitch = null;
    /**
     * Built in onCreate and never empty, since loadPresets falls back to built-in presets; once a
     * Custom preset exists it sits at position 0.
     */
    private ArrayAdapter<EqPreset> presetAdapter = null;
    
    /**
     * Time in ms of the last programmatic move of the spinner to Custom; presetSelectedListener
     * ignores a Custom selection within 1000 ms of it. Starting at 0 means a Custom selection made
     * before any bar drag is applied normally.
     */
    private long lastPresetChangeTime = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get the current list of presets from the saved config
        ArrayList<EqPreset> presets = loadPresets(); 

        // The action bar's themed context makes the spinner rows match the action bar;
        // getSupportActionBar must return non-null here.
        presetAdapter = new ArrayAdapter<EqPreset>(getSupportActionBar().getThemedContext(),
                R.layout.support_simple_spinner_dropdown_item, presets) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // Widens every drop-down row to at least 170 dp, converted to pixels with the
                // display density; at density 2.0 that is 340 px.
                view.setMinimumWidth((int) (170 * view.getContext().getResources().getDisplayMetrics().density));
                return view;
            }
        };
        
        presetAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            fragment = (EqualizerFragment)fm.findFragmentByTag("EqualizerFragment");
        }
        
        // On first creation, or when no fragment was restored, a new one is added to the content
        // container under the tag looked up above.
        if (fragment == null) {
            fragment = new EqualizerFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, fragment, "EqualizerFragment");
            ft.commit();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        final Context context = getApplicationContext();
        // Checked on every resume, so a user without equalizer access sees the prompt each time
        // the screen comes back.
        if (!PremiumUtils.hasEqualizerAccess(context)) {
	        FragmentManager fm = getSupportFragmentManager();
	        
	        final String dialogTag = "UpgradeDialog";
	        // The tag check keeps a second dialog from stacking over one that survived recreation
	        // or an earlier resume.
	        if (fm.findFragmentByTag(dialogTag) == null) {
	        	AlertDialogFragment dialog = (new UpgradeDialog())
                    .setTitle2(context.getString(R.string.upgrade_title, context.getString(R.string.app_name)))
                    .setHtmlMessageId(R.string.upgrade_message_equalizer)
                    .setPositiveTextId(R.string.upgrade_action)
                    .setNegativeTextId(R.string.exit_action);
	        	// Not cancelable, so the only ways out are the upgrade and exit buttons handled in
	        	// UpgradeDialog.
	        	dialog.setCancelable(false);
	        	dialog.show(fm, dialogTag);
	        }
        }
    }

    @Override
    public void onPurchasesHandled() {
        super.onPurchasesHandled();

        // once the user has paid, close the upgrade dialog
        final Context context = getApplicationContext();
        // The dialog is removed only when access is now granted; otherwise it stays up after
        // purchases are handled.
        if (PremiumUtils.hasEqualizerAccess(context)) {
            FragmentManager fm = getSupportFragmentManager();
            final String dialogTag = "UpgradeDialog";
            Fragment dialog = fm.findFragmentByTag(dialogTag);
            if (dialog != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(dialog);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	final Context context = getApplicationContext();

        // The base menu items are added before the equalizer items, and the base result is what
        // this method returns.
        boolean ret = super.onCreateOptionsMenu(menu);
        
        // find the Enabled switch and attach a listener
        getMenuInflater().inflate(R.menu.equalizer_menu, menu);

        MenuItem switchItem = menu.findItem(R.id.menu_switch);
        if (switchItem != null) {
            View actionLayout = MenuItemCompat.getActionView(switchItem);
            if (actionLayout != null) {
            	enabledSwitch = (SwitchCompat)actionLayout.findViewById(R.id.switchForActionBar);
                if (enabledSwitch != null) {
                	// The switch is set from the stored flag before its listener is attached, so
                	// this initial sync stores nothing.
                	enabledSwitch.setChecked(SettingsUtils.isEqEnabled(context));
                	enabledSwitch.setOnCheckedChangeListener(switchCheckedListener);
                }
            }
        }
    	
        MenuItem item = menu.findItem(R.id.menu_eq_presets);
        if (item == null) {
            Log.e("EqualizerActivity", "error finding menu spinner");
        }
        else {
            View actionLayout = MenuItemCompat.getActionView(item);
            if (actionLayout != null && actionLayout instanceof Spinner) {
                spinner = (Spinner)actionLayout;
                
                // use the selectableItemBackground for the spinner, tinted to match:
                Resources.Theme theme = getTheme();
                // The theme's selectableItemBackground gives the spinner touch feedback; the
                // TypedArray is recycled in finally even if reading it throws.
                int[] attrsArray = { R.attr.selectableItemBackground };
                TypedArray typedArray = theme.obtainStyledAttributes(attrsArray);
                Drawable selectableBackground = null;
                try {
                	selectableBackground = typedArray.getDrawable(0);
                }
                finally {
                	typedArray.recycle();
                }
                
                Drawable origSpinnerBackground = spinner.getBackground();
                Drawable spinnerBackground = tintDrawable(origSpinnerBackground);
                
                // LayerDrawable draws its first layer at the bottom, so the selectable background
                // sits under the drawable returned by tintDrawable.
                LayerDrawable layers = new LayerDrawable(new Drawable[] { selectableBackground, spinnerBackground });
                spinner.setBackground(layers);
                
                spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        		// The listener is attached before the adapter and saved selection are set, so the
        		// selection made below reaches presetSelectedListener, which reapplies that
        		// preset's gains to the bars and the config.
        		spinner.setOnItemSelectedListener(presetSelectedListener);
        		spinner.setAdapter(presetAdapter);
        		spinner.setGravity(Gravity.END);
        		
        		// select the previously chosen preset
        		int selectedPresetId = AppPrefs.getInt(context, "SelectedEqPreset", -1);
        		// The stored id is matched rather than a position, because inserting the Custom
        		// preset shifts positions; -1 means nothing was stored and the spinner keeps its
        		// default.
        		if (selectedPresetId != -1) {
	        		for (int i=0; i<presetAdapter.getCount(); i++) {
	        			if (presetAdapter.getItem(i).getPresetId() == selectedPresetId) {
		        			spinner.setSelection(i);
		        			
		        			break;
	        			}
	        		}
        		}
            }
            else {
                Log.e("EqualizerActivity", "unexpected spinner value: " + actionLayout);
            }
        }

        return ret;
    }
    
    /**
     * Does nothing before onCreateOptionsMenu has found the switch; when the state changes,
     * switchCheckedListener stores the new enabled flag.
     */
    protected void setSwitchChecked(boolean checked) {
    	if (enabledSwitch != null) {
    		enabledSwitch.setChecked(checked);
    	}
    }

    /**
     * Called after a band drag with the config's full band gains. Makes position 0 a Custom preset
     * holding them: a new one is inserted when position 0 is not id 0, otherwise the existing
     * gains are overwritten in place. It then moves the spinner to Custom, turns the switch on and
     * schedules savePresets.
     */
    protected void applyBandGains(double[] bandGains) {
        final Context context = getApplicationContext();
        
		// presetAdapter is never empty, so getItem(0) always returns a preset; currentPreset keeps
		// pointing at the old first item after an insert, and the selection check below depends on
		// that.
		EqPreset currentPreset = presetAdapter.getItem(0);
		if (currentPreset.getPresetId() != 0) {
		    EqPreset customPreset = new EqPreset(0, context.getString(R.string.custom_preset), bandGains);
		    // Inserting shifts every other preset down one position, which is why selections are
		    // stored and restored by id.
		    presetAdapter.insert(customPreset, 0);
		}
		else {
			// update existing preset
			double[] presetBandGains = currentPreset.getBandGains();
			// Copies as many values as the stored preset holds; bandGains must be at least that
			// long.
			for (int i=0; i<presetBandGains.length; i++) {
		    	presetBandGains[i] = bandGains[i];
		    }
		}
		
		// change selection to custom; the selection callback ignores it for a second
		if ((spinner != null && spinner.getSelectedItemPosition() != 0) || currentPreset.getPresetId() != 0) {
		    // The selection moves when the spinner is elsewhere or a Custom preset was just
		    // inserted. Storing id 0 lets a recreated activity restore Custom. Setting the time
		    // before setSelection makes presetSelectedListener skip the callback, so the bars
		    // being dragged are not animated and the config is not rewritten with the same gains.
		    AppPrefs.putInt(context, "SelectedEqPreset", 0);
		    
			lastPresetChangeTime = System.currentTimeMillis();
		    if (spinner != null) {
		    	spinner.setSelection(0);
		    }
		}
		
		setSwitchChecked(true);
		
		// Removing the pending message first debounces saving: while drags keep arriving within a
		// second, only the last one leads to a write. Example: changes at 0 ms and 600 ms save
		// once, at about 1600 ms.
		uiHandler.removeMessages(MSG_UPDATE_PRESETS);
		Message msg = uiHandler.obtainMessage(MSG_UPDATE_PRESETS);
		msg.obj = new WeakReference<EqualizerActivity>(this);
		uiHandler.sendMessageDelayed(msg, 1000);
    }

	/**
	 * Stores the flag on every state change, including those made through setSwitchChecked, not
	 * only user taps.
	 */
	private CompoundButton.OnCheckedChangeListener switchCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	final Context context = getApplicationContext();
			SettingsUtils.setEqEnabled(context, isChecked);
			
		}
	};
	
	private AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// user selected a new preset
			final EqPreset eqPreset = (EqPreset)parent.getItemAtPosition(position);
			if (eqPreset == null) {
				Log.e("EqualizerActivity", "null eqPreset from adapter");
				return;
			}
		    
			// Skips only the Custom entry and only within 1000 ms of applyBandGains moving the
			// spinner there; a Custom choice made by hand later is applied like any other preset.
			if (eqPreset.getPresetId() == 0 && (System.currentTimeMillis() - lastPresetChangeTime) < 1000) {
				// ignore the custom selection made right after a band change
			    return;
			}
			
	    	final Context context = getApplicationContext();
			// Stored by id so onCreateOptionsMenu can find the choice again after positions shift.
			AppPrefs.putInt(context, "SelectedEqPreset", eqPreset.getPresetId());
	
			final double[] newBandGains = eqPreset.getBandGains();
			// fragment is assigned in onCreate, before the menu and spinner exist, so it is set
			// whenever this runs; bars whose views are not yet created are skipped by
			// animateBands.
			fragment.animateBands(newBandGains, true);

        	SuperSoundProcessor.Config ssConfig = SettingsUtils.getSuperSoundConfig(context);
	        if (ssConfig != null) {
	        	// Only the band gains change here: unlike the bar listeners, this neither calls
	        	// setEqEnabled(true) nor turns the switch on, and the preamp gain is kept.
	        	SuperSoundProcessor.Config.Builder builder = (new SuperSoundProcessor.Config.Builder(ssConfig))
	            	.setEqBandGains(newBandGains);
	        	SettingsUtils.setSuperSoundConfig(context, builder.build());
	        }
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	};
    
    /**
     * Message id for the delayed preset save that applyBandGains posts and handleBaseMessage
     * handles.
     */
    protected final static int MSG_UPDATE_PRESETS = 1000;
    
    @Override
    public boolean handleBaseMessage(Message msg) {
    	boolean consumed = true;
    	switch(msg.what) {
    	case MSG_UPDATE_PRESETS:
    		savePresets();
    		break;
    	default:
    		consumed = super.handleBaseMessage(msg);
    		break;
    	}
    	
    	return consumed;
    }

    @Override
    public int getTitleResId() {
    	return R.string.equalizer;
    }
    
    /**
     * Reads presets from the "EqPresets" preference, a JSON array of objects with "id", "name" and
     * a "bandGains" array. A parse error is logged and ends reading, keeping the presets read
     * before it. If nothing was read, the 17 built-in presets with ids 1 to 17 are returned
     * instead, so the list is never empty. A stored list fully replaces the built-ins.
     */
    private ArrayList<EqPreset> loadPresets() {
        final Context context = getApplicationContext();
        final ArrayList<EqPreset> presets = new ArrayList<EqPreset>();
        String json = AppPrefs.getString(context, "EqPresets", null);
        if (json != null) {
	        try {
	    	    JSONArray presetsArray = new JSONArray(json);
	    	    for (int i=0; i<presetsArray.length(); i++) {
	    	    	JSONObject eqPresetObj = presetsArray.getJSONObject(i);
	    	    	int id = eqPresetObj.getInt("id");
	    	    	String name = eqPresetObj.getString("name");
	    	    	JSONArray bandGainsArray = eqPresetObj.getJSONArray("bandGains");
	    	    	// The band count comes from the stored data, not from bandViewIds.
	    	    	double[] bandGains = new double[bandGainsArray.length()];
	    	    	for (int bi=0; bi<bandGainsArray.length(); bi++) {
	    	    		bandGains[bi] = bandGainsArray.getDouble(bi);
	    	    	}
	    	    	
	    	        presets.add(new EqPreset(id, name, bandGains));
	    	    }
	        } catch(Exception e) {
	        	Log.e("EqualizerActivity", "error parsing eq presets", e);
	        }
        }
        
        if (presets.size() == 0) {
	        presets.add(new EqPreset(1, context.getString(R.string.preset_bass), new double[] {
	        	5.00,
	        	4.90f,
	        	3.95f,
	        	1.05f,
	        	2.15f,
	        	1.75,
	        	3.50,
	        	4.10f,
	        	3.55f,
	        	2.15f
	        }));
	        presets.add(new EqPreset(2, context.getString(R.string.preset_clarity), new double[] {
	        	4.75,
	        	3.75,
	        	3.00,
	        	2.50,
	        	-1.50,
	        	-1.50,
	        	0.00,
	        	2.25,
	        	3.25,
	        	3.75
	        }));
	        presets.add(new EqPreset(3, context.getString(R.string.preset_loudness), new double[] {
	        	3.57f,
	        	6.55f,
	        	4.99f,
	        	0.00,
	        	1.92f,
	        	3.65f,
	        	5.15f,
	        	4.54f,
	        	3.59f,
	        	0.00
	        }));
	        presets.add(new EqPreset(4, context.getString(R.string.preset_lounge), new double[] {
	        	4.95f,
	        	3.55f,
	        	1.75,
	        	1.00,
	        	2.85f,
	        	2.50,
	        	1.45f,
	        	-2.15f,
	        	-3.55f,
	        	-4.60f
	        }));
	        presets.add(new EqPreset(5, context.getString(R.string.preset_loud_pops), new double[] {
	        	4.25,
	        	3.80f,
	        	1.20f,
	        	0.00,
	        	-2.15f,
	        	2.25,
	        	0.85f,
	        	1.25,
	        	3.95f,
	        	4.80f
	        }));
	        presets.add(new EqPreset(6, context.getString(R.string.preset_flat), new double[] {
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00,
	        	0.00
	        }));
	        presets.add(new EqPreset(7, context.getString(R.string.preset_rap), new double[] {
	        	5.00,
	        	4.25,
	        	1.50,
	        	3.00,
	        	-1.00,
	        	-1.00,
	        	1.50,
	        	-0.50,
	        	2.00,
	        	3.00
	        }));
	        presets.add(new EqPreset(8, context.getString(R.string.preset_rock), new double[] {
	        	4.00,
	        	3.00,
	        	1.50,
	        	2.25,
	        	-1.50,
	        	-1.50,
	        	0.00,
	        	1.50,
	        	3.00,
	        	3.75
	        }));
	        presets.add(new EqPreset(9, context.getString(R.string.preset_pop), new double[] {
	        	4.50,
	        	3.00,
	        	0.00,
	        	0.00,
	        	-1.50,
	        	-1.50,
	        	-1.50,
	        	0.00,
	        	3.00,
	        	4.50
	        }));
	        presets.add(new EqPreset(10, context.getString(R.string.preset_classical), new double[] {
            	6.00,
		    	4.00,
		    	0.00,
		    	0.00,
		    	-2.00,
		    	0.00,
		    	-1.00,
		    	-5.00,
		    	5.00,
		    	1.00
	        }));
	        presets.add(new EqPreset(11, context.getString(R.string.preset_electronic), new double[] {
		    	-3.00,
		    	-1.50,
		    	-0.50,
		    	1.50,
		    	4.00,
		    	2.50,
		    	0.00,
		    	-1.50,
		    	2.00,
		    	1.00
	        }));
	        presets.add(new EqPreset(12, context.getString(R.string.preset_dance), new double[] {
		    	3.00,
		    	2.00,
		    	0.00,
		    	2.50,
		    	3.00,
		    	1.50,
		    	3.50,
		    	4.50,
		    	3.00,
		    	3.50
	        }));
	        presets.add(new EqPreset(13, context.getString(R.string.preset_vocal_booster), new double[] {
		    	-1.50,
		    	-1.00,
		    	0.00,
		    	2.00,
		    	4.00,
		    	4.00,
		    	2.00,
		    	0.00,
		    	-1.00,
		    	-1.50
	        }));
	        presets.add(new EqPreset(14, context.getString(R.string.preset_podcast), new double[] {
        		2.62f,
		    	6.92f,
		    	5.65f,
		    	1.33f,
		    	-2.19f,
		    	-1.50,
		    	2.32f,
		    	2.65f,
		    	3.00,
		    	3.75
	        }));
	        presets.add(new EqPreset(15, context.getString(R.string.preset_hip_hop), new double[] {
		    	5.00,
		    	4.00,
		    	3.00,
		    	1.50,
		    	-0.50,
		    	-1.00,
		    	0.50,
		    	2.50,
		    	3.50,
		    	4.50
	        }));
	        presets.add(new EqPreset(16, context.getString(R.string.preset_jazz), new double[] {
		    	-3.46f,
		    	-0.47f,
		    	0.00,
		    	0.69f,
		    	3.46f,
		    	4.61f,
		    	4.84f,
		    	4.28f,
		    	2.54f,
		    	0.00
	        }));
	        presets.add(new EqPreset(17, context.getString(R.string.preset_soft), new double[] {
		    	-1.50,
		    	-3.00,
		    	-3.00,
		    	1.50,
		    	3.75,
		    	3.75,
		    	3.00,
		    	1.50,
		    	0.00,
		    	-1.50	        
		    }));
        }
        
        return presets;
    }
    
    /**
     * Writes every adapter entry, Custom included, in spinner order to "EqPresets" in the format
     * loadPresets reads. If building the JSON throws, nothing is written and the previously stored
     * list stays.
     */
    private void savePresets() {
        JSONArray presetsArray = new JSONArray();
        try {
	        for (int i = 0; i < presetAdapter.getCount(); i++) {
	        	EqPreset eqPreset = presetAdapter.getItem(i);
	        	JSONObject eqPresetObj = new JSONObject();
	        	eqPresetObj.put("id", eqPreset.getPresetId());
	        	eqPresetObj.put("name", eqPreset.getPresetName());
	        	double[] bandGains = eqPreset.getBandGains();
	        	JSONArray bandGainsArray = new JSONArray();
	        	for (int bi=0; bi<bandGains.length; bi++) {
	        		bandGainsArray.put(bandGains[bi]);
	        	}
	        	eqPresetObj.put("bandGains", bandGainsArray);
	        	
	        	presetsArray.put(eqPresetObj);
	        }
        } catch(Exception e) {
        	Log.e("EqualizerActivity", "error storing eq presets", e);
        	return;
        }
        
        AppPrefs.putString(getApplicationContext(), "EqPresets", presetsArray.toString());
    }
    
    /**
     * Button handlers for the non-cancelable upgrade prompt. Positive starts a purchase of
     * PremiumUtils.DEFAULT_SKU through the hosting BaseActivity, and negative finishes the
     * activity. Both do nothing once the dialog is detached.
     */
    public static class UpgradeDialog extends AlertDialogFragment {

        @Override
        public void onPositiveClick() {
            // The cast requires the host to be a BaseActivity, as EqualizerActivity is when
            // onResume shows this dialog.
            BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null) {
                activity.purchaseProduct(PremiumUtils.DEFAULT_SKU);
            }
        }

        @Override
        public void onNegativeClick() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
